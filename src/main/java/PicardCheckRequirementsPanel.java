import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * First wizard step. It chooses the platform object and stops the install when the OS, missing
 * privileges, or an installed PowerChute plus rule it out.
 */
public class PicardCheckRequirementsPanel extends WizardPanel implements JExpressConstants
{   
    /** Label for the panel's title */
    private JLabel theTitle;
    
    /** Label for the panel's first description line */
    private JLabel theDescription01;
    
    /** Label for the panel's second description line */
    private JLabel theDescription02;
    
    /**
     * Constructor  
     */
    public PicardCheckRequirementsPanel( PropertyList aPropertyList, Log aLogFile )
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
	theTitle = new JLabel( PicardResources.CheckingRequirementsPanelTitle );
	theTitle.setFont( new Font( "Bold", Font.BOLD, 12 ) );
        theDescription01 = new JLabel( PicardResources.CheckingRequirementsDescriptionMsg01 ); 
        theDescription02 = new JLabel( PicardResources.CheckingRequirementsDescriptionMsg02 );      
        
        gbControl.addCentered( theTitle );
        gbControl.addVerticalSpace();
        gbControl.addCentered( theDescription01 );
	gbControl.addCentered( theDescription02 );
        gbControl.addVerticalSpace();
	
	this.add( myMainPanel );
	
