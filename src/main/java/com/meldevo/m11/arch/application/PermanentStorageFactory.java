package com.meldevo.m11.arch.application;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides a function to access instances of IPermanentStorage.
 * @see com.meldevo.m11.arch.storage.IPermanentStorage
 */
public class PermanentStorageFactory 
{
	/**
	 * Key used only for the dummy write and remove that forces the XML store to flush during
	 * conversion.
	 */
	private static final String kEntry = "get";

    private static IPermanentStorage theStaticPermanentStorageFactoryReusableStorage = null; 
    private static Object theStaticPermanentStorageFactoryEntry = new String ("formatter");
    public static final int kEOFSignal = -1;
    private static final ComponentID kComponentID =
        new ComponentID("format");
	
	public static final String kXml = new String("xml");
	public static final String kHash = new String("hash");
	
	/**
	 * Returns the component ID portion (xxx) of an entry string in the format xxx.yyy.
	 */

    private static String CompID(String EntryID)
    {
    	// Requires a '.' in EntryID; with none, indexOf returns -1 and substring throws.
    	return EntryID.substring(0,EntryID.indexOf('.'));
    }
    
	
	/**
	 * Returns an instance of a particular IPermanentStorage implementation.
	 * PS: Returns only the permanent storage mechanism that is requested by the argument "xml" or "hash."  
	 * When an argument other than "xml" or "hash" is passed in, M11 will use the hash storage mechanism as default
	 * and the usage is printed. 
	 * If no arguments are passed in, M11 will use the hash storage mechanism. 
	 * 
	 * @param arg1 argument passed into the m11 at run time. possible arguments: "xml" and "hash"
	 */
	
    public static IPermanentStorage Create(String arg1)
    {
    	// Stays null when Start finds both config and backup corrupt or a conversion fails, so
    	// callers can receive null.
    	IPermanentStorage theRequestedStorage = null;
    	
    	/*In reference to arg1, arg1 represents the user defined storage that is passed into m11 at runtime. 
    	Possible user defined arguements: "hash" and "xml" (or nothing).*/

    	// if arg1 is "xml":
		if(arg1.equalsIgnoreCase(kXml))
		{
			// The original case of arg1 is passed on; Start compares xml case-insensitively, so
			// "XML" still selects XML storage.
			theRequestedStorage = Start(arg1);
		}
		
    	// if arg1 is "hash" or nothing (use default... hash):
		else
		{
			// Hash is always passed in its canonical lowercase form, so Start's case-sensitive
			// checks for hash match.
			theRequestedStorage = Start(kHash);
			
			// An empty argument selects hash silently; any unknown value also gets hash but prints
			// the usage text. A null arg1 throws before this point.
			if(arg1.length()>0 && !arg1.equalsIgnoreCase(kHash) ) 
			{
				/*Any other argument falls back to hash storage.
				Usage() will show users the possible options they have.*/
				Usage();
			}
		}

    	return theRequestedStorage;
    }
	
