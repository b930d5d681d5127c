/*
 * Runs the installer's requirement checks when the panel is entered, then either stops the install
 * with an error code or moves on to the next panel. enter() starts a CheckRequirementsSwinger
 * whose workInBackground() calls the check methods in a fixed order. Each check that finds a
 * conflict writes the shared abort, abortCode and abortMessage fields, so a later failing check
 * replaces the code and message of an earlier one. swingAfter() then reads those fields. When a
 * previous install is found, its version is read from the registry on Windows or from an
 * Info.plist on Mac OS X, and getPCNSVersionSupported() decides whether it may be upgraded.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.WindowsRegistry;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

public class
OmahaCheckRequirementsPanel
    extends WizardPanel
    implements JExpressConstants
{
    /**
     * Appended to the parent of the directory read from the Mac startup script to reach the
     * Info.plist whose CFBundleVersion entry holds the installed version.
     */
    private static final String INFO_LIST_PATH = "/Uninstall.app/Contents/Info.plist";
    /**
     * Prefix of the startup-script line that holds the previous install directory; the text after
     * '=' with double quotes removed is the value.
     */
    private static final String INSTALL_PATH = "INSTALL_PATH=";
    /**
     * On Mac OS X, an install counts as present only if this file exists; it is also the file
     * scanned for the INSTALL_PATH= line.
     */
    public final static String MAC_STARTUP_SCRIPT = "/Library/StartupItems/comapcpcns/comapcpcns";
    private static final String CF_BUNDLE_VERSION = "CFBundleVersion";
    private static final long serialVersionUID = 6736340046261475370L;

    /**
     * Static, so it is shared by every instance of the panel. isPCNSInstalled() sets it and
     * workInBackground() passes it to isMultipleInstanceInstalled(); it stays null until a path is
     * found.
     */
    public static String installedDirectory = null;
    /**
     * Result codes of the version checks: 1 means the upgrade is allowed. The value plus one (2)
     * is also the lowest installed major version that can be upgraded.
     */
    public static final int kSupportedPCNSVersion = 1;
    /**
     * kNotWindows and kNotMac are both 0, returned when the platform does not match; 0 equals
     * neither unsupported code, so it never causes an abort.
     */
    public static final int kNotWindows = 0;
    public static final int kNotMac = 0;
    /**
     * Returned when the installed version is too old or cannot be read, and when the installed
     * major version is below 2.
     */
    public static final int kUnsupportedPreviousPCNSVersion = -1;
    /**
     * Returned when the installed version is newer than the installer's own version, which would
     * be a downgrade.
     */
    public static final int kUnsupportedFuturePCNSVersion = -2;

    // For getting installed version from the version string
    public static final int kMajor = 1;
    /**
     * 1-based positions in a dotted version string, so kMinor selects the second part, e.g. "2" in
     * "3.2.1".
     */
    public static final int kMinor = 2;
    public static final int kSubMinor = 3;

    private JLabel    hint1;
    private JLabel    hint2;

    /**
     * Written by the checks in workInBackground() and read in swingAfter(). Nothing in this class
     * sets abort back to false.
     */
    private boolean abort = false;
    private String  abortMessage;
    private int     abortCode;

    public
    OmahaCheckRequirementsPanel( PropertyList props )
    {
        super(props);

        // 20-pixel margins on all four sides around the vertical box that holds the centered label
        // panel.
        EmptyBorder emptyBorder = new EmptyBorder( 20, 20, 20, 20 );
        Font hintFont     = new Font( "Bold", Font.BOLD, 12 );

        this.setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        this.setBorder( emptyBorder );

        // The anchor and fill are set on the default constraints before the GridBagControl below
        // is created and its labels are added.
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;

        // Have a box panel inside main panel to center the two labels
        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

        JPanel panel = new JPanel();
        GridBagControl g            = new GridBagControl(panel);

        g.addVerticalSpace();

        // Both labels use the same bold 12-point font and are separated by vertical spacers, so
        // the message and the wait hint sit centered in the panel.
        hint1 = new JLabel(OmahaResources.CheckRequirementsPanelMsg);
        hint1.setFont(hintFont);
        g.addCentered(hint1);

        g.addVerticalSpace();

        hint2 = new JLabel(OmahaResources.CheckRequirementsPanelPleaseWaitMsg);
        hint2.setFont(hintFont);
        g.addCentered(hint2);

        g.addVerticalSpace();

        this.add(panel);
    }

    /**
     * Performs the checks in workInBackground() and acts on their combined result in swingAfter();
     * enter() starts it with execute().
     */
    private class CheckRequirementsSwinger extends Swinger {

        public void workInBackground() {

            // The EULA check runs first and the conflict checks follow. Because each failing check
            // overwrites abortCode and abortMessage, the message shown comes from the last failure
            // in this order.
            checkEULA();

            isPowerChutePlusInstalled();

            isPCBEAgentInstalled();

            checkPCBEServer();
            isPCSInstalled();

            // This detection and version check runs even if an earlier check has already set
            // abort, so installedDirectory and the "installed" property are always updated.
            if ( isPCNSInstalled() ) {
                // Later panels can read "installed" as "yes" or "no" to tell whether a previous
                // installation was found.
                getPropertyList().setProperty( "installed", "yes" );
                OmahaInstallLogger.debug("OmahaCheckRequirementsPanel.setActive(): PCNS has been detected on this system.");

                // Starts at the value of kUnsupportedPreviousPCNSVersion. On a platform that is
                // neither Windows nor Mac OS X no version check runs, so this branch never aborts
                // there.
                int upgradeable = -1;

                if ( isWindows() ) {
                    upgradeable = getWindowsPCNSVersionSupported();

                    // Both the too-old and the too-new result abort with code 6 and the same
                    // message.
                    if ( (upgradeable == kUnsupportedPreviousPCNSVersion)
                        || (upgradeable == kUnsupportedFuturePCNSVersion) ) {
                        OmahaInstallLogger.debug(OmahaResources.PreviousVersionDetectedMsg);
                        abort = true;
                        abortCode = 6;
                        abortMessage = OmahaResources.PreviousVersionDetectedMsg;
                    } else {
                        // If this is a version that did not support
                        // Multiple Instance
                        if (isMultipleInstanceInstalled(installedDirectory)) {
                            // A "group2" entry under the installed directory marks a
                            // multiple-instance layout. It also aborts with code 6, but with a
                            // different message.
                            abort = true;
                            abortCode = 6;
                            abortMessage = OmahaResources.PreviousMultipleInstanceVersionDetectedMsg;
                        }
                    }
                } else if ( isMacOsX() ) {
                    // Same rules as the Windows branch; only the source of the version string
                    // differs.
                    upgradeable = getMacPCNSVersionSupported();
                    if ( (upgradeable == kUnsupportedPreviousPCNSVersion) ||
                            (upgradeable == kUnsupportedFuturePCNSVersion) ) {
                        abort = true;
                        abortCode = 6;
                        abortMessage = OmahaResources.PreviousVersionDetectedMsg;
                    } else {
                        // If this is a version that did not support Multiple Instance
                        if (isMultipleInstanceInstalled(installedDirectory)) {
                            abort = true;
                            abortCode = 6;
                            abortMessage = OmahaResources.PreviousMultipleInstanceVersionDetectedMsg;
                        }
                    }
                }
            } // end if this is a PCNS install
            else
            {
                OmahaInstallLogger.debug("OmahaCheckRequirementsPanel.setActive(), setting property 'installed' to 'no'");
                // Set even when an earlier check has already requested an abort.
                getPropertyList().setProperty( "installed", "no" );
            }

            OmahaInstallLogger.debug("CheckRequirementsSwinger is done.");

        }

        /**
         * In a silent install the popup is skipped, but the fatal error and its code are always
         * logged before abort(). With no failures the wizard moves on through showNextPanel().
         */
        public void swingAfter() {
            if ( abort ) {
                if ( ! OmahaResources.isSilentInstall() ) {
                    UiPopups.noteError(OmahaResources.ErrorTitle, abortMessage, OmahaResources.OK);
                }
                OmahaResources.logFatalError(abortMessage, abortCode);
                abort();
            } else {
                showNextPanel();
            }

        }

    }


    /**
     *
     * Called before this panel is shown. Checks the installation requirements
     * in the background, unless coming back from the reinstall/update panel.
     */
    public synchronized void
    enter() {
        // Coming back from the reinstall/update panel skips the checks. Because lastPanel is
        // overwritten with getName() first, OmahaInitPanel sees "OmahaCheckRequirementsPanel" as
        // the last panel and jumps straight to LicensePanel.
        final String REDIRECT_TO_PANEL = "OmahaReinstallUpdatePanel";
        // The empty default means a missing property never matches the redirect name.
        String lastPanel = getPropertyList().getProperty("lastPanel", "");
        // store current panel name
        getPropertyList().setProperty("lastPanel", getName());

        if (REDIRECT_TO_PANEL.compareTo(lastPanel) == 0) {
            // skip to the "OmahaInitPanel"
            OmahaInstallLogger.debug("Redirecting to OmahaInitPanel");
            showPanel("OmahaInitPanel");
            return;
        }

        // A new worker is created on each entry, but the abort fields belong to the panel and are
        // shared with earlier runs.
        CheckRequirementsSwinger swinger = new CheckRequirementsSwinger();
        swinger.execute();

    }

    /**
     * Acts only in a silent install where the EULA is not yet accepted. It then takes acceptance
     * from the ACCEPT_EULA property through parseBoolean(), and a refusal sets abort code 17.
     */
    private void checkEULA() {
        OmahaInstallLogger.debug("Checking EULA");

        if ( OmahaResources.isSilentInstall() ) {
            if ( ! OmahaResources.isEulaAccepted() ) {
                String eulaAccepted = getPropertyList().getProperty("ACCEPT_EULA");
                OmahaInstallLogger.debug("Eula Accepted: "+eulaAccepted);
                OmahaResources.setEulaAccepted(OmahaResources.parseBoolean(eulaAccepted));
                if ( ! OmahaResources.isEulaAccepted() ) {
                    OmahaInstallLogger.debug("Eula not accepted. Aborting!");
                    abort = true;
                    abortCode = 17;
                    abortMessage = OmahaResources.EulaNotAcceptedMsg;
                }
            }
        }
        OmahaInstallLogger.debug("Eula accepted. Continuing ...");
    }

    /**
     * Returns false for a null path, e.g. when no install directory was found; otherwise it tests
     * whether path + separator + "group2" exists as a file or directory.
     */
    public boolean isMultipleInstanceInstalled(String path){
        boolean buInst = false;

        if (path != null) {
            File file = new File(path + File.separator + "group2");
            if (file.exists()) {
                buInst = true;
            }
        }
        return buInst;
    }

    /**
     * On Windows, either the driver service's ImagePath or the product key's ImagePath counts as
     * installed, but only the product key value is stored in installedDirectory. On Mac OS X the
     * startup script's presence counts, and installedDirectory becomes the parent of its
     * INSTALL_PATH value.
     */
    private boolean
    isPCNSInstalled()
    {
        OmahaInstallLogger.debug( "Checking for PowerChute Network Shutdown ..." );

        boolean installed = false;

        String baseKey = OmahaResources.getBaseRegKey();

        if ( isWindows() ) {
            String pcnsRegKey = baseKey + "APC\\PowerChuteNetworkShutdown";
            String driverKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\PowerChuteNetShut";
            String valueName = "ImagePath";
            // getBaseRegKey() supplies the prefix for the product key; the driver key is an
            // absolute HKEY_LOCAL_MACHINE path.
            String regPath = com.valbeza.runtime.WindowsRegistry.getStringData( pcnsRegKey,valueName);
            String driverInstallPath = com.valbeza.runtime.WindowsRegistry.getStringData(driverKey,valueName);

            if (driverInstallPath != null) {
                installed = true;
            }

            if ( regPath != null ) {
                installedDirectory = regPath;
                installed = true;
            }
        }

        if (isMacOsX()) {
            File macStartupCheckFile = new File(MAC_STARTUP_SCRIPT);
            if ((macStartupCheckFile !=  null) && (macStartupCheckFile.exists())) {
                installed = true;
                // installedDirectory may end up null here if the script has no INSTALL_PATH= line.
                String groupDir = getPreviousMacInstallDir();
                String appDir = getAppDirFromGroupDir(groupDir);
                installedDirectory = appDir;
                OmahaInstallLogger.debug("Setting installedDirectory to: " + installedDirectory);
            }
        }

        if ( installed )
            OmahaInstallLogger.debug( "Detected a version of PowerChute Network Shutdown ..." );
        else
            OmahaInstallLogger.debug( "PowerChute Network Shutdown was not detected." );

        return installed;
    }

    /**
     * Returns the parent of the given path, or null when the path is null or has no parent.
     */
    private String getAppDirFromGroupDir(String path) {
        String appDir = null;
        if (path != null) {
            File file = new File(path);
            // For example "/opt/app/group1" gives "/opt/app"; a path with no parent gives null.
            appDir = file.getParent();
        }
        return appDir;
    }

    /**
     * Windows only: an ImagePath value under the product's CurrentVersion key aborts with code 8.
     * On other platforms this check does nothing.
     */
    private void
    isPowerChutePlusInstalled()
    {
        OmahaInstallLogger.debug( "Checking for PowerChute Plus ..." );

        if ( isWindows() ) {
            String baseKey = OmahaResources.getBaseRegKey();

            String regPath = com.valbeza.runtime.WindowsRegistry.getStringData( baseKey + "APC\\PowerChute plus\\CurrentVersion", "ImagePath");

            if ( regPath != null ) {
                OmahaInstallLogger.debug( "PowerChute Plus was detected!" );
                abort = true;
                abortCode = 8;
                abortMessage = OmahaResources.PcPlusDetectedMsg;
            } else {
                OmahaInstallLogger.debug( "PowerChute Plus was not detected. Continuing ..." );
            }
        }
    }

    /**
     * Windows only: the APCPBEAgent service's ImagePath value aborts with code 9.
     */
    private void
    isPCBEAgentInstalled() {
        OmahaInstallLogger.debug( "Checking for PowerChute Business Edition Agent ..." );

        if ( isWindows() ) {
            String subKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\APCPBEAgent";
            String valueName = "ImagePath";
            String regPath = com.valbeza.runtime.WindowsRegistry.getStringData( subKey, valueName );

            if ( regPath != null ) {
                OmahaInstallLogger.debug( "PowerChute Business Edition Agent detected!" );
                abort = true;
                abortCode = 9;
                abortMessage = OmahaResources.PBEAgentDetectedMsg;
            } else {
                OmahaInstallLogger.debug( "PowerChute Business Edition Agents not detected.  Continuing ..." );
            }
        }
    }

    /**
     * Also uses code 9, like the agent check, but with its own message. It runs after the agent
     * check, so when both are present its message is the one shown.
     */
    private void
    checkPCBEServer() {
        OmahaInstallLogger.debug("Checking for PowerChute Business Edition Server ..." );

        String subKey = null;
        String valueName = null;
        String regPath = null;

        if ( isWindows() ) {
            subKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\APCPBEServer";
            valueName = "ImagePath";
            regPath = com.valbeza.runtime.WindowsRegistry.getStringData( subKey, valueName );

            if ( regPath != null ) {
                abort = true;
                abortCode = 9;
                abortMessage = OmahaResources.PBEServerDetectedMsg;
                OmahaInstallLogger.debug( "PowerChute Business Edition Server detected!" );
            } else {
                OmahaInstallLogger.debug( "PowerChute Business Edition Server not detected.  Continuing ..." );
            }
        }
    }

    /**
     * Used as the value stored in "lastPanel", which OmahaEnglishInitPanel compares with its
     * expected panel name.
     */
    public String
    getName()
    {
        return "OmahaCheckRequirementsPanel";
    }

    /**
     * Both navigation buttons stay disabled; the panel leaves only through showNextPanel(),
     * showPanel() or abort().
     */
    public boolean
    isNextButtonEnabled()
    {
        return false;
    }

    public boolean
    isPreviousButtonEnabled()
    {
        return false;
    }

    /**
     * A utility method to retrieve the 1st through 3rd element of a version string (major.minor.sub-minor)
     * @param ver
     * @param element
     * @return An int of the specified version string element.
     */
    public static int getElementFromVersionString( String ver, int element ) {

        // Returns 0 for a null or empty string, an element outside 1..3, a missing part or a
        // non-numeric part. For example, "2.2.4" with element 3 gives 4. "3.0" with element 3 has
        // only two parts, so new Integer(null) throws and the result is 0.
        int intElement = 0;

        if ( (ver != null) && (ver.length() > 0) && (element >= kMajor) && (element <= kSubMinor) ) {

            // The dot is escaped because split() takes a regular expression.
            String[] parsedVersion = ver.split("\\.");

            String elementStr = null;
            if ( element > parsedVersion.length ) {
                elementStr = null;
            } else {
                elementStr = parsedVersion[element - 1];
            }

            try {
                intElement = new Integer( elementStr );
            } catch( Exception e1 ) {
                intElement = 0;
            }
        }

        return intElement;
    }

    /**
     * Returns 0 when installedVer is null or empty; otherwise returns kSupportedPCNSVersion,
     * kUnsupportedPreviousPCNSVersion or kUnsupportedFuturePCNSVersion.
     */
    public static int getPCNSVersionSupported( String installedVer, String installerVer ) {

        int pcnsVerResult = 0;

        // Installer parts that are missing or not numbers become 0, e.g. "4.1" gives a sub-minor
        // of 0.
        int installerMajor = getElementFromVersionString( installerVer, kMajor );
        int installerMinor = getElementFromVersionString( installerVer, kMinor );
        int installerSubMinor = getElementFromVersionString( installerVer, kSubMinor );

        if ( (installedVer != null) && (installedVer.length() > 0) ) {

            // Determine what PCNS version is currently installed in order
            // to handle the version upgrade appropriately
            OmahaInstallLogger.debug("OmahaCheckRequirementsPanel.getWindowsPCNSVersionSupported(): Currently installed version = " + installedVer );

            int installedMajor = getElementFromVersionString( installedVer, kMajor );
            int installedMinor = getElementFromVersionString( installedVer, kMinor );
            int installedSubMinor = getElementFromVersionString( installedVer, kSubMinor );

            pcnsVerResult = kUnsupportedPreviousPCNSVersion;

            // Branch order matters. Below 2 is too old; above the installer's major is a
            // downgrade; exactly 2 uses fixed rules; equal to the installer's major compares
            // minor, then sub-minor; any other major is accepted. With installer 2.3.0, an
            // installed 2.5.0 takes the exactly-2 branch and is accepted.
            if ( installedMajor < kSupportedPCNSVersion + 1 )
            {
                // Using PCNS version 1.X, not supported
                pcnsVerResult = kUnsupportedPreviousPCNSVersion;
            }
            else if ( installedMajor > installerMajor )
            {
                // Installed major version is newer than the installer's, no downgrading
                pcnsVerResult = kUnsupportedFuturePCNSVersion;
            }
            else if ( installedMajor == kSupportedPCNSVersion + 1 )
            {
                // Using a PCNS version in the supported version range, may be upgradeable

                if ( installedMinor < 2 ) {
                    // PCNS 2.X with X < 2 is not upgradeable
                    pcnsVerResult = kUnsupportedPreviousPCNSVersion;
                }
                else if ( installedMinor == 2 ) {
                    // PCNS 2.2.X may be upgradeable if X > 3
                    if ( installedSubMinor < 4 ) {
                        // For example 2.2.3 is rejected as too old.
                        pcnsVerResult = kUnsupportedPreviousPCNSVersion;
                    }
                    else {
                        // For example 2.2.4 or 2.2.10 is accepted.
                        pcnsVerResult = kSupportedPCNSVersion;
                    }
                } else {
                    // 2.3.X and later is upgradeable
                    pcnsVerResult = kSupportedPCNSVersion;
                }
            }
            else if ( (installedMajor > kSupportedPCNSVersion) && (installedMajor == installerMajor) )
            {
                // With installer 4.1.0, installed 4.2.0 is a downgrade, installed 4.1.0 or 4.0.9
                // is accepted, and installed 4.1.5 is rejected on its sub-minor.
                if ( installedMinor > installerMinor ) {
                    // Installed minor version is greater than installer minor,
                    // no downgrading
                    pcnsVerResult = kUnsupportedFuturePCNSVersion;
                }
                else if ( installedMinor == installerMinor ) {
                    // Determine sub-minor version has a higher or equal value to
                    // installed version, then upgrading supported
                    if ( installedSubMinor > installerSubMinor ) {
                        // Installed sub-minor version is > installer version,
                        // no downgrading
                        pcnsVerResult = kUnsupportedFuturePCNSVersion;
                    } else {
                        // Installer sub-minor version either == installed
                        // version or is greater, upgrading supported
                        pcnsVerResult = kSupportedPCNSVersion;
                    }
                } else {
                    // Installed minor version is lower than installer minor,
                    // upgrading supported
                    pcnsVerResult = kSupportedPCNSVersion;
                }
            }
            else
            {
                // Installed major version is between 2 and the installer's, upgrading supported
                pcnsVerResult = kSupportedPCNSVersion;
            }
        }

        return pcnsVerResult;
    }

    /**
     * Scans the Mac startup script for the first trimmed line starting with INSTALL_PATH= and
     * takes the text after the first '=' with double quotes removed. For example,
     * INSTALL_PATH="/opt/app/group1" gives /opt/app/group1. Returns null off Mac OS X, when the
     * file is missing, on a read error or when no such line exists.
     */
    private String getPreviousMacInstallDir() {
        String installDir = null;

        OmahaInstallLogger.debug("Reading old Mac install dir from: " + MAC_STARTUP_SCRIPT);

        BufferedReader reader = null;
        File macStartupFile = new File(MAC_STARTUP_SCRIPT);
        FileReader fileReader = null;

        if (isMacOsX() && (macStartupFile != null) && (macStartupFile.exists())) {
            try {
                fileReader = new FileReader(macStartupFile);
                reader = new BufferedReader(fileReader);
                String line = null;
                // no mac uninstall line found yet
                boolean gotIt = false;
                do {
                    line = reader.readLine();
                    if (line != null) {
                        line = line.trim();
                        if (line.startsWith(INSTALL_PATH)) {
                            String[] temp = line.split("=");
                            installDir = temp[1];
                            installDir = installDir.replaceAll("\"", "");
                            gotIt = true;
                            OmahaInstallLogger.debug("Got old install dir of: " + installDir);
                        } else {
                            OmahaInstallLogger.debug("Failed to find install dir on line: " + line);
                        }
                    }
                } while ((! gotIt) && (line != null));
            } catch (FileNotFoundException ex) {
                OmahaInstallLogger.debug(ex);
            } catch (IOException ex) {
                OmahaInstallLogger.debug(ex);
            } finally {
                // Both readers are closed in finally so that the file is released after a read
                // error; close failures are only logged.
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException ex1) {
                        OmahaInstallLogger.debug(ex1);
                    }
                }

                if (fileReader != null) {
                    try {
                        fileReader.close();
                        fileReader = null;
                    } catch (IOException ex1) {
                        OmahaInstallLogger.debug(ex1);
                    }
                }
            }
        }

        return installDir;
    }

    /**
     * Returns 0 (kNotMac) off Mac OS X. The lookup goes from the startup script's install
     * directory to its parent, appends INFO_LIST_PATH, and reads CFBundleVersion from that plist.
     */
    private int
    getMacPCNSVersionSupported() {

        int supportedVer = 0;

        if ( isMacOsX() ) {
            String installerPcnsVersion = OmahaResources.PCNSVersion;
            OmahaInstallLogger.debug("getMacPCNSVersionSupported(): Installer's PCNS version = " + installerPcnsVersion );
            String installedPcnsVersion = null;
            try {
                File infoFile = null;
                String previousInstallDir = getPreviousMacInstallDir();
                String appDir = getAppDirFromGroupDir(previousInstallDir);

                String infoPathName = appDir + INFO_LIST_PATH;
                OmahaInstallLogger.debug("Searching for old mac version in file: " + infoPathName);
                infoFile = new File(infoPathName);
                XMLPropertyListConfiguration xmlPlistConfig = new XMLPropertyListConfiguration(infoFile);
                installedPcnsVersion = xmlPlistConfig.getString(CF_BUNDLE_VERSION);
                OmahaInstallLogger.debug("Found version: " + installedPcnsVersion);
            } catch (ConfigurationException e) {
                OmahaInstallLogger.debug(e);
            }

            if ( (installedPcnsVersion != null) && (!installedPcnsVersion.isEmpty()) ) {
                supportedVer = getPCNSVersionSupported( installedPcnsVersion, installerPcnsVersion );
            } else {
                // An unreadable or empty version is treated as too old, which leads
                // workInBackground() to abort with code 6.
                supportedVer = kUnsupportedPreviousPCNSVersion;
                OmahaInstallLogger.debug("getMacPCNSVersionSupported(): Could not read PCNS version number registry key");
                OmahaInstallLogger.debug("getMacPCNSVersionSupported(): PCNS version is earlier than 2.2");
            }
        }

        return supportedVer;
    }

    /**
     * Returns 0 (kNotWindows) off Windows. The installed version comes from the "Version" value
     * under the product key, and the result is produced by getPCNSVersionSupported().
     */
    private int
    getWindowsPCNSVersionSupported()
    {
        int supportedVer = kNotWindows;

        if ( isWindows() ) {
            String installerPcnsVersion = OmahaResources.PCNSVersion;
            OmahaInstallLogger.debug("OmahaCheckRequirementsPanel.getWindowsPCNSVersionSupported(): Installer's PCNS version = " + installerPcnsVersion );

            String baseRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\";
            // On a 64-bit system the version is read from the Wow6432Node view. Unlike the other
            // checks, this key is built here rather than taken from getBaseRegKey().
            if ( OmahaResources.is64Bit() ) {
                baseRegKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\";
            }
            String installedPcnsVersion = com.valbeza.runtime.WindowsRegistry.getStringData( baseRegKey + "APC\\PowerChuteNetworkShutdown", "Version" );

            if ( (installedPcnsVersion != null) && (!installedPcnsVersion.isEmpty()) ) {
                supportedVer = getPCNSVersionSupported( installedPcnsVersion, installerPcnsVersion );
            } else {
                // A missing or empty Version value is treated as too old and causes an abort with
                // code 6.
                supportedVer = kUnsupportedPreviousPCNSVersion;
                OmahaInstallLogger.debug("OmahaCheckRequirementsPanel.getWindowsPCNSVersionSupported(): Could not read PCNS version number registry key");
                OmahaInstallLogger.debug("OmahaCheckRequirementsPanel.getWindowsPCNSVersionSupported(): PCNS version is earlier than 2.2");
            }
        }

        return supportedVer;
    }

    /**
     * Windows only: a non-empty "Version" value under the product's key aborts with code 10, and
     * the finding is logged at error level.
     */
    private void
    isPCSInstalled()
    {
        OmahaInstallLogger.debug( "Checking for PowerChute Server ..." );

        if ( isWindows() ) {
            String baseKey = OmahaResources.getBaseRegKey();

            String pcsRegKey = baseKey + "APC\\PowerChute Server";
            String version = com.valbeza.runtime.WindowsRegistry.getStringData(pcsRegKey,"Version");

            if ( (version != null) && (version.length() > 0) ) {
                abort = true;
                abortCode = 10;
                abortMessage = OmahaResources.PCSDetectedMsg;
                OmahaInstallLogger.error( "PowerChute Server detected.  Please remove PowerChute Server and attempt installation again." );
            } else {
                OmahaInstallLogger.debug( "PowerChute Server not detected.  Continuing ..." );
            }
        }
    }
}
