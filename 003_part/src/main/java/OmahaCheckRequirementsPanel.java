/*
 * Runs a wizard step that checks the host for earlier or conflicting agent installs and either
 * stops the installer or records the result before moving on. `setActive` drives everything:
 * unless the user is returning from the reinstall panel, it runs `isPowerChutePlusInstalled`,
 * `isPCBEAgentInstalled` and `isPCNSInstalled` in that order, then stores "yes" or "no" under
 * "installed". Each check looks at what its platform offers: Windows registry values, Unix init
 * scripts, or the NetWare autoexec.ncf. The static helpers parse those files. The "lastPanel"
 * property is shared with other panels to tell where navigation came from. A detection shows a
 * note (or only a debug log in silent mode) and then calls `abort()` or `System.exit(0)`.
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
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Wizard panel that checks for conflicting or previously installed
 * PowerChute products.
 */
public class OmahaCheckRequirementsPanel extends WizardPanel implements JExpressConstants {

  /**
   * Lays out two bold, centered labels in a sub-panel. They are kept in fields so that
   * `setActive(false)` can replace their text with retry messages.
   */
  public OmahaCheckRequirementsPanel(PropertyList properties, Log log) {
    super(properties, log);
    
    EmptyBorder theBorder = new EmptyBorder(20, 20, 20, 20);
    Font boldFont = new Font("Bold", Font.BOLD, 12);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(theBorder);

    GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
    GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
    JPanel rightPanel = new JPanel();
    GridBagControl rightGbc = new GridBagControl(rightPanel);
    rightGbc.addVerticalSpace();
    
    hint1 = new JLabel(OmahaResources.CheckRequirementsPanelMsg);
    hint1.setFont(boldFont);
    rightGbc.addCentered(hint1);
    rightGbc.addVerticalSpace();
    hint2 = new JLabel(OmahaResources.CheckRequirementsPanelPleaseWaitMsg);
    hint2.setFont(boldFont);
    rightGbc.addCentered(hint2);
    rightGbc.addVerticalSpace();
    
  
    add(rightPanel);
  }

  
  /**
   * On activation this panel records itself as "lastPanel" before branching. The previous value is
   * read first, so the comparison sees the earlier panel. Arriving from
   * "OmahaReinstallUpdatePanel" jumps straight to "OmahaInitPanel" and skips every check. On
   * deactivation only the label text changes.
   */
  public void setActive(boolean active) {
	  if (active == true){
		  final String reinstallPanel = "OmahaReinstallUpdatePanel";
		  final String lastPanel = getPropertyList().getProperty("lastPanel","");
		  getPropertyList().setProperty("lastPanel", "OmahaCheckRequirementsPanel");
		  if (reinstallPanel.compareTo(lastPanel) == 0) {
			  showPanel("OmahaInitPanel");
		  }else {
		  // The two void checks report a detection by ending the run through
		  // `note`/`abort`/`System.exit` rather than by returning a value. Only `isPCNSInstalled`
		  // feeds the "installed" property.
		  isPowerChutePlusInstalled();
		  isPCBEAgentInstalled();
		  if (isPCNSInstalled())
			  getPropertyList().setProperty("installed","yes");
		  else getPropertyList().setProperty("installed","no");
		  showNextPanel();
		  }
	  }else {
		  hint1.setText(OmahaResources.RetryMsg01);
		  hint2.setText(OmahaResources.RetryMsg02);
	  }
		  
  }
  
  
  /**
   * Scans autoexec.ncf line by line for "APCPCNS", ignoring case. After trimming, lines that begin
   * with '#' or ';' are skipped. For each other matching line it keeps the text before the last
   * backslash, so the last match wins. For example, "SYS:\APCPCNS\PCNS.NCF" gives "SYS:\APCPCNS".
   * It returns null when the file is missing or nothing matches. Any exception is only logged and
   * ends the scan with the value found so far.
   */
  static String getPCNSHomeDir() {
	  
	  final File autoexecFile = new File("SYS:\\System\\autoexec.ncf");   
	  final String kPattern = "APCPCNS";
		String found = null;

		try {
		  FileInputStream fis = new FileInputStream(autoexecFile);
		  BufferedReader dis = new BufferedReader(new InputStreamReader(fis));
		  String s;
		  while ((s = dis.readLine()) != null) {
		    if (((s.toUpperCase()).indexOf(kPattern)) != -1) {
		      // found the string. Check for the line to be commented out
		      s = s.trim();
		      // A matching line contains the pattern, so it is non-empty after trimming and
		      // `ch[0]` exists.
		      char ch[] = s.toCharArray();
		      if ((ch[0] == '#') || (ch[0] == ';'))
		        continue;

		      String temp = s.toString();
		      // get the string starting from index 0 to the
		      // last backslash
		      found = temp.substring(0,temp.lastIndexOf("\\"));
		      OmahaInstallLogger.debug("Found Line: " + s);
		    }
		  }
		} catch (Exception ex) { OmahaInstallLogger.debug("Error: " + ex);}
		return found;
  }