    /**
     * After checking that the stored file (m11.cfg or m11.bak) actually exists AND can be written to and read from, 
     * it returns whether the file holds XML storage or Hash storage, or "corrupt" otherwise.   
     * @param theFile The file that is tested for existence and being readable and writable (m11.cfg or m11.bak). 
     */
    private static String DetectStorageType(String theFile) 
    {
        // Return the type corresponding to the file.
        String theType = new String("corrupt");
    	// A file that is missing, read-only or unreadable is reported as "corrupt", the same as
    	// unrecognised content.
    	File theStrg = new File(theFile);
    	
    	// if the accessed file exists and is writeable and readable, attempt to read the file: 
    	if(theStrg.exists() && theStrg.canWrite() && theStrg.canRead())
    	{
			// Attempt to open the file for reading.
    		BufferedReader theReader = null;
    		
    		String theLine = null;
			try
			{
				theReader = new BufferedReader(new FileReader(theStrg));
				
				// Only the first line is examined; an empty file yields null and stays "corrupt".
				theLine = (theReader.readLine());
				
				//close the reader after it reads the first line (the first line is what we are looking for).
				theReader.close();
			}
			catch (Exception anyException) 
			{
			    // A read failure leaves theLine null, so the file is treated as corrupt rather
			    // than raising an error.
			    if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"File Error:"+anyException.toString());
			}

			/*
			 * Depending which elements are returned, DetectStorageType returns its
			 * corresponding storage type.
			 */
			if (theLine != null)
			{
			    // Check if it starts with the XML tag.
			    if (theLine.startsWith("<?xml"))
			    {
			        // XML is recognised only when the declaration begins the very first line, with
			        // no leading whitespace.
			        theType = kXml;
			    }
			    else if (IsHash(theLine) == true)
			    {
			        theType = kHash;
			    } 
			}
    	}
    	else
    	{
    		// if this specified file does not exist:
    		if(!theStrg.exists()) 
    		{
    			if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,
                        "File: "+theStrg+" does not exist.");
    		}
    		else
    		{
    			// if this specified file is not writable:
    			if(!theStrg.canWrite()) 
    			{
    				if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,
                    "File: "+theStrg+" is not writable.");
    			}
    			else
    			{
    				// if this specified file is not readable:
    				if(!theStrg.canRead()) 
    				{
    					if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,
                        "File: "+theStrg+" is not readable.");
    				}
    			}
    		}
    	}
    	return theType;
    }
	
	/**
	 * @param inCompEntry takes in a string in the format xxx.yyy
	 * @return just the yyy portion of the string.
	 */
    private static String Entry(String inCompEntry)
    {
    	// With no '.', indexOf returns -1 and the whole string is returned, e.g. "abc" gives
    	// "abc"; "a.b.c" gives "b.c".
    	return inCompEntry.substring((inCompEntry.indexOf('.')+1),inCompEntry.length());
    }

    /**
     * Converts the m11.cfg file from hash to xml.
     * The original file is backed up to m11.cfg.compat while the conversion runs.
     * @param FileName The file that is converted to xml.
     */
    private static boolean HashToXML(String FileName)
    {
        
        // Returns whether this conversion occured successfully or not.
        boolean theConversionSuccessful = false;
        try
        {
            // The copy at m11.cfg.compat is deleted only after the XML store has been written, so
            // it remains if conversion fails part way.
            File theBackupFile = new File("m11.cfg.compat");
            // Backup the original m11 config file.
            
            Restore("m11.cfg", "m11.cfg.compat");
            
            // The new store is also kept in a static field, so it outlives this call.
            theStaticPermanentStorageFactoryReusableStorage = new XmlPermanentStorage("m11.cfg");
            //Perform a dummy operation to make it write to "disk".
            theStaticPermanentStorageFactoryReusableStorage.writeData(kComponentID, kEntry, theStaticPermanentStorageFactoryEntry);
            //Remove it. 
            theStaticPermanentStorageFactoryReusableStorage.removeData(kComponentID, kEntry);
            
            theBackupFile.delete();
            
            theConversionSuccessful = true;

        } catch(Exception anyException)
        {
            if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,"HashToXML: ");
            // The stack trace is printed whatever the debug setting; the caller only sees false.
            anyException.printStackTrace();
        }
           return theConversionSuccessful;
    }
    
   
    
    
    /**
     * Returns whether the input String argument is in hash format or not. 
     * @param theString This String is the String input of a file as either XML or Hash.
     */
    private static boolean IsHash(String theString)
    {
        String theSearch = new String("java.util.Hashtable");
        int theLen = theSearch.length();

        // Slides a window one character at a time looking for the class name anywhere in the line;
        // equivalent to a contains test.
        while(theString.length() >= theLen) {
            if(theString.startsWith(theSearch) == true) {
                return true;
            }
           theString = theString.substring(1);
        }
        return false;
    }

    
    /**
     * Copies the contents of one file into another.
     * @param theStoredDataFile the file whose data is copied. 
     * @param theFileToFillIn the file that the data is written to.
     */
	private static void Restore(String theStoredDataFile, String theFileToFillIn) throws StorageEntryException
	{
		File defaultSourceFile = new File(theStoredDataFile);
		File defaultDestFile = new File(theFileToFillIn);
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		int c;
		
		try {
			inStream = new FileInputStream(defaultSourceFile);
			outStream = new FileOutputStream(defaultDestFile);

			// Both streams are non-null here because their constructors throw rather than return
			// null.
			if (inStream != null && outStream != null) {
				// Copies one byte per read call; read returns -1 only at end of file.
				while ((c = inStream.read()) != kEOFSignal) {
					outStream.write(c);
				}
			}
		} catch (FileNotFoundException e) {
			throw new StorageEntryException(e.toString());
		} catch (IOException e) {
			throw new StorageEntryException(e.toString());
		} finally 
        {
			// Each stream is closed in its own try so a failure closing the input still lets the
			// output close.
			try 
            {
				if (inStream != null) 
                {
					inStream.close();
				}
			} catch (Exception anyException) { }

			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception anyException) {}
		}
	}
	
	private static IPermanentStorage Start(String arg1)
	{
      IPermanentStorage theBootUpStorage = null;

      String m11cfg = "m11.cfg";
      String m11bak = "m11.bak";

      // Both files are probed up front, although the backup result is used only when the config is
      // unusable.
      String theCFGType = DetectStorageType(m11cfg);
      String theBAKType = DetectStorageType(m11bak);
      
      if(theCFGType.equals("corrupt") == false)
      {
           // The hash checks here are case-sensitive, which relies on Create passing the lowercase
           // constant.
           if(theCFGType.equals(kHash) && (arg1.equals(kHash) || arg1.length()==0) ) 
            {
                theBootUpStorage = new HashPermanentStorage(m11cfg);
            }
            else
            {
                if(theCFGType.equals(kXml) && (arg1.equalsIgnoreCase(kHash) || arg1.length()==0) ) 
                {
                    if(XmlToHash(m11cfg))
                    {
                        theBootUpStorage = new HashPermanentStorage(m11cfg);
                    }
                    else
                    {
                        if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,
                        "XmlStart: Could not convert XML format to Hash.");
                    }
                    
                } 
                else
                {
                    if(theCFGType.equals(kHash) && (arg1.equalsIgnoreCase(kXml))) 
                    {
                        if(HashToXML(m11cfg))
                        {
                            theBootUpStorage = new XmlPermanentStorage(m11cfg);
                        }
                        else
                        {
                            if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,
                            "XmlStart: Could not convert XML format to Hash.");
                        }
                    }
                    else
                    {
                        if(theCFGType.equals(kXml) && (arg1.equalsIgnoreCase(kXml)) ) 
                        {
                            theBootUpStorage = new XmlPermanentStorage(m11cfg);
                        }
                         else
                        {
                             // Fallback for any combination not matched above, for example an
                             // argument other than xml or hash.
                             theBootUpStorage = new HashPermanentStorage(m11cfg);
                        }    
                    }    
                }
            }
      }
      else
      {
           // Restoring copies the backup over the config and retries; the retry checks the config
           // again, so a backup whose copy is still unusable ends with null rather than looping.
           if(theBAKType.equals("corrupt") != true)
           {
                try
                {
                     // Restore the config file from the backup and start again.
                     Restore(m11bak,m11cfg);
                     // Recursion depth is bounded: after a good restore the config is readable and
                     // this branch is not re-entered.
                     theBootUpStorage = Start(arg1);
                }
                catch(Exception anyException)
                {
                    if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,
                                            "HashStart: "+anyException.toString());
                 
                }
           }
           else
           {
                if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,
                    "HashStart: BOTH m11.cfg AND m11.bak ARE CORRUPT!");
           }
      }
          // Null when both files are unusable, a restore fails or a conversion fails.
          return theBootUpStorage;
	}
	
	private static void Usage()
	{
		System.out.println("\n***************************************");
		System.out.println("      PERMANENT STORAGE USAGE       ");
		System.out.println("");
		System.out.println("{xml || hash}");
		System.out.println("Case insensitive.");
		System.out.println("If no argument is passed, hash is used by default.");
		System.out.println("***************************************\n");
	}
	
    private static boolean XmlToHash(String FileName)
    {
        // Returns whether this conversion occured successfully or not.
        boolean theConversionSuccessful = false;

        //All data inside the xml storage file.
        Hashtable theKeysAndValues = new Hashtable();
        
        Hashtable theNewHash = new Hashtable();
        Vector theNewVector = new Vector();
          // Keys of the dumped elements, in the order they were read. 
        
        try
        {
            // Both stores open the same file; FileName is ignored and "m11.cfg" is always used.
            XmlPermanentStorage tempXml = new XmlPermanentStorage("m11.cfg");
            
            HashPermanentStorage tempHash = new HashPermanentStorage("m11.cfg");

            //from XML, fetch all components in the xml file (from dumpData())
            theKeysAndValues = tempXml.dumpData();
            
            Enumeration theElements = theKeysAndValues.keys();
            
            // Loop through all elements in the xml storage file (returns one at a time)
            while( theElements.hasMoreElements() )
            {
                //locate element:
                Object theCurElement = theElements.nextElement();
                String theID = theCurElement.toString();
                
                // Each dumped element is taken as a "component.entry" string and re-read from the
                // XML store by those two parts.
                theNewHash.put(theCurElement, tempXml.readData(new ComponentID(CompID(theID)), Entry(theID)));
                
                // Remembers the read order so the writes below follow it.
                theNewVector.add(theCurElement);
                
            }
            
            // Values are written only after every read has finished, so the hash writes do not
            // disturb the XML reads of the same file.
            for(int i=0; i <= theNewVector.size() - 1 ; i++)
            {
                Object key = theNewVector.get(i);
                String strKey = key.toString();
                
                tempHash.writeData(new ComponentID(CompID(strKey)), Entry(strKey), theNewHash.get(theNewVector.get(i)));
            }
            
            theConversionSuccessful = true;
            
        }
        catch(Exception anyException)
        {
            if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment,
            "Error occured in XmlToHash: "+anyException.toString());
        }
    
       return theConversionSuccessful;
    }
   
   
}
