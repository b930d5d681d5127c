import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Last step before files are copied. It shows a summary of the choices and, on commit, creates the
 * target directory and stops any running older copy.
 */
public class PicardCommitPanel extends WizardPanel implements JExpressConstants
{
    /** Text Area for displaying the summary text. */
    private JTextArea theText;
    
    /** Scrollpane used by theText */
    private JScrollPane theScrollpane;
    
    /**
     * Constructor  
     */
    public PicardCommitPanel( PropertyList aPropertyList, Log aLogFile )
    {
        super( aPropertyList, aLogFile );
	layoutScreen();
    }

    public void layoutScreen()
    {
        EmptyBorder border = new EmptyBorder( 20, 20, 20, 20 );
	this.setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
	this.setBorder( border );
	
	// Since each panel uses new grid bag constraints and adds
        // it components to the main wizard panel, the grid bag layout
	// is quite confused (really!). To reduce the amount of
	// confusion, add all of the panels components to one
	// panel using one set of grid bag constraints, then add
	// the whole panel to the main wizard.
	JPanel myMainPanel = new JPanel();
	GridBagControl gbControl = new GridBagControl( myMainPanel );
	
        // Create and add all of the components we care about.
	JLabel title = new JLabel( PicardResources.CommitPanelTitle );
	title.setFont( new Font( "Bold", Font.BOLD, 12 ) );
	JLabel description01 = new JLabel( PicardResources.CommitDescriptionMsg01 ); 
	JLabel description02 = new JLabel( PicardResources.CommitDescriptionMsg02 );    
        
        theText = new JTextArea( 8, 50 );
        theText.setLineWrap( true );
        theText.setMinimumSize( new Dimension( 250, 250 ) );
	
	theScrollpane = new JScrollPane( theText );
	theScrollpane.setMinimumSize( new Dimension( 250, 150 ) );
	
	gbControl.addCentered( title );
        gbControl.addVerticalSpace();
        gbControl.addCentered( description01 );
	gbControl.addCentered( description02 );
        gbControl.addVerticalSpace();
	gbControl.addCentered( theScrollpane );
	
	this.add( myMainPanel );
	
	this.setPreferredSize( new Dimension( 300, 300 ) );
    }
    
    /**
     * The summary is rebuilt on every activation, so coming back here after changing earlier
     * choices shows the current values.
     */
    public void setActive( boolean aState )
    {
        if ( aState )
        {
            // Load up the summary information and display it.
            LoadTextArea();
            
            if (PicardInstaller.silentConfiguration.isSilentInstall())
            {
            	// Start the install as soon as we get here when we are doing
            	// a silent installation.
            	startInstall();
            	showNextPanel();
            }
        }
    }

    /**
     * Return the name for this panel. This name should uniquely identify
     * the panel. This name should only contain letters and numbers.
     *
     * @return The name that identifies this panel.
     */
    public String getName()
    {
        return( "PicardCommitPanel" );
    }
    
    /**
     * The directory is created before old software is stopped. mkdirs ignores a directory that
     * already exists, so repeated calls are harmless.
     */
    private void startInstall()
    {
        // Create the installation directory
        File installDir = new File( getPropertyList().getProperty("applicationDirectory") );
        installDir.mkdirs();
        
        // If other versions of the software are installed, shut them down.
        shutdownOldSoftware( getPropertyList() );
    	
    	// Get the installable component that matches the installation
    	// the user selected.
        PicardInstallableComponent anInstallableComponent = PicardInstaller.componentManager.getInstallableComponent();

        // Write the name of the installation type the user selected to the
        // properties file.
        getPropertyList().setProperty("installType", anInstallableComponent.getName() );
    }
    
