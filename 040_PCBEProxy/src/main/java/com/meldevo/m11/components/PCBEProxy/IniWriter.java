/*
 * Reads and edits keys in the proxy's ini file, which sits at a fixed path under an install
 * directory. Each publish method turns its value into text and passes a section, key and value to
 * publishAKey. If the file is missing, publishAKey writes a new file holding that one section and
 * key. Otherwise it copies the file line by line into a temp file, replacing or inserting the key,
 * then swaps the copy in for the original. readTimeOut scans the same file for the Timeout key in
 * the UPSSleep section and never returns less than 15.
 */
package com.meldevo.m11.components.PCBEProxy;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Utility class for writing keys into PCBE proxy configuration ini file.
 */
public class IniWriter
{
    private String theInstallDir = null;

    // definitions for pcbeproxy.ini file and its keys.
    private static final String kIniFileName = "utils\\pcbeproxy.ini";
    /**
     * The temp copy sits in the same folder as the ini file, so the final rename stays inside one
     * directory.
     */
    private static final String kIniTempFile = "utils\\sleepini.tmp";
    private static final String kSectionSocket = "Socket";
    private static final String kKeyPort = "Port";
    private static final String kKeyTimeOut = "Timeout";
    private static final String kKeyTotalDelay = "TotalDelay";
    private static final String kSectionUPS = "UPSSleep";
    private static final String kXSleep = "SupportXSleep";
    
    // the minimum supported timeout value.
    private static final int kMinTimeout = 15;
    
    /**
     * The constructor.
     */ 
    public IniWriter(String theInstallDir) {
        this.theInstallDir = theInstallDir;
    }

    /**
     * Publishes extended sleep support status for the supported devices to
     * pcbeproxy.ini file
     */
    boolean publishXSleepSupport(boolean theXSleepFlag) {
        // Stores the flag as the text Yes or No under the SupportXSleep key of the UPSSleep
        // section, and returns whether the write succeeded.
        boolean success = true;
        String value = null;
        if (theXSleepFlag) {
            value = "Yes";
        } else {
            value = "No";
        }
        success = publishAKey(kSectionUPS, kXSleep, value);
        return success;
    }
    
    /**
     * Publishes the port number that PCBE Proxy listens to.
     */
    boolean publishPortNo(int theNo) {
        boolean success = true;
        // Writes the port as decimal text under the Port key of the Socket section.
        success = publishAKey(kSectionSocket, kKeyPort, new Integer( theNo ).toString());
        return success;
    }

    
    /**
     * Reads the Timeout value from the UPSSleep section of pcbeproxy.ini.
     * Returns the minimum limit if the key is missing or its value is too small.
     */
    int readTimeOut() 
    {
        // Stays at the minimum unless a valid, large enough Timeout value is found, so a missing
        // file, section or key all give 15.
        int retVal = kMinTimeout;
        String aLine;
        
        try {
            BufferedReader aReader = new BufferedReader(new FileReader(theInstallDir + kIniFileName));
            aLine = aReader.readLine();
            while (aLine != null) {
                aLine.trim().toUpperCase();
                // The section name must come after the opening bracket, which is why the index
                // must be above zero.
                if (aLine.startsWith("[") && 
                    aLine.indexOf(kSectionUPS) > 0 ) {
                    boolean done = false;
                    aLine = aReader.readLine();
                    // Scans only the lines inside the section, stopping at the next header or once
                    // a Timeout line has been handled.
                    while ( (aLine != null) && !done) {
                        aLine.trim().toUpperCase();
                        if (aLine.startsWith("[")) {
                            done = true;
                        } else if (aLine.startsWith(kKeyTimeOut)){
                            int Pos = aLine.indexOf("=");
                            // The equals sign must come after the key name: for "Timeout=20" the
                            // position is 7, which equals the key length, so the line is parsed.
                            if ( Pos >= kKeyTimeOut.length()){
                                // A value that is not a number throws here; the outer catch logs
                                // it and the method returns the current result.
                                Integer x = new Integer(aLine.substring(Pos+1).trim());
                                if (OEMDebug.OEM) {
                                    OEMDebug.log("PCBEProxy timeout read: " + x.intValue());
                                }
                                // Example: Timeout=30 gives 30, while Timeout=10 leaves the result
                                // at 15.
                                if (x.intValue() >= kMinTimeout) {
                                    retVal = x.intValue();
                                } else {
                                    // found "Timeout=" key but value less 
                                    // than the limit
                                    if (OEMDebug.OEM) {
                                        OEMDebug.log("PCBEProxy timeout is " +
                                        		"invalid - setting timeout " +
                                        		"to the minimum limit: " + 
                                        		kMinTimeout);
                                    }
                                }
                                // Ends the section scan after the first Timeout line, whatever its
                                // value.
                                done = true;    // regardless
                            }
                        }
                        if (!done) {
                            aLine = aReader.readLine();
                        }
                    }
                } 
                
                aLine = aReader.readLine();
            }
            // Only this path closes the reader; an exception skips straight to the catch below.
            aReader.close();
        } catch ( Exception e ) {
            if (M11Debug.Critical) {
                M11Debug.log( e );
            }
            
            if (OEMDebug.OEM) {
                OEMDebug.log( e );
            }
        }    
        return retVal;
    }

