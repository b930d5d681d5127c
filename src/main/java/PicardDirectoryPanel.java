/*
 * Provides the wizard page for choosing the install directory, which can be typed into a text
 * field or picked with a Browse button that opens a directories-only chooser. On activation it can
 * first load a silent-install file, then picks a starting path. That path is the directory of a
 * detected existing installation, otherwise the configuration's saved directory, otherwise a
 * per-platform default, and a silent value can replace it. On leaving, the path is stored both in
 * the property list under "applicationDirectory" and in PicardInstaller.configuration. isOk runs a
 * fixed series of checks and stops at the first one that fails, showing its note.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/*
 * Allow a user to set the installation directory.
 */
public class PicardDirectoryPanel extends WizardPanel implements JExpressConstants {

    private JTextField theDirectoryField;
    private JFileChooser theChooser;
    private JButton theBrowseButton;
    /**
     * Longest path, in characters, that isOk accepts; a 225-character path is rejected with
     * MsgDirectoryLength.
     */
    private static final int cMaxDirLength = 224;


    public PicardDirectoryPanel(PropertyList propertylist, Log log) {
        super(propertylist, log);
        // The layout is built here so the field, chooser and button exist before the Browse
        // listener or setActive can use them.
        layoutScreen();
    }

    /*
     * Used for the user to select a directory when they click the Browse button.
     */
     public class FileSelection implements ActionListener {
    	    public void actionPerformed(ActionEvent event) {
    	        // The dialog has no parent component; only an approved selection changes the
    	        // field, so cancelling keeps the text already typed.
    	        if (theChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
    	            theDirectoryField.setText(theChooser.getSelectedFile().getPath());
                }
    	    }
     }

    /*
     * File filter shown in the directory chooser; accepts every file.
     */
    private static class DirFileFilter extends FileFilter {
		private final PicardDirectoryPanel owner;

		private DirFileFilter(PicardDirectoryPanel owner) {
			this.owner = owner;
		}
        public boolean accept(File f) {
                // Every file is accepted here; restricting choices to directories is left to the
                // chooser's DIRECTORIES_ONLY selection mode.
                return true;
        }

        public String getDescription() {
            return "Directories";
        }
    }

    public void layoutScreen() {
        // Create a nifty border
        EmptyBorder b = new EmptyBorder(20, 20, 20, 20);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(b);

        // Control layout
        GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
        labelConstraints.anchor = GridBagConstraints.CENTER;
        GridBagConstraints dirConstraints = GridBagControl.getDefaultConstraints();
        dirConstraints.weightx = 1.0f;
        dirConstraints.fill = GridBagConstraints.HORIZONTAL;
        GridBagConstraints buttonConstraints = GridBagControl.getDefaultConstraints();
        // The button fills horizontally but has no weight, so spare row width goes to the
        // directory field.
        buttonConstraints.fill = GridBagConstraints.HORIZONTAL;

        // Add controls
        JPanel p = new JPanel();
        GridBagControl control = new GridBagControl(p);

        // Labels and text fields
        JLabel title = new JLabel(PicardResources.DirectoryPanelTitle);
        title.setFont(new Font("Bold", Font.BOLD, 12));
        JLabel description01 = new JLabel(PicardResources.DirectoryDescriptionMsg01);
        JLabel description02 = new JLabel(PicardResources.DirectoryDescriptionMsg02);

        // The field starts empty, and setActive(true) supplies the starting path each time the
        // page is shown.
        theDirectoryField = new JTextField("");
        theDirectoryField.setToolTipText(PicardResources.DirectoryFieldHelp);
        theDirectoryField.setEditable(true);

        // Create the file chooser dialog box
        theChooser = new JFileChooser();
        theBrowseButton = new JButton("Browse ...");
        theBrowseButton.addActionListener(new FileSelection());
        theChooser.setDialogTitle(PicardResources.DirectoryFileChooserTitle);
        theChooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
        theChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        theChooser.setFileFilter(new DirFileFilter(this));

        // Add the components to show
        control.addCentered(title);
        control.addVerticalSpace();
        control.addCentered(description01);
        control.addCentered(description02);
        control.addVerticalSpace();

        control.add(dirConstraints, theDirectoryField);
        control.add(buttonConstraints, theBrowseButton);
        control.addVerticalSpace();
        control.addVerticalSpace();

        add(p);
        setPreferredSize(new Dimension(300, 300));
    }

