/*
 * Runs the wizard step that decides, each time it becomes active, whether this run updates an
 * existing installation or installs fresh. For an update it takes the installed directory from
 * OmahaCheckRequirementsPanel and stops the running Windows service. It then deletes the registry
 * keys listed in a tab-separated specreg file and saves .bak copies of EventLog, silentInstall.ini
 * and m11.cfg. After reloading settings from m11.cfg, it disables the setup panels whose choices
 * are kept. A fresh silent install instead loads m11.cfg from the start directory. Other panels
 * share the lastPanel property with it, and it uses that property to spot a repeat visit.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaReinstallUpdatePanel extends WizardPanel implements JExpressConstants { 

    /**
     * Static fields, so every instance shares them; setUpdate and isPCNSInstalled each assign
     * winOS, and setUpdate sets applicationDirectory.
     */
    static WindowsOS winOS;
    static String applicationDirectory;

    public OmahaReinstallUpdatePanel(PropertyList properties, Log log) {
        super(properties, log);
        EmptyBorder spacer = new EmptyBorder(20, 20, 20, 20);
        Font font1 = new Font("Bold",Font.BOLD,12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(spacer);

        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        JPanel panel = new JPanel();
        GridBagControl gbc = new GridBagControl(panel);

        JLabel PanelTitle = new JLabel(OmahaResources.ReinstallUpdatePanelTitle);
        PanelTitle.setFont(font1);
        gbc.endRow(PanelTitle);
        gbc.addVerticalSpace();
        JLabel Instructions1 = new JLabel(OmahaResources.UpdateInstructions1);
        gbc.endRow(Instructions1);
        JLabel Instructions2 = new JLabel(OmahaResources.UpdateInstructions2);
        gbc.endRow(Instructions2);
        gbc.addVerticalSpace();

        add(panel);
    }

    /** Sets whether this panel is active. */
    public void setActive(boolean flag) {
        String thisPanel = "OmahaReinstallUpdatePanel";
        String lastPanel = "";
	String isInstalled = "yes";

        if (flag) {
            // The old lastPanel value must be read before this panel writes its own name. If the
            // write came first, the comparison below would always match.
            lastPanel = getPropertyList().getProperty("lastPanel", "");
            getPropertyList().setProperty("lastPanel", thisPanel);

            // A match means no other panel recorded itself since this one was last activated.
            if (thisPanel.compareTo(lastPanel)==0) {
                // This panel was shown already; go back to the requirements check
                showPanel("OmahaCheckRequirementsPanel");
            } else {
	      // The update path is taken only when the "installed" property equals exactly "yes". A
	      // missing property reads as "", so the fresh-install path is taken.
	      if (isInstalled.compareTo(getPropertyList().getProperty("installed", ""))==0) {
                OmahaResources.isUpdate = true;
                setUpdate();
                // An interactive update stays here so the user can read the update instructions. A
                // silent update advances at once.
                if (OmahaResources.isSilentInstall) showNextPanel();
	      } else {
                if (OmahaResources.isSilentInstall) silentInstall();
                // The fresh-install path always advances. A silent run first loads its
                // configuration, and it exits the JVM if that fails.
                showNextPanel();
	      }
            }
        }
    }

    // Update actions to preserve the existing configuration
    void setUpdate() {
        OmahaInstallLogger.debug("setUpdate started.");

        // The installed directory is stored in the property list and then read back into the
        // shared applicationDirectory, which every path below is built from.
        getPropertyList().setProperty("applicationDirectory", OmahaCheckRequirementsPanel.installedDirectory);
        applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");

        // Each saved file gets a sibling copy in the same directory. For example, with directory
        // /opt/app, EventLog is copied to /opt/app/EventLog.bak and silentInstall.ini to
        // /opt/app/silentInstall.bak.
        String eventlogname  =applicationDirectory+File.separator+"EventLog";
        String eventlogSavename  =applicationDirectory+File.separator+"EventLog.bak";

        String silentInstallFile  =applicationDirectory+File.separator+"silentInstall.ini";
        String silentInstallSaveFile  =applicationDirectory+File.separator+"silentInstall.bak";

        String m11File  =applicationDirectory+File.separator+"m11.cfg";
        String m11SaveFile=applicationDirectory+File.separator+"m11.bak";
        OmahaInstallLogger.debug("m11.cfg file: "+m11File);

        try {
           // Stopping the service and clearing the registry happen only on Windows. The backups
           // and the config reload run on every platform.
           if (isWindows()) {
              winOS = new WindowsOS();
              String shortname = new String(winOS.getAncientShortPath(applicationDirectory));
              String command = new String(shortname + File.separator+"runcmd.exe ");
              String runPath = new String(command+shortname + File.separator+"pcns.exe -remove");
              String stopCmd = new String("net stop \"PowerChute network shutdown\"");
              Process proc = Runtime.getRuntime().exec(stopCmd);
              // give the service time to stop before removing it from the Registry
              Thread.sleep(7000);
              // After the wait, exitValue throws IllegalThreadStateException if the command has
              // not finished yet. Its exit code is never checked, so a failed stop still leads to
              // the registry cleanup.
              try {
                proc.exitValue();
              } catch (IllegalThreadStateException e) {
                // the stop command is still running
                proc.destroy();
              }
              // Clear the registry keys listed in the specreg file
	      String strJExpressPath = applicationDirectory+File.separator+"JExpress";
              try {
              File fichero = new File(strJExpressPath, "specreg");
              // If specreg is missing, the error is logged and the backups below still run.
              FileInputStream fstream = new FileInputStream(fichero);
              BufferedReader in = new BufferedReader(new InputStreamReader(fstream));
              String strLine;
              // Each line is split on tabs, and its second and third fields are passed to
              // deleteWindowsRegistry as the key and subkey.
              while ((strLine = in.readLine()) != null) {
		try {
                StringTokenizer st = new StringTokenizer(strLine, "\t");
                  // first field is skipped
                  st.nextToken();
	          String directoryRegistryKey = st.nextToken();
	          String subDirectoryRegistryKey = st.nextToken();
	          winOS.deleteWindowsRegistry( directoryRegistryKey, subDirectoryRegistryKey );
                } catch (NoSuchElementException Ue) {
                  OmahaInstallLogger.debug("PCNS v2.0.1 specreg file: "+Ue);
	        }
              }
              } catch (Exception e) {
                // Any other error while opening or reading specreg leaves the remaining lines
                // unread, but the file backups still run.
                OmahaInstallLogger.debug("setUpdate specreg ERROR:" + e);
              }
           }

           // backups are best effort
           try {
              // Each copy has its own try, so a missing file skips only its own backup. The copies
              // run before m11.cfg is read.
              FileSystem.copyFile(eventlogname, eventlogSavename);
           } catch (Exception e) {
           }

           try {
              FileSystem.copyFile(silentInstallFile, silentInstallSaveFile);
           } catch (Exception e) {
           }

           try {
              FileSystem.copyFile(m11File, m11SaveFile);
           } catch (Exception e) {
           }

           try {
              // Loads the existing m11.cfg settings into OmahaResources so the update keeps the
              // prior configuration. A failure is only logged.
              OmahaResources.ReadConfigFile(m11File);
           } catch (Exception e) {
              OmahaInstallLogger.debug("Error in creating m11.cfg");
              OmahaInstallLogger.debug("ERROR: " + e);
           }


        } catch (Exception e) {
              // Errors from exec or sleep land here, skipping specreg and the backups. The panels
              // below are still disabled.
              OmahaInstallLogger.debug("setUpdate ERROR:" + e);
        }

        OmahaInstallLogger.debug("Disabling panels for update.");
        // Each name must match the panel's own getName result, or that panel stays enabled during
        // the update.
        setEnabledNamedPanel("DirectoryPanel", false);
        setEnabledNamedPanel("OmahaInstallTypePanel", false);
        setEnabledNamedPanel("OmahaRedundantSilconPanel", false);
        setEnabledNamedPanel("OmahaMultipleWebCardPanel", false);
        setEnabledNamedPanel("OmahaDefaultPanel", false);
        setEnabledNamedPanel("OmahaMultipleIPPanel", false);
        setEnabledNamedPanel("OmahaSecurityPanel", false);
        setEnabledNamedPanel("OmahaCheckPanel", false);
        setEnabledNamedPanel("OmahaRegisterAdapterPanel", false);

    }


    // Silent install: read in m11.cfg from the start directory
    void silentInstall() {
    OmahaInstallLogger.debug("silentInstall started.");
    // The config is read from the startDirectory property, not from the install directory that
    // setUpdate uses.
    String silentDirectory = getPropertyList().getProperty("startDirectory", "");
    String silentFile  =silentDirectory+File.separator+"m11.cfg";
        
      try {
            // Read in configuration parameters
	    OmahaInstallLogger.debug("Using data from "+silentFile);
            OmahaResources.ReadConfigFile(silentFile);
	 } catch (FileNotFoundException e) {
	    OmahaInstallLogger.debug("Can't find "+silentFile);
	    System.out.println("Can't find "+silentFile);
	    OmahaInstallLogger.debug(e.toString());
	    System.out.println(e.toString());
            // Both failure paths end the JVM with a non-zero status, so callers can tell a failed
            // silent install from a successful one by exit code.
            System.exit(1);
       } catch (Exception e) {
	   OmahaInstallLogger.debug("Silent Install ERROR: "+e);
	   System.out.println("Silent Install ERROR: "+e);
           System.exit(1);
         }
    }

    /**
     On Windows, check the Registry for the PCNS service image key; if the service
     isn't installed, the key will be missing. On UNIX, check for the PCNS init script
     and exit if PCNS is found.
     @return True if PCNS is installed, else false
     */
    boolean isPCNSInstalled() {
        boolean installed = false;
        if (isWindows()) {
            winOS = new WindowsOS();
            String image = winOS.queryWindowsRegistry("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\PowerChuteNetShut", "ImagePath");
            // The service counts as installed whenever the ImagePath value under its registry key
            // is non-null.
            installed = (image != null);
        }
        if (isUnix()) {
            // location of the PCNS init script
            String PCNSinitPath = "/etc/";
            String initFile="S99PowerChute";
            // Solaris and Linux are checked in that order, so the Linux path wins if both report
            // true. Other Unix systems keep /etc/.
            if (isSolaris())
                PCNSinitPath = "/etc/rc2.d/";
      	    if(isLinux())
      		PCNSinitPath = "/etc/rc.d/rc2.d/";
            File initScript;
            try {
	            initScript = new File(PCNSinitPath, initFile);
	            if (initScript.exists()){
		            String strInstallPath = OmahaCheckRequirementsPanel.getPCNSHomeDirUnix(initScript.toString());
	               // The script is treated as a real install only when a home directory can be
	               // resolved from it.
	               if(strInstallPath != null){
	            	   installed = true;
                           if (!OmahaInstallUtilities.isSilentInstall(getPropertyList()))
	            		 note(OmahaResources.StopPowerChuteFirstMsg02);
	            	   else
	            		 OmahaInstallLogger.debug(OmahaResources.StopPowerChuteFirstMsg02);
		               // The JVM exits with status 0 once an install is found. On Unix, therefore,
		               // the method does not return after a detected install.
		               System.exit(0);
	               }
	           } 
            } catch (Exception e) {
	        // Any error during the Unix check is logged, and the method returns the value found so
	        // far.
	        OmahaInstallLogger.debug(e.toString());
            }
	    
        }
        return installed;
    }  

    /** Returns this panel's name. */
    public String getName() {
        return "OmahaReinstallUpdatePanel";
    }

    /**
     * The previous button is disabled.
     */
    public boolean isPreviousButtonEnabled() {
        // Going back is blocked because the update path has already stopped the service and
        // changed the registry.
        return false;
    }

    /**
     * The next button is always enabled.
     */
    public boolean isNextButtonEnabled() {
        return true;
    }

    /**
     * Returns the update label for the next button.
     */
    public String getNextButtonLabel() {
        return (OmahaResources.UpdateNextButtonLabel);
    }


}
