/*
 * Wizard panel that does the Windows-specific part of the install and then moves on to the next
 * panel by itself. On entry it starts an OmahaWindowsSwinger. The worker first moves a temp event
 * log into group1 when this is an update, then runs installOnWindows. installOnWindows writes
 * launch scripts and Start menu items, registry keys and an event-log source, and one service per
 * numbered group that runs a chosen Java executable; it then configures firewall exceptions, sets
 * up the uninstaller and points two launcher property files at the same Java. The
 * installGroupCount property, read through getInstalledClusterGroupCount, bounds each per-group
 * loop. Static fields carry the install folder and the chosen JVM path between methods, so the
 * helpers that read applicationDirectory without setting it must run after installOnWindows has
 * assigned it.
 */
import com.valbeza.JExpress.Installer.CustomInstaller;
import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.WindowsMenus;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This panel runs the Windows specific part of the installation:
 * it sets up the PCNS services, registry entries, menu items,
 * firewall exceptions and the uninstaller.
 */
public class OmahaWindowsPanel extends WizardPanel implements JExpressConstants {

    /**
     * Registry key and value names shared by installOnWindows, updateRegistryForEventLog and
     * updateUninstaller, so the values written at install are the ones named again for deletion.
     */
    private static final String UNINSTALL_STRING = "UninstallString";
    private static final String POWER_CHUTE_NETWORK_SHUTDOWN = "PowerChute Network Shutdown";
    private static final String TYPES_SUPPORTED = "TypesSupported";
    private static final String EVENT_MESSAGE_FILE = "EventMessageFile";
    private static final String IMAGE_PATH = "ImagePath";
    private static final String VERSION = "Version";
    private static final long serialVersionUID = 3073663304188052188L;
    
    /**
     * Base name of the two launch scripts: createBrowserLaunchScripts adds .cmd for the HTTPS
     * script and .std for the HTTP one.
     */
    private static final String kLaunchGuiFile = "gui";
    /**
     * installOnWindows tries the bin folder's javaw.exe first and falls back to jre.exe;
     * jExpressSetJvm uses javaw.exe only.
     */
    private static final String kJreExe = "jre.exe";
    private static final String kJavaExe = "javaw.exe";
    /**
     * installOnWindows deletes the kMenuOption item and adds the kUninstallOption item;
     * updateUninstaller passes both names to deleteWindowsMenuItem.
     */
    private static final String kMenuOption = "Launch User Interface";
    private static final String kUninstallOption = "Uninstall";
    private static final String kUninstallExe = "Uninstall.exe";
    
    private static final String PUBLISHER = "Publisher";

    private static final String DISPLAY_ICON = "DisplayIcon";

    private static final String DISPLAY_NAME = "DisplayName";

    private static final String DISPLAY_VERSION = "DisplayVersion";

    private static final String URL_INFO_ABOUT = "URLInfoAbout";
    
    private static final String APP_PARAMETERS = "AppParameters";

    private static final String APPLICATION = "Application";

    private static final String APP_DIRECTORY = "AppDirectory";

    private static final String DESCRIPTION = "Description";

    private static final String PARAMETERS = "Parameters";
	/**
	 * Static, so the JVM choice is shared by every instance; installOnWindows and jExpressSetJvm
	 * each overwrite these fields before reading them.
	 */
	private static String jvmHomeDir;
	private static String jvmName;
	/**
	 * Assigned by installOnWindows and removeNonInstalledClusterGroupFiles from the
	 * applicationDirectory property; createBrowserLaunchScripts and updateRegistryForEventLog only
	 * read it, while updateUninstaller, setUpdate and jExpressSetJvm declare a local of the same
	 * name instead.
	 */
	private static String applicationDirectory;
	private static String jvmInstalled;

	// Widgets
    private JLabel hint1, hint2;
    
    /**
     * Builds the progress display only: one inner panel holding a bold installing-service message
     * and a second bold label, each between vertical spaces. No install work is done here.
     */
    public OmahaWindowsPanel(PropertyList propertylist) {
        super(propertylist);
                
        OmahaInstallLogger.debug("OmahaWindowsPanel::OmahaWindowsPanel(): ctor");
        
        // Define layout
        EmptyBorder eb = new EmptyBorder(20, 20, 20, 20);
        Font boldFont = new Font("Bold", Font.BOLD, 12);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(eb);
        
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints c = GridBagControl.getDefaultConstraints();
        c.weightx = 1.0; 
        c.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        
        JPanel etched = new JPanel();
        GridBagControl gbc = new GridBagControl(etched);
        
        // Add widgets to layout
        gbc.addVerticalSpace();

        hint1 = new JLabel(OmahaResources.WinNTInstallingServiceMsg);
        hint1.setFont(boldFont);
        gbc.addCentered(hint1);
        gbc.addVerticalSpace();
        hint2 = new JLabel("                                                        ");
        hint2.setFont(boldFont);
        gbc.addCentered(hint2);
        gbc.addVerticalSpace();
        
        add(etched);
    }
    
    /**
     * The install itself happens inside the Swinger worker, not in this method; synchronized
     * covers only creating and starting that worker.
     */
    @Override public synchronized void enter() {
        OmahaInstallLogger.debug("OmahaWindowsPanel::enter()");
        
        OmahaWindowsSwinger ws = new OmahaWindowsSwinger();
        ws.execute();
    }
    
//Helper methods
    private class OmahaWindowsSwinger extends Swinger {
        public void workInBackground() {
            OmahaInstallLogger.debug("OmahaWindowsPanel OmahaWindowsSwinger::workInBackground(): Entered");
        	if (OmahaResources.isUpdate()) {
        		setUpdate();
        	}
            
            installOnWindows();
            OmahaInstallLogger.debug("OmahaWindowsPanel OmahaWindowsSwinger::workInBackground(): Done");
        }
        
        @Override
		public void swingAfter() {
			showNextPanel();
		}
    }

