/*
 * Wizard step with no user input. When shown, it copies the platform.properties.bak file over
 * platform.properties in every entry of the platforms folder under the application directory, then
 * advances. Next and Back are disabled, so the user sees only the configuring notice. A failed
 * copy shows a note to the user, and the loop carries on with the remaining entries.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Restores each platform's platform.properties from its saved backup copy.
 */

public class RestoreProperties extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants
{

    /**
     * Skips the restore when applicationDirectory is empty or has no platforms directory. It still
     * advances either way once activated.
     */
    public void setActive( boolean active )
    {
        if ( active )
        {
            String applicationDirectory = getPropertyList().getProperty( "applicationDirectory", "" );
            if ( applicationDirectory != null && applicationDirectory.length() > 0 )
            {
                File platformsDir = new File( applicationDirectory, "platforms" );
                if ( platformsDir.exists() && platformsDir.isDirectory() )
                {
                    restoreAllPlatforms( platformsDir );
                }
            }

            showNextPanel();
        }
    }

    /**
     * File.list returns null on an I/O error, which this treats like an empty folder. Every entry
     * is handled as a platform directory; a plain file has no backup beneath it, so nothing is
     * copied for it.
     */
    void restoreAllPlatforms( File platformsDir )
    {
        boolean ok = true;
        String[] files = platformsDir.list();
        if ( files != null && files.length > 0 )
        {
            for ( int i = 0 ; i < files.length ; i++ )
            {
                String platformName = files[i];
                File platformDirectory = new File( platformsDir, platformName );

                File propertyFile = new File( platformDirectory, "platform.properties" );
                File savedPropertyFile = new File( platformDirectory, "platform.properties.bak" );
                try
                {
                    // Only a non-empty backup is copied, so a zero-length backup leaves the
                    // current platform.properties untouched.
                    if ( savedPropertyFile.exists() && savedPropertyFile.length() > 0 )
                    {
                        FileSystem.copyFile( savedPropertyFile, propertyFile );
                    }
                }
                catch ( Exception fe )
                {
                    ok = false;
                    // Shown once for each failing platform, so several failures produce several
                    // notes.
                    UiUtilities.note( "Unable to restore all of the platform files. Check files manually." );
                }
            }
        }
    }

    public boolean isNextButtonEnabled()
    {
        return false;
    }

    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    private final String getLocalizedString( String key )
    {
        return Installer.getInstaller().getLocalizedString( key );
    }

    public String getName()
    {
        return "RestoreProperties";
    }

    /**
     * Builds only the static notice. The file copying waits until setActive.
     */
    public RestoreProperties( PropertyList properties, Log errorLog )
    {
        super( properties, errorLog );

        final int Margin = 12;
        Border emptyBorder = new EmptyBorder( Margin, Margin, Margin, Margin );
        this.setLayout( new BorderLayout() );
        this.setBorder( emptyBorder );

        JPanel p = new JPanel();
        GridBagControl gc = new GridBagControl( p );
        gc.addVerticalSpace();

        JLabel configuringLabel = new JLabel( getLocalizedString( "Configuring" ), JLabel.CENTER );
        LocaleTranslator.setFont( configuringLabel, new Font( "BoldFont", Font.BOLD, 12 ));
        gc.addCentered( configuringLabel );

        JLabel noticeLabel = new JLabel( getLocalizedString( "CopyingPlatformFiles" ), JLabel.CENTER );
        LocaleTranslator.setFont( noticeLabel, new Font( "BoldFont", Font.BOLD, 12 ));
        gc.addCentered( noticeLabel );
        gc.endRow();
        gc.addVerticalSpace();

        this.add( p );
    }
}
