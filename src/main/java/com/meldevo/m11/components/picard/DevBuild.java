package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * This data object returns the development build number read from the 
 * first line of the devbuild.num file, or "0" when that file is not available.
 */
public class DevBuild implements IDataObject 
{
	/**
	 * A relative name, so it is resolved against the process working directory.
	 */
	private final String kDevBuildFileName = "devbuild.num";
    private IDataSourceContainer theDataSourceContainer;
    private static final String kProduction = "0";
    
    /**
     * devbuild.num is not installed for the production build.
     * Hence the file will not be available for production and it should return 0.
     * @param aContainer
     */
    DevBuild( IDataSourceContainer aContainer )
    {
    	theDataSourceContainer = aContainer;
    }


    public Object getValue(ObjectId attributeId) throws CommunicationException 
  	{
   		// Stays "0" when the file is missing or unreadable. The call returns null when the file
   		// exists but is empty, because readLine returns null then.
   		String theBuildNumber = kProduction;
  	  	FileReader aFileReader = null;
    	BufferedReader aBufferedReader = null;
   	  	// Every exception is swallowed. A missing file is the normal production case, not an
   	  	// error.
   	  	try 
		{
     		File theDevBuildFile = new File( kDevBuildFileName );
     		aFileReader = new FileReader(theDevBuildFile);
     		aBufferedReader = new BufferedReader(aFileReader);
	    	theBuildNumber = aBufferedReader.readLine();
     		aBufferedReader.close();
		} 
   	  	catch (Exception e) 
		{
			// Do nothing the file might not be installed in the production build.
		}  	    		
    	finally 
     	{
    		// Each reader is closed in its own try, so a failure closing one does not skip closing
    		// the other. A second close after the one in the try block is harmless for these
    		// readers.
    		try 
    		{
    			if (aBufferedReader != null)
    			{
     		 		aBufferedReader.close();
    			}
    		} 
     		catch (IOException e) 
     		{
     	 	}
    		try 
    		{
    			if (aFileReader != null)
    			{
     		 		aFileReader.close();
    			}
    		} 
     		catch (IOException e) 
     		{
     	 	}
    	}
  	  	return theBuildNumber;
  	}

    public Object getValue(ObjectId attributeId, Object helpData) throws CommunicationException 
   {
    	return getValue(attributeId);
    }


    public void setValue(ObjectId attributeId, Object value, SetResult result) throws InvalidValueException, CommunicationException 
    {
        throw new InvalidValueException();
    }


    public IAvailability getAvailability(ObjectId attributeId) 
    {
        return new Availability(true);
    }


    public IAllowedValues getAllowedValues(ObjectId attributeId) 
    {
        return null;
    }


    public IFormatter getFormatter(ObjectId attributeId) 
    {
        return null;
    }
}
