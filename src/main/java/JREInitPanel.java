/*
 * Builds a wizard page that decides which Java runtime the install will use. The constructor
 * probes the Windows registry through isJREInstalled and shows one of two radio-button pairs: keep
 * or replace a detected public JRE, or stop versus use the bundled one. In an interactive run,
 * isOk acts on the choice. It routes through configureJRE to installCustomJRE, which extracts the
 * bundled runtime under the application directory and records it in the shared PropertyList, or to
 * stopForJRE, which aborts. In a silent run, enter starts a JREInitPanelSwinger that picks the
 * same actions from the nativeJvmInstalled property and the install-Java setting, then moves on.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.SwingRunner;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class JREInitPanel extends WizardPanel implements JExpressConstants, ActionListener {

	//
	// Data Members
	//

    private static final long serialVersionUID = -6951948060184304904L;

	/**
	 * These are registry value names read by isJREInstalled. CurrentVersion under the key below
	 * gives a version, and that version is appended to the key to find the JavaHome value.
	 */
	private static final String CURRENT_VERSION = "CurrentVersion";

    /**
     * Compared with the nativeJvmInstalled property: exactly in workInBackground, and ignoring
     * case in isJREInstalled.
     */
    private static final String FALSE = "false";

    private static final String HKEY_LOCAL_MACHINE_SOFTWARE_JAVA_SOFT_JAVA_RUNTIME_ENVIRONMENT = "HKEY_LOCAL_MACHINE\\Software\\JavaSoft\\Java Runtime Environment\\";

    private static final String JAVA_HOME = "JavaHome";

    /**
     * These are command strings passed to configureJRE. They are matched with equals, so any other
     * string falls through to its private-JRE branch.
     */
    private static final String STOP_AND_GET_JVM = "stopAndGetJvm";

	private static final String USE_EXISTING_PUBLIC_JVM = "useExistingPublicJvm";
	private static final String INSTALL_CUSTOM_BUNDLED_JVM = "installCustomBundledJvm";


    /**
     * The constructor creates either installCustomBundledJvm and useExistingPublicJvm, or
     * stopAndGetJvm and useBundledJvm. The other pair stays null, which is why each use checks for
     * null first.
     */
    private JRadioButton installCustomBundledJvm = null;
    /**
     * Holds whichever two buttons were created, so selecting one clears the other.
     */
    private ButtonGroup jvmInstall;
	private JRadioButton stopAndGetJvm = null;
	private JRadioButton useBundledJvm = null;
	private JRadioButton useExistingPublicJvm = null;
	//
	// Constructors
	//
    public JREInitPanel(PropertyList propList) {
        super(propList);
        OmahaInstallLogger.debug("JREInitPanel ctor start");
        // Records this panel under lastPanel at construction; enter repeats this each time the
        // panel is shown.
        getPropertyList().setProperty("lastPanel", getName());

        // Create a nice border for the panel and a title label.
        EmptyBorder border = new EmptyBorder(20, 20, 20, 20);
        Font fontTitle = new Font("Bold", Font.BOLD, 12);
        Font fontNormal = new Font("Normal", Font.PLAIN, 12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(border);
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        // c fills the row horizontally with weightx 1 and is passed to control.add for each radio
        // button below.
        GridBagConstraints c = GridBagControl.getDefaultConstraints();
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;

        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        JPanel panel = new JPanel();
        GridBagControl control = new GridBagControl(panel);

        // Set the panel title
        JLabel title = new JLabel(OmahaResources.JREInitPanelTitle);
        title.setFont(fontTitle);

        control.addCentered(title);

        Font fontTBold = new Font("Bold", Font.BOLD, 12);

        jvmInstall = new ButtonGroup();
        
       	OmahaInstallLogger.debug("JREInitPanel check jvm");
       	
       	// The branch is fixed when the panel is built, so a later registry change does not alter
       	// which buttons appear.
       	if(isJREInstalled()){
       		String PublicJREMsg = OmahaResources.PublicJREMsg;
       		// The label switches to its x64 text when is64BitInstaller reports a 64-bit JVM that
       		// is not running under WOW64.
       		if(is64BitInstaller()){
       			PublicJREMsg = OmahaResources.PublicJREx64Msg;
       		} 
       		JLabel welcomePublicJre = new JLabel(PublicJREMsg);
       		welcomePublicJre.setFont(fontNormal);
       		control.addCentered(welcomePublicJre);
       		
       		// Keeping the detected JRE is preselected. Neither button in this pair gets a
       		// listener, because Next is never disabled in this layout.
       		useExistingPublicJvm = new JRadioButton(OmahaResources.UseExistingPublicJvm,true);
       		useExistingPublicJvm.setFont(fontTBold);
       		jvmInstall.add(useExistingPublicJvm);
       		control.add(c, useExistingPublicJvm);
       		control.endRow();

       		installCustomBundledJvm = new JRadioButton(OmahaResources.InstallCustomBundledJvm,false);
       		installCustomBundledJvm.setFont(fontTBold);
       		jvmInstall.add(installCustomBundledJvm);
       		control.add(c, installCustomBundledJvm);
       		control.endRow();
       	} else {
       		String NoPublicJREMsg = OmahaResources.NoPublicJREMsg;
       		if(is64BitInstaller()){
       			NoPublicJREMsg = OmahaResources.NoPublicJREx64Msg;
       		} 
       		JLabel noPublicJre = new JLabel(NoPublicJREMsg);
       		noPublicJre.setFont(fontNormal);
       		control.addCentered(noPublicJre);

       		
       		String StopAndGetJvm = OmahaResources.StopAndGetJvm;
       		if(is64BitInstaller()){
       			StopAndGetJvm = OmahaResources.StopAndGetJvmx64;
       		}
       		// Stop is preselected here, so isNextButtonEnabled starts false and Next stays off
       		// until the user picks useBundledJvm.
       		stopAndGetJvm = new JRadioButton(StopAndGetJvm,true);
       		stopAndGetJvm.setFont(fontTBold);
       		// Both buttons in this pair report to actionPerformed, so Next is re-evaluated
       		// whenever the selection changes.
       		stopAndGetJvm.addActionListener(this);
       		
       		jvmInstall.add(stopAndGetJvm);
       		control.add(c, stopAndGetJvm);
       		control.endRow();
       		
       		useBundledJvm = new JRadioButton(OmahaResources.UseBundledJvm,false);
       		useBundledJvm.setFont(fontTBold);
       		useBundledJvm.addActionListener(this);
       		jvmInstall.add(useBundledJvm);
       		control.add(c, useBundledJvm);
       		control.endRow();
       	}

        add(panel);

		OmahaInstallLogger.debug("JREInitPanel ctor done");
	} // JREInitPanel()
	
	//
	// Methods
	//
	
	public  void  actionPerformed  (ActionEvent e)
	{

        OmahaInstallLogger.debug("JREInitPanel actionPerformed");
        OmahaInstallLogger.debug("JREInitPanel command:" + e.getActionCommand());
        OmahaInstallLogger.debug("JREInitPanel source:" + e.getSource());

        // stopAndGetJvm is null when a public JRE was detected, and then this method changes
        // nothing.
        if (stopAndGetJvm != null) {
        	
        	OmahaInstallLogger.debug("JREInitPanel set enabled to:" + !stopAndGetJvm.isSelected());
        	// Set the nextButton to be enabled if any of the options other than
        	// "Stop and get Java" is selected.

            SwingRunner.invokeAndWait(
            		new Runnable() {
            			public void run() {
                        	// Runs on the event thread through invokeAndWait and mirrors
                        	// isNextButtonEnabled: selecting Stop disables Next, and selecting the
                        	// bundled option enables it.
                        	getNextButton().setEnabled(!stopAndGetJvm.isSelected());
            			} // run()
            		} // Runnable
            ); // invokeAndWait()
        } // if ... stopAndGetJvm

	} // actionPerformed()



	public synchronized void enter() {

        OmahaInstallLogger.debug("JREInitPanel enter() - ENTER");

        getPropertyList().setProperty("lastPanel", getName());

		// In a silent install, configure the JRE in the background and then
		// move on to the next panel.
		if (OmahaResources.isSilentInstall()) {
			// Only silent installs act here. Interactive installs act in isOk instead, which skips
			// its work when the install is silent.
			new JREInitPanelSwinger().execute();

		} // if ... silentInstall()

        OmahaInstallLogger.debug("JREInitPanel enter() - EXIT");
    
	} // enter()

	public String getName() {

        return "JREInitPanel";
    
	} // getName()

	//
	// Methods implementing WizardPanel abstract methods.
	//


    public boolean isNextButtonEnabled() {

        // Defaults to true, so the detected-JRE layout, which has no stopAndGetJvm, never blocks
        // Next.
        boolean isNextButtonEnabled = true;

        // Check for selection of "stop and get JVM"
        if (stopAndGetJvm != null) {
            isNextButtonEnabled = !stopAndGetJvm.isSelected();
        } // if ... stopAndGetJvm

        return isNextButtonEnabled;
    
	} // isNextButtonEnabled()


    public boolean isOk() {
    	OmahaInstallLogger.debug("JREInitPanel isOk()");

        boolean isOk = true;

        // Silent installs return true without configuring anything, since JREInitPanelSwinger does
        // that from enter.
        if(!OmahaResources.isSilentInstall()) {
        	//Process non-silent install.
        	if (useExistingPublicJvm != null && useExistingPublicJvm.isSelected()) {
        		OmahaInstallLogger.debug("User wants existing public JRE");
            	configureJRE(USE_EXISTING_PUBLIC_JVM);

        	} else if (installCustomBundledJvm != null && installCustomBundledJvm.isSelected()) {
        		OmahaInstallLogger.debug("User wants custom bundled JRE");
           		configureJRE(INSTALL_CUSTOM_BUNDLED_JVM);
        	} else if (stopAndGetJvm != null && stopAndGetJvm.isSelected()) {
        		OmahaInstallLogger.debug("User wants to stop and get JRE");
        		configureJRE(STOP_AND_GET_JVM);
        	} else if (useBundledJvm != null && useBundledJvm.isSelected()) {
        		// The private bundled JRE needs no action, so this case only logs.
        		OmahaInstallLogger.debug("Using Private JRE");
        	} else {
        		// Reached only if neither button of the built pair is selected.
        		isOk = false;
        	}
        }


        return isOk;
    
	} // isOk()

    public boolean isPreviousButtonEnabled() {
        return true;
	} // isPreviousButtonEnabled()
    
    /**
     * Configure the JRE to use for the install:
     * public, private, or force install the private for public.
     */
    private void configureJRE(String whichJVM) {
        OmahaInstallLogger.debug("configureJRE for:" + whichJVM);
        // Only the custom-bundled and stop commands do real work; the existing-public branch and
        // the fallback branch just log.
        if(whichJVM.equals(USE_EXISTING_PUBLIC_JVM)) {
	        OmahaInstallLogger.debug("Using Public JRE");
        } else if(whichJVM.equals(INSTALL_CUSTOM_BUNDLED_JVM)) {
        	OmahaInstallLogger.debug("Force it to install java anyway.");
            installCustomJRE();
        	
        } else if(whichJVM.equals(STOP_AND_GET_JVM)) {
        	OmahaInstallLogger.debug("Stop and install Jvm");
            stopForJRE();
        } else {
        	OmahaInstallLogger.debug("Using Private JRE");
        }
        OmahaInstallLogger.debug("DONE configureJRE for:" + whichJVM);

    } // configureJRE()
    /**
     * install a private Jvm for a public Jvm.
     */
    private void installCustomJRE() {
        // These values come from the shared PropertyList with empty-string defaults. The extractor
        // path is tempDirectory joined with jvmSelfExtractor.
        String tempDir = getPropertyList().getProperty( "tempDirectory", "");
        String runtimeInstaller = getPropertyList().getProperty( "jvmSelfExtractor", "");
        String installLoc = getPropertyList().getProperty( "applicationDirectory", "");

        OmahaInstallLogger.debug("intstalling:" +tempDir + "/" + runtimeInstaller+ "into:" + installLoc);

    	File jreDir = new File(installLoc + File.separator + "jre");
    	boolean extracted = true;
    	// An existing jre folder is reused. Extraction is skipped and extracted stays true, so the
    	// properties below point at that folder.
    	if(jreDir.exists()) {
      		OmahaInstallLogger.debug("Existing JRE detected.  Aborting JRE install.  Will configure for this one.");
    	} else {
        	OmahaInstallLogger.debug("no java, so install one");
           	try {
           		OmahaInstallLogger.debug("mkdir: " + jreDir.getAbsolutePath());
           		// A failed mkdir is only logged; the extractor is still started below.
           		boolean made = jreDir.mkdir();
           		OmahaInstallLogger.debug("mkdir returned: "+ made);
           	}
           	 catch (Exception e1) {
           		OmahaInstallLogger.debug("unable to create directory: "+ e1);
           	}

           	try {
           		// The self-extractor runs with the new folder as working directory, and this
           		// thread blocks until it exits; its exit code is logged and checked.
           		Process proc = Runtime.getRuntime().exec(
           				new String[] { tempDir + File.separator + runtimeInstaller }, null, jreDir );
           		int i = proc.waitFor();
           		OmahaInstallLogger.debug("mkdir returned: "+ i);
           		// Only exit code 0 counts as success. For example, exit code 1 leaves extracted
           		// false, and the method returns before any property is set.
           		extracted = (i == 0);
           	} catch (IOException ioe) {
           		OmahaInstallLogger.debug("Exception unzipping JRE:" + ioe.getMessage());
           		extracted = false;
           	} catch (InterruptedException ite) {
           		// An interrupted wait is treated like a failed start: extracted becomes false.
           		OmahaInstallLogger.debug("Exception unzipping JRE:" + ite.getMessage());
           		extracted = false;
           	}
    	}
       	OmahaInstallLogger.debug("set jvmInstalled: " + getPropertyList().getProperty( "nativeJvmInstalled", ""));
    	// These properties are set only when extraction did not fail, so later panels treat the
    	// bundled JRE as installed only then.
    	if (!extracted) {
    		return;
    	}
    	// isJREInstalled probes the registry only while this property equals "false", so setting
    	// it to "true" ends that probing.
    	getPropertyList().setProperty("nativeJvmInstalled", "true");
    	// Stores the absolute path of the jre folder; removeJRE reads it back as the directory to
    	// clear.
    	getPropertyList().setProperty("nativeJvmHomeDir", jreDir.getAbsolutePath());
       	OmahaInstallLogger.debug("set jvmInstalled to " + getPropertyList().getProperty( "nativeJvmInstalled", ""));
       	OmahaInstallLogger.debug("set nativeJvmHomeDir to " + getPropertyList().getProperty( "nativeJvmHomeDir", ""));
    	
    } // installCustomJRE()
    /**
     * All the stuff that needs to happen when they are going to stop for the JVM.
     */
    private void stopForJRE() {

        // In a silent install, the stop message goes through logFatalError, using the x64 text
        // when is64BitInstaller holds. Interactive installs go straight to abort.
        if (OmahaResources.isSilentInstall()) {
        	String StopAndGetJvmExitMsg = OmahaResources.StopAndGetJvmExitMsg;
        	if(is64BitInstaller()){
        		StopAndGetJvmExitMsg = OmahaResources.StopAndGetJvmx64ExitMsg;
        	}
        	OmahaResources.logFatalError(StopAndGetJvmExitMsg, 48);

        } // if ... silentInstall()

        // Abort this installation so the user can go get a working Java
        abort();
        OmahaInstallLogger.debug("After the abort");

    } // stopForJRE()


	//
	// Classes to support Swing
	//
	private class JREInitPanelSwinger extends Swinger {

        /**
         * Moves the silent run past this page by calling showNextPanel, with no user input.
         */
        public void swingAfter() {
        	OmahaInstallLogger.debug("swingAfter");
            showNextPanel();
        } // swingAfter()

        public void workInBackground() {
            OmahaInstallLogger.debug("JREInitPanelSwinger::workInBackground(): Entered");

     		String installJava = OmahaResources.getInstallJava();
            String jvmInstalled = getPropertyList().getProperty("nativeJvmInstalled", "");
            OmahaInstallLogger.debug("Silent Install.  installJava=" + installJava + " jvmInstalled=" + jvmInstalled);

            // Mirrors the user's choices. If nativeJvmInstalled is "false", the setting "PCNS"
            // installs the bundled JRE and any other value keeps the public one. Otherwise, "PCNS"
            // uses the private JRE and any other value stops the install. Both comparisons are
            // exact and case-sensitive.
            if (jvmInstalled.equals(FALSE)) {
            	if(!installJava.equals("PCNS")){
            		configureJRE(USE_EXISTING_PUBLIC_JVM);
            	} else {
            		configureJRE(INSTALL_CUSTOM_BUNDLED_JVM);

            	}
            } else {
            	if(!installJava.equals("PCNS")){
            		configureJRE(STOP_AND_GET_JVM);

            	} else {
            		// use bundled Java.
            		OmahaInstallLogger.debug("Using Private JRE");
            	}
            } // if ... jvmInstalled
            OmahaInstallLogger.debug("JREInitPanelSwinger::workInBackground(): Done");
        } // workInBackground()
    } // JREInitPanelSwinger class

    private boolean is64BitInstaller() {
    	OmahaInstallLogger.debug("is64BitInstaller Processor Arch:" + WindowsCommands.getProcessorArchitecture());
    	OmahaInstallLogger.debug("is64BitInstaller iswow:" + WindowsCommands.isWow64Process());
    	OmahaInstallLogger.debug("is64BitInstaller is64bit" + OmahaResources.is64Bit());

    	// For example, os.arch "amd64" gives true unless isWow64Process reports a 32-bit process
    	// on a 64-bit OS, while "x86" gives false without the WOW64 check. The three log lines
    	// above only record diagnostics.
    	boolean  is64BitInstaller = System.getProperty("os.arch").contains("64");
    	OmahaInstallLogger.debug("is64BitInstaller os.arch:" + is64BitInstaller);
    	// If it is a 64 bit installer, and not running as a 32 bit app, then we have a 64 bit OS and JRE
    	if (is64BitInstaller) {
    		is64BitInstaller = !WindowsCommands.isWow64Process();
    		OmahaInstallLogger.debug("is64BitInstaller wow 32 Process:" + is64BitInstaller);
    	}
    	
    	OmahaInstallLogger.debug("is64BitInstaller:" + is64BitInstaller);

    	return is64BitInstaller;
    }
	
    private boolean isJREInstalled() {

		boolean isJavaCompatible = false;

		// The registry is probed only when nativeJvmInstalled is "false" in any case. Any other
		// value, including empty, returns false.
		if (FALSE.equalsIgnoreCase(getPropertyList().getProperty("nativeJvmInstalled", ""))) {

			// Get the java version from registry.
			String jreVersion = WindowsRegistry.getStringData(
					HKEY_LOCAL_MACHINE_SOFTWARE_JAVA_SOFT_JAVA_RUNTIME_ENVIRONMENT,
					CURRENT_VERSION);

			String javaHome = null;

			// A missing CurrentVersion or JavaHome value leaves isJavaCompatible false.
			if (jreVersion != null) {
				OmahaInstallLogger.debug("JREInitPanel: Found jre version " + jreVersion);

				// Get the JVM home directory location
				javaHome = WindowsRegistry.getStringData(
						HKEY_LOCAL_MACHINE_SOFTWARE_JAVA_SOFT_JAVA_RUNTIME_ENVIRONMENT
								+ jreVersion,
						JAVA_HOME);

				// Convert to upper case so the path comparisons below
				// ignore case.
				if (javaHome != null) {
					javaHome = javaHome.toUpperCase();
					OmahaInstallLogger.debug("JREInitPanel: Found JRE home " + javaHome);
					
					// Verify that the path to the JRE actually exists.
					isJavaCompatible = new File(javaHome).exists();
					OmahaInstallLogger.debug("JREInitPanel: Jre Home Exists, " + isJavaCompatible);
					

					// Now verify it is not in the %TEMP% directory.
					String tempDir = System.getenv("TEMP");
					// Each environment check below can only clear the flag, so a JRE home that
					// does not exist stays false whatever the variables hold.
					if (tempDir != null) {
						tempDir = tempDir.toUpperCase();
						OmahaInstallLogger.debug("JREInitPanel: %TEMP%=" + tempDir);
						OmahaInstallLogger.debug("JREInitPanel: JRE in %TEMP% " + javaHome.startsWith(tempDir));
						isJavaCompatible = isJavaCompatible && !javaHome.startsWith(tempDir);
					} // if ... tempDir != null

					tempDir = System.getenv("TMP");
					if (tempDir != null) {
						tempDir = tempDir.toUpperCase();
						OmahaInstallLogger.debug("JREInitPanel: %TMP%=" + tempDir);
						OmahaInstallLogger.debug("JREInitPanel: JRE in %TMP% " + javaHome.startsWith(tempDir));

						isJavaCompatible = isJavaCompatible && !javaHome.startsWith(tempDir);
					} // if ... tempDir != null
					
					// For example, JavaHome C:\WINDOWS\JAVA with WINDIR C:\Windows becomes a
					// matching upper-case prefix, so the JRE is rejected.
					tempDir = System.getenv("WINDIR");
					if (tempDir != null) {
						tempDir = tempDir.toUpperCase();
						OmahaInstallLogger.debug("JREInitPanel: %WINDIR%=" + tempDir);
						OmahaInstallLogger.debug("JREInitPanel: JRE in %WINDIR% " + javaHome.startsWith(tempDir));

						isJavaCompatible = isJavaCompatible && !javaHome.startsWith(tempDir);
					} // if ... winDir != null

				} // if ... javaHome != null
			} // if ... jreVersion != null
			
			
       	} // if ... nativeJvmInstalled is false
		OmahaInstallLogger.debug("JREInitPanel.isJREInstalled(): " + isJavaCompatible);
    	return isJavaCompatible;
    }

    /**
     * Writes a batch file to the temp directory that polls tasklist until no installer.exe process
     * remains, using repeated pings to localhost as a delay. It then force-deletes the files under
     * the nativeJvmHomeDir folder and finally deletes itself.
     */
    private void removeJRE() throws IOException {
		OmahaInstallLogger.debug("removeJRE");

        String nativeJvmHomeDir = getPropertyList().getProperty( "nativeJvmHomeDir", "");


    	File jreDir = new File(nativeJvmHomeDir);

    	File bat = File.createTempFile("PCNSJvmClean", ".bat");
        FileWriter fw = new FileWriter(bat);
        OmahaInstallLogger.debug("bat :"+ bat.getAbsolutePath());

        
        String newline = System.getProperty( "line.separator" );
        String nul = "NUL";
        fw.write("@echo off" + newline);
        fw.write("REM Temperary PCNS Installer Cleanup File.  This can be deleted" + newline);
        // Output from the time, tasklist, ping and echo lines goes to NUL, so the script prints
        // nothing.
        fw.write("time /T >> " + nul + newline);
        fw.write("tasklist >> " + nul + newline);
        fw.write(":WAIT" + newline);
        fw.write("ping 127.0.0.1 -n 10 -w 0000 >> " + nul + newline);
        fw.write("echo tick >> " + nul + newline);
        // find sets ERRORLEVEL to 0 when installer.exe is listed, and the next line then loops
        // back to :WAIT.
        fw.write("tasklist /FI \"IMAGENAME eq installer.exe\" 2>NUL | find /I /N \"installer.exe\">NUL" + newline);
        fw.write("if \"%ERRORLEVEL%\"==\"0\" goto WAIT" + newline);
        fw.write("ping 127.0.0.1 -n 10 -w 1000 >> " + nul + newline);
        fw.write("time /T >> " + nul + newline);
        fw.write("tasklist >> " + nul + newline);
        fw.write("del /F /S /Q \"" + jreDir + "\" >> " + nul + newline);
        fw.write("echo DONE >> " + nul + newline);
        fw.write("del \"" + bat.getAbsolutePath() + "\" >> " + nul+ newline);

        fw.flush();
        fw.close();

        Process cleaner = null;
        try {
        	// Started through cmd /c and not waited on, so the script can keep running after this
        	// process ends. A failure to start is only logged.
        	cleaner = Runtime.getRuntime().exec( "cmd /c " + bat.getAbsolutePath());

        } catch (Throwable t) {
        	OmahaInstallLogger.debug("Exception runing bat file"+t );
        }

    }
} // JREInitPanel class
