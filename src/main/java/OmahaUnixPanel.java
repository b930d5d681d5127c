/*
 * Finishes a Unix or macOS install by preparing the service scripts in the group1 directory and
 * starting the service. enter starts an OmahaUnixSwinger. Its workInBackground first restores
 * saved event-log files when OmahaResources reports an update, then calls installOnUnix, and its
 * swingAfter calls showNextPanel. installOnUnix renames the .sh scripts, fills the
 * GSUB_INSTALL_PATH and JAVA_HOME placeholders, and on macOS also sets up the StartupItems folder
 * and registers uninstall steps through setMacUninstall. installOnUnix sets the field
 * etcDirStartScript and setMacUninstall reads it, so uninstall registration must come after that
 * path is computed.
 */
import com.valbeza.JExpress.Installer.CustomUninstaller;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.Exec;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaUnixPanel extends WizardPanel {
    private static final String MAC_LIB_STARTUP = "/Library/StartupItems";
    private static final String MAC_START_SCRIPT = "comapcpcns";
    private static final String MAC_ETC_DIR = "/Library/StartupItems/comapcpcns/";
    private static final long serialVersionUID = 8861816354461907634L;

    private JLabel hint1;
    private JLabel hint2;
    private String startScript;
    private String etcDirStartScript;
    private String shutdownScriptName;
    private String notifierScriptName;
    /**
     * installOnUnix overwrites this with the group1 path before any use.
     */
    private String appDir = "DefaultDirectory";

    public OmahaUnixPanel(PropertyList pl) {
        super(pl);

        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);
	Font banner = new Font("Bold",Font.BOLD,12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(border);

        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints cons = GridBagControl.getDefaultConstraints();
        cons.weightx = 1.0;
        cons.fill = GridBagConstraints.HORIZONTAL;

        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        
        JPanel panel = new JPanel();
        GridBagControl control = new GridBagControl(panel);
        
        control.addVerticalSpace();
        hint1 = new JLabel(OmahaResources.UnixPanelMsg);
        hint1.setFont(banner);
        control.addCentered(hint1);

        control.addVerticalSpace();
        hint2 = new JLabel("                                                        ");
        hint2.setFont(banner);
        control.addCentered(hint2);
        
        control.addVerticalSpace();
        
        add(panel);

    }

    private void installOnUnix() {
        hint1.setText(OmahaResources.UnixInstallingDaemonMsg);
        hint2.setText("");

        String rootDir = getPropertyList().getProperty("applicationDirectory", "");
        // Only the group1 directory is set up here, whatever number of groups was installed.
        appDir = rootDir + File.separator + "group1";

	/*
	 * On Mac, the start script and the StartupParameters.plist go in
	 * the /Library/StartupItems/comapcpcns dir.
	 */
	String etcDir = MAC_ETC_DIR;
	// Names the generic start script shipped in group1; it is copied to the name held in
	// startScript and then removed.
	String templateScript = "startup.sh";
	// These defaults hold on every platform, so etcDirStartScript is computed even off macOS,
	// though it is only used in the macOS branches.
	startScript = MAC_START_SCRIPT;
	
	if (isMacOsX()) {
	    try {
		// Missing folders are created with shell commands; the parent gets mode 0755 and group
		// wheel, the service folder mode 0755.
		if (!(new File(MAC_LIB_STARTUP).isDirectory())) {
		    Exec.runCommand("mkdir " + MAC_LIB_STARTUP);
		    Exec.runCommand("chmod 0755 " + MAC_LIB_STARTUP);
		    Exec.runCommand("chgrp wheel " + MAC_LIB_STARTUP);
		}
		if (!(new File(etcDir).isDirectory())) {
		    Exec.runCommand("mkdir " + etcDir);
		    Exec.runCommand("chmod 0755 " + etcDir);
		}
		etcDir = MAC_ETC_DIR;
		startScript = MAC_START_SCRIPT;
		FileSystem.copyFile(appDir + File.separator + "StartupParameters.plist", MAC_ETC_DIR);
	    } catch (Exception ex) {
		// A failure anywhere in this macOS block is logged, and the script setup below still runs.
		OmahaInstallLogger.debug("OmahaUnixPanel::setActive(): Exception: " + ex.toString());
	    }
	}
	 
        // With appDir /opt/app/group1 this gives destScript /opt/app/group1/comapcpcns and
        // etcDirStartScript /Library/StartupItems/comapcpcns/comapcpcns.
        String destScript = appDir + File.separator + startScript;
        String startupScript = appDir + File.separator + templateScript;
        etcDirStartScript = etcDir + startScript;

        try {

            String sbPath = appDir + File.separator + "bin";
            shutdownScriptName = sbPath + File.separator + "shutdown";
            notifierScriptName = sbPath + File.separator + "notifier";

            // Each script is copied to its name without .sh before the .sh file is deleted, so a
            // failed copy throws before the source is removed; mode 0744 then lets only the owner
            // run it.
            FileSystem.copyFile(shutdownScriptName + ".sh", shutdownScriptName);
            FileSystem.removeFile(shutdownScriptName + ".sh");
            Exec.runCommand(new String[] {"chmod", "0744", shutdownScriptName});

            FileSystem.copyFile(notifierScriptName + ".sh", notifierScriptName);
            FileSystem.removeFile(notifierScriptName + ".sh");
            Exec.runCommand(new String[] {"chmod", "0744", notifierScriptName});

            FileSystem.copyFile(startupScript, destScript);
            FileSystem.removeFile(startupScript);
            Exec.runCommand(new String[] {"chmod", "0744", destScript});

            // The path is wrapped in double quotes for the shell scripts, while silentInstall.ini
            // below gets the unquoted root directory instead.
            String quotedAppDir = "\"" + appDir + "\"";
            // The placeholder is replaced before the copy into the startup folder, so that copy
            // carries the real path.
            OmahaInstallUtilities.replaceString(destScript, "GSUB_INSTALL_PATH", quotedAppDir);
            if (isMacOsX()) {
                FileSystem.copyFile(destScript, etcDir);
                Exec.runCommand("chmod 0755 " + etcDirStartScript);
            }

	    // Set up the install path in silentInstall.ini.
            OmahaInstallUtilities.replaceString(appDir + File.separator + "silentInstall.ini", "GSUB_INSTALL_PATH", rootDir);

	    // Setup the powerchute.sh script that starts the service.
            String powerchuteScript = appDir + File.separator + "powerchute.sh";
            // The running JVM's home, after repairJVMHomeDir, gives the java executable written in
            // place of JAVA_HOME; a repaired home of /usr/lib/jvm/jre becomes
            // /usr/lib/jvm/jre/bin/java on Unix.
            String javaHome = OmahaInstallUtilities.repairJVMHomeDir(System.getProperty("java.home"));
            OmahaInstallUtilities.replaceString(powerchuteScript, "JAVA_HOME", new File(javaHome, "bin" + File.separator + "java").toString());
            OmahaInstallUtilities.replaceString(powerchuteScript, "GSUB_INSTALL_PATH", quotedAppDir);

	    if (isMacOsX()) {
		Exec.runCommand(new String[] {"chmod", "755", rootDir + File.separator + "uninstall.command"});
		Exec.runCommand("chgrp -R wheel " + etcDir);
		// Runs after etcDirStartScript was set above, which setMacUninstall passes as the program
		// to stop.
		setMacUninstall();
	    }

            // The script is made executable before it is run on the lines below.
            Exec.runCommand(new String[] {"chmod", "0755", powerchuteScript});

	    // Report to the log that the service is starting up.
	    OmahaInstallLogger.debug("Starting service: " + powerchuteScript);

	    Exec.runCommand(new String[] {powerchuteScript});

        } catch (Exception ex) {
            // Any exception in the block skips every step after it, including starting the
            // service, and is only logged.
            OmahaInstallLogger.debug("OmahaUnixPanel::setActive(): Exception: " + ex.toString());
        }
    }

    public synchronized void enter() {
	OmahaUnixSwinger swinger  = new OmahaUnixSwinger();
	swinger.execute();
    }

    public String getName() {
        return "OmahaUnixPanel";
    }

    /**
     * The first CustomUninstaller is set to run the start script with the argument stop and is
     * given rootDir through prepend; the second deletes the startup folder, the group1 folder and
     * the root folder and is given rootDir through append.
     */
    private void setMacUninstall() {

    	String rootDir = getPropertyList().getProperty("applicationDirectory", "");
    	String appDir = rootDir + File.separator + "group1";

        // Stop the MAC daemon.
        CustomUninstaller cu = new CustomUninstaller();
        String[] args = new String[1];
        args[0] = "stop";
        cu.runThirdPartyApp(etcDirStartScript, args);
        cu.prepend(rootDir);

        // Remove the MAC daemon directories.

        // Remove the startup items directory
        CustomUninstaller cu2 = new CustomUninstaller();
        cu2.deleteDirTree("/Library/StartupItems/comapcpcns");

        // Remove the group directory
        cu2.deleteDirTree(appDir);

        // Remove the top directory last.
        cu2.deleteDirTree(rootDir);
        
        cu2.append(rootDir);
    }
    
    /**
     * On an update, copies pcnsel and pcnsel.txt from the JVM temp directory into group1 as
     * EventLog and EventLog.txt, deleting each temp file after its copy.
     */
    private void restoreEventLog() {
	String tempDir = null;
	try {
	    tempDir = System.getProperty("java.io.tmpdir");
	} catch (Exception ex) {
	    OmahaInstallLogger.debug("OmahaWindowsPanel::setUpdate(): The system temp directory could not be established");
	}

    	String rootDir = getPropertyList().getProperty("applicationDirectory", "");
    	String appDir = rootDir + File.separator + "group1";
	String pcnselPath = tempDir + "pcnsel";
	String pcnselTxtPath = tempDir + "pcnsel.txt";
	String eventLogPath = appDir + File.separator + "EventLog";
	String eventLogTxtPath = appDir + File.separator + "EventLog.txt";

	try {
	    // Each file has its own try, so a failure with one still lets the other be restored; an
	    // absent file is skipped and errors are dropped without logging.
	    if (((new File(pcnselPath)).exists())) {
		FileSystem.copyFile(pcnselPath, eventLogPath);
		FileSystem.removeFile(pcnselPath);
	    }
	} catch (Exception ex) {}

	try {
	    if (((new File(pcnselTxtPath)).exists())) {
		FileSystem.copyFile(pcnselTxtPath, eventLogTxtPath);
		FileSystem.removeFile(pcnselTxtPath);
	    }
	} catch (Exception ex) {}
    }

    private class OmahaUnixSwinger extends Swinger {
	public void workInBackground() {
	    // Event logs are restored before installOnUnix, so they are in place before the service is
	    // started at its end.
	    if (OmahaResources.isUpdate()) {
		restoreEventLog();
	    }
	    installOnUnix();
	}

	public void swingAfter() {
	    showNextPanel();
	}
    }

}
