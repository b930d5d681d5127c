package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * CommandFileList provides a listing of the available command files.
 */
public class CommandFileList implements IDataObject
{
    String theCommandFileDirectory;
    private static final String kCommandFileSubdirectory = "cmdfiles";
    private IDataSourceContainer theDataSourceContainer;

    /**
     * Constructor.
     */
    CommandFileList( IDataSourceContainer a_theDataSourceContainer )
    {
        theDataSourceContainer = a_theDataSourceContainer;
    }

    /**
     * Implements IDataObject::getValue().
     */
    public Object getValue( ObjectId a_theObjectId ) throws CommunicationException
    {
        boolean canProceed = true;
        Object getReturnValue;

        // The directory is resolved on first use and cached; it stays null after a failed attempt,
        // so later calls retry until the parent data source and current directory become
        // available.
        if( null == theCommandFileDirectory )
        {
            canProceed = determineCommandFileDirectory();
        }

        if( canProceed )
        {
            getReturnValue = getCommandFiles();
        }
        else
        {
            // A null value means the directory could not be determined, which callers see
            // differently from an existing directory with no files in it.
            getReturnValue = null;
        }

        return( getReturnValue );
    }

    /**
     * Implements IDataObject::getValue().
     */
    public Object getValue( ObjectId a_theObjectId, Object a_theAuxObject )
        throws CommunicationException
    {
        return( getValue( a_theObjectId ) );
    }

    /**
     * This is what gets executed when CommandFileList.getValue is called.
     *
     * @return a vector containing the absolute paths of all the visible files
     * in the command file directory.  It is okay to return an empty vector.
     */
    private Vector getCommandFiles()
    {
        Vector returnValue = new Vector();
        String commandFileFullName = null;
        // Works on a copy so the cached directory string is left untouched while the listing is
        // built.
        String commandFileDirectory = new String( theCommandFileDirectory );
        File commandFileObject = null;
        File[] commandFileList;

        commandFileObject = new File( commandFileDirectory );
        commandFileList = commandFileObject.listFiles();
        // listFiles() returns null when the path is missing or not a directory; that case yields
        // an empty vector instead of an error.
        if( null != commandFileList )
        {
            for( int c = 0; c < commandFileList.length; c++ )
            {
                commandFileFullName = commandFileList[ c ].getAbsolutePath();
                commandFileObject = commandFileList[ c ];
                // Subdirectories and hidden files are left out, so only plain visible files are
                // offered as command files.
                if( commandFileObject.isFile() && (!commandFileObject.isHidden()) )
                {
                    returnValue.add( commandFileFullName );
                }
            }
        }

        return( returnValue );
    }

    /**
     * This method will determine the directory for command files.
     *
     * @return true if the directory has been successfully determined; false
     * otherwise.
     */
    private boolean determineCommandFileDirectory()
    {
        boolean returnValue = false;
        IDataSource theDataSource = theDataSourceContainer.getDataSource();
        String appRoot = null;

        if( null != theDataSource )
        {
            try
            {
                ObjectId theCurrentDirOid = CurrentDirectory.kOid;
                // The current directory is read through the parent data source, so this fails
                // until setDataSource() has supplied one; the value is expected to be a String.
                appRoot = getLongPath( (String) theDataSource.get
                    ( theCurrentDirOid ).getValue() );

                // For example, an application root of C:\App gives C:\App\cmdfiles on Windows.
                theCommandFileDirectory = appRoot + File.separator +
                    kCommandFileSubdirectory;
                returnValue = true;
            }
            catch( Exception theException )
            {
                // Do nothing but handle the exception.
            }
        }

        return( returnValue );
    }

    /**
     * On Windows, this method will convert a short path name of an existing
     * directory into its canonical long form.
     *
     * @param a_Path The path that was returned by the host.
     *
     * @return The canonical path on Windows platforms when the path is an
     * existing directory; otherwise the input unchanged.
     */
    private String getLongPath( String a_Path )
    {
        String returnValue = a_Path;
        String operatingSystem;
        Properties systemProperties;

        systemProperties = System.getProperties();
        operatingSystem = systemProperties.getProperty( "os.name" );

        // Only Windows hosts get the long form; on other systems the path passes through as given.
        if( (operatingSystem != null) && (operatingSystem.indexOf( "Windows" ) != -1) )
        {
            try
            {
                File fileHandle = new File( a_Path );

                // Canonicalizing applies only to directories that exist; any other path, or a
                // failed lookup, keeps the input as it was.
                if( fileHandle.isDirectory() )
                {
                    returnValue = fileHandle.getCanonicalPath();
                }
            }
            catch( Exception theException )
            {
                // Do nothing, but handle the exception.
            }
        }

        return( returnValue );
    }

    /**
     * Throws InvalidValueException, because the setValue() method for
     * CommandFileList is unimplemented.
     */
    public void setValue( ObjectId a_theObjectId, Object a_theValue, SetResult
        a_theSetResultReference ) throws InvalidValueException, CommunicationException
    {
        throw( new InvalidValueException() );
    }

    /**
     * @return an availability that is always true.
     */
    public IAvailability getAvailability( ObjectId a_theObjectId )
    {
        return( new Availability( true ) );
    }

    /**
     * @return null.
     */
    public IAllowedValues getAllowedValues( ObjectId a_theObjectId )
    {
        return( null );
    }

    /**
     * @return null.
     */
    public IFormatter getFormatter( ObjectId a_theObjectId )
    {
        return( null );
    }
}
