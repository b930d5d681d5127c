/*
 * Last wizard page. It shows the package name and version with a completion notice, and on
 * Windows, when tellUserHowToStart is set and menus are defined, it adds instructions naming the
 * menu entry that starts the program. The layout is built once in the constructor. enter only
 * adjusts it, switching the notice to the failure text when installSuccessful is false and filling
 * the JRE directory field, while a silent install skips straight on. Back and Cancel are disabled
 * on this page.
 */
package com.valbeza.JExpress.Installer;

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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The final panel of the Installer.
 */

public class FinalPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    /**
     * Assigned by createDonePanel; enter replaces its text when the installation failed.
     */
    protected JLabel noticeLabel;
    private JLabel jreStatus; // jre status
    private JTextField jreDirStatus; // jre directory status

    public FinalPanel(PropertyList pl) {
        super(pl);

        addPanel();
    }

    @Override
    public void enter() {
        boolean install_successful;

        if (getPropertyList().getBooleanProperty("silentInstall", false)) {
            showNextPanel();
        } else {
            // A missing installSuccessful counts as success, so only an explicit false shows the
            // failure notice.
            install_successful = getPropertyList().getBooleanProperty("installSuccessful", true);
            if (!install_successful) {
                if (noticeLabel != null) {
                    noticeLabel.setText(getLocalizedString("InstallationUnsuccessful"));
                }
            }

            if (jreDirStatus != null) {
                // update JRE directory status
                String home = getPropertyList().getProperty("nativeJvmHomeDir");
                jreDirStatus.setText(home);
            }
        }
    }

    @Override
    public String getNextButtonIconName() {
        return getDefaultFinishedButtonIconName();
    }

    @Override
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    @Override
    public boolean isCancelButtonEnabled() {
        return false;
    }

    @Override
    public String getName() {
        return "FinalPanel";
    }

    public JPanel createDonePanel() {
        JPanel panel = new JPanel();

        GridBagControl gbc = new GridBagControl(panel);
        JLabel label;

        String packageName = getPropertyList().getProperty("packageName", "");
        String packageVersion = getPropertyList().getProperty("packageVersion", "");
        // The version, when present, follows after a space; for example, "App" and "2.1" give "App
        // 2.1".
        if (packageVersion != null && packageVersion.length() > 0) {
            packageName = packageName + " " + packageVersion;
        }

        label = new JLabel(packageName, SwingConstants.CENTER);
        Fonts.setFont(label, Fonts.Bold);
        
        gbc.addCentered(label);

        // Kept in the field so enter can change its text later; each call to createDonePanel
        // points it at the new label.
        noticeLabel = new JLabel(getLocalizedString("InstallationComplete"), SwingConstants.CENTER);
        Fonts.setFont(noticeLabel, Fonts.Bold);
        gbc.addCentered(noticeLabel);

        return panel;
    }

    protected String getLocalizedString(String key) {
        return Installer.getInstaller().getLocalizedString(key);
    }

    protected String getLocalizedString(String key, String alternate) {
        return Installer.getInstaller().getLocalizedString(key, alternate);
    }

    // ------------------------------------------------------------
    // Panel Creation

    private void addPanel() {
        EmptyBorder eb = new EmptyBorder(20, 20, 20, 20);

        // User layout to control size of panel
        setLayout(new BorderLayout());
        setBorder(eb);

        JPanel p = new JPanel();
        GridBagControl gbc = new GridBagControl(p);
        // Decided before the layout is built. Without the menu panel, one vertical space takes the
        // place of the instructions and the spacer.
        boolean addMenuPanel = needMenuPanel();

        // Add components
        gbc.addVerticalSpace();
        gbc.add(createDonePanel());
        gbc.endRow();

        if (addMenuPanel) {
            gbc.add(createMenuPanel());
            gbc.endRow();
            gbc.add(createEmptyPanel());
            gbc.endRow();
        } else {
            gbc.addVerticalSpace();
        }

        // Add panel to this one
        this.add(p);
    }

    private JPanel createMenuPanel() {
        EmptyBorder eb = new EmptyBorder(25, 25, 25, 25);

        JPanel panel = new JPanel();
        // Three rows: two lines of instructions and the bold menu path.
        panel.setLayout(new GridLayout(3, 1));
        panel.setBorder(eb);

        panel.add(new JLabel(getLocalizedString("ToStartProgram"), SwingConstants.CENTER));
        panel.add(new JLabel(getLocalizedString("SelectMenu"), SwingConstants.CENTER));

        String menuToStart = getPropertyList().getProperty("menuToStart");
        // An explicit menuToStart takes priority. Otherwise the path is built from submenu with
        // '/' shown as '|', followed by the package name; for example, "Tools/Java" and "App" give
        // "Tools|Java | App". With neither value set the result is "Java applications".
        if (menuToStart == null || menuToStart.length() <= 0) {
            String menuPath = getPropertyList().getProperty("submenu", "").replace('/', '|');
            if (menuPath != null && menuPath.length() > 0) {
                menuPath += " | ";
            } else {
                menuPath = "";
            }
            menuToStart = menuPath + getPropertyList().getProperty("packageName", "Java applications");
        }
        JLabel label = new JLabel(menuToStart, SwingConstants.CENTER);
        Fonts.setFont(label, Fonts.Bold);

        panel.add(label);

        return panel;
    }

    private JPanel createEmptyPanel() {
        EmptyBorder eb = new EmptyBorder(20, 20, 20, 20);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(eb);
        // Blank padding row placed below the menu instructions.
        panel.add(new JLabel(""), BorderLayout.CENTER);
        return panel;
    }

    private boolean needMenuPanel() {
        boolean addMenuPanel = false;

        // Requires Windows, tellUserHowToStart set, and at least one property name under menus.
        if (OS.isWindows() &&
            getPropertyList().getBooleanProperty("tellUserHowToStart")) {
            addMenuPanel = (getPropertyList().getPropertyListProperty("menus").propertyNames().hasMoreElements());
        }

        return addMenuPanel;
    }

    private JPanel centerLabel(JLabel label) {
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1, 1));
        panel.add(label);
        return panel;
    }

}
