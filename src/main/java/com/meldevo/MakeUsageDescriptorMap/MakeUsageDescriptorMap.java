package com.meldevo.MakeUsageDescriptorMap;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.MasterDictionaryXmlParser;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.SerializationCompressUtil;
import com.meldevo.util.CompabilityObjectInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * A class to wrap the master dictionary parser
 *
 */

public class MakeUsageDescriptorMap
{    
 
    private static final String KEY = "MicroLinkPowerSource.MasterDictionary";
    private static String   theConfigFileName;
	private static Hashtable<String, Object> theStorageEntries;
   
	// constructor
	public MakeUsageDescriptorMap()
	{
	}
	 
	/**
	 * The entry point
	 * 
	 * @param args 
	 * args[0] - m11.cfg file
	 * args[1] - USBUsagesPattern.xml file
	 * args[2] - "generate" is TEST
	 */
		
	public static void main(String[] args)
	{              
        if ((args.length != 2) && (args.length != 3))
        {
            System.out.println("Usage:  MasterDictionaryParser <m11.cfg file path> <XML Master Dictionary file path>");
            return;
        }

        MakeUsageDescriptorMap mdp = new MakeUsageDescriptorMap();
        
        // Any third argument other than "generate" is ignored, and the run takes the merge path.
        boolean test = ((args.length == 3) && args[2].equals("generate"));
        // for debugging the parser, with no access to real m11.cfg
        if(test)
        {
        	mdp.writeDescriptorsToM11(args[0], args[1]);
        }
        else
        {
	        // save current contents
	        mdp.loadStorage(args[1]);
	        // Only the KEY entry is taken from the file in args[1]; its other entries are dropped
	        // once theStorageEntries is reloaded below.
	        Map tempContents = theStorageEntries;
	        theStorageEntries = null;
		    
	        // loadStorage always replaces theStorageEntries, so the earlier table survives only
	        // through tempContents. If args[0] is missing or unreadable, this starts from an empty
	        // table.
	        mdp.loadStorage(args[0]);
	        // Hashtable rejects null values, so this throws if args[1] had no KEY entry or could
	        // not be read.
	        theStorageEntries.put(KEY, tempContents.get(KEY));            
	        
	        // save the modified object
	         try
	         {
		    	// The whole table is written back over args[0], so every entry except KEY is kept
		    	// as it was read from that file.
		    	ObjectOutputStream configFile = new ObjectOutputStream(new FileOutputStream(args[0]));   
		        configFile.writeObject(theStorageEntries);
				configFile.close();
	         }
	         catch(Exception e)
	         {
	        	 e.printStackTrace();
	        	 System.exit(-1);
	         }
        }
	}
	
    /**
     * Parses the XML master dictionary and stores the result in the config file.
     * @param configFile the m11.cfg file
     * @param xmlFile the XML master dictionary file
     */
    public void writeDescriptorsToM11(String configFile, String xmlFile)
    {
        loadStorage(configFile);
        
        MasterDictionaryXmlParser mdp = new MasterDictionaryXmlParser(xmlFile);
        mdp.parse();
        
        writeData(KEY, mdp.getMasterUsageMap());     

        // enable loading of file
        loadStorage(configFile);          

        System.out.println("Contents of m11.cfg after master dictionary parsing");
        for (String a : theStorageEntries.keySet())
        {
        	System.out.println("Key: "+a+" Value: "+theStorageEntries.get(a));
        }        

        System.out.println("MasterDictionaryParser: Usage Descriptor Map added to m11.cfg");
    }
    
    
    /**
     * Populates the Hashtable of entries with data from the storage file.
     *
     * if the configuration file is not found or otherwise okay,
     * create the Hashtable to store data
     *
     */
    private void loadStorage(String aConfigFile)
    {
		System.out.println("loadStorage:  aConfigFile = " + aConfigFile);
		// writeData writes to this name, so loadStorage must be called before writeData.
		theConfigFileName = aConfigFile;
        theStorageEntries  = new Hashtable<String, Object>();

		try
		{
			// open the object and read in the data
			ObjectInputStream configFile = new CompabilityObjectInputStream
				(new FileInputStream(theConfigFileName));

			// On any failure the empty table made above is kept, so callers always get a non-null
			// table, even when it is empty.
			theStorageEntries = (Hashtable<String, Object>) configFile.readObject();
		}
		catch (FileNotFoundException fe)
		{
			System.out.println("File not found: " +theConfigFileName+ " " +fe.toString());
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.toString());
		}
		catch (ClassNotFoundException cnfe)
		{
			System.out.println(cnfe.toString());
		}
    }

    /**
     * Stores the object in the storage file.
     * @param key(String) The key to store this data under.
     * @param newObject(Object) The value stored under the key.
     */
    private void writeData(String key, Object newObject)
    {
		try
		{
		    // testing compression
	        byte[] compressedByteArray = SerializationCompressUtil.objectToByteArray(newObject);
	        System.out.println("Compressed Master Dictionary is " + compressedByteArray.length);
	        // The stored value is the compressed byte array, not the map itself, so readers of KEY
	        // get bytes and must decompress them.
	        theStorageEntries.put(key, compressedByteArray);
	        // This rewrites the whole file, not only the one key.
	        ObjectOutputStream configFile = new ObjectOutputStream(new FileOutputStream(theConfigFileName));
	        configFile.writeObject(theStorageEntries);
			
			//now close the file
			configFile.close();
		}
		catch (Exception e)
		{
			//a catastrophe happened.
			e.printStackTrace();
		}
    }
}