    /*
     * Initialize for showing this screen.
     */
    public void setActive(boolean active) {
        if (active) {
            // The comparison ignores case, so "TRUE" also matches; a missing property yields "",
            // which does not. The file is loaded before the silent getters further down are
            // consulted.
            if (getPropertyList().getProperty("silentInstall", "").equalsIgnoreCase("true")) {

                String configFileName = PicardInstaller.silentConfiguration.getFileName(getPropertyList());
                PicardInstaller.silentConfiguration.load(configFileName);
            }

            String appDir;

            // A detected existing installation takes precedence, so a reinstall starts from the
            // directory already in use rather than from a saved or default path.
            if (isReInstall()) {
                appDir = getPowerChuteUPSMgrDir();
            } else {
                // Use any previous setting
                appDir = PicardInstaller.configuration.getDirectory();
                if (appDir == null) {
                    appDir = PicardInstaller.configuration.getDirectory();
                    if (appDir == null) {

                        // On Linux or Solaris the default is a fixed /opt path joined with the two
                        // directory resource names; NetWare builds the same shape on volume SYS:
                        // with backslashes.
                        if (isLinux() || isSolaris()) {
                            appDir = "/opt/APC/" + PicardResources.DirectoryFieldDefault + "/" + PicardResources.DirectoryFieldAgentDefault;
                        } else if (isNetware()) {
                            appDir = "SYS:\\" + PicardResources.DirectoryFieldDefault + "\\" + PicardResources.DirectoryFieldAgentDefault;
                        } else {
                            // Windows
                            WindowsOS windows = new WindowsOS();
                            String programFiles =
                                windows.queryWindowsRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion",
                                                             "ProgramFilesDir");

                            // If the registry query returns nothing, a fixed Program Files path is
                            // used instead.
                            if (programFiles == null) {
                                programFiles = "C:\\Program Files";
                            }
                            appDir =
                                programFiles + File.separator + "APC" + File.separator + PicardResources.DirectoryFieldDefault;
                        }
                    }
                }
            }

            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                // The silent getter receives the path computed above, so the silent configuration
                // sees the detected, saved or default location.
                appDir = PicardInstaller.silentConfiguration.getDirectory(appDir);
            }

            theDirectoryField.setText(appDir);