    /**
     * Publishes the total delay to pcbeproxy.ini.
     */
    boolean publishTotalDelay(int theDelay)
    {
        boolean success = false;
        // The caller passes the full computed delay; this method only formats it and writes it
        // under UPSSleep.
        success = publishAKey(kSectionUPS, kKeyTotalDelay, new Integer(theDelay).toString());
        return success;
    }

    /**
     * Sets <parameter>theKey</parameter> in <parameter>theSection</parameter> of pcbeproxy.ini
     * to <parameter>theValue</parameter>, creating the file, the section or the key if missing.
     */
    private boolean publishAKey(String theSection, String theKey, String theValue) {
        // Chooses between creating the file and editing it in place, based only on whether the
        // file exists now.
        String theFileName = theInstallDir + kIniFileName;
        // try to open pcbeproxy.ini file
        File aFile = new File(theFileName);
        boolean success = true;
        if ( !(aFile.exists()) ) {
            // file doesn't exist
            success = newIniFileForKey(theSection, theKey, theValue);
            if (OEMDebug.OEM) {
                OEMDebug.log("org pcbeproxy.ini does not exist.");
            }
        } else {
            success = orgIniFileForKey(theSection, theKey, theValue);
        }
        return success;
    }

    /**
     * Creates or truncates the ini file and writes a single section header followed by one "key =
     * value" line.
     */
    private boolean newIniFileForKey(String theSection, String theKey,
                                       String theValue) {
        String theFileName = theInstallDir + kIniFileName;
        boolean success = true;
        
        // A null argument returns false without touching the file.
        if (theSection != null && theKey != null && theValue != null) 
        {     
            try {
                // Opening fails, for example when the utils folder does not exist; the catch then
                // returns false.
                PrintWriter myWriter = new PrintWriter(new FileOutputStream(theFileName));
                myWriter.println("[" + theSection + "]");
                myWriter.println(theKey + " = " + theValue);
                myWriter.close();
            } catch (Exception e) {
                if (M11Debug.Critical) {
                    M11Debug.log("Exception when creating " + theFileName);
                } 
                
                if (OEMDebug.OEM) {
                    OEMDebug.log("Exception when creating " + theFileName);
                }
                success = false;
            }
        } else {
            if (OEMDebug.OEM) {
                OEMDebug.log("null parameter");
            }
            success = false;
        }
    	return success;
    }

