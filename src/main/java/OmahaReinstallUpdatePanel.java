/*
 * Decides, when an earlier installation may exist, whether to move on, prepare an upgrade or
 * abort. The constructor builds a title and two instruction lines. enter() records itself as
 * lastPanel, then either forwards to OmahaCheckRequirementsPanel or runs an
 * OmahaReinstallUpdateSwinger. Its workInBackground reads the installed property, calls
 * prepareUpdate and then isLocalhostIPInConfig, and stores the outcome in fields. swingAfter then
 * aborts, enables Next or advances. isLocalhostIPInConfig reads the old m11.cfg through
 * openConfigStream and falls back to pcnsconfig.ini.
 */
import com.meldevo.pcns.configservice.IPUtils;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaReinstallUpdatePanel extends WizardPanel implements
        JExpressConstants {

    private static final long serialVersionUID = 7628367389530487675L;
    /**
     * Set by the background check when a multi-address host's old configuration holds no local
     * address; swingAfter reads it to decide on aborting.
     */
    private boolean abort;

    /**
     * Creates a new Panel for the UI
     */
    public OmahaReinstallUpdatePanel(PropertyList propList) {
        super(propList);
        OmahaInstallLogger.debug("OmahaReinstallUpdatePanel() - ENTER");
        EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(emptyBorder);
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

        JPanel tmpPanel = new JPanel();
        GridBagControl panel = new GridBagControl(tmpPanel);

        JLabel label = new JLabel(OmahaResources.ReinstallUpdatePanelTitle);
        label.setFont(new Font("Bold", Font.BOLD, 12));
        panel.endRow(label);
        panel.addVerticalSpace();
        panel.endRow(new JLabel(OmahaResources.UpdateInstructions1));
        panel.endRow(new JLabel(OmahaResources.UpdateInstructions2));
        panel.addVerticalSpace();

        this.add(tmpPanel);
        OmahaInstallLogger.debug("OmahaReinstallUpdatePanel() - EXIT");
    }

    @Override
    public synchronized void enter() {
        OmahaInstallLogger.debug("OmahaReinstallUpdate enter() - ENTER");
        String lastPanel = this.getPropertyList().getProperty(
                "lastPanel", "");
        // lastPanel is overwritten with this panel's name before branching, so the next panel sees
        // this one as its predecessor on either path.
        this.getPropertyList().setProperty("lastPanel",
                this.getName());

        OmahaInstallLogger.debug(this.getName() + " enter(), "
                + " lastPanel=" + lastPanel);
        // Arriving from ApplicationDirectoryVerifierPanel skips the installed-version check
        // entirely and jumps to OmahaCheckRequirementsPanel.
        if (lastPanel.equals("ApplicationDirectoryVerifierPanel")) {
            OmahaInstallLogger.debug(
            		"OmahaReinstallUpdatePanel.setActive Redirecting to " +
            		"OmahaCheckRequirementsPanel ");
            showPanel("OmahaCheckRequirementsPanel");
            OmahaInstallLogger.debug("enter() - EXIT");
            return;
        }

        new OmahaReinstallUpdateSwinger().execute();
        OmahaInstallLogger.debug("enter() - EXIT");
    }
 

    /**
     * On Windows and Mac OS X, marks the install as an upgrade, reuses the
     * existing installation directory and skips the directory panel.
     */
    private void prepareUpdate() {
        OmahaInstallLogger.debug("prepareUpdate() - ENTER");
        // Only Windows and Mac OS X get the upgrade flag and the reused directory. Elsewhere
        // applicationDirectory keeps whatever value it already had when the configuration check
        // reads it.
        if (this.isWindows() || this.isMacOsX()) {
            // For upgrade, use the existing directory
            OmahaResources.setUpgrade(true);
            // Copies OmahaCheckRequirementsPanel.installedDirectory into applicationDirectory,
            // which isLocalhostIPInConfig reads next to build its file paths, and disables the
            // DirectoryPanel.
            this.getPropertyList().setProperty(
                    "applicationDirectory",
                    OmahaCheckRequirementsPanel.installedDirectory);
            this.setEnabledNamedPanel("DirectoryPanel", false);
        }
        OmahaInstallLogger.debug("prepareUpdate() - EXIT");
        return;
    }

    /**
     * Checks whether the old configuration (m11.cfg or pcnsconfig.ini) holds
     * the local address when more than one network adapter exists.
     */

    private boolean isLocalhostIPInConfig() {
        OmahaInstallLogger.debug("isLocalhostIPInConfig() - ENTER");
        // Only checked when multiple network adapters exist
        boolean toReturn = true;
        // With one or no local addresses the method returns true without reading any file.
        if (IPUtils.getLocalhostAddresses().size() > 1) {
            OmahaInstallLogger.debug(
            		"OmahaReinstallUpdatePanel.isLocalhostIPInM11Config(): " +
            		"Multiple network adapters exist");
            String dir = this.getPropertyList().getProperty(
                    "applicationDirectory", "");
            // Tries <dir>/group1/m11.cfg first and falls back to <dir>/m11.cfg when that file is
            // absent. For example, dir /opt/app gives /opt/app/group1/m11.cfg, else
            // /opt/app/m11.cfg.
            String m1Path = dir + File.separator + "group1" + File.separator
                    + "m11.cfg";
            if (!new File(m1Path).exists()) {
                // Fall back to m11.cfg in the application directory
                m1Path = dir + File.separator + "m11.cfg";
            }
            OmahaInstallLogger.debug(
            		"OmahaReinstallUpdatePanel.isLocalhostIPInM11Config(): " +
            		"Determined old m11 path: " + (m1Path));

            Hashtable<?, ?> ports = null;
            ObjectInputStream s = null;
            try {
                s = openConfigStream(m1Path);
                // The file is expected to hold one serialized Hashtable. Any failure to open or
                // read it, including a class rejected by openConfigStream, is only logged and
                // leaves ports null.
                ports = (Hashtable<?, ?>) s.readObject();

            } catch (Exception e) {
                OmahaInstallLogger.debug(
                		"OmahaReinstallUpdatePanel.isLocalhostIPInM11Config(): " +
                		"Could not read the old m11 file");
                OmahaInstallLogger.debug(
                		"OmahaReinstallUpdatePanel.isLocalhostIPInM11Config(): " +
                		"Exception: " + e.toString());
            } finally {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                    }
                }
            }

            boolean found = true;
            InetAddress address = null;
            InetAddress subnetMask = null;

            if (ports != null) {
                address = (InetAddress) ports
                        .get("StdPowerSource.PowerSourceLocalAddress");
                subnetMask = (InetAddress) ports
                        .get("StdPowerSource.PowerSourceLocalSubnetMask");
            }

            // Both the address and subnet mask entries are required; a null table or either key
            // missing counts as not found.
            if (address == null || subnetMask == null)
                found = false;

            toReturn = found;

            // The ini fallback can only turn the result to true: it looks for localHostAddress in
            // section Networking of group1/pcnsconfig.ini, and if that key is absent toReturn
            // stays false.
            if (!found) {
                // Not found in m11.cfg, so look in the ini file instead.
                OmahaInstallLogger.debug("Not found in m11.cfg.  Checking ini");
                String dir2 = this.getPropertyList().getProperty(
                        "applicationDirectory", "");
                String iniPath = dir2 + File.separator + "group1"
                        + File.separator + "pcnsconfig.ini";
                OmahaInstallLogger.debug("Getting handle on ini: " + iniPath);
                ConfigurationManager iniFile = new ConfigurationManagerImpl(iniPath);
                iniFile.setAutoSave(false);
                if (iniFile.containsKey("Networking", "localHostAddress")) {
                    OmahaInstallLogger.debug("Found localhost in ini file.");
                    toReturn = true;
                }
            }
        }
        OmahaInstallLogger.debug("isLocalhostIPInConfig() - EXIT");
        return toReturn;
    }

    /**
     * Opens m11.cfg for reading, resolving only classes from the java.*
     * packages (and arrays of them or of primitives).
     */
    private static ObjectInputStream openConfigStream(String path) throws IOException {
        return new ObjectInputStream(new FileInputStream(path)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String element = name;
                // Each leading [ marks one array dimension; stripping them all leaves the element
                // type, and a name that got shorter is an array.
                while (element.startsWith("[")) {
                    element = element.substring(1);
                }
                boolean isArray = element.length() != name.length();
                if (isArray && element.startsWith("L") && element.endsWith(";")) {
                    element = element.substring(1, element.length() - 1);
                } else if (isArray && element.length() == 1) {
                    return super.resolveClass(desc);
                }
                // Any plain class name, or unwrapped element, outside java.* throws
                // InvalidClassException, which isLocalhostIPInConfig's catch turns into a
                // not-found result.
                if (!element.startsWith("java.")) {
                    throw new InvalidClassException(name, "Unexpected class in configuration");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Method to return the name of the Panel
     * 
     * @return String The name of the Panel
     */
    @Override
    public String getName() {
        return "OmahaReinstallUpdatePanel";
    }

    /**
     * Checks if the Previous Panel button can be selected
     * 
     * @return boolean with the state of the Previous Panel button
     */
    @Override
    public boolean isPreviousButtonEnabled() {
        return true;
    }

    /**
     * Checks if the Next Panel button can be selected
     * 
     * @return boolean with the state of the Next Panel button
     */
    @Override
    public boolean isNextButtonEnabled() {
        return true;
    }

    @Override
	public String getNextButtonLabel() {
        return OmahaResources.UpdateNextButtonLabel;
    }

    
    
    
    private class OmahaReinstallUpdateSwinger extends Swinger {
        /**
         * Written in workInBackground and read in swingAfter, together with the outer abort field,
         * to pick the final action.
         */
        private boolean installed = false;

        @Override
        public void swingBefore() {
            OmahaInstallLogger.debug("swingBefore() - ENTER");
            // Next stays disabled while the check runs, so it cannot be pressed before swingAfter
            // decides.
            setNextButtonEnabled(false);
            OmahaInstallLogger.debug("swingBefore() - EXIT");
        }

        @Override
        public void workInBackground() {
            OmahaInstallLogger.debug("workInBackground() - ENTER");

            // Only the exact, case-sensitive value yes counts as installed; a missing property
            // defaults to empty and is treated as a fresh install.
            installed = "yes".compareTo(OmahaReinstallUpdatePanel.this.getPropertyList()
                    .getProperty("installed", "")) == 0;
            if (installed) {

                OmahaInstallLogger
                        .debug("PowerChute Network Shutdown is installed.  Preparing for upgrade ...");
                // Must come before the check: on Windows and Mac OS X it points
                // applicationDirectory at the existing install, and isLocalhostIPInConfig builds
                // its paths from that property.
                prepareUpdate();
                if (!isLocalhostIPInConfig()) {
                    abort = true;
                }
            } else {
                OmahaInstallLogger
                        .debug("PowerChute Network Shutdown is not installed.  Moving to next panel ...");
            }
        }

        @Override
        public void swingAfter() {
            OmahaInstallLogger.debug("swingAfter() - ENTER");
            // Abort takes precedence. The MultipleAdapterAbort error is shown only in interactive
            // installs, passed to logFatalError with 24 in every case, and then the wizard aborts.
            if (abort) {
            	
    			if (OmahaResources.isSilentInstall() == false) {
    				UiPopups.noteError(OmahaResources.ErrorTitle, OmahaResources.MultipleAdapterAbort, OmahaResources.OK);
    			}
    			OmahaResources.logFatalError(OmahaResources.MultipleAdapterAbort, 24);
                
        		
                abort();
            } else if (installed) {
                OmahaInstallLogger.debug("Enabling next button...");
                setNextButtonEnabled(true);
            }
            else
                showNextPanel();

            OmahaInstallLogger.debug("swingAfter() - EXIT");
        }
    }
}
