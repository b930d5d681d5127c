/*
 * Wizard step that copies an optional theme pack from the custom installer's temporary directory
 * into the user JExpress directory under the application directory. The file name comes from the
 * shared property list. Each outcome, whether no pack, a missing target directory, a copy failure
 * or a success, is only logged. The panel then advances itself through showNextPanel, because Next
 * and Previous are disabled.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CopyThemePack extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    @Override
    public void setActive( boolean active ) {
        if ( active ) {
            String themePackFilename = getPropertyList().getProperty( ThemePackFilename, "" );
            File fromThemePackFile = new File( CustomInstaller.getTempDirectory(), themePackFilename );
            // Nothing is copied when the named file is absent from the temporary directory, which
            // is how an install without a theme pack is recognised.
            if ( fromThemePackFile.exists() ) {
                String appDir = getPropertyList().getProperty( "applicationDirectory" );
                File f = new File( appDir, UserJExpressDirectory );
                // When the target directory is absent, the copy is skipped and only a log line is
                // written.
                if ( f.exists() ) {
                    try {
                        // copy the theme pack to the JExpress directory
                        File toThemePackFile = new File( f, themePackFilename );
                        FileSystem.copyFile( fromThemePackFile, toThemePackFile );
                        CustomInstaller.logToInstaller( "Copied theme pack: " + themePackFilename );
                    } catch ( Exception te ) {
                        CustomInstaller.logException( "Unable to install the theme pack: " + themePackFilename, te );
                    }
                } else {
                    CustomInstaller.logToInstaller( "Theme pack " + themePackFilename + " not found" );
                }
            } else {
                CustomInstaller.logToInstaller( "No theme pack included" );
            }
            showNextPanel();
        }
    }

    /**
     * Resolves subdirectory against applicationDirectory and removes the resulting directory
     * through FileSystem.removeDirectory.
     */
    private final void deleteSubdirectory( String applicationDirectory, String subdirectory ) {
        File f = new File(applicationDirectory, subdirectory);
        FileSystem.removeDirectory(f);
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

    public CopyThemePack( PropertyList properties, Log errorLog ) {
        super(properties, errorLog);
        int Margin = 12;
        Border emptyBorder = new EmptyBorder( Margin, Margin, Margin, Margin );
        setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
        setBorder( emptyBorder );

        JPanel p = new JPanel();
        GridBagControl gc = new GridBagControl( p );

        gc.addVerticalSpace();
        // The notice text comes from the installer's localized "Installing" key, not the copying
        // message used by the other steps.
        JLabel notice = new JLabel( Installer.getInstaller().getLocalizedString("Installing"), SwingConstants.CENTER );
        LocaleTranslator.setFont( notice, new Font("BoldFont", Font.BOLD, 12) );
        gc.addCentered( notice );
        gc.endRow();
        gc.addVerticalSpace();
        add( p );
    }
}
