/*
 * Builds the closing wizard page once, in the constructor. The page shows the package name and
 * version with a completion notice, then, depending on configuration, a Windows start-menu hint, a
 * native JVM install line and one line per entry in changes.txt from the default temp directory.
 * The constructor calls needMenuPanel and needJreStatusPanel before building any section, then
 * stacks the chosen sections in borderPanel through GridBagControl. Each time the page is shown,
 * setActive puts the full JVM home path back into the directory field. Back and Cancel are
 * disabled on this page.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Congratulate user on successful install.
 */
public class FinalPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants
{
    /**
     * Holds every section in order and is added to this panel's BorderLayout as the last step of
     * the constructor.
     */
    JPanel borderPanel;
    JPanel finalPanel;
    JLabel jreStatus;
    /**
     * Created only when nativeJvmInstalled is true, so it stays null otherwise; setActive relies
     * on that null check.
     */
    JTextField jreDirStatus;

    /**
     * Also calls setLayout and setBorder on the FinalPanel itself, not on donePanel. Because the
     * constructor calls this after setting its own 20-pixel border, the 12-pixel border set here
     * is the one that stays.
     */
    JPanel createDonePanel()
    {
        final int Margin = 12;
        Border emptyBorder = new EmptyBorder( Margin, Margin, Margin, Margin );
        setLayout( new BorderLayout() );
        setBorder( emptyBorder );

        JPanel donePanel = new JPanel();
        GridBagControl gc = new GridBagControl( donePanel );

        Font boldFont = new Font( "Bold", Font.BOLD, 12 );
        // For example, packageName "Foo" and packageVersion "2.1" give "Foo  2.1", with two spaces
        // between them. A missing property adds an empty string instead of null.
        String packageString = new StringBuffer().append( getPropertyList().getProperty( "packageName", "" )).append( "  " ).append( getPropertyList().getProperty( "packageVersion", "" )).toString();
        JLabel productLabel = new JLabel( packageString, JLabel.CENTER );
        LocaleTranslator.setFont( productLabel, boldFont );
        gc.addCentered( productLabel );

        JLabel noticeLabel = new JLabel( getLocalizedString( "InstallationComplete" ), JLabel.CENTER );
        LocaleTranslator.setFont( noticeLabel, boldFont );
        gc.addCentered( noticeLabel );

        return donePanel;
    }

    JPanel createMenuPanel()
    {
        final int Margin = 25;
        Border emptyBorder = new EmptyBorder( Margin, Margin, Margin, Margin );
        Font boldFont = new Font( "Bold", Font.BOLD, 12 );
        JPanel menuPanel = new JPanel();
        // Three rows in a fixed order: the how-to-start hint, the select-menu hint and the menu
        // name.
        menuPanel.setLayout( new GridLayout( 3, 1 ) );
        menuPanel.setBorder( emptyBorder );

        JLabel startProgram = new JLabel( getLocalizedString( "ToStartProgram" ), JLabel.CENTER );
        menuPanel.add( startProgram );

        JLabel selectMenu = new JLabel( getLocalizedString( "SelectMenu" ), JLabel.CENTER );
        menuPanel.add( selectMenu );

        // Falls back to "Java applications" here, whereas createDonePanel falls back to an empty
        // string for the same property.
        String menuName = getPropertyList().getProperty( "packageName", "Java applications" );
        JLabel menuLabel = new JLabel( menuName, JLabel.CENTER );
        LocaleTranslator.setFont( menuLabel, boldFont );
        menuPanel.add( menuLabel );

        return menuPanel;
    }

    /**
     * Blank filler with a 20-pixel border. The constructor adds it under the menu panel when no
     * JRE status section follows, so the menu text does not sit at the bottom edge.
     */
    JPanel createEmptyPanel()
    {
        final int Margin = 20;
        Border emptyBorder = new EmptyBorder( Margin, Margin, Margin, Margin );
        JPanel emptyPanel = new JPanel();
        emptyPanel.setLayout( new BorderLayout() );
        emptyPanel.setBorder( emptyBorder );
        emptyPanel.add( new JLabel( "" ), BorderLayout.CENTER );
        return emptyPanel;
    }

