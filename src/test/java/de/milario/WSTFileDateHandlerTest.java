/*
 * Tests a command-line tool that saves the modification times of files under a directory to a text
 * file and later restores them. The storage file has one "path***millis" line per file. Before
 * each test, setUp redirects System.out and System.err into buffers and builds a temporary tree of
 * three files with known times. Tests then call main through run and check the printed text, the
 * storage file and the file times. tearDown puts the real streams back.
 */
package de.milario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSTFileDateHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The original streams are kept so tearDown can restore them. Without this, later tests would
     * keep printing into this instance's buffers.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private File dir, a, b, storage;

    @Before
    public void setUp() throws IOException {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        dir = tmp.newFolder("dir");
        // a.txt and sub/b.txt match "*.txt" but c.log does not, so save reports 2 files. b sits in
        // a subfolder, which checks that the scan goes into subdirectories.
        a = file("a.txt", 1317281000000L);
        b = file("sub/b.txt", 1317282000000L);
        file("c.log", 1317283000000L);
        // The storage file lives in the temp root, outside dir, so a save never scans its own
        // output.
        storage = new File(tmp.getRoot(), "times.txt");
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private File file(String name, long time) throws IOException {
        File f = new File(dir, name);
        // This creates "sub" for names that contain a subfolder; for plain names it is harmless.
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        assertTrue(f.setLastModified(time));
        return f;
    }

    private String run(String... args) {
        // fileCounter is static and survives between calls. It is zeroed so the count printed by
        // this run covers only this run.
        WSTFileDateHandler.fileCounter = 0;
        // Only stdout is cleared per run. stderr collects everything the test prints, which is why
        // error checks search the whole buffer.
        out.reset();
        WSTFileDateHandler.main(args);
        return out.toString();
    }

    private void save() {
        assertTrue(run("save", dir.getPath(), storage.getPath(), "*.txt").contains("Saved timestamps of 2 files."));
    }

    @Test
    public void saveWritesOneLinePerMatchingFile() throws IOException {
        save();
        assertEquals(new HashSet<String>(Arrays.asList(a.getPath() + "***1317281000000", b.getPath() + "***1317282000000")),
                new HashSet<String>(Files.readAllLines(storage.toPath())));
    }

    @Test
    public void saveSkipsDirectoryThatCannotBeListed() {
        // This File's list() returns null, like a folder that cannot be read. getFileTimes must
        // then return an empty result rather than fail.
        File unreadable = new File(dir.getPath()) {
            @Override
            public String[] list() {
                return null;
            }
        };
        assertTrue(WSTFileDateHandler.getFileTimes(unreadable, "*.txt").isEmpty());
    }

    @Test
    public void restoreSetsSavedTimesBack() {
        save();
        a.setLastModified(1500000000000L);
        b.setLastModified(1500000000000L);
        assertTrue(run("restore", storage.getPath()).contains("Restored timestamps for 2 files."));
        assertEquals(1317281000000L, a.lastModified());
        assertEquals(1317282000000L, b.lastModified());
    }

    @Test
    public void wrongArgumentCountPrintsUsage() {
        String printed = run("save", dir.getPath());
        assertTrue(printed.contains("WSTFileDateHandler Revision 25269"));
        assertTrue(printed.contains("  save <directory> <storage file> <\"*.ext\" file filter>"));
        assertTrue(printed.contains("  restore <storage file>"));
    }

    @Test
    public void filterRules() {
        // Matching ignores case and takes a comma-separated list with spaces. A name with no
        // wildcard must equal the whole file name, and "*" alone matches any name.
        assertTrue(WSTFileDateHandler.fileMatchesPattern(new File("B.TXT"), "*.log, *.txt"));
        assertFalse(WSTFileDateHandler.fileMatchesPattern(new File("b.txt.bak"), "*.txt"));
        assertTrue(WSTFileDateHandler.fileMatchesPattern(new File("README"), "*.log, readme"));
        assertFalse(WSTFileDateHandler.fileMatchesPattern(new File("readme.md"), "readme"));
        assertTrue(WSTFileDateHandler.fileMatchesPattern(new File("any.name"), "*"));
    }

    @Test
    public void restoreSkipsLinesWithoutSeparatorAndReportsStoredZero() throws IOException {
        // The line without "***" is skipped. The test still expects a count of 2, with a's stored
        // zero counted, even though a keeps its time and an access error is printed for it.
        Files.write(storage.toPath(), Arrays.asList("no separator", a.getPath() + "***0", b.getPath() + "***1400000000000"));
        assertTrue(run("restore", storage.getPath()).contains("Restored timestamps for 2 files."));
        assertEquals(1317281000000L, a.lastModified());
        assertEquals(1400000000000L, b.lastModified());
        assertTrue(err.toString().contains("Could not access file " + a.getPath()));
    }

    @Test
    public void restoreReportsFileThatIsGone() {
        save();
        assertTrue(b.delete());
        run("restore", storage.getPath());
        assertTrue(err.toString().contains("Could not set the timestamp of file " + b.getPath()));
    }

    @Test
    public void restoreSkipsLineWithEmptyTime() throws IOException {
        // An empty time after the separator is skipped and not counted, so only b is restored.
        Files.write(storage.toPath(), Arrays.asList(a.getPath() + "***", b.getPath() + "***1400000000000"));
        assertTrue(run("restore", storage.getPath()).contains("Restored timestamps for 1 files."));
        assertEquals(1400000000000L, b.lastModified());
    }

    @Test
    public void restoreSplitsAtLastSeparator() throws IOException {
        // The file name itself contains "***". Only this file ends in "y.txt", and restore must
        // split at the last separator to get its path back.
        File odd = file("x***y.txt", 1317284000000L);
        assertTrue(run("save", dir.getPath(), storage.getPath(), "*y.txt").contains("Saved timestamps of 1 files."));
        odd.setLastModified(1500000000000L);
        assertTrue(run("restore", storage.getPath()).contains("Restored timestamps for 1 files."));
        assertEquals(1317284000000L, odd.lastModified());
    }

    @Test
    public void restoreFromMissingStorageFilePrintsError() {
        // No storage file exists here, so the error names the file as given and nothing is
        // restored.
        assertTrue(run("restore", storage.getPath()).contains("Restored timestamps for 0 files."));
        assertTrue(err.toString().contains("Could not read text from file times.txt"));
    }
}
