/*
 * Keeps key = value settings in an INI-style file under the install directory, writing one key at
 * a time and reading the port and timeout back. Every write goes through publishAKey. It either
 * creates a fresh file holding one section and key, or copies the existing file line by line into
 * a temp file with the key replaced or inserted, then swaps the temp file in. Reads scan for a
 * bracketed section header and a key line below it. The last published port is kept in a field,
 * and an optional worker thread re-reads the file and republishes that port until the two match.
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

public class IniWriter
{
    /**
     * Concatenated directly onto the relative file names with no separator added, so it must end
     * in a path separator.
     */
    private String    theInstallDir = null;
    private ValidationWorker theValidationWorker;
    /**
     * Last port passed to publishPortNo; 0 means none yet, and the validation worker does nothing
     * but wait while it is 0.
     */
    private int       thePortNo;

    // [Socket]
    // Port=<port>
    private static final String kIniFileName = "utils\\pcbeproxy.ini"; 
    /**
     * Scratch file that orgIniFileForKey writes before replacing the real file.
     */
    private static final String kIniTempFile = "utils\\sleepini.tmp";
    private static final String kSectionSocket = "Socket";
    private static final String kKeyPort = "Port";
    private static final String kKeyTimeOut = "Timeout";
    private static final String kKeyTotalDelay = "TotalDelay";
    private static final String kSectionUPS = "UPSSleep";
    private static final String kXSleep = "SupportXSleep";

	//Timeout can not be smaller than 15 seconds
    private static final int kMinTimeout = 15;
    

    public IniWriter(String anInstallDir)
    {
        theInstallDir = anInstallDir;
    }
    
    /**
     * The worker waits 10 seconds and then checks hourly, so the port may be published before or
     * after this call.
     */
    public void startValidationWorker()
    {
        theValidationWorker  = new ValidationWorker();
        theValidationWorker.start();
    }
    
    /**
     * Stores "Yes" or "No" under SupportXSleep in the UPSSleep section and returns publishAKey's
     * result.
     */
    boolean publishXSleepSupport(boolean aSupportFlag)
    {
    	boolean status = true;
		String v=null;
    	if (aSupportFlag)
    	{
			v="Yes";
    	}
    	else
    	{
			v="No";
    	}
    	return publishAKey(kSectionUPS, kXSleep, v); 
    }
    
    boolean publishPortNo(int aPortNo)
    {
        boolean status = true;
        // Recorded before the write so the validation worker can retry even if this write fails.
        thePortNo = aPortNo;
        status=publishAKey(kSectionSocket, kKeyPort, (new Integer(aPortNo)).toString());
        return status;
    }
    
    /**
     * Returns 0 when the file, the Socket section or the Port key is missing, or when the value is
     * not an integer.
     */
    public synchronized int readPortNo()
    {
        int thePortNo = 0;
        
        try
        {
            BufferedReader file = new BufferedReader(new FileReader(theInstallDir+kIniFileName));
            String line = null;
            Object dummy = null;
            int e;
            
            line = file.readLine();

            while (line != null)
            {
                if (line.startsWith("["))
				{
					// indexOf > 0 requires the section name after at least one character, as in
					// "[Socket]", and the match is case-sensitive, unlike the writer's upper-cased
					// comparison.
					if (line.indexOf(kSectionSocket) > 0)
					{
						line = file.readLine();

						while (line != null)
						{
							if (line.startsWith("["))
								break;

							// The key must start at column 0, so indented key lines are not read
							// here.
							if (line.startsWith(kKeyPort))
							{
								// The '=' must sit at or after the key's length; for "Port = 5000"
								// it is at index 5, which is at least 4, so the trimmed value
								// "5000" is parsed.
								if ((e = line.indexOf("=")) >= kKeyPort.length())
								{ 
									thePortNo = (new Integer(line.substring(e+1).trim())).intValue();					
									break;
								}
							}

							line = file.readLine();
						}
					}
				}

                line = file.readLine();
            }   

            file.close(); 
        }
        catch (Exception e)
        {
            if (OEMDebug.OEM)	OEMDebug.log(e);
        }     
        
        return thePortNo;
    }
    
    
    /**
     * Reads Timeout from the UPSSleep section the same way readPortNo reads Port; "Timeout = 10"
     * yields 15 and "Timeout = 30" yields 30, so the result is never below kMinTimeout.
     */
    public synchronized int readTimeOut()
    {
        int the_timeout = kMinTimeout;
        
        try
        {
            BufferedReader file = new BufferedReader(new FileReader(theInstallDir+kIniFileName));
            String line = null;
            Object dummy = null;
            int e;
            
            line = file.readLine();

            while (line != null)
            {
                if (line.startsWith("["))
				{
					if (line.indexOf(kSectionUPS) > 0)
					{
						line = file.readLine();

						while (line != null)
						{
							if (line.startsWith("["))
								break;

							if (line.startsWith(kKeyTimeOut))
							{
								if ((e = line.indexOf("=")) >= kKeyTimeOut.length())
								{ 
									// A non-integer value throws here, leaving the default of 15.
									Integer itemp = (new Integer(line.substring(e+1).trim()));
									if(OEMDebug.OEM) OEMDebug.log("PCBEProxy timeout read: "+ itemp.intValue());

									if (itemp.intValue() < kMinTimeout)
									{
										if(OEMDebug.OEM) OEMDebug.log("PCBEProxy timeout is invalid - "
															+"setting timeout to the minimum limit: " + kMinTimeout);
									}
									else
									{
										the_timeout = itemp;	
									}
									break;
								}
							}

							line = file.readLine();
						}
					}
				}

                line = file.readLine();
            }   

            file.close(); 
        }
        catch (Exception e)
        {
			if (M11Debug.Critical) M11Debug.log(e);
            if (OEMDebug.OEM)	OEMDebug.log(e);
        }     
        
        return the_timeout;
    }
        

    /**
     * Writes TotalDelay into the UPSSleep section through the same create-or-rewrite path.
     */
    boolean publishTotalDelay(int aDelay)
    {
        return publishAKey(kSectionUPS, kKeyTotalDelay, (new Integer(aDelay)).toString());
    }
    
    /**
     * Synchronized with the readers so a rewrite and a read of the file do not interleave; whether
     * the file exists decides between creating it and rewriting it.
     */
    private synchronized boolean publishAKey(String theSection, String theKey, String theValue)
    {
        boolean				status = true;
        String				theFullPathName1;
        File				theFile;
        
        theFullPathName1 = theInstallDir + kIniFileName;
        theFile = new File(theFullPathName1);
        
        if (theFile.exists() == false)
        {
            if (OEMDebug.OEM)	OEMDebug.log("org pcbeproxy.ini does not exist.");
            status = status & newIniFileForKey(theSection, theKey, theValue); 
        }
        else
        {
            status = status & orgIniFileForKey(theSection, theKey, theValue);
        }
        
		return status;
    }

    /**
     * Overwrites or creates the file with only one section header and one key line; any null
     * argument or I/O failure returns false, and FileOutputStream fails if the utils directory
     * does not exist.
     */
    private boolean newIniFileForKey(String theSection, String theKey, String theValue)
    {
        boolean             status = true;
        PrintWriter         file = null;
        String              line;
        String              oneFileName;

        oneFileName = theInstallDir + kIniFileName;

        try
        {
            if ((theSection == null)||(theKey == null)||(theValue == null))
            {
                status = false;
                
                if (OEMDebug.OEM)	OEMDebug.log("null parameter");
                
                return status;
            }

			file = new PrintWriter(new FileOutputStream(oneFileName));

			file.println("[" + theSection + "]");
			// Uses the same "key = value" spacing as the rewrite path; the readers trim the text
			// after '=' so the spaces are harmless.
			line = theKey + " = " + theValue;
			file.println(line);
			file.close();

			status = true;
            if (OEMDebug.OEM)	OEMDebug.log("updated " + theKey + "=" + theValue + " in " + oneFileName);
        }
        catch (Exception e)
        {
			status = false;
			
            if (M11Debug.Critical)	M11Debug.log("Exception when creating " + oneFileName);
            if (OEMDebug.OEM)	OEMDebug.log("Exception when creating " + oneFileName);
        }

        return status;
    }
    
    
    
    /**
     * Copies each line of the old file into the temp file unchanged, except the target key's line
     * inside the target section. Section and key are matched case-insensitively, by substring on
     * the header and by prefix on the trimmed key line. For example, updating Socket/Port in
     * "[Socket]", "Port = 1", "[Other]" rewrites the second line in place; without a Port line,
     * the new line goes just before "[Other]".
     */
    private boolean orgIniFileForKey(String theSection, String theKey, String theValue)
    {
        boolean             status = true;
        String              newFileName, oldFileName;
        File                newFile, oldFile;
        BufferedReader      oldFileI = null;
        PrintWriter         newFileO = null;
        String              srcData = null;
        String              trimmedData = null;
        String              newLine = null;
        int                 locOfEqualMark;
        boolean             keyIsReplaced = false;
        boolean             sectionWasFound = false;
        boolean             inTheSection = false;
        Object              dummyObject = null;
        
        newFileName = theInstallDir + kIniTempFile;
        oldFileName = theInstallDir + kIniFileName;
        
        try
        {         
            // The temp file is truncated on every call, so nothing from an earlier failed update
            // survives.
            newFileO = new PrintWriter(new FileOutputStream(newFileName));
            oldFileI = new BufferedReader(new FileReader(oldFileName));

            if (OEMDebug.OEM)	OEMDebug.log(
                    "File open successful: "+newFileName+" and "+oldFileName+" (IniWriter)");
        }
        catch (IOException e)
        {
            status = false;
            
            if (M11Debug.Critical)	M11Debug.log(
                    "File open failure: "+newFileName+" or "+oldFileName+" (IniWriter)");
            if (OEMDebug.OEM)	OEMDebug.log(
                    "File open failure: "+newFileName+" or "+oldFileName+" (IniWriter)");
        }

        try
        {
            while (null != (srcData = oldFileI.readLine()) )
            {          
                trimmedData = srcData.trim();                      // remove leading and trailing blanks
                trimmedData = trimmedData.toUpperCase();
                newLine = srcData;
                
                if (trimmedData.startsWith("["))
                {
                    // Substring match on the upper-cased header, so "[socket]" and "[ Socket ]"
                    // both count.
                    if (trimmedData.indexOf(theSection.toUpperCase()) != -1)
                    {
                        sectionWasFound = true;
                        inTheSection = true;
                    }
                    else
                    {
                        // Leaving the section without having replaced the key: append it here
                        if ((inTheSection == true) && (keyIsReplaced == false))
                        {
                            newFileO.println(theKey + " = " + theValue);
                        }
                        
                        inTheSection = false;
                    }
                }
                else
                {
                    if (inTheSection == true)
                    {
                        if (trimmedData.startsWith(theKey.toUpperCase()))
                        {
                            if ((locOfEqualMark=trimmedData.indexOf("=")) != -1)
                            {
                                // Rewrites the whole line in the standard spacing, dropping its
                                // indentation and any text after the value.
                                newLine = new String(theKey + " = " + theValue);
                                keyIsReplaced = true;
                                if (OEMDebug.OEM)	OEMDebug.log("Replacing " + theKey + " key in " + 
                                                            "pcbeproxy.ini: " + newLine + " (IniWriter)"); 
                            }    
                        }
                    }
                }
                
                newFileO.println(newLine);
            }
            
            // With no matching header anywhere, a new section holding just this key is appended at
            // the end of the file.
            if (sectionWasFound == false)
            {
                newFileO.println("[" + theSection + "]");
                newFileO.println(theKey + " = " + theValue);
            }
            else
            {
                if (keyIsReplaced == false)
                {
                    newFileO.println(theKey + " = " + theValue);
                }
            }
        }
        catch (Exception e)
        {
            status = false;
			if (M11Debug.Critical) M11Debug.log(e);
            if (OEMDebug.OEM)	OEMDebug.log(e);
        }

        try
        {
            // Closing flushes the PrintWriter; if any earlier step failed, the swap below is
            // skipped, the original file stays and the temp file is left behind.
            newFileO.close();
            oldFileI.close();
        }
        catch (Exception ee)
        {
            status = false;
			if (M11Debug.Critical) M11Debug.log(ee);
            if (OEMDebug.OEM)	OEMDebug.log(ee);
        }

        try
        {
            oldFile = new File(oldFileName);
            newFile = new File(newFileName);
            if (status)
            {
                // The original is deleted first because on some platforms File.renameTo fails when
                // the target name already exists.
                oldFile.delete();
                newFile.renameTo(oldFile);
            }
        }
        catch (Exception eee)
        {
            status = false;
			if (M11Debug.Critical) M11Debug.log(eee);
            if (OEMDebug.OEM)	OEMDebug.log(eee);
        }
        
        
        if (OEMDebug.OEM)
        {
            if (status)
                OEMDebug.log("pcbeproxy.ini updated successfully. (IniWriter)");
            else
                OEMDebug.log("Failed to update pcbeproxy.ini. (IniWriter)");
        }

        return status;
    }

    
    /**
     * Waits 10 seconds, then checks whether the file holds thePortNo; if it does not, it
     * republishes the port and checks again, and otherwise retries every hour. It stops after the
     * first confirmed match, and any exception, including an interrupt, ends the thread. Its log
     * calls are not guarded by OEMDebug.OEM.
     */
    private class ValidationWorker extends java.lang.Thread
    {
        public void run()
        { 
            try
            {
                OEMDebug.log("start");

                sleep(10000L);
                
                while (true)
                {
                    // While no port has been published, each pass only logs and sleeps for an
                    // hour.
                    if (thePortNo != 0)
                    {
                        if (thePortNo == IniWriter.this.readPortNo())
                        {
                            OEMDebug.log("ok "+thePortNo);
                            break;
                        }
                        
                        publishPortNo(thePortNo);
                        
                        if (thePortNo == IniWriter.this.readPortNo())
                        {
                            OEMDebug.log("updated "+thePortNo);
                            break;
                        }
                    }
                    
                    OEMDebug.log("retry "+thePortNo+" "+IniWriter.this.readPortNo());
                    sleep(3600*1000);
                }
            }
            catch (Exception e)
            {
                OEMDebug.log(e.toString());
            }
            
            OEMDebug.log("done");
        }
    }
}
