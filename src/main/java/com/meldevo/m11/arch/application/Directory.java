package com.meldevo.m11.arch.application;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.util.MissingResourceException;

//==============================================================================
/**
 * This class is the directory structure that is kept with the application.
 * It gets information from the permanet storage that is passed in at the
 * constructor. It is used to get the Application directory, component
 * directory and exe directory.
 */
public class Directory
{
    // private data members
    private static final String kComponentSubDirectory = "comp";
    private static final String kExeSubDirectory       = "bin";

    private static final String kDirectoryID                     = "host";
    private static final String kApplicationDirectoryIdentifier  = "ApplicationDirectory";

    // private data members
    private String theFullPathApplicationDirectory;
    private String theExeDirectory;
    private String theComponentDirectory;

    //---------------------------------------------------------------------------
    /**
     * Constructor Directory
     * @param permStorage The permanent storage that holds the application
     * directory. This will be used to determine the component and exe directory.
     */
    //---------------------------------------------------------------------------
    public Directory (IPermanentStorage permStorage)
    throws MissingResourceException
    {
        // read the storage entry
        try
        {
            // A missing entry is turned into MissingResourceException, so a constructed Directory
            // always has its paths set. A non-String entry throws ClassCastException instead.
            theFullPathApplicationDirectory = (String)permStorage.readData(new ComponentID(kDirectoryID),
                    kApplicationDirectoryIdentifier);

        }
        catch (StorageEntryException e)
        {

            if (M11Debug.Development)
            {
                M11Debug.log (M11Debug.kSeverityDevelopment, kDirectoryID,
                        "Could not get directory information from the config file.");
            }

            if (M11Debug.Development)
            {
                M11Debug.log (M11Debug.kSeverityDevelopment,
                        "Could not get directory information from the config file.");
            }

            throw new MissingResourceException ("Could not get directory information from the config file.",
                    "Directory","Full Path Application Directory");
        }

        // Build the Exe dierctoy this is the application directory plus /bin
        theExeDirectory = theFullPathApplicationDirectory + File.separator +   kExeSubDirectory;


        // build the component directory, this is the application directory plus "./comp"
        theComponentDirectory = theFullPathApplicationDirectory + File.separator +   kComponentSubDirectory;

        if (M11Debug.Development)
        {

            // These messages contain the literal field names, not the path values.
            M11Debug.log (M11Debug.kSeverityDevelopment, kDirectoryID,
                    "Application Directory: (theFullPathApplicationDirectory)");
            M11Debug.log (M11Debug.kSeverityDevelopment, kDirectoryID,
                    "Exe Directory: (theExeDirectory)");
            M11Debug.log (M11Debug.kSeverityDevelopment, kDirectoryID,
                    "Component Directory: (theComponentDirectory)");

        }
    }

    //---------------------------------------------------------------------------
    /**
     * Gets the exe directory.
     * @return The exe directory.
     */
    //---------------------------------------------------------------------------
    public String getExeDirectory()
    {
        return theExeDirectory;
    }

    //---------------------------------------------------------------------------
    /**
     * gets the full application directory.
     * @return The full application directory.
     */
    //---------------------------------------------------------------------------
    public String getFullApplicationDirectory()
    {
        return theFullPathApplicationDirectory;
    }

    //---------------------------------------------------------------------------
    /**
     * Gets the component directory.
     * @return The component directory.
     */
    //---------------------------------------------------------------------------
    public String getFullComponentDirectory()
    {
        return theComponentDirectory;
    }

}
//==============================================================================
