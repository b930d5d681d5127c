/*
 * Runs the clean-up that an upgrade needs before the new files are copied, then moves the wizard
 * on by itself. enter records this panel as lastPanel and starts a Swinger. The Swinger's
 * workInBackground does the work off the UI thread, and its swingAfter calls showNextPanel. Work
 * happens only when OmahaResources.isUpdate() is true. Both the Windows and the Mac OS X branch
 * stop or remove the running service, refresh the temp copy of the event log, read m11.cfg, back
 * up the ini file, flag a redundant setup and delete the previous product files.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.runtime.WindowsMenus;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Wizard panel that performs the upgrade actions needed before
 * the product files are copied, then moves on to the next panel.
 */
public class PreFileCopyUpdateActionsPanel extends WizardPanel implements JExpressConstants
{
	/**
	 * Names the group subdirectory under the application directory and is also the prefix of the
	 * redundancy keys, e.g. group1RedundantSilcons.
	 */
	private static final String GROUP1 = "group1" ;
	private static final long serialVersionUID = 8625764223205705461L;

	public PreFileCopyUpdateActionsPanel(PropertyList p) 
	{
		super(p) ;
	}
	
	/**
	 * Entry point invoked when the panel is displayed
	 */
	public synchronized void enter()
	{
		OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel::enter()");
		// Set in the shared property list before the background task is started.
		getPropertyList().setProperty("lastPanel", "PreFileCopyUpdateActionsPanel") ;
		(new PreFileCopyUpdateActionsSwinger()).execute() ;
		OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel::enter() done");
    }
	
	/**
	 * Disable the next button. The panel moves on by itself
	 * once its work is done.
	 */
	@Override
	public boolean isNextButtonEnabled() {
		// Returning false keeps the user from skipping ahead; only swingAfter advances, once
		// workInBackground has returned.
		return false;
	}
	
	/**
	 * Disable the previous button.
	 */
	@Override
	public boolean isPreviousButtonEnabled() {
		return false;
	}
		
	public String getName() {
		return "PreFileCopyUpdateActionsPanel";
	}

	
	
	/**
	 * Runs the platform specific upgrade actions in the background and
	 * shows the next panel in swingAfter once the work is complete.
	 */
    private class PreFileCopyUpdateActionsSwinger extends Swinger
    {
        /**
         * On a fresh install, or on a platform that is neither Windows nor Mac OS X, nothing is
         * done and the panel advances at once.
         */
        public void workInBackground()
        {
        	OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel::PreFileCopyUpdateActionsSwinger");
        	if (OmahaResources.isUpdate()) {
        		if (isWindows())
        			windowsUpgradeActions();
        		else if (isMacOsX()) {
        			macUpgradeActions();
        		}
            }
        	OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel::PreFileCopyUpdateActionsSwinger done");
        }
        
        /**
         * The only way off this panel, since both wizard buttons are disabled.
         */
        public void swingAfter()
        {
        	OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel::PreFileCopyUpdateActionsSwinger swingAfter");
        	showNextPanel() ;
        }
    }

	/**
	 * Stops the service through its startup script, then runs the shared clean-up. Order matters
	 * here: the temp files are cleared before the event log is copied into them, and m11.cfg and
	 * the ini file are read before deletePreviousProductFiles removes the old installation.
	 */
	private void macUpgradeActions() {
		OmahaInstallLogger.debug("ENTER - macUpgradeActions()");
		String applicationDirectory = getApplicationDirectory() ;
		String groupDirectory = getGroupDirectory();
		String command = "/Library/StartupItems/comapcpcns/comapcpcns stop"; 
		CommandExecutor.execute(command);

		String tempDir = getTempDir();
		deleteTempFiles(tempDir);
		backupEventLog(groupDirectory, tempDir);
		readM11File(groupDirectory);
		backupINIFile(groupDirectory);
		// The checks are exclusive, so only the first matching type is recorded; a setup that
		// reports both Silcon and SmartUPS sets only group1RedundantSilcons=yes.
		if (OmahaResources.isRedundantSilconInstall()) {
			getPropertyList().setProperty(GROUP1 + "RedundantSilcons", "yes") ;
		} else if (OmahaResources.isRedundantSmartUPSInstall()) {
			getPropertyList().setProperty(GROUP1 + "RedundantSmartUPS", "yes") ;
		} else if (OmahaResources.isRedundantSymmetraInstall()) {
			getPropertyList().setProperty(GROUP1 + "RedundantSymmetra", "yes") ;
		}
		OmahaResources.deletePreviousProductFiles(applicationDirectory) ;

	}

