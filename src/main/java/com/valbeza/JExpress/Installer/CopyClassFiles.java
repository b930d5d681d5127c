/*
 * Wizard step that moves the installer's top-level .class files from the application directory
 * into the build package directory. It also appends matching cleanup commands to the uninstall
 * script in the user JExpress directory. setActive does the work when the panel is shown, then
 * calls showNextPanel itself. Next, Previous and Cancel are all disabled, so the user cannot leave
 * or abort while files move. Class-file entries are added to the script only for copies that
 * succeeded, while a fixed list of installer files, logs and directories is recorded
 * unconditionally.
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
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CopyClassFiles extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    JLabel noticePanel;
    Installer installer;

    @Override
    public void setActive( boolean active ) {
        if ( active ) {
            // copy the installer class files into the build package
            boolean ok = false;
            // No default is given, so this relies on applicationDirectory having been set by an
            // earlier step.
            File appDir = new File( getPropertyList().getProperty( "applicationDirectory" ) );
            // Package dots become path separators, so com.valbeza.JExpress.Build becomes
            // com/valbeza/JExpress/Build under the application directory.
            File packageDir = new File( appDir, BuildPackage.replace('.', File.separatorChar) );

            // record files to be erased when uninstalling
            String jexpressDir = appDir + File.separator + UserJExpressDirectory;
            File u = new File( jexpressDir, "uninstall" );
            try {
                // Opened in append mode, so entries recorded earlier in the install are kept and
                // these lines follow them.
                FileOutputStream o = new FileOutputStream( u.getPath(), true );
                PrintWriter pWriter = new PrintWriter( o );
                String []filenames = appDir.list();
                for ( int fileIndex = 0; fileIndex < filenames.length; fileIndex++ ) {
                    String filename = filenames[fileIndex];
                    // Only entries whose names end in .class are moved; other files and
                    // subdirectories stay where they are.
                    if ( filename.endsWith(".class") ) {
                        File fromFile = new File( appDir, filename );
                        File toFile = new File( packageDir, filename );
                        try {
                            FileSystem.copyFile( fromFile, toFile );
                            // Each uninstall line is a command, a tab, then a path. A delete is
                            // recorded, and the source removed, only after the copy succeeds.
                            pWriter.println(DelFileCommand + "\t" + toFile.getPath() );
                            fromFile.delete();
                        } catch(Exception e) {
                            // A failed copy is logged, leaves the source file in place and adds no
                            // uninstall entry; the loop carries on with the next file.
                            Installer.getInstaller().logException( this, "Unable to copy class files", e );
                        }
                    }
                    // Hints to the scheduler that other threads may run between files.
                    Thread.yield();
                }
                // delete the jar files
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + "JExpressInstaller.jar" );
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + "JExpressUpdater.jar" );
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + "JExpressUninstaller.jar" );
                // delete the logs
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + "jex.log" );
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + "errors.log" );
                // delete files.properties
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + "files.properties" );
                // delete installer control files
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + InstallOptionsFilename );
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + DefaultOptionsFilename );
                // delete the platform runtime files
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + PlatformsDirectory + File.separator + WindowsDirectory + File.separator + "jrewin.exe" );
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + PlatformsDirectory + File.separator + "Linux" + File.separator + "jrelnx.bin" );
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + PlatformsDirectory + File.separator + "Solaris" + File.separator + "jresol.bin" );
                // delete directories, platforms directory should be empty
                pWriter.println( DelFileCommand + "\t" + appDir + File.separator + PlatformsDirectory );
                // DelTreeCommand removes the com tree recursively, which takes in the copied class
                // files when the build package path starts with com.
                pWriter.println( DelTreeCommand + "\t" + appDir + File.separator + "com" );
                pWriter.close();
                o.close();
            } catch(Exception e) {}

            // Reached whether or not the uninstall script could be written, since exceptions from
            // opening or writing it are swallowed above.
            showNextPanel();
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
    @Override
    public boolean isCancelButtonEnabled() {
        return false;
    }

    /**
     * Returns the installer's translation of the key
     */
    private final String getLocalizedString( String s ) {
        return Installer.getInstaller().getLocalizedString(s);
    }

    public CopyClassFiles( PropertyList properties, Log errorLog ) {
        super(properties, errorLog);
        // Sets a 12-pixel empty border on every side around a vertical box that holds a single
        // panel.
        int Margin = 12;
        Border emptyBorder = new EmptyBorder( Margin, Margin, Margin, Margin );
        setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
        setBorder( emptyBorder );

        JPanel p = new JPanel();
        // GridBagControl lays out p as vertical space, then the centred notice on its own row,
        // then vertical space.
        GridBagControl gc = new GridBagControl( p );

        gc.addVerticalSpace();
        noticePanel = new JLabel( getLocalizedString("CopyingPlatformFiles"), SwingConstants.CENTER );
        LocaleTranslator.setFont( noticePanel, new Font("BoldFont", Font.BOLD, 12) );
        gc.addCentered( noticePanel );
        gc.endRow();
        gc.addVerticalSpace();
        add( p );

        installer = Installer.getInstaller();
    }
}