    /**
     * Required components are left out of the list. The component heading appears only if at least
     * one optional component is selected.
     */
    private void LoadTextArea()
    {
        boolean first = true;
        
        // Clear it out, it might have been used previously.
        theText.setText( "" );
        
        Enumeration e = PicardInstaller.componentManager.enumerateSelectedComponents();
        PicardInstallableComponent currentComponent;
        while ( e.hasMoreElements() )
        {
            currentComponent = (PicardInstallableComponent)e.nextElement();
            if ( !currentComponent.isRequiredComponent() )
            {
                if ( first )
                {
                    theText.append( PicardResources.SummaryComponent + "\r\n" );
                    first = false;
                }
                theText.append( currentComponent.getTitle() );
                theText.append( "\r\n" );
            }
        }
        
        // Blank line
        theText.append( "\r\n" );
        // Append system stuff.        
        theText.append( PicardResources.SummaryChanges + "\r\n" );
        theText.append( PicardResources.SummaryUpsType + " " + PicardInstaller.configuration.getUpsType() + "\r\n" );
        theText.append( PicardResources.SummaryUpsPort + " " + PicardInstaller.configuration.getUpsPort() + "\r\n" );
        theText.append( PicardResources.SummaryWebPort + " " + PicardInstaller.configuration.getWebPort() + "\r\n" );
        String userString = PicardInstaller.configuration.getUserName();
        // An empty value, including an empty password, is shown as PicardResources.BlankValue
        // instead.
        if ( userString.equalsIgnoreCase( "" ) )
            userString = PicardResources.BlankValue;
        theText.append( PicardResources.SummaryUserName + " " + userString + "\r\n" );
        // Prepare a password "********".
        StringBuffer passwordStr = new StringBuffer();
        // One '*' per character, so "abc" shows as "***" and only the length is revealed.
        for ( int index = 0; index < PicardInstaller.configuration.getUserPassword().length(); index++ )
        {
            passwordStr.append( '*' );
        }
        String passwordString = passwordStr.toString();
        if ( passwordString.equalsIgnoreCase( "" ) )
            passwordString = PicardResources.BlankValue;
        theText.append( PicardResources.SummaryPassword + " " + passwordString + "\r\n" );        
        // Append contact stuff
        String contactString = PicardInstaller.configuration.getContactPerson();
        if ( contactString.equalsIgnoreCase( "" ) )
            contactString = PicardResources.BlankValue;
        theText.append( PicardResources.SummaryContact + " " + contactString + "\r\n" );
        
        String locationString = PicardInstaller.configuration.getContactLocation();
        if ( locationString.equalsIgnoreCase( "" ) )
            locationString = PicardResources.BlankValue;
        theText.append( PicardResources.SummaryLocation + " " + locationString + "\r\n" );
        
        // Move the slider back up to the top.
        theText.setCaretPosition( 0 );
    }
    
    /**
     * Shutdown any versions of the software that were installed on the
     * system.
     * 
     * @param aPropertyList The properties file for the installer.
     */
    private void shutdownOldSoftware( PropertyList aPropertyList )
    {
        // If other versions of the software are installed, shut them down.
        // Stop the service so that the files we are going to copy are not in
        // use.
        String applicationDirectory = aPropertyList.getProperty( "applicationDirectory" );
        boolean linux = aPropertyList.getBooleanProperty( "Linux" );
        boolean netware = aPropertyList.getBooleanProperty( "Netware" );
        boolean solaris = aPropertyList.getBooleanProperty( "Solaris" );
        try {
            String cmd;
            if ( linux || solaris )
            {
                cmd = applicationDirectory + File.separator + "bin//startup stop";
            }
            else if (netware)
            {
                cmd = "";
            }
            else
            {
                // Windows
                // Build the command we should use to execute our program.
                cmd = "\"" + applicationDirectory + File.separator + "pcupsmgr\"";
                cmd += " -remove";
            }
            // waitFor blocks until the old program exits, so its files are no longer in use when
            // copying starts. On NetWare the empty command makes exec throw
            // IllegalArgumentException, which the outer catch ignores, so nothing runs there.
            // Every failure is ignored and the install carries on.
            Process wait = Runtime.getRuntime().exec( cmd );
            try {
                wait.waitFor();
            } catch ( Exception e )
            {
                // Do nothing.
            }
        } catch ( Exception e )
        {
            // Do nothing.
        }
    }
    
    /**
     * Always returns true, so this step never blocks. It runs startInstall each time it is called.
     */
    public boolean isOk()
    {
    	startInstall();
    	return true;
    }
}