            if (PicardInstaller.silentConfiguration.isSilentInstall()) {
                showNextPanel();
            }
        } else {
            getPropertyList().setProperty("applicationDirectory", theDirectoryField.getText());
            PicardInstaller.configuration.setDirectory(theDirectoryField.getText());
        }
    }

    /*
     * Ok to continue?  Need at least a directory and
     * must not be a root dir.
     */
    public boolean isOk() {
        // The checks run in this order: empty, too long, network drive, existing non-directory,
        // root, free space. Only the first failure's note is shown.
        if (theDirectoryField.getText().compareTo("") == 0) {
            note(PicardResources.MsgNeedDirectory);
            return false;
        }
        if (theDirectoryField.getText().length() > cMaxDirLength) {
            note(PicardResources.MsgDirectoryLength);
            return false;
        }

        if (NetworkDrive(theDirectoryField.getText())) {
            note(PicardResources.MsgNetworkDrive);
            return false;
        }

        File f = new File(theDirectoryField.getText());
        // A path that does not exist yet passes this check; only an existing plain file is
        // rejected.
        if (f.exists() && !f.isDirectory()) {
            note(PicardResources.MsgInvalidDirectory);
            return false;
        }

        // getParent is null for a root such as "C:\" or "/", and also for a bare relative name
        // such as "apps", so both are rejected.
        if (f.getParent() == null) {
            note(PicardResources.MsgNotRootDirectory);
            return false;
        }

        // The platform's disk-space figure for the typed path is divided by 1024 and compared with
        // 7000. If the division gives 5000, the note reports a shortfall of 2000 followed by the
        // units resource.
        long free = PicardInstaller.platform.getDiskSpace(theDirectoryField.getText()) / 1024;
        if (free < 7000) {
            note(PicardResources.MsgNoDiskSpace + " " + (7000 - free) + " " + PicardResources.MsgNoDiskSpaceUnits);
            return false;
        }

        return true;
    }

    /*
     * Return the name of this panel.
     */
    public String getName() {
        return "PicardDirectoryPanel";
    }


    /*
     * Determine if a directory is on a network drive.
     *
     * For Linux, Netware and Solaris, always return false.
     */
    private boolean NetworkDrive(String driveName) {
        boolean v = false;

        // Only Windows consults the platform object, so the cast to PicardWindowsPlatform is
        // reached only when none of the other three platforms match.
        if(isLinux() || isNetware() || isSolaris()){
            return v;
        }
        else {
        	PicardWindowsPlatform windows = (PicardWindowsPlatform)PicardInstaller.platform;
        	v = windows.isNetworkDrive(driveName);
        }

        return v;
    }

    /**
     * Reports whether an existing agent installation is present. On Windows this means the
     * registry AppDirectory value names a path that exists. On NetWare it means a line of
     * SYS:\System\Autoexec.ncf ends with the start command. On Linux or Solaris it means the init
     * script file exists.
     */
    private boolean isReInstall() {
        boolean v = false;

        if (isWindows()) {
            String s =
                (new WindowsOS()).queryWindowsRegistry("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\PowerChuteUpsManager\\Parameters",
                                                       "AppDirectory");

            if (s != null) {
                File f = new File(s);
                if (f != null) {
                    v = f.exists();
                }
            }
        } else if (isNetware()) {
	        File f = new File("SYS:\\System\\Autoexec.ncf");
	        if (f != null) {
                try {
                    InputStreamReader fr = new FileReader(f);
                    Long nLength = new Long(f.length());
                    // An empty file is skipped, and any read error is caught silently, leaving the
                    // result false.
                    if (nLength.intValue() > 0) {
                        char[] cData = new char[nLength.intValue()];
                        fr.read(cData, 0, nLength.intValue());

                        String s = new String(cData);
                        // Lines are split on "\n" only; the trim that follows also strips a
                        // trailing "\r", so lines ending in CRLF still match endsWith.
                        StringTokenizer st = new StringTokenizer(s, "\n");
                        // The loop stops at the first matching line, because only a yes or no
                        // answer is needed.
                        while (st.hasMoreTokens() && (v == false)) {
                            String x = st.nextToken().trim();
                            if (x.endsWith(PicardNetwarePlatform.theStartCommand)) {
                                v = true;
                            }
                        }
                    }
                } catch (FileNotFoundException fe) {
                } catch (IOException e) {
                }
	        }

        } else {
            String initScript = null;

            if (isLinux()) {
                initScript = "/etc/rc.d/init.d/PBEAgent";
            } else if (isSolaris()) {
                initScript = "/etc/rc2.d/S99PBEAgent";
            }

            File f = new File(initScript);
            if (f != null) {
                v = f.exists();
            }
        }

        return v;
    }

    /**
     * Returns the directory of the existing installation, read from the same sources isReInstall
     * checks, or null when no value is found.
     */
    private String getPowerChuteUPSMgrDir() {
        String s = null;

        if (isWindows()) {
            String x =
                (new WindowsOS()).queryWindowsRegistry("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\PowerChuteUpsManager\\Parameters",
                                                       "AppDirectory");
            if (x != null) {
                s = x;
            }
        } else if (isNetware()) {
	        File f = new File("SYS:\\System\\Autoexec.ncf");
	        if (f != null) {
                try {
                    InputStreamReader fr = new FileReader(f);
                    Long nLength = new Long(f.length());
                    if (nLength.intValue() > 0) {
                        char[] cData = new char[nLength.intValue()];
                        fr.read(cData, 0, nLength.intValue());

                        String s1 = new String(cData);
                        StringTokenizer st = new StringTokenizer(s1, "\n");
                        // Unlike isReInstall, this loop does not stop early, so the last matching
                        // line in the file decides the result.
                        while (st.hasMoreTokens() ) {
                            String x = st.nextToken().trim();
                            if (x.endsWith(PicardNetwarePlatform.theStartCommand)) {
                                // The text before the first occurrence of the start command is
                                // kept, minus the one character just before it. For a line "DIR X"
                                // where X is the start command, the result is "DIR".
                                s = x.substring(0,(x.indexOf(PicardNetwarePlatform.theStartCommand) - 1));
                            }
                        }
                    }
                } catch (FileNotFoundException fe) {
                } catch (IOException e) {
                }
	        }

        } else {
            String initScript = null;

            if (isLinux()) {
                initScript = "/etc/rc.d/init.d/PBEAgent";
            } else if (isSolaris()) {
                initScript = "/etc/rc2.d/S99PBEAgent";
            }

            File f = new File(initScript);
            if (f != null) {
                try {
                    InputStreamReader fr = new FileReader(f);
                    Long nLength = new Long(f.length());
                    if (nLength.intValue() > 0) {
                        char[] cData = new char[nLength.intValue()];
                        fr.read(cData, 0, nLength.intValue());

                        String s1 = new String(cData);
                        StringTokenizer st = new StringTokenizer(s1, "\n");
                        while (st.hasMoreTokens() ) {
                            String x = st.nextToken().trim();
                            // The last line that begins with "cd " supplies the directory: "cd
                            // /opt/agent" gives "/opt/agent".
                            if (x.startsWith("cd ")) {
                                s = x.substring(3);
                            }
                        }
                    }
                } catch (FileNotFoundException fe) {
                } catch (IOException e) {
                }
            }
        }

        return s;
    }
}