	/**
	 * Removes the service with its own executable and deletes the registry keys listed in specreg.
	 * It then runs the same clean-up as the Mac branch and finally removes old Start menu folders
	 * and the User Interface menu item.
	 */
	private void windowsUpgradeActions() {
		OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): Entered");
		if (isWindows()) {
			String applicationDirectory = getApplicationDirectory();
			String groupDirectory = getGroupDirectory();
			CommandExecutor.execute(groupDirectory + File.separator + "pcns.exe -remove");

			/**********************************************************************************/
			/*
        	 * Read the PCNS 2.0.1 specreg file and remove the specified
        	 * registry entries.
        	 */
        	BufferedReader br = null ;
        	FileInputStream fis = null ;
        	InputStreamReader reader = null ;
        	try {
        		// The file sits at <applicationDirectory>/JExpress/uninstaller/specreg. If it
        		// can't be opened, the outer catch logs the error and skips key removal without
        		// stopping the upgrade.
        		String uninstallerDir = applicationDirectory +
        							File.separator + 
        							"JExpress" +
        							File.separator + 
        							"uninstaller";
        		File fileData = new File(uninstallerDir + File.separator + "specreg");
        		fis = new FileInputStream(fileData);
        		reader = new InputStreamReader(fis);
        		br = new BufferedReader(reader);
        		boolean endOfFile = false;
        		String line = null;
        		StringTokenizer tokenizer = null;
        		String descriptor1 = null;
        		String descriptor2 = null;
	            // Each line holds tab-separated fields: an ignored component name, then the two
	            // arguments for WindowsRegistry.deleteKey. For example, name<TAB>A<TAB>B deletes
	            // (A, B).
	            while(!endOfFile) {
	                line = br.readLine();
	                // A line with fewer than three tab fields throws NoSuchElementException; the
	                // line is logged and skipped, and the loop reads on.
	                try {
		                if (line != null)
		                {
		                	tokenizer = new StringTokenizer(line, "\t");
		                	tokenizer.nextToken();  // component name, not used
		                	descriptor1 = tokenizer.nextToken();
		                	descriptor2 = tokenizer.nextToken();
		                	WindowsRegistry.deleteKey(descriptor1, descriptor2);
		                }
		                else 
		                	endOfFile = true;
	                }
	                catch(NoSuchElementException e) {
	                	OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): (?) PCNS v2.0.1 specreg file: " + e.toString());
	                }
                }
        	}
        	catch(Exception e) {
        		OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): Error reading specreg file");
        		OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): Exception = " + e.toString());
        	}
        	finally
        	{
        		// Closing br also closes the reader and stream beneath it, so the later close
        		// calls act on closed objects, and their IOExceptions are ignored.
        		if (br != null)
        		{
        			try
        			{
        				br.close();
        				br = null;
        			}
        			catch(IOException e) {
        			}
        		}
        		if (fis != null)
        		{
        			try {
        				fis.close();
    					fis = null;
        			}
        			catch(IOException e) {
        			}
        		}
        		if (reader != null)
        		{
        			try
        			{
        				reader.close();
        				reader = null;
        			}
        			catch(IOException e1) {
        			}
        		}
        	}
			/**********************************************************************************/
			
			String tempDir = getTempDir();
			// Clearing the temp files first means no stale copy from an earlier run is left behind
			// if the event log copy fails.
			deleteTempFiles(tempDir);
			backupEventLog(groupDirectory, tempDir);
			readM11File(groupDirectory);
			backupINIFile(groupDirectory);
			if (OmahaResources.isRedundantSilconInstall()) {
				getPropertyList().setProperty(GROUP1 + "RedundantSilcons", "yes") ;
			} else if (OmahaResources.isRedundantSmartUPSInstall()) {
				getPropertyList().setProperty(GROUP1 + "RedundantSmartUPS", "yes") ;
			} else if (OmahaResources.isRedundantSymmetraInstall()) {
				getPropertyList().setProperty(GROUP1 + "RedundantSymmetra", "yes") ;
			}
			OmahaResources.deletePreviousProductFiles(applicationDirectory) ;
			

			// Remove PCNS start menu entries if they exist
			String windrive = System.getProperty("user.home"); 
			// The drive letter is the first character of user.home, e.g. C:\Users\someone gives C.
			String drive = windrive.substring(0,1);
			if(drive == null || drive.length() != 1){
				drive = "C";
			}
			// packageName names the Start menu folder, which is removed from both the all-users
			// and the per-user Programs locations.
			String folderName = getPropertyList().getProperty("packageName", "");
			String allUsersdir = drive + ":" + "\\ProgramData\\Microsoft\\Windows\\StartM~1\\Programs\\" + folderName;
			String singleUserdir = windrive + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\" + folderName;
			FileSystem.removeDirectory(allUsersdir);
			FileSystem.removeDirectory(singleUserdir);
			if(!(new WindowsMenus()).deleteMenuItem(folderName, "User Interface")) {
				OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): Error removing start menu item - Launch User Interface");
			}
		}
	}


	private String getApplicationDirectory() {
		return getPropertyList().getProperty("applicationDirectory", "");
	}


	/**
	 * The result always ends in a separator, e.g. /opt/app gives /opt/app/group1/. backupINIFile
	 * relies on this and appends the file name directly.
	 */
	private String getGroupDirectory() {
		String applicationDirectory = getApplicationDirectory();
		return applicationDirectory + File.separator + GROUP1 + File.separator ;
	}


	/**
	 * Any exception from readConfigFile is logged, and the upgrade goes on.
	 */
	private void readM11File(String groupDirectory) {
		try
		{
			String currentDir = groupDirectory + File.separator + "m11.cfg";
			OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel: Read m11 file from: " + currentDir);
			OmahaResources.readConfigFile(currentDir);
		}
		catch(Exception e)
		{
			OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): Error reading the m11.cfg");
			OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): Exception: " + e);
		}
	}


	private void backupINIFile(String groupDirectory) {
		try
		{
			String currentDir = groupDirectory + "pcnsconfig.ini";
			OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel: Read ini file from: " + currentDir);
			OmahaResources.backupINIFile(currentDir);
		}
		catch(Exception e)
		{
			OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): Error reading the ini file");
			OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): Exception: " + e);
		}
	}


	/**
	 * Copy failures are ignored silently, so an install with no event log still upgrades.
	 */
	private void backupEventLog(String groupDirectory, String tempDir) {
		try
		{
			FileSystem.copyFile(groupDirectory + File.separator + "EventLog.txt", tempDir + "pcnsel.txt");
		}
		catch(Exception e)
		{
		}
	}


	/**
	 * Each removal has its own try block, so a failure on the first file does not skip the second.
	 */
	private void deleteTempFiles(String tempDir) {
		try
		{
			FileSystem.removeFile(tempDir + "pcnsel");
		}
		catch(Exception e)
		{
		}
		try
		{
			FileSystem.removeFile(tempDir + "pcnsel.txt");
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * @return String full path to temporary directory if successful, if not, then
	 * it returns null
	 */
	private String getTempDir()
	{
		String tempDir = null;
		try {
			tempDir = System.getProperty("java.io.tmpdir");
		}
		catch(Exception e)
		{
			OmahaInstallLogger.debug("PreFileCopyUpdateActionsPanel.preFileCopyUpdateActions(): The system temp directory could not be established");
		}
		return tempDir;
	}
}