	this.setPreferredSize( new Dimension( 200, 200 ) );
    }
    
    /**
     * Each check overwrites the title and text, and every failing check disables Next. The panel
     * advances automatically only when everything passes. When the UPS Manager is found, its
     * message is shown but Next stays enabled, so the user decides whether to go on.
     */
    public void setActive( boolean aState )
    {        
        if ( aState )
        {            
            // We are making this panel active...
            
            // Regardless of the reason for terminating the installer, display
            // a message (title and description).
            theDescription01.setText( PicardResources.CheckingRequirementsDescriptionMsg01 );
            theDescription02.setText( PicardResources.CheckingRequirementsDescriptionMsg02 );
            
            // Setup the native code used by the installer.
            if ( !SetupNativeCode() )
            {
                // Display an appropriate message.
                theTitle.setText( PicardResources.WrongPlatformPanelTitle );
                theDescription01.setText( PicardResources.WrongPlatformDescriptionMsg01 );
                theDescription02.setText( PicardResources.WrongPlatformDescriptionMsg02 );                
                // Don't allow the user to continue after seeing this message.
                this.getNextButton().setEnabled( false );
            }
            
            // Check to see if PowerChute Plus is installed.
            else if ( isPowerChutePlusInstalled() )
            {
                // Display an appropriate message.
                theTitle.setText( PicardResources.PowerChuteInstalledPanelTitle );
                // PowerChute plus, permissions and UPS Manager form one else-if chain, so only the
                // first one that applies sets the message.
                theDescription01.setText( PicardResources.PowerChuteInstalledDescriptionMsg01 );
                theDescription02.setText( PicardResources.PowerChuteInstalledDescriptionMsg02 );                
                // Don't allow the user to continue after seeing this message.
                this.getNextButton().setEnabled( false );
            }
            // Check to see if the user is allowed to perform certain functions
            // like editing the registry.
            else if ( !permissionsOK() )
            {
                // Display an appropriate message based on OS.
                if ( isLinux() || isNetware() || isSolaris() )
                {
	                theTitle.setText( PicardResources.NotRootPanelTitle );
	                theDescription01.setText( PicardResources.NotRootDescriptionMsg01 );
	                theDescription02.setText( PicardResources.NotRootDescriptionMsg02 );
	            }
	            else // Windows
	            {
                theTitle.setText( PicardResources.NotAdministratorPanelTitle );
                theDescription01.setText( PicardResources.NotAdministratorDescriptionMsg01 );
                theDescription02.setText( PicardResources.NotAdministratorDescriptionMsg02 );
            }
                // Don't allow the user to continue after seeing this message.
                this.getNextButton().setEnabled( false );
            }
            // Check to see if the UPS Manager is installed.
            else if ( isUpsManagerInstalled() )
            {
                // Display an appropriate message.
                theTitle.setText( PicardResources.UpsManagerInstalledPanelTitle );
                theDescription01.setText( PicardResources.UpsManagerInstalledDescriptionMsg01 );
                theDescription02.setText( PicardResources.UpsManagerInstalledDescriptionMsg02 );
            }
            else
            {
                // Go to the next page in the installer.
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
        return( "PicardCheckRequirementsPanel" );
    }
    
    /**
     * This reads PicardInstaller.platform, which SetupNativeCode assigns, so SetupNativeCode must
     * run first.
     */
    private boolean permissionsOK()
    {
        // Determine whether or not the user is allowed to perform certain
        // operations like editing the Windows Registry.
        return( PicardInstaller.platform.isRoot() );
    }
    
    /**
     * Windows packages need NT or 2000 at version 4.0 or later. Other packages need Linux, NetWare
     * or Solaris.
     */
    private boolean correctPlatform()
    {
        // The supported platforms are Windows NT, 2000, Linux, NetWare and Solaris.
        boolean doContinue = false;
        
        if ( PicardNative.isWinPackage() )
        {
            // We only support Windows NT and 2000
            doContinue = isWindowsNT() || isWindows2000();
            if ( doContinue )
            {
                // We only work on NT versions 4.0 and above.
                WindowsOS p = new WindowsOS();
                String value = p.queryWindowsRegistry( "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", 
                                       "CurrentVersion" );
                // A missing CurrentVersion value does not block the install. "3.51" parses to 3.51
                // and is rejected, while a non-numeric value throws NumberFormatException.
                if ( ( value != null ) && ( Float.parseFloat( value ) < 4.0 ) )
                    doContinue = false;
            }
        } // Windows
        else
        {
            // Determine OS
            doContinue = isLinux();          
            if ( !doContinue )
                doContinue = isNetware();
	    if ( !doContinue )
		doContinue = isSolaris();
        } // UNIX
        
        return( doContinue );
    }
    
    /**
     * Returns whether the OS is supported. The platform flags and PicardInstaller.platform are set
     * only when it is.
     */
    private boolean SetupNativeCode()
    {
        // Extract all of the native code associated with this platform.
        PicardNative.extractNativeCode();        
        
        // Ensure the OS is correct.
        boolean correctOS = correctPlatform();
	if( correctOS )
	{
	    // Setup flags to indicate which Platform we are running on.
	    getPropertyList().setBooleanProperty("Linux", isLinux() );
	    getPropertyList().setBooleanProperty("Netware", isNetware() );
	    getPropertyList().setBooleanProperty("Solaris", isSolaris() );
	    // Setup our own supporting server software.
	    if ( isLinux() )
            {
                // Checked in the order Linux, NetWare, Solaris. Any other supported OS gets the
                // Windows platform.
                PicardInstaller.platform = new PicardLinuxPlatform( getPropertyList() );
            }
	    else if ( isNetware() )
            {
                PicardInstaller.platform = new PicardNetwarePlatform( getPropertyList() );
            }
	    else if ( isSolaris() )
            {
                PicardInstaller.platform = new PicardSolarisPlatform( getPropertyList() );
            }
            else
            {
                PicardInstaller.platform = new PicardWindowsPlatform( getPropertyList() );
            }
	}

        // Return whether or not we should continue.
        return( correctOS );
    }
    
    /**
     * Windows needs the ImagePath registry value to name an existing file. Linux and Solaris need
     * /etc/apc_repository to exist. NetWare needs a line in Autoexec.ncf that starts with LOAD
     * PWRCHUTE.
     */
    private boolean isPowerChutePlusInstalled()
    {
        // Assume that it is not installed.
        boolean isInstalled = false;
        
        if ( this.isWindows() )
        {
            // Locate the registry entry. This key is at:
            // HKEY_LOCAL_MACHINE\Software\APC\PowerChute plus\CurrentVersion\ImagePath
            // The ImagePath value decribes the location of PowerChute plus.            
            
            WindowsOS p = new WindowsOS();
            String value = p.queryWindowsRegistry( "HKEY_LOCAL_MACHINE\\Software\\APC\\PowerChute plus\\CurrentVersion", 
                                                   "ImagePath" );
          
            if ( value != null )
            {
                File installedFile = new File( value );
                if ( installedFile != null )
                    isInstalled = installedFile.exists();
            }
        }
        else if ( isLinux() || isSolaris() )
        {
            // Look for the repository PowerChute uses.
            String fullPath = "/etc/apc_repository";
            File repositoryFile = new File( fullPath );
	    
	    if ( repositoryFile != null )
		isInstalled = repositoryFile.exists();
        }
	else
	    if ( isNetware() )
	    {	
                // Search the Autoexec file for the LOAD PWRCHUTE
                File autoExecFile = new File( "SYS:\\System\\Autoexec.ncf" );
                String configString = "LOAD PWRCHUTE";

	        if ( autoExecFile != null )
                {
		    // A missing or unreadable Autoexec.ncf counts as not installed.
		    try
                    {
                        FileReader in = new FileReader( autoExecFile );
		        Long fileLength = new Long( autoExecFile.length() );

		        // An empty file holds no commands, so it counts as not installed.
		        if (fileLength.intValue() > 0 )
                        {
			    char[] buffer = new char[fileLength.intValue()];

		            in.read( buffer, 0, fileLength.intValue() );
			    String autoExecData = new String( buffer );
			    StringTokenizer tok = new StringTokenizer( autoExecData, "\n" );

			    while ( tok.hasMoreTokens() && !isInstalled )
			    {
                                // Lines are split on "\n" only. trim removes a trailing "\r" and
                                // leading spaces, and upper-casing lets "load pwrchute" match as
                                // well.
                                if ( tok.nextToken().trim().toUpperCase().startsWith( configString ) )
                                {
                                    isInstalled = true;
                                }
			    }
		        }
                    }
                    catch (FileNotFoundException e)
                    {
                    }
                    catch (IOException e)
                    {
                    }
		}
	    }

        // Return the result.
        return( isInstalled );
    }
    
    /**
     * Windows needs the service's AppDirectory to exist. NetWare needs a line in Autoexec.ncf
     * ending with the PBEAgent command. Linux and Solaris need the agent's startup script to
     * exist.
     */
    private boolean isUpsManagerInstalled()
    {
        // Assume that it is not installed.
        boolean isInstalled = false;
        
        if ( this.isWindows() )
        {
            // Locate the free UPS Manager's installation directory 
            WindowsOS p = new WindowsOS();
            String value = p.queryWindowsRegistry( "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\PowerChuteUpsManager\\Parameters", 
                                                   "AppDirectory" );
          
            if ( value != null )
            {
                File installedFile = new File( value );
                if ( installedFile != null )
                    isInstalled = installedFile.exists();
            }
        }
	else if ( this.isNetware() )
	{
	    // Search the Autoexec file for the PBEAgent command
            File file = new File("SYS:\\System\\Autoexec.ncf");

	    if (file != null)
            {
		try {
                    FileReader fileData = new FileReader(file);
                    Long fileLength = new Long( file.length());
                    if (fileLength.intValue() > 0)
                    {
                        char[] buffer = new char[fileLength.intValue()];
                        fileData.read( buffer, 0, fileLength.intValue());
                        String autoexecfile = new String( buffer );
                        StringTokenizer tok = new StringTokenizer(autoexecfile, "\n");
                        while (tok.hasMoreTokens() && !isInstalled)
                        {
                            // Unlike the PowerChute plus check, this match is case-sensitive.
                            if (tok.nextToken().trim().endsWith(PicardNetwarePlatform.thePBEAgentCommand))
                            {
                                isInstalled = true;
                            }
                        }
                    }
                }
                catch (FileNotFoundException e)
                {
                }
                catch (IOException e)
                {
                }
   	    }
	}
        else
        {
            // UPS Manager's startup script is the best place to look for this.
            String fullPath = null;
            if ( isLinux() )
                fullPath = "/etc/rc.d/init.d/PBEAgent";
            else if ( this.isSolaris() )
                fullPath = "/etc/rc2.d/S99PBEAgent";
            File installedFile = new File( fullPath );
	    
	    if ( installedFile != null )
		isInstalled = installedFile.exists();
        }
        // An RPM build always treats this software as not installed.
        if ( PicardInstaller.RPMBuild() )
        {
            // This overrides every check above for RPM builds.
            isInstalled = false;
        }
        
        // Return the result.
        return( isInstalled );
    }
}