  /**
   * Uses the same scan and comment rules as `getPCNSHomeDir`. For each active matching line it
   * builds a copy prefixed with "#", the form that the comment check above treats as disabled.
   */
  static void removeAllPCNSEntries() {
	  
	  final File autoexecFile = new File("SYS:\\System\\autoexec.ncf");   
	  final String kPattern = "APCPCNS";
	
		try {
		  FileInputStream fis = new FileInputStream(autoexecFile);
		  BufferedReader dis = new BufferedReader(new InputStreamReader(fis));
		  String s;
		  while ((s = dis.readLine()) != null) {
		    if (((s.toUpperCase()).indexOf(kPattern)) != -1) {
		      // found the string. Check for the line to be commented out
		      s = s.trim();
		      char ch[] = s.toCharArray();
		      if ((ch[0] == '#') || (ch[0] == ';'))
		        continue;
		      StringBuffer sbTemp = new StringBuffer().append("#").append(s);
		      String str = sbTemp.toString();
		    }
		    
		    		          
		  }
		} catch (Exception ex) { OmahaInstallLogger.debug("Error: " + ex);}
		return ;
}
  
  /**
   * Reads the file at `location` and, for each non-commented line containing "INSTALL_PATH="
   * (compared upper-cased), takes the text between the first and last double quote. For example,
   * `INSTALL_PATH="/opt/pcns"` gives "/opt/pcns". A line with a single quote mark has `startPos ==
   * endPos` and is ignored. The last usable line wins, and null means none was found.
   */
  static String getPCNSHomeDirUnix(String location){
	  

	  String result=null;
	  final File autoexecFile = new File(location);   
	  final String kPattern = "INSTALL_PATH=";	

	  try {
		  FileInputStream fis = new FileInputStream(autoexecFile);
		  BufferedReader dis = new BufferedReader(new InputStreamReader(fis));
		  String s;
		  while ((s = dis.readLine()) != null) {
			  if (((s.toUpperCase()).indexOf(kPattern)) != -1) {
				  // found the string. Check for the line to be commented out
				  s = s.trim();
				  char ch[] = s.toCharArray();
				  if ((ch[0] == '#') || (ch[0] == ';'))
					  continue;

				  String temp = s.toString();
				  // get the string between the first and the
				  // last double quote
				  int startPos=temp.indexOf("\"");
				  int endPos= temp.lastIndexOf("\"");
				  if (startPos > -1 && endPos > -1 && endPos > startPos)
					  result = temp.substring(startPos+1,endPos);
			  }
		  }
	  } catch (Exception ex) { OmahaInstallLogger.debug("Error: " + ex);}

	  return result;

  }

