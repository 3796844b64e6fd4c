package de.milario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

public class WSTFileDateHandler {

	private static final String svnRev = "$Id: WSTFileDateHandler.java 25269 2011-09-29 07:42:38Z devuser $";
	private static final String NAME_TIME_SEPARATOR = "***";
	/**
	 * Shared counter, incremented by both save and restore and never reset, so one run should do
	 * only one of them.
	 */
	public static int fileCounter = 0;
	
	public static void main(String[] args) {
		
	    System.out.println("WSTFileDateHandler Revision "+svnRevisionText(svnRev));
	    System.out.println("Copyright (c) 2011, Acme Corp");
	    System.out.println();

		if (args.length == 4 && args[0].equalsIgnoreCase("save")) {
            writeTextFile(new File(args[2]), getFileTimes(new File(args[1]), args[3]));
	        System.out.println("Saved timestamps of "+ fileCounter +" files.");
		} else if (args.length == 2 && args[0].equalsIgnoreCase("restore")) {
            setFileTimes(readTextFile(new File(args[1])));
	        System.out.println("Restored timestamps for "+ fileCounter +" files.");
		} else {
		    System.out.println("Arguments:");
		    System.out.println("  save <directory> <storage file> <\"*.ext\" file filter>");
		    System.out.println("  restore <storage file>");
		}
	}
	
    public static List<String> readTextFile(File textFile) {

        List<String> content = new LinkedList<String>();
        
        try {
            BufferedReader in = new BufferedReader(new FileReader(textFile));

            String line;
            while ((line = in.readLine()) != null) {
                content.add(line);
            }
            in.close();
            
            return content;
            
        } catch (IOException e) {
            System.err.println("Could not read text from file " + textFile.getName() + ":");
            e.printStackTrace();
        }
                
        return content;
    }

	
    public static List<String> getFileTimes(File path, String pattern) {

        List<String> datesList = new LinkedList<String>();

        if (path.isDirectory()) {
            // Recursively seek for files to process before returning
            String[] files = path.list();
            for (String fileName : files != null ? files : new String[0]) {
            	// Results of all subdirectories are collected depth first into one flat list. A
            	// directory that cannot be read, where list() returns null, adds nothing.
            	datesList.addAll(getFileTimes(new File(path.getPath()+File.separator+fileName), pattern));
            }
            
            return datesList;
        }

        // It is no directory, but a file! Process the file or skip it if not desired.
        if (fileMatchesPattern(path, pattern)) {
            long modifiedTime = path.lastModified();
            // Each entry is "path***millis", for example "dir/a.txt***1317281000000". The path
            // comes first, so restore splits at the last separator, which the time never holds.
            datesList.add(path.getPath()+NAME_TIME_SEPARATOR+Long.toString(modifiedTime));
            fileCounter++;
        }

        return datesList;
    }
    
    
    public static void setFileTimes(List<String> datesList) {

        for (String fileDateStr : datesList) {
            
            int sepPos = fileDateStr.lastIndexOf(NAME_TIME_SEPARATOR);
            // Only lines with a path before the separator and a time after it count; any other
            // line is skipped and not counted.
            if (sepPos > 0 && sepPos+NAME_TIME_SEPARATOR.length() < fileDateStr.length()) {

                File file = new File(fileDateStr.substring(0, sepPos));
                long modifiedTime = Long.parseLong(fileDateStr.substring(sepPos+NAME_TIME_SEPARATOR.length()));
                
                // lastModified returns 0 when a file could not be read during save, so a stored 0
                // is reported instead of applied; so is a time that cannot be set. Such entries
                // still count as restored.
                if (modifiedTime == 0) {
                    System.err.println("Could not access file " + file.getPath() + " or its timestamp.");
                } else if (!file.setLastModified(modifiedTime)) {
                    System.err.println("Could not set the timestamp of file " + file.getPath() + ".");
                }
                
                fileCounter++;
            }
            
        }
    }

    
	public static boolean writeTextFile(File textFile, List<String> lines) {

        try {
        	PrintWriter outFile = new PrintWriter(textFile);
    		for (String line : lines) {
    			// Embedded line breaks are converted to the platform separator, so such a line is
    			// read back as several lines.
    			line = line.replace("\r\n", "\n");
    			line = line.replace("\n", System.getProperty("line.separator"));
    			outFile.println(line);
    		}
    		outFile.flush();
    		outFile.close();
        } catch (FileNotFoundException e) {
            System.err.println("Could not write text to file " + textFile.getName() + ":");
            e.printStackTrace();
            return false;
        }
		
		return true;
	}

	
    /**
     * Check if the file name of a given file matches one of the comma separated
     * file name patterns. A pattern containing wildcard characters '*' matches
     * all file names ending with the pattern text with the wildcards removed.
     * A pattern without wildcard must equal the file name. Both checks ignore case.
     *
     * @param sourceFile file object representing a file to check the type of
     * @param patterns comma separated file name filters to check the file name against
     *
     * @return true if the file name matches one of the file name patterns
     */
    public static boolean fileMatchesPattern(File sourceFile, String patterns) {

	    String[] matchingNames = patterns.split(",");
	    for (String matchingName : matchingNames) {

	        matchingName = matchingName.trim();
	        if (matchingName.contains("*")) {
	        	// With wildcards removed, "*.txt" matches any name ending in ".txt", and a bare
	        	// "*" matches every file.
	        	if (sourceFile.getName().toLowerCase().endsWith(matchingName.replace("*", "").toLowerCase())) {
	        		return true;
	        	}
	        } else {
	        	if (sourceFile.getName().equalsIgnoreCase(matchingName)) {
	        		return true;
	        	}
	        }
	    }

	    return false;
	}

	
    public static String svnRevisionText(String svnId) {
    	// The revision follows ".java " in the id; adding 6 makes a missing match give 5, which
    	// the check below rejects.
    	int revPos = svnId.indexOf(".java ") + 6;
    	String revision = "not available";
    	if (revPos > 6) {
    		int revEndPos = svnId.indexOf(' ', revPos);
    		// For the id above this yields "25269", the text up to the next space.
    		if (revEndPos > revPos) {
    			revision = svnId.substring(revPos, revEndPos);
    		}
    	}
    	return revision;
    }
	
}