    JPanel createJreStatusPanel()
    {
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout( new BoxLayout( statusPanel, BoxLayout.Y_AXIS ));
        final int Margin = 12;

        statusPanel.add( Box.createVerticalStrut( Margin ));
        // The JVM line is added only when the installer recorded that it put a native JVM on the
        // machine.
        if ( getPropertyList().getBooleanProperty( "nativeJvmInstalled" ))
        {
            String installedIn = getLocalizedString( "InstalledIn" );
            String jvmName = getPropertyList().getProperty( "jvmName" );
            String jvmVersion = getPropertyList().getProperty( "jvmVersion" );
            boolean needScroll = false;
            String jvmHomeDir = getPropertyList().getProperty( "nativeJvmHomeDir" );
            // For example, a 40-character path is shown as its first 30 characters plus "...", so
            // 33 characters. setActive later replaces this text with the full path.
            if ( jvmHomeDir.length() > 30 )
            {
                jvmHomeDir = new StringBuffer().append( jvmHomeDir.substring( 0, 30 )).append( "..." ).toString();
                needScroll = true;
            }
            // For example, jvmName "Java", jvmVersion "1.3" and a localized text "installed in"
            // give "Java 1.3 installed in:".
            String jvmInstalledMessage = new StringBuffer().append( jvmName ).append( ' ' ).append( jvmVersion ).append( ' ' ).append( installedIn ).append( ':' ).toString();
            statusPanel.add( Box.createVerticalStrut( Margin ));
            jreStatus = new JLabel( jvmInstalledMessage, JLabel.CENTER );
            statusPanel.add( jreStatus );
            // A column count of 0 lets the field's preferred width come from its text.
            jreDirStatus = new JTextField( jvmHomeDir, 0 );
            statusPanel.add( jreDirStatus );
        }

        // Each line of the file becomes its own centred label, with a 12-pixel strut above it. An
        // empty file adds no labels.
        File f = new File( TempFiles.getDefaultDirectory(), "changes.txt" );
        try
        {
            FileReader fr = new FileReader( f );
            BufferedReader br = new BufferedReader( fr );
            String line;
            line = br.readLine();
            while ( line != null )
            {
                statusPanel.add( Box.createVerticalStrut( 12 ));
                JLabel infoLine = new JLabel( line, JLabel.CENTER );
                statusPanel.add( centerLabel( infoLine ));
                Thread.yield();
                line = br.readLine();
            }
            br.close();
            fr.close();
            return statusPanel;
        }
        catch ( Exception e )
        {
        }

        // Reached when opening or reading changes.txt throws, for example when the file is absent.
        // The panel still holds the JVM section and any lines added before the failure.
        return statusPanel;
    }

    /**
     * The 1x1 GridLayout stretches the label across the full BoxLayout width, so its CENTER
     * alignment centres the text in the column.
     */
    JPanel centerLabel( JLabel l )
    {
        JPanel p = new JPanel();
        p.setLayout( new GridLayout( 1, 1 ));
        p.add( l );
        return p;
    }

    /**
     * Checks the same two sources that createJreStatusPanel reads. The section is needed when
     * changes.txt exists or nativeJvmInstalled is true.
     */
    private final boolean needJreStatusPanel()
    {
        boolean z = false;
        File f;

        f = new File( TempFiles.getDefaultDirectory(), "changes.txt" );
        z = ( f.exists() || getPropertyList().getBooleanProperty( "nativeJvmInstalled" ));

        return z;
    }

    /**
     * True only on Windows, with tellUserHowToStart set, and when the menus property list holds at
     * least one name.
     */
    private final boolean needMenuPanel()
    {
        boolean needPanel = false;

        if (( OS.isWindows()) && ( getPropertyList().getBooleanProperty( "tellUserHowToStart" )))
        {
            PropertyList menus = getPropertyList().getPropertyListProperty( "menus" );
            Enumeration enumeration = menus.propertyNames();
            needPanel = enumeration.hasMoreElements();
        }

        return needPanel;
    }

    protected String getLocalizedString( String key )
    {
        return JExpressInstaller.getInstaller().getLocalizedString( key );
    }

    /**
     * Runs on each activation. It writes the untruncated nativeJvmHomeDir into the field, which
     * the constructor may have shortened to 30 characters plus "...".
     */
    public void setActive( boolean active )
    {
        if (( active ) && ( jreDirStatus != null ))
        {
            String jvmHomeDir = getPropertyList().getProperty( "nativeJvmHomeDir" );
            UiUtilities.update( jreDirStatus, jvmHomeDir );
        }
    }

    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    public boolean isCancelButtonEnabled()
    {
        return false;
    }

    public String getName()
    {
        return "FinalPanel";
    }

    /**
     * Section choice is fixed here, using the property values present when the wizard is built.
     */
    public FinalPanel( PropertyList properties, Log errorLog )
    {
        super( properties, errorLog );

        final int Margin = 20;
        Border emptyBorder = new EmptyBorder( Margin, Margin, Margin, Margin );
        setLayout( new BorderLayout() );
        setBorder( emptyBorder );

        borderPanel = new JPanel();
        GridBagControl gc = new GridBagControl( borderPanel );
        boolean menuPanelNeeded = needMenuPanel();
        boolean jreStatusPanelNeeded = needJreStatusPanel();

        gc.addVerticalSpace();
        gc.add( createDonePanel() );
        gc.endRow();
        // Possible layouts: menu only gives the menu plus an empty filler; JRE only gives the JRE
        // section; both give the menu then the JRE section. With neither, the done panel sits
        // between two vertical spaces.
        if ( menuPanelNeeded )
        {
            gc.add( createMenuPanel() );
            gc.endRow();
            if ( !jreStatusPanelNeeded )
            {
                gc.add( createEmptyPanel() );
                gc.endRow();
            }
        }
        if ( jreStatusPanelNeeded )
        {
            gc.add( createJreStatusPanel() );
            gc.endRow();
        }
        if ( !( menuPanelNeeded || jreStatusPanelNeeded ))
        {
            gc.addVerticalSpace();
        }
        add( borderPanel );
    }
}
