/*
 * Builds and drives the installer's last wizard panel. The constructor lays out a centered column
 * through addPanel. The column holds a bold line with the package name and version and a notice
 * label that starts empty. On Windows, when asked for and menu entries exist, it also holds a
 * three-line hint on where to start the program. enter() fills the notice label with a failure,
 * upgrade or install message, or moves straight on during a silent install. Back and Cancel are
 * disabled here.
 */
import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.Installer.Installer;
import com.valbeza.JExpress.Installer.InstallerConstants;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The installer's final panel.
 * Notifies the user if installation was
 * either successful or unsuccessful.
 */
public class OmahaFinalPanel
    extends WizardPanel
    implements JExpressConstants, InstallPropertyNames, InstallerConstants
{
    /*
     * Instance variables
     */

    protected JLabel noticeLabel;


    /**
     * Creates the panel.
     * @param propList      properties that will float between panels.
     */
    public OmahaFinalPanel(PropertyList propList)
    {
        super(propList);
        addPanel();
    }

    @Override
    public void enter()
    {
        // A silent install shows no result at all and advances at once, leaving the notice label
        // empty.
        if (getPropertyList().getBooleanProperty("silentInstall", false)) {
            showNextPanel();
            return; // Silent install
        }
        // installSuccessful defaults to true, so if no earlier step recorded a result the panel
        // reports success. Only an explicit false shows the localized InstallationUnsuccessful
        // text.
        if (!getPropertyList().getBooleanProperty("installSuccessful", true)) {
            if (noticeLabel!=null) noticeLabel.setText(
                    getLocalizedString("InstallationUnsuccessful"));
        } else if (OmahaResources.isUpdate()) {
            // Success is split by OmahaResources.isUpdate(): an upgrade gets the upgrade text and
            // anything else gets the install text.
            OmahaInstallLogger.debug("Setting complete upgrade messaging");
            noticeLabel.setText(OmahaResources.InstallationCompleteUpgrade);
        } else {
            OmahaInstallLogger.debug("Setting complete install messaging");
            noticeLabel.setText(OmahaResources.InstallationCompleteInstall);
        }
    }

    @Override
    public String getNextButtonIconName()
    {
        return getDefaultFinishedButtonIconName();
    }

    @Override
    public boolean isPreviousButtonEnabled()
    {
        return false;
    }

    @Override
    public boolean isCancelButtonEnabled()
    {
        return false;
    }

    @Override
    public String getName()
    {
        return "FinalPanel";
    }

    public JPanel createDonePanel()
    {
        JPanel thePanel = new JPanel();
        GridBagControl panel = new GridBagControl(thePanel);
        String labelText = getPropertyList().getProperty(
                "packageName", "");
        //
        // Package version
        String packageVersion = getPropertyList().getProperty(
                "packageVersion", "");
        // The version is appended only when non-empty. For example, packageName App and
        // packageVersion 2.1 give "App 2.1", while an empty version leaves just "App".
        if ((packageVersion != null) && (packageVersion.length() > 0)) {
            labelText = labelText + " " + packageVersion;
        }
        //
        // Display it
        JLabel label = new JLabel(labelText, JLabel.CENTER);
        Fonts.setFont(label, Fonts.Bold);
        panel.addCentered(label);
        //
        // Make a message display
        this.noticeLabel = new JLabel("", JLabel.CENTER);
        // Kept in a field so that enter(), which runs after the constructor has built this panel,
        // can replace the empty text with the result message.
        Fonts.setFont(noticeLabel, Fonts.Bold);
        panel.addCentered(noticeLabel);
        return thePanel;
    }

    /**
     * Returns localized string from Installer object
     */
    protected String getLocalizedString(String string)
    {
        return Installer.getInstaller().getLocalizedString(string);
    }

    /**
     * Returns localized string from Installer object
     */
    protected String getLocalizedString(String string, String fill)
    {
        return Installer.getInstaller().getLocalizedString(string, fill);
    }

    /**
     * Creates the panel
     */
    private void addPanel()
    {
        // Empty border
        EmptyBorder emptyBorder = new EmptyBorder(10, 10, 10, 10);
        setLayout(new BorderLayout());
        setBorder(emptyBorder);

        // Layout
        JPanel panel = new JPanel();
        GridBagControl p = new GridBagControl(panel);

        // Decided before layout because it chooses what follows the done panel: the menu hint plus
        // a spacer panel, or a single vertical space.
        boolean needMenu = needMenuPanel();
        //
        // Top white space
        p.addVerticalSpace();
        //
        // Done!
        p.add(createDonePanel());
        p.endRow();
        //
        if (needMenu) {
            //
            // How to
            p.add(createMenuPanel());
            p.endRow();
            //
            // Bottom white space
            p.add(createEmptyPanel());
            p.endRow();
        } else {
            // Add vertical space
            p.addVerticalSpace();
        }
        //
        // Add it to the panel
        add(panel);
    }

    /**
     * Three equal rows inside a 25-pixel margin: the localized ToStartProgram and SelectMenu
     * lines, then the bold packageName, which falls back to "Java applications" when unset.
     */
    private JPanel createMenuPanel()
    {
        EmptyBorder emptyBorder = new EmptyBorder(25, 25, 25, 25);
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(3, 1));
        panel.setBorder(emptyBorder);
        //
        // Where to find it
        //
        panel.add(new JLabel(getLocalizedString("ToStartProgram"),
                JLabel.CENTER));
        //
        panel.add(new JLabel(getLocalizedString("SelectMenu"),
                JLabel.CENTER));
        //
        // Package name
        String name = getPropertyList().getProperty("packageName", "Java applications");
        JLabel nameLabel = new JLabel(name, JLabel.CENTER);
        Fonts.setFont(nameLabel, Fonts.Bold);
        panel.add(nameLabel);

        return panel;
    }

    private JPanel createEmptyPanel()
    {
        // A blank label inside a 20-pixel border gives fixed spacing below the menu hint.
        EmptyBorder emptyBorder = new EmptyBorder(20, 20, 20, 20);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(emptyBorder);
        panel.add(new JLabel(""), "Center");

        return panel;
    }

    private boolean needMenuPanel()
    {
        // Only needed if we are on a Win32Platform and we have something we can learn about
        boolean needMenu = false;

        // True only on Windows with tellUserHowToStart set and at least one name in the menus
        // property list; on other platforms the menus list is never read.
        if (OS.isWindows() &&
                getPropertyList().getBooleanProperty("tellUserHowToStart")) {

            // Is there something to learn about
            needMenu = getPropertyList().getPropertyListProperty("menus").propertyNames().hasMoreElements();
        }
        return needMenu;
    }

    @Override
    public String getNextButtonLabel() {
    	return OmahaResources.FinalPanelNext;
    }
}
