package com.meldevo.m11.components.Ali;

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

/**
 * Developer build number.
 */
public class DevBuild implements IDataObject
{
    /**Name of the file holding the developer build number */
    private final String kDevBuildFileName           = "devbuild.num";

	/**The Data Source container for this DataObject */
    private IDataSourceContainer theDataSourceContainer;

	/**Value reported when no developer build number can be read */
    private static final String kProduction = "0";

    /**
	 * Constructor, create a new DevBuild object for the
     * given DataSource container.
     * @param anIDataSourceContainer the container for this object
     */
    DevBuild( IDataSourceContainer anIDataSourceContainer )
    {
        // Stored but not used by any method here.
        theDataSourceContainer = anIDataSourceContainer;
    }

    /*
     * @see com.meldevo.m11.components.Ali.IDataObject#getValue(ObjectId)
     */
    public Object getValue( ObjectId anObjectId ) throws CommunicationException
    {
        // Starts at "0" so the value stays "0" when the file is missing or cannot be read.
        String aDevBuildString = kProduction;
        // Look for a file called "devbuild.num"
        try
        {
            // A relative path, so the file is looked up in the process working directory.
            File aDevBuildFile = new File( kDevBuildFileName );

            BufferedReader aReader = new BufferedReader(new FileReader( aDevBuildFile ) );
            // Only the first line is read. An empty file gives null, not "0", since readLine
            // returns null at end of file.
            aDevBuildString = aReader.readLine(); // 1 line only
            // Skipped if readLine throws, which leaves the reader open.
            aReader.close();
        }
        catch( Exception exception )
        {
            //File does not exist or some other error occurred reading the file
        }
        return aDevBuildString;
    }

    /*
     * @see com.meldevo.m11.components.Ali.IDataObject#setValue(ObjectId, Object, SetResult)
     */
    public void setValue( ObjectId anObjectId, Object aValue, SetResult anAttachResult )
        throws InvalidValueException, CommunicationException
    {
        // Read-only: every set attempt is rejected.
        throw new InvalidValueException();
    }
    
    /*
     * @see com.meldevo.m11.components.Ali.IDataObject#getAvailability(ObjectId)
     */
    public IAvailability getAvailability( ObjectId anOid )
    {
        return new Availability( true );
    }

    /*
     * @see com.meldevo.m11.components.Ali.IDataObject#getAllowedValues(ObjectId)
     */
    public IAllowedValues getAllowedValues( ObjectId anOid )
    {
        return null;
    }

    /*
     * @see com.meldevo.m11.components.Ali.IDataObject#getFormatter(ObjectId)
     */
    public IFormatter getFormatter( ObjectId anOid )
    {
        return null;
    }
}