    /**
     * Runs the steps in a fixed order: resolve the server name, write launch scripts, adjust Start
     * menu items, patch silentInstall.ini, create the product keys and the event-log source, and
     * delete unused group folders. Then, for each group, it writes appDir.properties, picks a Java
     * executable, installs, registers and starts the service. Last come firewall, uninstaller and
     * launcher property setup. A failing step is logged and the later steps still run.
     */
    private void installOnWindows() {
        OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): now Entered");
        
        // Kept in the static field so the helpers called below see the same folder; an unset
        // property gives an empty string, which makes every path built from it relative.
        applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");
        String hostIP = getPropertyList().getProperty("hostIP", "");
        String serverName;
        
        try {
            if (hostIP.length() == 0) {
                InetAddress localhost = InetAddress.getLocalHost();
                serverName = localhost.getHostName();
            } else {
                InetAddress[] addrs = InetAddress.getAllByName(hostIP);
                serverName = addrs[0].getCanonicalHostName();
            }
        } catch (UnknownHostException e) {
            serverName = "127.0.0.1";
        }
        OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): serverName=" + serverName);
        
        OmahaInstallLogger.debug("Getting Installed Cluster Group Count");
        // Read once and reused as the bound of the service loop below; a parsed value of 0 makes
        // that loop run zero times.
        int installedGroupCount = getInstalledClusterGroupCount();
        
        OmahaInstallLogger.debug("Creating Browser Launch Scripts");
        // Reads the static applicationDirectory assigned just above, so this call has to stay
        // after that assignment.
        createBrowserLaunchScripts(serverName);
        
        // Create the Uninstall menu item
        OmahaInstallLogger.debug("Adding Uninstall command to Start Menu");
        // The Uninstall item uses the install folder as its directory and the icon file in group1;
        // false results from addMenuItem and deleteMenuItem are only logged.
        WindowsMenus wm = new WindowsMenus();
    	String subMenuName = getPropertyList().getProperty("packageName", "");
    	String menuItem = kUninstallOption;
    	String command = kUninstallExe;
    	String commandLineArgs = "";
    	String windowStyles = "";
    	String icon = applicationDirectory + File.separator + "group1" + File.separator + "pwrchute.ico";
    	OmahaInstallLogger.debug("Submenu: " + subMenuName);
    	OmahaInstallLogger.debug("Item Name: " + menuItem);
    	OmahaInstallLogger.debug("Dir: " + applicationDirectory);
    	OmahaInstallLogger.debug("Executable File: " + command);
    	OmahaInstallLogger.debug("No Command Line Args");
    	OmahaInstallLogger.debug("No Window Style");
    	OmahaInstallLogger.debug("Icon: " + icon);
    	boolean isSuccessful = wm.addMenuItem(subMenuName, menuItem, applicationDirectory, command, 
    			commandLineArgs, windowStyles, icon);
    	if (!isSuccessful) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Uninstall menu item could not be created");
    	}
    	// Remove the Launch User Interface menu item if present
    	menuItem = kMenuOption;
    	isSuccessful = wm.deleteMenuItem(subMenuName, menuItem);
    	if (!isSuccessful) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Old launcher menu item could not be removed");
    	}
        
        OmahaInstallLogger.debug("Replace placeholders in silentInstall.ini");
        // Each GSUB_INSTALL_PATH in group1's silentInstall.ini becomes the install folder with
        // doubled separators; for example, C:\Inst becomes C:\\Inst on Windows.
        OmahaInstallUtilities.replaceString(applicationDirectory
                                   + File.separator
                                   + "group1"
                                   + File.separator
                                   + "silentInstall.ini",
                                   "GSUB_INSTALL_PATH",
                                   doubleSlashes(applicationDirectory));
        
    	String swBaseName;
        // Neither base ends in a backslash, since "\\" is added below. updateUninstaller uses
        // OmahaResources.getBaseRegKey for the same keys, not this string.
        if (OmahaResources.is64Bit()) {
        	swBaseName = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node";
        } else {
        	swBaseName = "HKEY_LOCAL_MACHINE\\SOFTWARE";
        }
      
        String key1 = "APC";
        String keyApc = swBaseName + "\\" + key1;
        String key2 = "PowerChuteNetworkShutdown";
        String keyPcns = keyApc + "\\" + key2;
        String serviceKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services";
        
        // The parent key is added before its child, and each addKey is skipped when the key
        // already exists, so a reinstall leaves existing keys in place.
        if (!WindowsRegistry.exists(keyApc)) {
            OmahaInstallLogger.debug("Adding reg key: " + keyApc);
            WindowsRegistry.addKey(swBaseName, key1);
        }
        if (!WindowsRegistry.exists(keyPcns)) {
            OmahaInstallLogger.debug("Adding reg key: " + keyPcns);
            WindowsRegistry.addKey(keyApc, key2);
        }
        
        // replaceData overwrites Version and ImagePath on every run, so an upgrade records the new
        // version and folder; a failed write is only logged.
        if (!WindowsRegistry.replaceData(keyPcns, VERSION, OmahaResources.PCNSVersion)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Failed to write " + keyPcns
                                + "\\" + VERSION + " registry key");
        }
        if (!WindowsRegistry.replaceData(keyPcns, IMAGE_PATH, applicationDirectory)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Failed to write " + keyPcns 
                                + "\\" + IMAGE_PATH + " registry key");
        }

        OmahaInstallLogger.debug("Updating registry for event log");
        // The event-log source goes under the Services key passed in, at
        // Services\Eventlog\Application plus a fixed source key.
        updateRegistryForEventLog(serviceKey);
        
        OmahaInstallLogger.debug("Removing Non Installed Cluster Group Files");
        // Runs before the service loop, so folders for groups above the installed count are
        // removed before any service is registered.
        removeNonInstalledClusterGroupFiles();
        
        // cluster runs from 1 to installedGroupCount inclusive; with a count of 2 it handles
        // group1 and group2, and each gets its own service key.
        for (int cluster = 1; cluster < installedGroupCount + 1; cluster++) {
            String groupDir = applicationDirectory + File.separator + "group" + cluster;
            File appDirProperties = new File(groupDir + File.separator + "bin" +
            		File.separator + "appDir.properties");
            BufferedWriter out = null;
            try {
            	// Create the appDir.properties file that contains the path to the PC folder
            	out = new BufferedWriter(new FileWriter(appDirProperties));
                out.write(applicationDirectory);
                out.close();
            } catch (IOException e) {
                OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): The appDir.properties file could not be written to clean up the PowerChute folder upon uninstallation");
            } finally {
            	out = null;
            }
            
            // Determine appropriate javaw.exe to call in JVM param of services
            jvmInstalled = getPropertyList().getProperty("nativeJvmInstalled", "");
			OmahaInstallLogger.debug("nativeJvmInstalled: " + jvmInstalled);
			// Only the exact string "true" selects nativeJvmHomeDir. Anything else, including an
			// unset property, uses java.home of the JVM that runs this installer, so every group
			// gets the same choice.
			if (jvmInstalled.equals("true")) { // use Native Java
				OmahaInstallLogger.debug("use Native Java Dir");
				jvmHomeDir = getPropertyList().getProperty("nativeJvmHomeDir", "");
			} else { // use System Java
				OmahaInstallLogger.debug("use System Java Dir");
				jvmHomeDir = System.getProperty("java.home");
			}
			
            jvmName = jvmHomeDir + File.separator + "bin"
                    + File.separator + kJavaExe;
			// javaw.exe is tried first, and jre.exe only if javaw.exe is not a regular file. When
			// neither exists the miss is logged and jvmName keeps the jre.exe path, which is the
			// value written to Application below.
			File javaExe = new File(jvmName);
			OmahaInstallLogger.debug("Checking for JVM at " + jvmName);
			if (!javaExe.isFile()) {
				jvmName = jvmHomeDir + File.separator + "bin"
						+ File.separator + kJreExe;
				OmahaInstallLogger.debug("Checking for JVM at " + jvmName);
				javaExe = new File(jvmName);
				if (!javaExe.isFile()) {
					OmahaInstallLogger
							.debug("OmahaWindowsPanel::installOnWindows(): Can not find JVM executable: "
									+ jvmName);
				} else {
					OmahaInstallLogger.debug("JVM Found at " + jvmName);
				}
			} else {
				OmahaInstallLogger.debug("JVM Found at " + jvmName);
			}
			
			// Use the JVM executable to create the registry parameters for the service
            String applicationParams = getApplicationParams();
        
            // pcns.exe -install runs from this group's folder first, then the service key and its
            // Parameters values are written, and only after that is net start issued, so the
            // values exist before the start command.
            CommandExecutor.execute(groupDir + File.separator + "pcns.exe" + " -install");
            
            // key3 is a fixed prefix plus the group number, so each group gets a separate service
            // key, each with its own Parameters subkey for the directory, executable and
            // arguments.
            String key3 = "PCNS" + cluster;
            String keyPcnsServices = serviceKey + "\\" + key3;
        	String key4 = "Parameters";
        	String keyPcnsServiceParms = keyPcnsServices + "\\" + key4;
        	
        	if (!WindowsRegistry.exists(keyPcnsServices)) {
                WindowsRegistry.addKey(serviceKey, key3);
            }
            if (!WindowsRegistry.exists(keyPcnsServiceParms)) {
                WindowsRegistry.addKey(keyPcnsServices, key4);
            }
            
            if (!WindowsRegistry.replaceData(keyPcnsServices, DESCRIPTION, OmahaResources.ServiceDescription)) {
                OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Failed to write " + keyPcnsServices
                        + "\\" + DESCRIPTION + " registry key");
            }
            // AppDirectory is the group folder; with install folder C:\Inst, group 2 gets
            // C:\Inst\group2.
            if (!WindowsRegistry.replaceData(keyPcnsServiceParms, APP_DIRECTORY, groupDir)) {
                OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Failed to write " + keyPcnsServiceParms
                        + "\\" + APP_DIRECTORY + " registry key");
            }
            OmahaInstallLogger.debug("Setting Application to:" + jvmName);
            if (!WindowsRegistry.replaceData(keyPcnsServiceParms, APPLICATION, jvmName)) {
                OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Failed to write " + keyPcnsServiceParms
                        + "\\" + APPLICATION + " registry key");
            }
            if (!WindowsRegistry.replaceData(keyPcnsServiceParms, APP_PARAMETERS, applicationParams)) {
                OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Failed to write " + keyPcnsServiceParms
                        + "\\" + APP_PARAMETERS + " registry key");
            }            
            
            try {
                OmahaInstallLogger.debug("About to start service: " + key3);
            	// The exit code of net start is only logged; catching Throwable keeps a failed
            	// start from stopping the remaining groups and the firewall and uninstaller steps.
            	int status = Exec.execCommand("net start " + key3);
                OmahaInstallLogger.debug("Service started: " + key3 + " with return code " + status);
            } catch (Throwable t) {
                OmahaInstallLogger.debug(t);
            }
            
            // Need to set the hidden attribute for Uninstall.exe on Windows 7
            String osName = System.getProperty("os.name");
			// os.name must equal "Windows 7" ignoring case. attrib -r -a -s -h clears the
			// read-only, archive, system and hidden flags on Uninstall.exe in the install folder.
			// Because this sits inside the loop, it runs once per group. exec does not wait for
			// attrib to finish, and an IOException is only printed.
			if (osName.equalsIgnoreCase("Windows 7")) {
                try {
                    OmahaInstallLogger.debug("Modify the hidden attribute of Uninstall.exe on Windows 7");
					Runtime.getRuntime().exec("attrib -r -a -s -h \"" + applicationDirectory + File.separator + kUninstallExe + "\"" );
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        } // end of cluster loop
        
        // These steps run once, after all services are installed, whatever the group count.
        configureFirewall();
        
        updateUninstaller();
        
        // Both launcher property files get execFilename pointing at javaw.exe under the same JVM
        // home chosen above.
        jExpressSetJvm("Uninstall.properties");
        jExpressSetJvm("OpenPCNSUserInterface.properties");
    }
    
    /**
     * Firewall work runs only when OmahaResources reports a 32-bit or a 64-bit platform.
     */
    private void configureFirewall() {
        if (OmahaResources.is32Bit() || OmahaResources.is64Bit()) {
            configureWindowsFirewall();
        }
    }

    private void createBrowserLaunchScripts(String serverName) {    
        OmahaInstallLogger.debug("ENTER - createBrowserLaunchScripts");
        
        // Create HTTPS launch script
        String launchFileExt = ".cmd";
        String fileName = kLaunchGuiFile + launchFileExt;
        File launchGuiFile = new File(applicationDirectory + File.separator + "group1", fileName);
        FileOutputStream fos;
        fileName = kLaunchGuiFile + ".std";
        File launchGuiStdFile = new File(applicationDirectory + File.separator + "group1", fileName);
        FileOutputStream fos2;
        try {
            fos = new FileOutputStream(launchGuiFile.getPath(), true);
            PrintWriter op = new PrintWriter(fos);
            op.println("start https://" + serverName + ":" + OmahaResources.getGroupHttpsPort(1));
            op.close();
            op = null;
            fos.close();
            fos = null;
         // Create HTTP launch script
            fos2 = new FileOutputStream(launchGuiStdFile.getPath(), true);
            PrintWriter op2 = new PrintWriter(fos2);
            op2.println("start http://" + serverName + ":" + OmahaResources.getGroupHttpPort(1));
            op2.close();
            op2 = null;
            fos2.close();
            fos2 = null;
        } catch (Exception e) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Error creating browser launch script");
            OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Exception: " + e.toString());
        }
        
        OmahaInstallLogger.debug("EXIT - createBrowserLaunchScripts");
    }

    /**
     * The source key is created only when missing, while EventMessageFile, set to the message DLL
     * in group1's SystemLogger folder, and the integer TypesSupported value are overwritten on
     * every run.
     */
    private void updateRegistryForEventLog(String serviceKey) {
        OmahaInstallLogger.debug("ENTER - updateRegistryForEventLog");
        
        String eventLogKey = serviceKey + "\\Eventlog\\Application";
        String eventKey = "PCNS";
        String keyEvent = eventLogKey + "\\" + eventKey;
        String eventMsgFile = applicationDirectory + File.separator + "group1" + File.separator
                 + "SystemLogger" + File.separator + "PCNSmsgs.dll";
        
        if (!WindowsRegistry.exists(keyEvent)) {
            OmahaInstallLogger.debug("Adding reg key: " + keyEvent);
            WindowsRegistry.addKey(eventLogKey, eventKey);
        }

        if (!WindowsRegistry.replaceData(keyEvent, EVENT_MESSAGE_FILE, eventMsgFile)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Failed to write " + keyEvent 
                                + "\\" + EVENT_MESSAGE_FILE + " registry key");
        }
        
        if (!WindowsRegistry.replaceData(keyEvent, TYPES_SUPPORTED, 0x7)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::installOnWindows(): Failed to write " + keyEvent 
                                + "\\" + TYPES_SUPPORTED + " registry key");
        }
        
        OmahaInstallLogger.debug("EXIT - updateRegistryForEventLog");
    }

    /**
     * Calls a new CustomUninstaller in this order: registry values and keys to delete, pcns.exe
     * -remove for each group, the cleanup script, the platform's firewall deletion tool, Start
     * menu items and folders, then the group folder trees. It writes the Add/Remove Programs entry
     * directly through WindowsRegistry. It reads the install folder and the group count from the
     * properties itself, so it does not depend on the static field.
     */
    public void updateUninstaller() {
        OmahaInstallLogger.debug("OmahaWindowsPanel::updateUninstaller()");
        
        int installedGroupCount = getInstalledClusterGroupCount();
        String applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");
               
        CustomUninstaller uninstaller = new CustomUninstaller();
        
        // Erase all remnants from the registry
        String swBaseName = OmahaResources.getBaseRegKey();
        // Values come first, then the child key, then its parent: the reverse of the order in
        // which installOnWindows created them.
        uninstaller.deleteSubkeyEntry(swBaseName + "APC\\PowerChuteNetworkShutdown", VERSION);
        uninstaller.deleteSubkeyEntry(swBaseName + "APC\\PowerChuteNetworkShutdown", IMAGE_PATH);
        uninstaller.deleteSubkeyEntry(swBaseName + "APC", "PowerChuteNetworkShutdown");
        uninstaller.deleteSubkeyEntry(swBaseName, "APC");

		uninstaller.deleteSubkeyEntry(
				"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application\\PCNS",
				EVENT_MESSAGE_FILE);
		uninstaller.deleteSubkeyEntry(
				"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application\\PCNS",
				TYPES_SUPPORTED);
		uninstaller.deleteSubkeyEntry(
				"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Eventlog\\Application", "PCNS");

		// Remove the PCNS Services
		uninstaller.append(applicationDirectory);
		// One pcns.exe -remove per group, in group order, matching the services installOnWindows
		// installed from each group folder.
		String[] args = new String[] {"-remove"};
		for (int cluster = 1; cluster < installedGroupCount + 1; cluster++) {
			uninstaller.runThirdPartyApp(applicationDirectory + File.separator
					+ "group" + cluster + File.separator
					+ "pcns.exe", args);
		}
		
		uninstaller.prepend(applicationDirectory);
		
		// Run the windows service clean
        uninstaller.runThirdPartyApp(applicationDirectory	+ File.separator + "group1" 
                + File.separator + "bin" + File.separator	+ "cleanPowerChute.bat", null);
        
		// The deletion tool is chosen by the same platform flags that configureFirewall checks
		// before adding exceptions.
		if (OmahaResources.is32Bit()) {
                uninstaller.runThirdPartyApp(
                        applicationDirectory + File.separator + "group1" + File.separator + "bin" + File.separator
                                + "fwalldel_32.exe", null);
                uninstaller.prepend(applicationDirectory);
		}
		if (OmahaResources.is64Bit()) {
            uninstaller.runThirdPartyApp(
                    applicationDirectory + File.separator + "group1" + File.separator + "bin" + File.separator
                            + "fwalldel_64.exe", null);
			uninstaller.prepend(applicationDirectory);
		}
		
		// Remove the Windows Menu Items
		String compName = getPropertyList().getProperty("packageName", "");
		uninstaller.deleteWindowsMenuItem(compName, kMenuOption, "currentUser");
		uninstaller.deleteWindowsMenuItem(compName, kUninstallOption, "currentUser");
		// Need to remove menu folders
		String Drive_Char = System.getProperty("user.home").substring(0, 1);
		if( null == Drive_Char ) {
			Drive_Char = "C";
		}
		else if (Drive_Char.length() != 1) {
			Drive_Char = "C";
		}
		String allUsersPath = Drive_Char+":"+"\\ProgramData\\Microsoft\\Windows\\StartM~1\\Programs\\"+compName;
		String currentUserPath = System.getProperty("user.home")
				+ "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\"+compName;
		uninstaller.deleteDirIfEmpty(allUsersPath);
		uninstaller.deleteDirIfEmpty(currentUserPath);
    	
    	uninstaller.append(applicationDirectory);
        
        // Deletes group1 through groupN, using the same count as the service removal above.
        for (int cluster = 1; cluster < installedGroupCount + 1; cluster++) {
        	uninstaller.deleteDirTree(applicationDirectory + File.separator + "group" + cluster);
        }
        
        uninstaller.append(applicationDirectory);
        
        // Delete the existing PowerChute Network Shutdown key from the Wow6432Node branch
        String oldKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + POWER_CHUTE_NETWORK_SHUTDOWN;
        // The entry under the Wow6432Node Uninstall branch is deleted now, if present, before the
        // entry is written under the plain SOFTWARE branch below.
        if (WindowsRegistry.exists(oldKey)) {
            WindowsRegistry.deleteKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\", POWER_CHUTE_NETWORK_SHUTDOWN);
        }
        
        String x = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";
        String key3 = x + POWER_CHUTE_NETWORK_SHUTDOWN;
        String displayIcon = applicationDirectory + File.separator + "group1" + File.separator + "pwrchute.ico";
     
        // addKey is tried only when the key is missing, and the message is logged only when that
        // add fails.
        if (!WindowsRegistry.exists(key3) && !(WindowsRegistry.addKey(x, POWER_CHUTE_NETWORK_SHUTDOWN))) {
            OmahaInstallLogger.debug("Failed to write " + x + POWER_CHUTE_NETWORK_SHUTDOWN);
        }

        if (!WindowsRegistry.replaceData(key3, DISPLAY_ICON , displayIcon)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::updateUninstaller(): Failed to write " + key3 
                                + "\\" + DISPLAY_ICON + " registry key");
        }
        if (!WindowsRegistry.replaceData(key3, DISPLAY_NAME, OmahaResources.ApplicationTitle)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::updateUninstaller(): Failed to write " + key3 
                                + "\\" + DISPLAY_NAME + " registry key");
        }
        if (!WindowsRegistry.replaceData(key3, DISPLAY_VERSION, OmahaResources.PCNSVersion)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::updateUninstaller(): Failed to write " + key3 
                                + "\\" + DISPLAY_VERSION + " registry key");
        }
        if (!WindowsRegistry.replaceData(key3, PUBLISHER, OmahaResources.Publisher)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::updateUninstaller(): Failed to write "+ key3 
                                + "\\" + PUBLISHER + " registry key");
        }
        OmahaInstallLogger.debug("Writing reg key: " + key3 + "\\" + UNINSTALL_STRING);
        // UninstallString points at uninstall.exe in the install folder; as with the other values
        // here, a failed write is only logged.
        if (!WindowsRegistry.replaceData(key3, UNINSTALL_STRING, applicationDirectory + File.separator + "uninstall.exe")) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::updateUninstaller(): Failed to write " + key3 
                                + "\\" + UNINSTALL_STRING + " registry key");
        }
        if (!WindowsRegistry.replaceData(key3, URL_INFO_ABOUT, OmahaResources.PCNSSupportURL)) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::updateUninstaller(): Failed to write " + key3 
                                + "\\" + URL_INFO_ABOUT + " registry key");
        }
        
        // Erase all remnants from old versions of the installer
        String commonPrefix = "HKEY_LOCAL_MACHINE\\";
        // These paths name the Uninstall keys under the plain and Wow6432Node branches, so the
        // entry written just above is removed as well.
        String middlePart = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + POWER_CHUTE_NETWORK_SHUTDOWN;
        uninstaller.deleteSubkeyEntry(commonPrefix + middlePart, DISPLAY_ICON);
        uninstaller.deleteSubkeyEntry(commonPrefix + middlePart, PUBLISHER);
        uninstaller.deleteSubkeyEntry(commonPrefix + "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\", POWER_CHUTE_NETWORK_SHUTDOWN);
        
        middlePart = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + POWER_CHUTE_NETWORK_SHUTDOWN; 
        uninstaller.deleteSubkeyEntry(commonPrefix + middlePart, DISPLAY_ICON);
        uninstaller.deleteSubkeyEntry(commonPrefix + middlePart, PUBLISHER);
        uninstaller.deleteSubkeyEntry(commonPrefix + "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\", POWER_CHUTE_NETWORK_SHUTDOWN);
        
        uninstaller.append(applicationDirectory);	
    }
    
    /**
     * Splits s on File.separator and joins the tokens with two separators. StringTokenizer treats
     * a run of separators as one and drops leading and trailing ones, so on Windows C:\a\\b\
     * becomes C:\\a\\b. An empty string, or one made only of separators, has no token, so the
     * first nextToken throws NoSuchElementException.
     */
    static String doubleSlashes(String s) {
        // Double every path separator
        String doubleSlash = File.separator + File.separator;
        StringBuilder newString;
        StringTokenizer st = new StringTokenizer(s, File.separator); 
        
        newString = new StringBuilder();
        newString.append(st.nextToken());
        
        while (st.hasMoreTokens()) {
            newString.append(doubleSlash + st.nextToken());
        }
        
        return newString.toString();
    }
    
    /**
     * Copies pcnsel.txt from the system temp folder into group1 as EventLog.txt and then removes
     * the original. The temp path is the tmpdir value with the file name appended directly, with
     * no separator added. A missing file means nothing happens. Any exception is only logged, and
     * if the copy fails the temp file is left in place.
     */
    public void setUpdate() {
        OmahaInstallLogger.debug("OmahaWindowsPanel::setUpdate(): Entered");
    	
		String m_tempDir = null;
		try {
			m_tempDir = System.getProperty("java.io.tmpdir");
		} catch(Exception e) {
            OmahaInstallLogger.debug("OmahaWindowsPanel::setUpdate(): The system temp directory could not be established");
		}
		
		String applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");
		String pcnsgroup1Dir = applicationDirectory + File.separator + "group1";
		String pcnsEventLogFile = m_tempDir + "pcnsel.txt";
		String upgradeEventLogFile = pcnsgroup1Dir + File.separator + "EventLog.txt";
		
        try {
        	// if pcnsel.txt exists, move it to group1 as EventLog.txt
        	if (new File(pcnsEventLogFile).exists()) {
				FileSystem.copyFile(pcnsEventLogFile, upgradeEventLogFile);
        		FileSystem.removeFile(pcnsEventLogFile);
        	}
        } catch(Exception e) {
        	OmahaInstallLogger.debug("OmahaWindowsPanel::setUpdate(): File Exception:" + e);
        }
        
		OmahaInstallLogger.debug("OmahaWindowsPanel::setUpdate(): Entered");
	}
    
    @Override public String getName() {
        return "OmahaWindowsPanel";
    }
    
    /**
     * Cancelling is not allowed while the installation runs.
     */
    @Override public boolean isCancelButtonEnabled() {
        return false;
    }
    
    /**
     * Don't let user go back to the previous panels.
     */
    @Override public boolean isPreviousButtonEnabled() {
        return false;
    }
    
    /**
     * Don't let user go to next panel because it auto-advances.
     */
    @Override public boolean isNextButtonEnabled() {
        return false;
    }
    
    // Firewall control values used below:
    // firewall state: 0 = disabled, 1 = enabled, -4 = dll could not be loaded
    // protocol: 0 = UDP, 1 = TCP
    // port state: 1 = enabled, -2 = no exception for the port yet
    // configuration result: 2 = OK
    private boolean configureWindowsFirewall() {
        OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Entered");
        boolean allGood = true;
        boolean configure = false;
        int installedGroupCount = getInstalledClusterGroupCount();
        WindowsFirewallControl wfc = null;
        // sun.arch.data.model describes the JVM running the installer, not the OS. Any value other
        // than 32 or 64 extracts no library, but the WindowsFirewallControl is still created.
        String dataModel = System.getProperty("sun.arch.data.model");

        // Grab the appropriate dll for this OS from the jar file
        if ("32".equalsIgnoreCase(dataModel)) {
          	CustomInstaller.extractFile("fwallctl_32.dll");
        } else if ("64".equalsIgnoreCase(dataModel)) {
           	CustomInstaller.extractFile("fwallctl_64.dll");
	    }
        
	    wfc = new WindowsFirewallControl();
        
        // If the dll wasn't loaded then fail the firewall configurations.
        // Get the firewall state
        int firewallState = wfc.getFirewallState();
        switch (firewallState)
        {
            case 0: 
                OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Firewall State = Disabled"); 
            	break;
            case 1: 
                OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Firewall State = Enabled"); 
                break;
            case -4:
                OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): fwallctl.dll could not be loaded"); 
                allGood = false;
                break;
            default:
                OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Firewall State = Unknown"); 
        }
        
        // Only the on and off states lead to port work; an unloaded library or an unknown state
        // skips straight to the return.
        if ((firewallState == 1) || (firewallState == 0)) {
            // See if exceptions are not allowed
            int exceptionsNotAllowed = wfc.getExceptionsNotAllowedState();

            // Determine the HTTP and HTTPS port numbers
            int[] httpPorts = new int[installedGroupCount];
            int[] httpsPorts = new int[installedGroupCount];
            int[] httpPortState = new int[installedGroupCount];
            int[] httpsPortState = new int[installedGroupCount];
            for (int i = 0; i < installedGroupCount; i++) {
            	httpPorts[i] = -1;
            	httpsPorts[i] = -1;
            	httpPortState[i] = -4;
            	httpsPortState[i] = -4;
            }
            for (int i = 0; i < installedGroupCount; i++) {
            	// A port that does not parse stays -1 and is still passed to getPortState. Index i
            	// is group i + 1, so index 0 is group 1.
            	try { httpPorts[i] = Integer.valueOf(OmahaResources.getGroupHttpPort(i + 1)); } catch(Exception e) {}
            	try { httpsPorts[i] = Integer.valueOf(OmahaResources.getGroupHttpsPort(i + 1)); } catch(Exception e) {}
				httpPortState[i] = wfc.getPortState(httpPorts[i], 1);
				httpsPortState[i] = wfc.getPortState(httpsPorts[i], 1);
            }

            // Determine the PowerChute port state
            int powerChutePort = 3052;
            int powerChutePortState = -4;
            // The UDP port falls back to 3052 when the configured default does not parse, and its
            // state is read with protocol 0.
            try { powerChutePort = Integer.valueOf(OmahaResources.PowerChutePortNumDefaultValue); } catch(Exception e) {}
            powerChutePortState = wfc.getPortState(powerChutePort, 0);

            // Determine if firewall exception needs to be added
            boolean needFirewallExceptions = false;
            if ((exceptionsNotAllowed == 1) && (firewallState == 1)) {
            	needFirewallExceptions = true;
            }
            
            if (firewallState == 1) {
				if (powerChutePortState != 1) {
					needFirewallExceptions = true;
				}
			} else {
				if (powerChutePortState == -2)
					needFirewallExceptions = true;
			}
			if ((firewallState == 1)
					&& ((exceptionsNotAllowed == 1) || (powerChutePortState != 1))) {
				needFirewallExceptions = true;
			} else {
				for (int i = 0; i < installedGroupCount; i++) {
					if ((httpPortState[i] == -2)
							|| (httpsPortState[i] == -2)) {
						needFirewallExceptions = true;
					}
				}
			}

            // configure becomes true whenever exceptions are needed; only an interactive install
            // with the firewall on asks first, and a No answer skips every change below.
            if (needFirewallExceptions) {
                // if firewall is turned on, ask user for permission to add exceptions
                configure = true;
            	if (!OmahaResources.isSilentInstall() && (firewallState == 1)) {
	                configure = ask(OmahaResources.WindowsPanelFirewallMsg, 
	                		       OmahaResources.WindowsPanelFirewallTitle, 
	                		       OmahaResources.WinNTYesLabel, 
	                		       OmahaResources.WinNTNoLabel);
            	}
            }
            
            if (configure) {
                // add PowerChute port to exceptions list
                String pcList = "PCNS NMC Communication Port (UDP " + powerChutePort + ")"; 
                // A missing UDP exception is added, and disabled again at once when the firewall
                // is off; any other state means it exists and is only enabled when the firewall is
                // on. A result other than 2 clears allGood, but the later steps still run.
                if (powerChutePortState == -2) {
                	if (wfc.addPortException(pcList, powerChutePort, 0) != 2) {
	                    OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Failed adding UDP port " 
	                            + powerChutePort + " to the firewall exception list");
	                    allGood = false;
	                } else if (firewallState == 0) {
	                    // if firewall is off and we just added it, turn off the port in the list now
	                    // so that we don't force the user to have to accept it if they ever turn the
	                    // firewall on
	                    if (wfc.setPortState(powerChutePort, 0, 0) 
	                            != 2) {
		                    OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Failed to disable UDP port " 
		                            + powerChutePort + " in the firewall exception list");
	                        allGood = false;
	                    }
	                } 
                } else {
                    // exception exists so we just need to turn it on
	                if (firewallState == 1) {
	                    if (wfc.setPortState(powerChutePort, 0, 1) 
		                            != 2) {
			                    OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Failed to enable UDP port " 
			                            + powerChutePort + " in the firewall exception list");
	                        allGood = false;
		                }
	                }
                }
                
                // add HTTP/HTTPS port exception
                for (int i = 0; i < installedGroupCount; i++) {
	                // add HTTP group # port to exceptions list
		            if (httpPortState[i] == -2) {    
		                if (wfc.addPortException("PCNS Group " + (i + 1) + " HTTP Web Interface Port (TCP " + httpPorts[i] + ")", 
		                		httpPorts[i], 1) != 
		                	2) {
		                    OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Failed adding TCP port "
		                            + httpPorts[i] + " to the firewall exception list");
		                    allGood = false;
		                } else if ((firewallState == 0) && wfc.setPortState(httpPorts[i], 1, 0) 
		                            != 2) {
			                    OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Failed to disable TCP port " 
			                            + httpPorts[i] + " in the firewall exception list");
		                        allGood = false;
		                }
		            } 
	                // add HTTPS group # port to exceptions list
		            if (httpsPortState[i] == -2) {    
		                if (wfc.addPortException("PCNS Group " + (i + 1) + " HTTPS Web Interface Port (TCP " + httpsPorts[i] + ")", 
		                		httpsPorts[i], 1) != 
		                	2) {
		                    OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Failed adding TCP port "
		                            + httpsPorts[i] + " to the firewall exception list");
		                    allGood = false;
		                } else if ((firewallState == 0) && wfc.setPortState(httpsPorts[i], 1, 0) 
		                            != 2) {
			                    OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Failed to disable TCP port " 
			                            + httpsPorts[i] + " in the firewall exception list");
		                        allGood = false;
		                }
		            } 
                }
                // Now we have to fix the case in which some port exceptions exist but exceptions are
                // not allowed.  In this case the user gave us permission to add the above port exceptions,
                // but failing to turn on the allow exceptions means we really aren't allowing PCNS to
                // open ports on the firewall.  So we just turn it on, and the above port exceptions that
                // then exist will be enabled and work.
                if ((exceptionsNotAllowed == 1) && (firewallState == 1)) {
                	if (wfc.setExceptionsNotAllowedState(0) != 2) {
                        OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Exception not allowed setting could not be disabled");
                        allGood = false;
                	}
                } else if ((firewallState == 0) && (exceptionsNotAllowed == 0)) {
                	// With the firewall off, clear the "no exceptions allowed" setting again so the
                	// user isn't forced to accept a prompt if the firewall is ever turned on.
                	if (wfc.setExceptionsNotAllowedState(0) != 2) {
                        OmahaInstallLogger.debug("OmahaWindowsPanel::configureWindowsFirewall(): Exception not allowed setting could not be disabled");
                        allGood = false;
                	}
                }
            }
        }
        
        // allGood stays true when the state was unknown, when nothing was needed, or when the user
        // declined, since no change was attempted in those cases.
        return allGood;
    }
    
    /**
     * Removes folders for groups above the installed count. A count of 1 removes group2 and group3
     * and returns true only if both removals succeed. A count of 2 removes group3. Any other count
     * removes nothing and returns true. An empty install folder property skips all removal and
     * returns false. The method also reassigns the static applicationDirectory.
     */
    private boolean removeNonInstalledClusterGroupFiles() {
        OmahaInstallLogger.debug("ENTER - removeNonInstalledClusterGroupFiles");
        
        boolean removed = false;
        int installedGroupCount = getInstalledClusterGroupCount();
        
        applicationDirectory = getPropertyList().getProperty("applicationDirectory", "");
	    if ((null != applicationDirectory) && (applicationDirectory.length() > 0)) {
	    	if (installedGroupCount == 1) {
	            boolean g2_removed = FileSystem.removeDirectory(applicationDirectory + File.separator + "group2");
	            boolean g3_removed = FileSystem.removeDirectory(applicationDirectory + File.separator + "group3");
	            if (g2_removed && g3_removed) removed = true;
	    	} else if (installedGroupCount == 2) {
	            removed = FileSystem.removeDirectory(applicationDirectory 
	    				    									+ File.separator + "group3");
	    	} else {
	    		removed = true;
	    	}
	    }
        
        OmahaInstallLogger.debug("EXIT - removeNonInstalledClusterGroupFiles");
        return removed;
    }

	/**
	 * An unset or empty installGroupCount, or text Integer.valueOf rejects such as "2a", yields 1;
	 * "3" yields 3. No range check is applied, so "0" yields 0.
	 */
	private int getInstalledClusterGroupCount() {
    	int groupCount = 1;
    	String tmpInstallGroupCount;
    	try {
	    	tmpInstallGroupCount = getPropertyList().getProperty("installGroupCount", "");
	    	if ((null != tmpInstallGroupCount) && (tmpInstallGroupCount.length() > 0)) {
	    		groupCount = Integer.valueOf(tmpInstallGroupCount);
	    	}
    	} catch (Exception e) {
    		groupCount = 1;
    	}
    	return groupCount;
	}   
	
	/**
	 * Loads the property file named by property_name from the install folder. It sets execFilename
	 * to javaw.exe under the JVM home chosen by the same rule as installOnWindows, without the
	 * jre.exe fallback, and saves the result to the same path. A file that cannot be loaded is
	 * only logged.
	 */
	private void jExpressSetJvm(String property_name) {
		OmahaInstallLogger.debug("jExpressSetJvm()");
		String applicationDirectory = getPropertyList().getProperty(
				"applicationDirectory", "");
		String propfile = applicationDirectory + File.separator
				+ "JExpress" + File.separator
				+ property_name;
		PropertyList p = new PropertyList();
		if (p.load(propfile)) {
			OmahaInstallLogger.debug("Loaded:" + propfile);
			OmahaInstallLogger.debug("Properties:" + p.toString());

			// Determine appropriate javaw.exe to launch user interface
			jvmInstalled = getPropertyList().getProperty(
					"nativeJvmInstalled", "");
			OmahaInstallLogger.debug("nativeJvmInstalled: " + jvmInstalled);
			if (jvmInstalled.equals("true")) { // use Native Java
				OmahaInstallLogger.debug("use Native Java Dir");
				jvmHomeDir = getPropertyList().getProperty("nativeJvmHomeDir", "");
			} else { // use System Java
				OmahaInstallLogger.debug("use System Java Dir");
				jvmHomeDir = System.getProperty("java.home");
			}
			jvmName = jvmHomeDir + File.separator + "bin"
					+ File.separator + kJavaExe;

			p.setProperty("execFilename", jvmName);
			OmahaInstallLogger.debug("NEW Properties:" + p.toString());
			p.save(propfile);
			OmahaInstallLogger.debug("properties saved");
		} else {
			OmahaInstallLogger.debug("Unable to open:" + propfile);
		}
	}

	/**
	 * Builds the AppParameters string for each service: fixed JVM options, a log4j configuration
	 * name, a semicolon-separated classpath, then the main class. Every piece begins with a space
	 * or ends in ";", so concatenation gives " -Xrs -Xms32m -Xmx64m
	 * -Dlog4j.configuration=log4j.xml -cp .;.\lib\...;.\comp\Notifier.jar" followed by the class
	 * name.
	 */
	private String getApplicationParams() {

		OmahaInstallLogger.debug("ENTER - getApplicationParams");

		StringBuilder appParams = new StringBuilder();

		String JAVA_PARAMS = " -Xrs" +  // Reduce use of OS signals by Java/JVM 
				              " -Xms32m" + // Initial heap size 
				              " -Xmx64m";  // Maximum heap size
		appParams.append(JAVA_PARAMS);
		String NOTIFIER_PARAMS = " -Dlog4j.configuration=log4j.xml"
					+ " -cp ";
		appParams.append(NOTIFIER_PARAMS);
		// The classpath starts with "." itself, and all entries are relative, so they resolve
		// against the working directory of the service's Java process.
		String JAR1 = ".;";
		appParams.append(JAR1);
		String JAR2 = ".\\lib\\jetty-6.1.26.jar;";
		appParams.append(JAR2);
		String JAR3 = ".\\lib\\jetty-util-6.1.26.jar;";
		appParams.append(JAR3);
		String JAR4 = ".\\lib\\servlet-api-2.5-20081211.jar;";
		appParams.append(JAR4);
		String JAR5 = ".\\lib\\m11.jar;";
		appParams.append(JAR5);
		String JAR6 = ".\\lib\\log4j-1.2.16.jar;";
		appParams.append(JAR6);
		String JAR7 = ".\\lib\\commons-collections-3.2.1.jar;";
		appParams.append(JAR7);
		String JAR8 = ".\\lib\\commons-configuration-1.6.jar;";
		appParams.append(JAR8);
		String JAR9 = ".\\lib\\commons-lang-2.5.jar;";
		appParams.append(JAR9);
		String JAR10 = ".\\lib\\commons-logging-1.1.1.jar;";
		appParams.append(JAR10);
		String JAR11 = ".\\lib\\commons-codec-1.4.jar;";
		appParams.append(JAR11);
		String JAR12 = ".\\lib\\bcprov-jdk16-146.jar;";
		appParams.append(JAR12);
		String JAR13 = ".\\comp\\pcns.jar;";
		appParams.append(JAR13);
		// The last classpath entry has no trailing ";" because the main class name follows after a
		// space.
		String JAR14 = ".\\comp\\Notifier.jar";
		appParams.append(JAR14);

		String MAIN_CLASS = " com.meldevo.m11.arch.application.Application";
		appParams.append(MAIN_CLASS);

		OmahaInstallLogger.debug("EXIT - getApplicationParams");

		return appParams.toString();
	}
}
