/*
 * Wizard page where the user chooses the installation directory for the whole package or for one
 * component; in a silent install it takes the directory as given instead. On first entry a silent
 * install takes applicationDirectory from the property list and moves on. Otherwise DirSwinger
 * loads the previous installation's settings, may warn about installing an older version over a
 * newer one, works out a default directory, and then fills the text field and enables the
 * controls. The browse button runs Browse in the same way, and isOk hands the typed path to
 * VerifyDirectory. The shared property list carries directory and version values between these
 * steps and the other panels.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressPropertyStore;
import com.valbeza.io.FileGroup;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.WindowsUtils;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel used in the installer for JExpress
 */

public class DirectoryPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    protected JTextField dirname; // textfield for directory
    private JLabel title; // title label
    private JButton browseButton; // browse button

    /**
     * Empty with the one-argument constructor. With multiple directory installs it is appended to
     * the panel name and to the applicationDirectory key that reset removes, and workInBackground
     * may replace it with the install type.
     */
    private String component = null; // name of component
    /**
     * Holds the name of the last file group, filled on demand by getLastServletName; null means it
     * has not been worked out yet.
     */
    private String lastServletName = null;
    /**
     * Starting point for the browse dialog: first the computed default, then each directory the
     * user browses to.
     */
    private File defaultDirectory = null; // default installation directory
    private boolean silentInstall = false;
    private boolean showInstall = false; // show the install button
    /**
     * Returned by isNextButtonEnabled; false until DirSwinger or Browse has filled in a directory,
     * and cleared again by reset.
     */
    private boolean nextButtonEnabled = false;

    /**
     * Makes enter do the directory lookup only once per pass through the wizard; reset clears it
     * so the next entry repeats the lookup.
     */
    private boolean inited = false;

    /**
     * Shared by every instance and created by logDirMessage the first time it is called.
     */
    private static Log log = null;

    /**
     * Uses the localized install-directory heading and tooltip. The empty component makes the
     * suffix in getName and reset add nothing.
     */
    public DirectoryPanel(PropertyList propertyList) {
        super(propertyList);
        setupPanel(getLocalizedString("InstallDir"), getLocalizedString("DirToolTip"));
        component = "";
    }

    /**
     * The component name goes to setupPanel as its heading and title goes as its tooltip;
     * setupPanel falls back to defaults when either is null.
     */
    public DirectoryPanel(PropertyList propertyList, String component, String title) {
        super(propertyList);
        setupPanel(component, title);
        this.component = component;
    }

    /**
     * A silent install uses applicationDirectory as it stands and advances at once. Later entries
     * in silent mode advance again without a new lookup, while later interactive entries keep what
     * the field already holds.
     */
    @Override
    public void enter() {
        if (!inited) {
            inited = true;

            silentInstall = getPropertyList().getBooleanProperty("silentInstall", false);
            logDirMessage("silent install: " + silentInstall);

            if (silentInstall) {
                String dir = getPropertyList().getProperty("applicationDirectory", "");
                dirname.setText(dir);
                logDirMessage("install dir: " + dir);

                showNextPanel();
            } else {
                getDirectory();
            }
        } else if (silentInstall) {
            showNextPanel();
        }
    }

    /**
     * Hands the default-directory lookup and the older-version check to DirSwinger.
     */
    private void getDirectory() {
        new DirSwinger().execute();
    }

    @Override
    public boolean isOk() {
        // Validation of the path for this component is left to VerifyDirectory. In a silent
        // install a rejected directory aborts, because nobody is there to correct it.
        boolean ok = VerifyDirectory.isOk(dirname.getText(), component, getPropertyList());
        if (!ok && silentInstall) {
            abort();
        }
        return ok;
    }

    @Override
    public String getNextButtonLabel() {
        String button;
        // The label reads Install rather than Next when showInstallButton decides this is the last
        // directory page.
        if (showInstallButton()) {
            button = getLocalizedString("InstallButton");
        } else {
            button = getLocalizedString("NextButton");
        }

        logDirMessage("next button label: " + button);

        return button;
    }

    @Override
    public String getNextButtonIconName() {
        String button;
        // Picks the icon with the same test as getNextButtonLabel, so the icon and the label
        // always agree.
        if (showInstallButton()) {
            button = getDefaultInstallButtonIconName();
        } else {
            button = getDefaultNextButtonIconName();
        }
        return button;
    }

    @Override
    public boolean isNextButtonEnabled() {
        logDirMessage("next button enabled: " + nextButtonEnabled);
        return nextButtonEnabled;
    }

    @Override
    public void reset() {
        // Puts the panel back in its first-entry state: the next enter repeats the lookup, and
        // Next stays disabled until a directory is filled in again. The chosen and old directory
        // values are dropped; with multiple directory installs only this component's key is
        // removed.
        inited = false;
        nextButtonEnabled = false;
        if (CustomInstaller.multipleDirInstall()) {
            getPropertyList().removeProperty("applicationDirectory" + component);
        } else {
            getPropertyList().removeProperty("applicationDirectory");
        }
        getPropertyList().removeProperty("oldApplicationDirectory");
    }

    @Override
    public String getName() {
        String name = "DirectoryPanel";
        // The suffix gives each directory page in a multiple-directory install a distinct name.
        if (component != null && CustomInstaller.multipleDirInstall()) {
            name += component;
        }
        return name;
    }

    /**
    * Call this from a thread other than the event thread.
    */
    public void changeLabels(final String newTitle, final String newToolTip) {
        // The updates are queued onto the event thread with invokeLater, so they may take effect
        // after this method returns.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                title.setText(newTitle);
                dirname.setToolTipText(newToolTip);
                browseButton.setToolTipText(newToolTip);
            }
        });
    }

    protected void setSilentOverwrite(boolean boo) {
        // Static call into VerifyDirectory, so it is not tied to this panel instance.
        VerifyDirectory.setSilentOverwrite(boo);
    }

    protected void setOverwritePrompt(String boo) {
        // Static call into VerifyDirectory, so it is not tied to this panel instance.
        VerifyDirectory.setOverwritePrompt(boo);
    }

    protected static void logDirMessage(String s) {
        // Creates the shared log for "directory" on the first call; every later call writes to the
        // same log.
        if (log == null) {
            log = new Log("directory");
        }
        log.write(s);
    }

    // ------------------------------------------------------------
    // Panel stuff

    private void setupPanel(String theTitle, String theToolTip) {
        String labelText = null;
        // A null heading falls back to safePackageName, and a null tooltip falls back to the
        // localized default.
        if (theTitle == null) {
            theTitle = getPropertyList().getProperty("safePackageName");
        }
        if (theToolTip == null) {
            theToolTip = getLocalizedString("DirToolTip");
        }

        // Use border layout to control size of panel
        setLayout(new BorderLayout());

        setBorder(UiLayoutUtilities.getMarginBorder(12));

        // Layout
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.EAST;
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        // tc gives the directory field all the extra horizontal weight so it stretches with the
        // window; bc only lets the browse button fill its own cell.
        GridBagConstraints tc = GridBagControl.getDefaultConstraints();
        tc.weightx = 1.0;
        tc.fill = GridBagConstraints.HORIZONTAL;
        GridBagConstraints bc = GridBagControl.getDefaultConstraints();
        bc.fill = GridBagConstraints.HORIZONTAL;

        // Panel contents
        JPanel p = new JPanel();
        GridBagControl gbc = new GridBagControl(p);
        gbc.addVerticalSpace();

        // With multiple directory installs the tooltip text becomes the heading. An empty or null
        // value falls back to the title.
        if (CustomInstaller.multipleDirInstall()) {
            labelText = theToolTip;
        }
        if (labelText == null || labelText.length() <= 0) {
            labelText = theTitle;
        }
        title = new JLabel(labelText);
        Fonts.setFont(title, Fonts.Bold);
        gbc.addCentered(title);
        gbc.endRow();

        gbc.addVerticalSpace();

        // The field stays editable, so a path can be typed as well as chosen by browsing.
        dirname = new JTextField();
        dirname.setToolTipText(theToolTip);
        dirname.setEditable(true);

        gbc.add(tc, dirname);

        String label = CustomInstaller.getCurrentLocale().getString("BrowseButton");
        ButtonsIcons buttons = new ButtonsIcons();
        browseButton = buttons.getIconTextButton(label, "browse-valbeza.png");
        gbc.endRow(bc, browseButton);

        gbc.addVerticalSpace();

        // Finally, add panel to this one
        this.add(p);

        // add listeners
        Action al = new Action();
        browseButton.addActionListener(al);

        WindowsUtils.clearError();
        logDirMessage("setupPanel");
    }

    private boolean showInstallButton() {
        // Starts from the installer's global choice. With multiple directory installs only the
        // page whose component equals the last file group's name keeps Install; earlier component
        // pages show Next. The result is also stored in showInstall.
        showInstall = Installer.getInstaller().showInstallButton();
        if (CustomInstaller.multipleDirInstall()) {
            if (component != null &&
                !component.equals(getLastServletName())) {
                showInstall = false;
            }
        }
        logDirMessage("show install button: " + showInstall);
        return showInstall;
    }

    private String getLastServletName() {
        // Parses fileGroupsTypes once and keeps the name of the group that comes last; for
        // example, groups A, B and C give "C". With no groups the value stays null and is parsed
        // again on the next call.
        if (lastServletName == null) {
            FileGroupsListEditor groups = new FileGroupsListEditor(new ListEditor());
            groups.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));
            Iterator it = groups.getItems().iterator();
            while (it.hasNext()) {
                FileGroup group = (FileGroup)it.next();
                lastServletName = group.getName();
            }
        }
        return lastServletName;
    }

    /**
     * Besides answering the question, this copies the previous installation's version into the
     * property list, and also its directory when that still exists, which replaces
     * applicationDirectory. The version comparison runs only when checkPreVersion is true;
     * otherwise the result is false.
     */
    private boolean isOldVersion(String packageName, String packageVersion) {
        boolean oldVersion = false;
        // Load the settings of a previous installation of this
        // package (which may give a default directory).
        JExpressPropertyStore store = new JExpressPropertyStore(packageName);
        presetPrevVersion(store);
        presetAppDir(store);
        if (getPropertyList().getBooleanProperty("checkPreVersion", false)) {
            oldVersion = oldVersion(packageName, packageVersion);
        }

        return oldVersion;
    }

    // Compare the new version to the old version if there is one
    private boolean oldVersion(String packageName, String newVersion) {
        String prevVersion;
        boolean oldVersion = false;

        prevVersion = getPropertyList().getProperty("previousVersion", "").trim();

        // All three values must be non-empty before comparing. A missing previous version, or a
        // previous directory that presetAppDir did not find, leaves oldVersion false.
        String prevDir = getPropertyList().getProperty("previousApplicationDir", "");
        if (prevVersion.length() > 0 && newVersion.length() > 0 &&
            prevDir.length() > 0) {
            // The comparison works part by part between dots, numerically where both parts are
            // digits and otherwise ignoring case. "1.2" against "1.10" is negative, so 1.10 counts as newer.
            int versionCompare = compareVersions(newVersion, prevVersion);
            logDirMessage("new version compared to prev version result: " + versionCompare);
            // Only a strictly lower new version counts as old; reinstalling 2.0 over 2.0 gives 0
            // and does not count.
            oldVersion = (versionCompare < 0) ? true : false;
        }

        if (oldVersion) {
            logDirMessage("found older version of " + packageName);
            logDirMessage("  old version: " + prevVersion);
            logDirMessage("  new version: " + newVersion);
            logDirMessage("      old dir: " + prevDir);
        }

        return oldVersion;
    }

    /**
     * Missing trailing parts count as "0", so "1.2" equals "1.2.0". All-digit parts go through
     * BigInteger, so long runs of digits cannot overflow and "01" equals "1". A part with letters
     * compares as text, so "1.2a" against "1.2b" is negative.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            if (sa.matches("\\d+") && sb.matches("\\d+")) {
                c = new java.math.BigInteger(sa).compareTo(new java.math.BigInteger(sb));
            } else {
                c = sa.compareToIgnoreCase(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // Get the previous version number - we'll check it later
    private void presetPrevVersion(JExpressPropertyStore store) {
        // Always overwrites previousVersion, using an empty string when the store has no
        // packageVersion, so a value left from an earlier run is not reused.
        String prevVersion = store.getProperty("packageVersion", "").trim();
        getPropertyList().setProperty("previousVersion", prevVersion);
    }

    private void presetAppDir(JExpressPropertyStore store) {
        String installDir = store.getProperty("applicationDirectory", "");
        // A recorded directory is reused only if it still exists as a directory. It then becomes
        // both previousApplicationDir and the default applicationDirectory.
        if (installDir.length() > 0) {
            File dir = new File(installDir);
            if (dir.exists() && dir.isDirectory()) {
                getPropertyList().setProperty("previousApplicationDir", installDir);
                getPropertyList().setProperty("applicationDirectory", installDir);
                logDirMessage("set previous dir: " + installDir);
            }
        }
    }

    private String getLocalizedString(String key) {
        return CustomInstaller.getLocalizedString(key);
    }

    private String getLocalizedString(String key, String arg) {
        return CustomInstaller.getLocalizedString(key, arg);
    }

    // ------------------------------------------------------------
    // get the default installation directory

    private class DirSwinger extends Swinger {

        /**
         * Filled by workInBackground and read by swingAfter to update the field and heading.
         */
        File dir = null;
        String titleText = null;

        DirSwinger() {
        }

        @Override
        public void swingBefore() {
            boolean confirm;
            boolean oldPakVersion = false;
            String warningTitle, oldVersion, newLocation, overwrite, appDir;
            List list;

            String downloadedPackageName = getPropertyList().getProperty("packageName", "").trim();
            String downloadedPackageVersion = getPropertyList().getProperty("packageVersion", "").trim();
            // When an older version is about to be installed interactively, the user chooses
            // between a new location and overwriting.
            oldPakVersion = isOldVersion(downloadedPackageName, downloadedPackageVersion);
            if (oldPakVersion && !silentInstall) {
                warningTitle = getLocalizedString("Warning");
                oldVersion = getLocalizedString("InstallOlderVersion");
                newLocation = getLocalizedString("NewLocation");
                overwrite = getLocalizedString("Overwrite");
                list = new Vector();
                list.add(getLocalizedString("FoundOlderVersion", downloadedPackageName));
                confirm = InstallerPopups.ask(warningTitle, oldVersion, list, newLocation, overwrite, newLocation);
                logDirMessage("new install location: " + newLocation);
                // When ask returns true, the old directory with "-" and the new version appended
                // becomes the target; for example, /opt/app with version 1.2 becomes /opt/app-1.2.
                if (confirm) {
                    // set the app dir to old dir-new version
                    appDir = getPropertyList().getProperty("applicationDirectory", "");
                    String pakVersion = getPropertyList().getProperty("packageVersion", "");
                    getPropertyList().setProperty("applicationDirectory", appDir + "-" + pakVersion);
                    logDirMessage("new app dir: " + appDir + "-" + pakVersion);
                }

                // The controls stay disabled until swingAfter turns them back on, which it does on
                // every run.
                dirname.setEnabled(false);
                browseButton.setEnabled(false);
                setNextButtonEnabled(false);
                logDirMessage("disabled directory panel");
            }
        }

        @Override
        public void workInBackground() {
            try {
                // With multiple components, the install type names the component
                if (CustomInstaller.multipleComponents()) {
                    titleText = getPropertyList().getProperty("installType", "");
                    if (titleText != null && titleText.length() > 0) {
                        logDirMessage("multiple component title text: " + titleText);
                        component = titleText;
                    }
                }

                String language = CustomInstaller.getLanguage();
                if (language.equals(Locale.JAPANESE.getLanguage())) {
                    File libr = new File(JRE.getActiveJavaHome() + "lib");
                    File ff = new File(libr, "font.getPropertyList()." + Locale.JAPANESE.getLanguage());
                    // The result of this check is only logged; nothing else depends on it.
                    boolean fontExists = ff.exists();
                    logDirMessage("japanese font file exists: " + fontExists);
                }

                // Set up the default installation directory
                String dname =
                    VerifyDirectory.getDefaultInstallationDirectory(component, getPropertyList());
                // A null default leaves dir null and defaultDirectory unchanged, so swingAfter
                // keeps the field's current text and Browse starts from the earlier directory.
                if (dname == null) {
                    logDirMessage("unable to get default installation directory");
                } else {
                    dir = new File(dname);
                    defaultDirectory = dir;
                    logDirMessage("set default installation directory: " + dir.getPath());
                }
            } catch (Exception ex) {
                // If we got here somehow, we've got a problem.
                CustomInstaller.logException("Fatal error", ex);
                // The exception is logged and not rethrown, so dir stays null if the failure came
                // before it was set.
                logDirMessage("unexpected error");
            }
        }

        @Override
        public void swingAfter() {
            // A non-empty install type becomes the heading, followed by the localized InstallDir
            // text; for example, "Server" plus that text.
            if (titleText != null && titleText.length() > 0) {
                String sd = getLocalizedString("InstallDir");
                title.setText(titleText + " " + sd);
            }

            if (dir != null) {
                dirname.setText(dir.getPath());
            }
            setFocus(dirname);

            // enable UI
            dirname.setEnabled(true);
            browseButton.setEnabled(true);

            // Next is enabled even when no default was found and the field is empty; isOk is where
            // the path is checked.
            nextButtonEnabled = true;
            setNextButtonEnabled(nextButtonEnabled);
            setDefaultButton(WizardPanel.NextButton);

            logDirMessage("enabled directory buttons");
        }

        /**
         * Puts the caret after the last character, so typing extends the suggested path instead of
         * replacing it.
         */
        private void setFocus(JTextField tf) {
            String dname = tf.getText();
            int dot = 0;
            if (dname != null) {
                dot = dname.length();
            }
            tf.requestFocusInWindow();
            tf.setCaretPosition(dot);
        }
    }

    // ------------------------------------------------------------
    // Supporting classes

    // Browse for directory
    private class Browse extends Swinger {

        /**
         * Stays null when the browse dialog returns no directory, and in that case swingAfter
         * changes nothing.
         */
        File newDir = null;

        Browse() {
        }

        @Override
        public void workInBackground() {
            // The chooser starts at defaultDirectory, which is null if no default could be worked
            // out.
            newDir = VerifyDirectory.browse(DirectoryPanel.this, defaultDirectory,
                                            getPropertyList());
        }

        @Override
        public void swingAfter() {
            if (newDir != null) {
                defaultDirectory = newDir;
                dirname.setText(newDir.getPath());
                dirname.setEnabled(true);
                browseButton.setEnabled(true);

                // Next is enabled only for a non-empty path; otherwise it keeps its current state.
                if (dirname.getText().length() > 0) {
                    nextButtonEnabled = true;
                    setNextButtonEnabled(nextButtonEnabled);
                    setDefaultButton(WizardPanel.NextButton);
                }
            }
        }
    }

    // Userpanel button listener
    private class Action implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == browseButton) {
                logDirMessage("browse button clicked");
                new Browse().execute();
            }
        }
    }
}