  /**
   * Combines per-platform checks into one flag. On Windows, a non-null "ImagePath" value under the
   * service key counts as installed. It also assigns the static `winOS`.
   */
  boolean isPCNSInstalled(){
	  boolean isInstalled = false;
	  if (isWindows()) {
		  winOS = new WindowsOS();
		  String Result = null;
		  final String kPowerChuteNetShutBE = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\PowerChuteNetShut";
		  final String kWindowsImagePath = "ImagePath";
		  String key = new StringBuffer().append(kPowerChuteNetShutBE).append("\\Parameters").toString();
		  final String kAppDirectory = "AppDirectory";
		  // check PCNS BE
		  Result = winOS.queryWindowsRegistry(kPowerChuteNetShutBE, kWindowsImagePath);
		  if (Result != null) {
			  // PowerChuteNetShut was detected -- abort
			  isInstalled = true;

		  }
	  }

	  // Picks the init script by platform. Solaris and Linux use S99PowerChute in their rc2.d
	  // directories. AIX and HP-UX use rc.APCpcns, and any other Unix uses S99PowerChute; both of
	  // these look in /etc. The install counts as present only if the script exists and yields an
	  // INSTALL_PATH, which is kept in the static `installedDirectory`.
	  if (isUnix()){
		  // check for previous installation
		  String fileDir = "/etc";
		  String initFile = "S99PowerChute";
		  if (isSolaris()) fileDir = "/etc/rc2.d";
		  if (isLinux()) fileDir = "/etc/rc.d/rc2.d";
		  if (isAix() || isHpUnix()){initFile = "rc.APCpcns";}
		  try {
			  File f = new File(fileDir, initFile);

			  if (f.exists()){
				  installedDirectory = getPCNSHomeDirUnix(f.toString());
				  if (installedDirectory != null)
					  isInstalled = true;


			  }
		  }catch (Exception ex){OmahaInstallLogger.debug(ex.toString());}
	  }


	  // NetWare never sets `isInstalled`. If autoexec.ncf names an existing directory, success in
	  // deleting its EventLog file is treated as the agent not running, and the directory's files
	  // and the directory itself are removed. Otherwise the user is told to stop it and the
	  // process exits.
	  if (isNetware())
	  {
		  String autoloaddir = getPCNSHomeDir(); 
		  if (autoloaddir != null) {
			  File autoloadDir = new File(autoloaddir);
			  if (autoloadDir.exists()){
				  if (FileSystem.removeFile (new File (autoloadDir.toString(), "EventLog").toString())){
					  // EventLog could be deleted, so PowerChute is not running

					  OmahaInstallLogger.debug("removing PowerChute files...");
					  removeAllPCNSEntries();
					  // remove directory contents
					  FileSystem.removeDirectoryContents(autoloadDir);
					  // remove PowerChute directory
					  FileSystem.removeDirectory(autoloadDir);

				  }else {
					  if ( !(OmahaInstallUtilities.isSilentInstall(getPropertyList())))
						  note(OmahaResources.StopPowerChuteFirstMsg01);
					  else OmahaInstallLogger.debug (OmahaResources.StopPowerChuteFirstMsg01);
					  System.exit(0);}
			  }

		  }

	  }

	  // Any detection ends the install. Windows goes through `abort()`, other platforms exit
	  // directly. Silent installs log the message instead of showing a dialog.
	  if (isInstalled){
		  if ( !(OmahaInstallUtilities.isSilentInstall(getPropertyList())))
			  note(OmahaResources.PreviousVersionDetectedMsg);
		  else  OmahaInstallLogger.debug(OmahaResources.PreviousVersionDetectedMsg);
		  if (isWindows())  abort();
		  else System.exit(0);
	  }

	  return isInstalled;	  
  }
  