    /**
     * Rewrites the existing ini file through a temp copy. Lines are matched in upper case but
     * written out as read, so case and spacing outside the changed key are kept. The copy replaces
     * the original only if no step fails.
     */
    private boolean orgIniFileForKey(String theSection, String theKey,
                                       String theValue) 
    {
        boolean success = true;
        String theTempFile = theInstallDir + kIniTempFile;
        String theFileName = theInstallDir + kIniFileName;
                
        PrintWriter myWriter = null;
        BufferedReader myReader = null;
        String aLine;
        
        boolean foundSection = false;
        boolean keyChanged = false;
        boolean inTargetSection = false;
        try {
            myWriter = new PrintWriter(new FileOutputStream(theTempFile));
            myReader = new BufferedReader(new FileReader(theFileName));
            
            if (OEMDebug.OEM) {
                OEMDebug.log("File open successful: " + theTempFile + " and " +
                        theFileName + " (IniWriter)");
            }
        } catch (IOException e) {
            // Later steps still run after an open failure, but success stays false, so the
            // original file is never replaced.
            success = false;
            if (M11Debug.Critical) {
                M11Debug.log("File open failure: " + theTempFile + " or " +
                        theFileName + " (IniWriter)");
            }
            if (OEMDebug.OEM) {
                OEMDebug.log("File open failure: " + theTempFile + " or " +
                        theFileName + " (IniWriter)");
            }
        }
        
        try
        {
            aLine = myReader.readLine();
            while (aLine != null) {
                // The upper-cased copy is used only for matching, which makes section and key
                // matching case-insensitive.
                String theLine = aLine.trim().toUpperCase();
                
                if (theLine.startsWith("[")) {   // beginning of a section
                    // Matches any header that contains the section name, for example "[UPSSleep]"
                    // when the section is UPSSLEEP.
                    if (theLine.indexOf(theSection.toUpperCase()) != -1) {
                        foundSection = true;
                        inTargetSection = true;
            			
                    } else { // not in the section for theKey
                        // Leaving the target section without having replaced the key inserts the
                        // key just before the next header.
                        if ( inTargetSection && !keyChanged ) {
                            // but we were in the right section that doesn't 
                            // have theKey;
                            // we need to add theKey here.
                            myWriter.println(theKey + " = " + theValue);
                        }
                        inTargetSection = false;
                    }
            	} else if ( inTargetSection ) {
                    // if in Target section
                    if ( theLine.startsWith(theKey.toUpperCase()) &&
                         theLine.indexOf("=") != -1 ) {
                        // found the key; replace the line with the new value
                        aLine = new String(theKey + " = " + theValue);
                        // Records the replacement so the key is not added again at the end of the
                        // file.
                        keyChanged = true;
                        if (OEMDebug.OEM) {
                            OEMDebug.log("Replacing " + theKey + 
                                    " key in pcbeproxy.ini: " + aLine + 
                                    " (IniWriter)");
                        }
                    }
                }                
                // Every input line is copied, including headers and the replaced line.
                myWriter.println(aLine);
                aLine = myReader.readLine();
            }
            // With no matching section, a new section holding the key is added at the end: for a
            // file with only [Socket], publishing TotalDelay 40 appends "[UPSSleep]" and
            // "TotalDelay = 40".
            if (!foundSection) {
                myWriter.println("[" + theSection + "]");
                myWriter.println(theKey + " = " + theValue);
            } else {
                // foundSection == true, but check it's a new key
                if ( !keyChanged ) {
                    myWriter.println(theKey + " = " + theValue);
                }
            }
        } catch (Exception e) {
            success = false;
            if (M11Debug.Critical) {
                M11Debug.log( e );
            }
            
            if (OEMDebug.OEM) {
                OEMDebug.log( e );
            }
        } 
        
        try {
            // Closing flushes the PrintWriter, so the temp file is complete on disk before it
            // replaces the original.
            myWriter.close();
            myReader.close();
        } catch (Exception e) {
            success = false;
            if (M11Debug.Critical) {
                M11Debug.log( e );
            }
            
            if (OEMDebug.OEM) {
                OEMDebug.log( e );
            }
        }
        
        try {
            File old = new File(theFileName);
            File temp = new File(theTempFile);
            // The copy replaces the original only when it was written in full. The original is
            // removed first because renameTo onto an existing file does not replace it on every
            // platform.
            if (success) {
                old.delete();
                // The results of delete and renameTo are not checked, so success can stay true
                // even if the swap did not happen.
                temp.renameTo(old);
            }
        } catch (Exception e) {
            success = false;
            if (M11Debug.Critical) {
                M11Debug.log( e );
            }
            
            if (OEMDebug.OEM) {
                OEMDebug.log( e );
            }
        }
        if (OEMDebug.OEM) {
            if (success) {
                OEMDebug.log("pcbeproxy.ini updated successfully. (IniWriter)");
            } else {
                OEMDebug.log("Failed to update pcbeproxy.ini. (IniWriter)");
            }
        }    
        return success;
    }
}
