/*
 * Wizard step that, once shown, copies each platform's options file under the application's
 * platforms directory to a ".bak" file beside it and then moves on by itself. setActive reads the
 * application directory from the shared property list, hands the platforms directory to
 * backupAllPlatforms, then calls showNextPanel. A failed copy asks the user whether to stop, and
 * any failure ends with eraseBackups removing the backups. Next and Previous stay disabled, so the
 * panel leaves only through its own showNextPanel call.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class BackupProperties extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    @Override
    public void setActive( boolean active ) {
        // back up all of the platform.properties files
        if ( active ) {
            String applicationDirectory = getPropertyList().getProperty( "applicationDirectory", "" );
            // An unset key yields the empty default, so the backup is skipped but the wizard still
            // advances.
            if ( applicationDirectory != null && applicationDirectory.length() > 0 ) {
                File platformsDir = new File( applicationDirectory, PlatformsDirectory );
                if ( platformsDir.exists() && platformsDir.isDirectory() ) {
                    backupAllPlatforms( platformsDir );
                }
            }
            showNextPanel();
        }
    }

    void backupAllPlatforms( File platformsDir ) {
        boolean ok = true;
        // list() gives bare entry names, and each is treated as a platform subdirectory; an entry
        // that is not a directory has no options file and falls into the delete branch.
        String []files = platformsDir.list();
        if ( files != null && files.length > 0 ) {
            for ( int i = 0; i < files.length; i++ ) {
                String platformName = files[i];
                File platformDirectory = new File( platformsDir, platformName );
                File propertyFile = new File( platformDirectory, PlatformOptionsFilename );
                // For a platform named Linux, Linux/<options file> is copied to Linux/<options
                // file>.bak.
                File savedPropertyFile = new File( platformDirectory, PlatformOptionsFilename + ".bak" );
                try {
                    if ( propertyFile.exists() && propertyFile.length() > 0 ) {
                        FileSystem.copyFile( propertyFile, savedPropertyFile );
                    } else if ( savedPropertyFile.exists() ) {
                        savedPropertyFile.delete();
                    }
                } catch ( Exception fe ) {
                    ok = false;
                    // If the user answers no, the loop goes on with the remaining platforms.
                    if ( UiUtilities.ask( "Unable to backup all of the platform files. Stop installation?" ) ) {
                        Installer.getInstaller().exit();
                    }
                }
            }
        }
        if ( !ok ) {
            // A single failure discards every backup, so no partial set is left behind.
            eraseBackups( platformsDir );
        }
    }

    /**
     * Deletes the .bak beside each platform's options file, including backups this run did not
     * make.
     */
    void eraseBackups( File platformsDir ) {
        boolean ok = true;
        String []files = platformsDir.list();
        if ( files != null && files.length > 0 ) {
            for ( int i = 0; i < files.length; i++ ) {
                String platformName = files[i];
                File platformDirectory = new File( platformsDir, platformName );
                File savedPropertyFile = new File( platformDirectory, PlatformOptionsFilename + ".bak" );
                if ( savedPropertyFile.exists() ) {
                    savedPropertyFile.delete();
                }
            }
        }
    }

    // WizardPanel uses these to restrict navigation among panels
    @Override
    public boolean isNextButtonEnabled() {
        return false;
    }
    @Override
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    /**
     * Returns the installer's translation of the key
     */
    private final String getLocalizedString( String s ) {
        return Installer.getInstaller().getLocalizedString(s);
    }

    @Override
    public String getName() {
        return "BackupProperties";
    }

    public BackupProperties( PropertyList properties, Log errorLog ) {
        super(properties, errorLog);
        setLayout( new BorderLayout() );
        JLabel notice = new JLabel( getLocalizedString("CopyingPlatformFiles"), SwingConstants.CENTER );
        notice.setFont( new Font("BoldFont", Font.BOLD, 12) );
        add( notice, BorderLayout.CENTER );
    }
}