  /**
   * Checks each platform for the older product. Windows uses a registry value. Linux and Solaris
   * use the existence of /etc/apc_repository. NetWare uses a "LOAD PWRCHUTE" line in autoexec.ncf.
   */
  void isPowerChutePlusInstalled (){
	  if (isWindows()){
		  WindowsOS winOS = new WindowsOS();
		  final String kImagePath = "ImagePath";
		   final String kCurrentVersion = "HKEY_LOCAL_MACHINE\\Software\\APC\\PowerChute plus\\CurrentVersion";
		  String result = winOS.queryWindowsRegistry(kCurrentVersion, kImagePath);
		  if ( result != null){
			  try {
				  // In silent mode the dialog is skipped, but `abort()` still runs.
				  if ( !(OmahaInstallUtilities.isSilentInstall(getPropertyList())))
					  note(OmahaResources.PcPlusDetectedMsg);
				  abort();
			  } catch (Exception e) {OmahaInstallLogger.debug(e.toString());}
		  }
	  }
	  if  (isLinux() || isSolaris()){
		  File repository = new File("/etc/apc_repository");
		  if (repository != null && repository.exists()){
			  if ( !(OmahaInstallUtilities.isSilentInstall(getPropertyList())))
				  note(OmahaResources.StopPowerChuteFirstMsg02);
			  else OmahaInstallLogger.debug(OmahaResources.StopPowerChuteFirstMsg02);
			  System.exit(0);
		  }
	  }
	  if (isNetware())
	  {
		  File autoexecFile = new File("SYS:\\System\\Autoexec.ncf");
		  final String scriptName = "LOAD PWRCHUTE";
		  if (autoexecFile != null){
			  try {
				  FileReader fileReader = new FileReader( autoexecFile );
				  // The char buffer is sized from the file's byte length, and an empty file is
				  // skipped. Lines are split on '\n', and `trim` removes any trailing '\r' before
				  // the case-insensitive `startsWith` test.
				  Long fileSize = new Long (autoexecFile.length());
				  if (fileSize.intValue() > 0){
					  char[] data = new char [fileSize.intValue()];
					  fileReader.read(data, 0, fileSize.intValue());
					  String fileStr = new String(data);
					  StringTokenizer st = new StringTokenizer(fileStr, "\n");
					  String token = null;

					  while (st.hasMoreTokens()) {
						  token = st.nextToken();
						  if (token.trim().toUpperCase().startsWith(scriptName)){
							  if ( !(OmahaInstallUtilities.isSilentInstall(getPropertyList())))
								  note(OmahaResources.StopPowerChuteFirstMsg01);
							  else OmahaInstallLogger.debug(OmahaResources.StopPowerChuteFirstMsg01);
							  System.exit(0);
						  }
					  }
				  }
			  } catch (FileNotFoundException ex){}
			  catch (IOException exx) {}
		  }
	  }

  }
  /**
   * Checks each platform for the agent. On Windows the note and abort happen only in interactive
   * mode, so a silent install continues past a detected agent. NetWare looks for a line ending in
   * `thePBEAgentCommand`. Linux and Solaris test for a fixed script path. Any other platform
   * leaves `fileName` null, so nothing is checked.
   */
  void isPCBEAgentInstalled (){
	  if (isWindows()){
		  WindowsOS winOS = new WindowsOS();
		  final String kImagePath = "ImagePath";
		  final String kCurrentVersion = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\APCPBEAgent";
		  String result = winOS.queryWindowsRegistry(kCurrentVersion, kImagePath);
		  if ( result != null){
			  try {
				  if ( !(OmahaInstallUtilities.isSilentInstall(getPropertyList()))){
					  note(OmahaResources.PBEAgentDetectedMsg);
					  abort();
				  }
			  } catch (Exception e) {OmahaInstallLogger.debug(e.toString());}
		  }
	  }
	  else if (isNetware())
	  {
		  File autoexecFile = new File("SYS:\\System\\Autoexec.ncf");
		  if (autoexecFile != null){
			  try {
				  FileReader fileReader = new FileReader( autoexecFile );
				  Long fileSize = new Long (autoexecFile.length());
				  if (fileSize.intValue() > 0){
					  char[] data = new char [fileSize.intValue()];
					  fileReader.read(data, 0, fileSize.intValue());
					  String fileStr = new String(data);
					  StringTokenizer st = new StringTokenizer(fileStr, "\n");
					  String token = null;

					  while (st.hasMoreTokens()) {
						  token = st.nextToken();
						  // The test is `endsWith` on the trimmed line, so any prefix such as a
						  // load command or volume path still matches.
						  if (token.trim().endsWith(thePBEAgentCommand)) {
							  if ( !(OmahaInstallUtilities.isSilentInstall(getPropertyList())))
								  note(OmahaResources.StopPowerChuteFirstMsg01);
							  else OmahaInstallLogger.debug(OmahaResources.StopPowerChuteFirstMsg01);

							  System.exit(0);												
						  }
					  }
				  }
			  } catch (FileNotFoundException ex){}
			  catch (IOException exx) {}
		  }
	  }
	  else {
		  String fileName = null;
		  if (isLinux()){
		   fileName = "/etc/rc.d/init.d/PBEAgent";
		  }
		  else if (isSolaris()){ fileName = "/etc/rc2.d/S99PBEAgent"; }
		  File repository = (fileName == null) ? null : new File(fileName);
		  if (repository != null && repository.exists()){
			  if ( !(OmahaInstallUtilities.isSilentInstall(getPropertyList())))
				  note(OmahaResources.StopPowerChuteFirstMsg02);
			  else OmahaInstallLogger.debug(OmahaResources.StopPowerChuteFirstMsg02);

			  System.exit(0);
		  }
	  }
	  
  }
  
 
	    static WindowsOS winOS;
	    public static String thePBEAgentScriptName = "bin\\pbeagent.ncf";
	    /**
	     * Derived from the script name by cutting at the first '.', so "bin\\pbeagent.ncf" becomes
	     * "bin\pbeagent". It depends on `thePBEAgentScriptName` being declared, and so
	     * initialised, above it.
	     */
	    public static String thePBEAgentCommand = OmahaCheckRequirementsPanel.thePBEAgentScriptName.substring(0, OmahaCheckRequirementsPanel.thePBEAgentScriptName.indexOf('.'));
	    /**
	     * Filled only by the Unix branch of `isPCNSInstalled`. It stays null when no install path
	     * was found.
	     */
	    public static String installedDirectory;
	    
  
  
  /**
   * Both navigation buttons are disabled; the panel moves on by itself through
   * `showNextPanel`/`showPanel` in `setActive`.
   */
  public boolean isNextButtonEnabled() {
    return false;
  }

  public boolean isPreviousButtonEnabled() {
    return false;
  }

  public String getName() {
    return "OmahaCheckRequirementsPanel";
  }
  
  JLabel hint1;
  JLabel hint2;
  private static final String kStopFileWindows98 = "stop.bat";
  /**
   * Returns true only for a non-empty path that names an existing regular file; a directory gives
   * false. A null argument throws on `length()`.
   */
  private boolean isRunCmdUtilAvailable(String directory)
  {
      boolean result = false;
      if (directory.length() != 0)
      {
          File parentDir = new File(directory);
          // check to make sure the file exists
          if (parentDir.isFile())
          {
              result = true;
          }
      }
      return result;
  }
}
