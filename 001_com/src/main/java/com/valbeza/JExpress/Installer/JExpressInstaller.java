package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.ui.UiUtilities;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PathEnumeration;
import com.valbeza.util.PropertyList;
import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 <P>Given a control file and using the locale resources, displays a
 wizard panel to gather information it needs to install the application or servlet that corresponds to
 the control file.

 @see JExpressInstallerApp
 */
public class JExpressInstaller implements JExpressConstants, InstallPropertyNames, TextDisplayable {
  final String Quote = "\"";
  final String Dot = ".";
  final String WizardStartedFilename = "__jexwizard.sem";
  final String TempThemePackFilename = "__tempThemePack.dat";
  final boolean debugging = false;
  static JExpressInstaller installer = null;
  LocaleTranslator locale;
  String controlUrl;
  boolean appletVersion = false;
  boolean statusEnabled = false;
  boolean startedByNativeInstaller = false;
  File swingDirectory;
  Log log = null; // log of installation events
  Log errorLog = null; // log of errors
  JLabel status;
  String tempDirectory = null;
  String startDirectory = null;
  InstallWizard installWizard;
  PropertyList properties;
  boolean showInstallNowButton = true; // show the Install Now button in the wizard
  boolean createdTempDir = false; // true if we created the temp directory
  JPanel installerPanel; // the installer's top-level panel
  JPanel mainPanel;
  JPanel logoPanel;
  JPanel wizardPanel;
  Box wizardBox;

  /**
   Returns the singleton instance of the installer.
   */
  public static JExpressInstaller getInstaller() {
    return installer;
  }

  /**
   Installs the specified application/servlet with the specified control file url.
   */
  public static void main(String[] args) {
    try {
      new JExpressInstallerApp(args);
    }
    catch (RuntimeException e) {
      UiUtilities.awtNoteError("Unable to start installer (" + e.getMessage() + ')');
      System.exit(-1);
    }
  }

  /**
   Get the properties for the installer.
   */
  private final boolean configureProperties(String controlUrl) {
    // Succeeds only when the control file loads and names a non-empty packageName.
    boolean ok = false;

    logToInstaller("about to load properties");

    properties = new PropertyList();

    if (loadPropertyList(controlUrl)) {
      // Verify that the control file names a package.
      String productName = properties.getProperty("packageName", "");
      if (productName != null && productName.length() > 0) {
        ok = true;
      }
    }

    if (ok) {
      logToInstaller("properties loaded");
      // startDirectory and tempDirectory are stored after loading, because loading replaces the
      // property contents.
      properties.setProperty("startDirectory", startDirectory);
      // Give other classes access to our temp dir location.
      properties.setProperty("tempDirectory", tempDirectory);

      // The look and feel is set here, before any panel is created, so the wizard uses it.
      setLookAndFeel(properties);

      String defaultLanguage = properties.getProperty("defaultLanguage", "english");
      if (defaultLanguage != null && defaultLanguage.length() > 0)
        locale.setDefaultLanguage(defaultLanguage);

      getNativeJvmSettings();
    }

    logToInstaller("exiting configureProperties");
    return ok;
  }

  /**
   Sets up the user interface.
   */
  private final void setLookAndFeel(PropertyList properties) {
    boolean lookAndFeelConfigured = false;

    // Use a custom look and feel, if possible, depending on the control properties.
    boolean customLookAndFeel = properties.getBooleanProperty("customLookAndFeel", false);
    if (customLookAndFeel) {
      debug("trying to set custom look and feel");
      lookAndFeelConfigured = setCustomLookAndFeel(properties);
      if (!lookAndFeelConfigured)
        properties.setBooleanProperty("customLookAndFeel", false);
    }

    // Use the metal look and feel, if possible, depending on the control properties.
    if (!lookAndFeelConfigured) {
      boolean metalLookAndFeel = properties.getBooleanProperty("metalLookAndFeel", false);
      if (metalLookAndFeel) {
        debug("trying to set metal look and feel");
        try {
          UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
          lookAndFeelConfigured = true;
        }
        catch (Exception e) {
          boolean nativeLookAndFeel = properties.getBooleanProperty("metalLookAndFeel", false);
          logToInstaller("Unable to set metal UI");
        }
      }
    }

    // Otherwise fall back to the native look and feel.
    if (!lookAndFeelConfigured) {
      debug("using native look and feel");
      UiUtilities.setLookAndFeel();
      boolean nativeLookAndFeel = properties.getBooleanProperty("nativeLookAndFeel", true);
    }
  }

  /**
   Sets a custom look and feel.
   */
  private final boolean setCustomLookAndFeel(PropertyList properties) {
    boolean lookAndFeelConfigured = false;

    // Locate and read the themePack file.
    String themePackPathname = getThemePackPathname(properties);
    if (themePackPathname != null) {
      debug("about to configure custom UI using " + themePackPathname);
      try {
        SkinLookAndFeel.setSkin(SkinLookAndFeel.loadThemePack(themePackPathname));
        UIManager.setLookAndFeel("com.l2fprod.gui.plaf.skin.SkinLookAndFeel");
        lookAndFeelConfigured = true;
      }
      catch (Exception e) {
        logToInstaller("Unable to use custom UI");
        logToInstaller("Error: " + e);
      }
    }
    else
      logToInstaller("Unable to extract themePackFile");

    return lookAndFeelConfigured;
  }

  /**
   Locates the theme pack and returns its pathname, or null if it couldn't be found.
   */
  String getThemePackPathname(PropertyList properties) {
    String themePackPathname = null;

    try {
      // With an empty themePackFilename the file is the temp directory itself, and extraction
      // fails.
      String themePackFilename = properties.getProperty("themePackFilename", ""); // Must be set for this to work.
      debug("about to extract themePack: " + themePackFilename);

      // Extract the theme pack into the temp directory.
      File themePackFile = new File(tempDirectory, themePackFilename);
      // The pack is extracted into the install temp directory and registered for deletion. A copy
      // in the system temp directory is then preferred if copying succeeds.
      if (getResourceAsFile(themePackFilename, themePackFile.getPath()) &&
          themePackFile.exists()) {
        themePackPathname = themePackFile.getPath();
        TempFiles.add(themePackPathname);
        debug("successfully extracted themePack: " + themePackPathname);

        // Copy the theme pack to the default temp directory and use the copy if that works.
        String destinationDir = getDefaultTempDirectory();
        if (destinationDir == null)
          destinationDir = tempDirectory;
        String tempThemePackFilename = TempThemePackFilename;
        // On Unix the copy gets a leading dot so it is hidden.
        if (OS.isUnix()) // a leading dot hides the file on Unix
          tempThemePackFilename = Dot + tempThemePackFilename;
        try {
          File tempThemePackFile = File.createTempFile(tempThemePackFilename, null, new File(destinationDir));
          FileSystem.copyFile(themePackPathname, tempThemePackFile.getPath());
          themePackPathname = tempThemePackFile.getPath();
        }
        catch (Exception fe) {
        }
      }
      else {
        debug("unable to extract themePack: " + themePackFilename);
      }
    }
    catch (Exception e) {
      debug("exception while trying to get themePackFile");
    }

    return themePackPathname;
  }

  /**
    Creates the panels and, for a silent installation, applies the silent configuration.
   */
  private final void configureInstaller(boolean silentInstall, String installDirectory, String extraParameters) {
    // Text extensions must be set before createPanel, because building the wizard can extract
    // files through the line-ending filter.
    setTextFileExtensions(); // set the text file extensions that allow text file endings to be changed to the current OS

    // Recorded before createPanel, so the wizard can read the requested mode while it is built.
    properties.setBooleanProperty("silentInstall", silentInstall);

    createPanel();

    // If it's in silent mode, update the properties from the config file.
    silentInstall = properties.getBooleanProperty("silentInstall", false);
    if (silentInstall) {
      // If no directory was passed in, use the application directory property.
      if (installDirectory == null || installDirectory.length() <= 0) {
        installDirectory = properties.getProperty("applicationDirectory", "");
      }
      File f = new File(installDirectory);
      // If it names an existing file, it is a silent configuration file; update the properties from it.
      if (!f.isDirectory() && f.exists()) {
        PropertyList configProperties = getSilentInstallDirectory(f);
        if (configProperties != null) {
          String dirName = configProperties.getProperty("applicationDirectory");
          if (dirName != null && dirName.length() > 0) {
            // The directory name from the file overrides anything the user specified.
            properties.setProperty("silentConfigFilename", installDirectory);
            logToInstaller("silentConfigFilename " + installDirectory);
            installDirectory = dirName;
            String installType = configProperties.getProperty("installType", "");
            if (installType != null && installType.length() > 0) {
              properties.setProperty("installType", installType);
              logToInstaller("installType " + installType);
            }
          }
          // If there was no application directory, this cannot be installed automatically.
          else {
            // A config file with no applicationDirectory cancels silent mode and exits.
            silentInstall = false;
            logToInstaller("no application directory property in " + installDirectory);
            exit();
          }
          // If we can do the automated install, update all properties from the config file
          // so they'll be used by the installer too.
          if (silentInstall) {
            // All config properties are merged into the installer properties, so every later step
            // sees them.
            properties.addProperties(configProperties.getProperties());
            logToInstaller("added silent properties to installer");
            Enumeration enumeration = configProperties.propertyNames();
            while (enumeration.hasMoreElements()) {
              String attribute = (String) enumeration.nextElement();
              String value = configProperties.getProperty(attribute);
              logToInstaller("  " + attribute + '=' + value);
              Thread.yield();
            }
          }
        }
        // If we couldn't read the config file, we cannot install it silently.
        else {
          silentInstall = false;
          logToInstaller("unable to read config file " + installDirectory);
          exit();
        }
      }
      if (silentInstall) {
        // applicationDirectory must be set before makeInstallerSilent, which enables silent mode
        // only when it is non-empty.
        properties.setProperty("applicationDirectory", installDirectory);
        makeInstallerSilent();
      }
    }
    else {
      properties.setBooleanProperty("silentInstall", silentInstall);
    }

    // Set the extra parameters, which may be custom to the app.
    if (extraParameters != null && extraParameters.length() > 0)
      properties.setProperty("extraParameters", extraParameters);
  }

  /**
    Returns the property list read from the silent configuration file, or null if it could
    not be read.
   */
  PropertyList getSilentInstallDirectory(File f) {
    // Returns null only when the file cannot be opened. If load throws, a partly filled list is
    // still returned.
    PropertyList configProperties = null;

    boolean ok = false;
    try {
      FileInputStream in = new FileInputStream(f);
      if (in != null) {
        configProperties = new PropertyList();
        configProperties.load(in);
        in.close();
      }
      else
        ok = false;
    }
    catch (Exception pe) {
      ok = false;
    }

    return configProperties;
  }

  /**
   Loads the text file extensions if any have been changed from the default.
   */
  void setTextFileExtensions() {
    String textFileExtensions = properties.getProperty("textFileExtensions");
    if (textFileExtensions != null)
      LineEndingInputFilter.setTextExtensions(textFileExtensions);
  }

  /**
   Creates the logo panel and the install wizard panel.
   */
  void createPanel() {
    int margin = UiUtilities.getDefaultMargin();
    EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);

    logToInstaller("Creating panels");

    installerPanel.setLayout(new BorderLayout());

    mainPanel = new JPanel();

    GridBagControl gc = new GridBagControl(mainPanel);

    GridBagConstraints wizConstraints = gc.getConstraints();
    // Only the wizard cell stretches. The logo keeps its natural size.
    wizConstraints.fill = GridBagConstraints.BOTH;
    wizConstraints.weightx = 1.0;
    wizConstraints.weighty = 1.0;
    // The compass names match in any case. Any other value places the logo to the west.
    String imagePosition = properties.getProperty("installImagePosition", "West");
    // Image first, separated from the wizard by a blank cell.
    if (!imagePosition.equalsIgnoreCase("North") && !imagePosition.equalsIgnoreCase("East") &&
        !imagePosition.equalsIgnoreCase("South")) {
      gc.add(createLogoPanel());
      gc.addBlankCell();
      gc.add(wizConstraints, createWizardBox());
    }
    // Image first, separated from the wizard by a blank row.
    else if (imagePosition.equalsIgnoreCase("North")) {
      gc.add(createLogoPanel());
      gc.addBlankRow();
      gc.add(wizConstraints, createWizardBox());
    }
    // Wizard first, separated from the image by a blank cell.
    else if (imagePosition.equalsIgnoreCase("East")) {
      gc.add(wizConstraints, createWizardBox());
      gc.addBlankCell();
      gc.add(createLogoPanel());
    }
    // Wizard first, separated from the image by a blank row.
    else if (imagePosition.equalsIgnoreCase("South")) {
      gc.add(wizConstraints, createWizardBox());
      gc.addBlankRow();
      gc.add(createLogoPanel());
    }

    // Surround the main panel with an empty margin.
    JPanel borderedPanel = new JPanel();
    borderedPanel.setLayout(new BorderLayout());
    borderedPanel.setBorder(emptyBorder);
    borderedPanel.add(mainPanel);

    installerPanel.add(borderedPanel);
  }

  /**
   Creates and returns the vertical box that contains the wizard panel.
   */
  Box createWizardBox() {
    wizardBox = Box.createVerticalBox();
    wizardPanel = new JPanel();
    wizardPanel.setLayout(new BorderLayout());
    wizardPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    logToInstaller("Instantiating wizard panels");
    installWizard = new InstallWizard(this, errorLog);
    installWizard.buildWizard();
    logToInstaller("Done instantiating and building wizard panels");
    wizardPanel.add(installWizard, BorderLayout.CENTER);
    wizardBox.add(wizardPanel);
    return wizardBox;
  }

  /**
   Creates and returns a panel that contains the logo.  If the logo can't be loaded, the
   panel holds an empty label.
   */
  JPanel createLogoPanel() {
    logoPanel = new JPanel();
    logoPanel.setLayout(new BorderLayout());

    // Get the image to be displayed from the control properties.  If it isn't set, use the default.
    String imageIconFilename = properties.getProperty("installImageFilename", "jexinst.jpg");
    if (imageIconFilename == null || imageIconFilename.length() <= 0)
      imageIconFilename = "jexinst.jpg";
    // Both separator styles are normalized before getName, so only the bare file name is used for
    // the lookup.
    imageIconFilename = imageIconFilename.replace('\\', File.separatorChar);
    imageIconFilename = imageIconFilename.replace('/', File.separatorChar);

    String imageFilename = "";
    File imageIconFile = new File(imageIconFilename);

    JLabel logo;
    ImageIcon logoIcon;
    try {
      imageFilename = imageIconFile.getName();
      logoIcon = getLogoIcon(imageFilename);
      logo = new JLabel(logoIcon);
    }
    catch (Exception e) {
      logoIcon = null;
      logToInstaller("Error: Unable to instantiate ImageIcon with " + imageFilename + ' ' + e);
      logo = new JLabel("");
    }

    logoPanel.add(logo, BorderLayout.CENTER);

    // Reserve the icon's size if there is a logo icon.
    if (logoIcon != null) {
      logToInstaller("Image width is " + logoIcon.getIconWidth());
      logToInstaller("Image height is " + logoIcon.getIconHeight());

      logoPanel.add(Box.createHorizontalStrut(logoIcon.getIconWidth()), BorderLayout.NORTH);
      logoPanel.add(Box.createVerticalStrut(logoIcon.getIconHeight()), BorderLayout.WEST);
    }

    return UiUtilities.addDoubleBevel(logoPanel, 1);
  }

  /**
   Starts the wizard.
   */
  public void start() {
    logToInstaller("Starting wizard");
    installWizard.start();
  }

  /**
   Closes the applet or application.
   */
  public void exit() {
    logToInstaller("Exiting");
    // The panel is hidden first, then the logs are stopped so they can be copied out of the temp
    // directory before it is deleted.
    installerPanel.setVisible(false);

    if (errorLog != null)
      errorLog.stopLogging();
    if (log != null)
      log.stopLogging();
    if (tempDirectory != null && startDirectory != null) {
      copyLogsToStartDir(tempDirectory, startDirectory);
    }

    if (installerPanel.getTopLevelAncestor() != null) {
      installerPanel.getTopLevelAncestor().setVisible(false);
    }

    // Temp files are deleted after the logs are copied, because the logs live in the temp
    // directory.
    deleteTemporaryFiles();

    if (isAppletVersion()) {
      // In applet mode, remove the downloaded installer jar.
      File f = new File("JExpressInstaller.jar");
      f.delete();
    }

    System.exit(0);
  }

  public PropertyList getPropertyList() {
    return properties;
  }

  public String getProperty(String attribute) {
    return getProperty(attribute, "");
  }

  public String getProperty(String attribute, String defaultValue) {
    return properties.getProperty(attribute, defaultValue);
  }

  public JPanel getInstallerPanel() {
    return installerPanel;
  }

  public JPanel getMainPanel() {
    return mainPanel;
  }

  public JPanel getLogoPanel() {
    return logoPanel;
  }

  public JPanel getWizardPanel() {
    return wizardPanel;
  }

  public Box getWizardBox() {
    return wizardBox;
  }

  public boolean makeInstallerSilent() {
    boolean silentInstall;

    silentInstall = false;

    // Silent mode requires a non-empty applicationDirectory. Otherwise the silentInstall property
    // is left as it was.
    String installDir = properties.getProperty("applicationDirectory");
    if (installDir != null && installDir.length() > 0) {
      silentInstall = true;

      // Put the install wizard into silent mode.
      installWizard.setSilent(silentInstall);

      // Force all following operations to assume a silent installation.
      properties.setBooleanProperty("silentInstall", silentInstall);

      logToInstaller("silent installation to " + installDir);
    }

    boolean quietInstall = properties.getBooleanProperty("silentInstall", false);
    logToInstaller("silent install "+ String.valueOf(quietInstall));

    return silentInstall;
  }

  /**
   Loads the property list for the application to be installed from the jex.control file.

   @param controlUrl the control url, stored in the loaded properties.
   @return true if successful.
   */
  private final boolean loadPropertyList(String controlUrl) {
    boolean ok = true;

    String oldApplicationDir = null;

    // set status message for general load properties command
    String oldStatus = getStatus();

    setStatus(getLocalizedString("LoadProperties"));
    try {
      InputStream in = getFileStream("jex.control");

      if (in != null) {
        try {
          logToInstaller("got properties stream");
          properties.load(in);
          logToInstaller("loaded properties stream");
          in.close();
        }
        catch (Exception e) {
          logError("Error loading control url");
          logToInstaller(e);
          ok = false;
        }
      }
      else { // Unable to get the control file stream
        logError("Unable to load control url");
        ok = false;
      }

      // Since we just overwrote the properties, but need the control url.
      properties.setProperty("controlUrl", controlUrl);

      if (oldApplicationDir != null) {
        properties.setProperty("oldApplicationDirectory", oldApplicationDir);
      }
    }
    catch (Exception pe) {
      logException(this, "Unable to load property list", pe);
      ok = false;
    }

    setStatus(oldStatus);

    return ok;
  }

  public boolean savePropertyList() {
    boolean ok;

    try {
      // Written to the current directory, not to the temp directory.
      FileOutputStream out = new FileOutputStream("jex.control");
      properties.save(out, "JExpress Installation Properties");
      out.close();
      ok = true;
    }
    catch (Exception e) {
      logException(this, "Unable to save options to jex.control", e);
      ok = false;
    }

    return ok;
  }

  private final ImageIcon getLogoIcon(String imageFilename) {
    ImageIcon logoIcon = null;

    // Extract it into the temp directory if possible, else load it as a class resource.
    File imageFile = new File(tempDirectory, imageFilename);
    if (getResourceAsFile(imageFilename, imageFile.getPath())) {
      logoIcon = new ImageIcon(imageFile.getPath());
    } else {
      logoIcon = new ImageIcon(getClass().getResource(imageFilename));
    }
    TempFiles.add(imageFile.getPath());
    TempFiles.add(imageFilename);

    return logoIcon;
  }

  public boolean passwordRequired() {
    boolean required = false;

    if (getProperty("installPasswordDigest", "").length() > 0)
      required = true;

    return required;
  }

  public boolean fileSpecified(String propertyName) {
    boolean found = false;

    if (getProperty(propertyName, "").length() > 0)
      found = true;

    return found;
  }

  public boolean multipleFileGroups() {
    // Only the text "true", in any case, gives true. A missing value gives false.
    Boolean enabled = new Boolean(getProperty("multipleFileGroups"));
    return enabled;
  }

  public boolean singleInstallType() {
    String value = getProperty("singleInstallType", "");
    Boolean result;
    // An empty value defaults to true here, unlike the other multiple-option flags.
    if (value != null && value.length() > 0)
      result = new Boolean(value);
    else
      result = new Boolean("true");
    return result;
  }

  public boolean multipleInstallTypes() {
    String value = getProperty("multipleInstallTypes", "");
    Boolean result;
    if (value != null && value.length() > 0)
      result = new Boolean(value);
    else
      result = new Boolean("false");
    return result;
  }

  public boolean multipleComponents() {
    String value = getProperty("multipleComponents", "");
    Boolean result;
    if (value != null && value.length() > 0)
      result = new Boolean(value);
    else
      result = new Boolean("false");
    return result;
  }

  public boolean isServlet() {
    Boolean servlet = new Boolean(getProperty("isServlet"));
    return servlet;
  }

  /**
   Returns the name of the program that created the distribution.
   */
  public String installerCreatedBy() {
    String installedBy = "JExpress Basic Wizard";
    String createdOn = installer.getProperty("packageCreated", "");
    // The edition is the text between the last "(**" and the last "**)" in packageCreated,
    // trimmed. For example, "built (** 2 **)" gives "2", which maps to the Builder name. Any other
    // value keeps the Basic Wizard default.
    if (!(createdOn.lastIndexOf("(**") == -1) && !(createdOn.lastIndexOf("**)") == -1)) {
      int startIndex = createdOn.lastIndexOf("(**");
      int endIndex = createdOn.lastIndexOf("**)");
      String edition = createdOn.substring(startIndex + "(**".length(), endIndex).trim();
      if (edition.equals(String.valueOf(1))) {
        installedBy = "JExpress Basic Wizard";
      }
      else if (edition.equals(String.valueOf(2))) {
        installedBy = "JExpress Builder";
      }
      else if (edition.equals(String.valueOf(3))) {
        installedBy = "JExpress Developer";
      }
    }

    // A trial copy is marked by the custom before-wizard class property starting with the
    // JExpressCustomClass name.
    if (trialCopy()) {
      installedBy = (installedBy + " (Unlicensed Copy)");
    }

    return installedBy;
  }

  /**
   * Attempts to copy a resource to a file of the same name.
   * Returns true if succesful.
   */
  public boolean getResourceAsFile(String filename) {
    return getResourceAsFile(filename, null);
  }

  /**
   * Attempts to copy a resource to the specified path.
   * Returns true if succesful.
   */
  public boolean getResourceAsFile(String filename, String pathname) {
    // A null pathname writes to the resource name relative to the current directory.
    if (pathname == null)
      pathname = filename;

    InputStream in = getResourceAsStream(filename);
    boolean found = false;
    if (in != null && getFile(pathname, in))
      found = true;
    boolean ok = found;

    if (in != null) {
      try { in.close(); }
      catch (IOException e) {
        logToInstaller(e);
      }
    }

    return ok;
  }

  /**
   Attempts to copy a file from a resource or the control url location to the local directory.
   Returns true if succesful.
   */
  public boolean getFile(String filename) {
    boolean ok = false;

    String oldStatus = getStatus();

    setStatus(getLocalizedString("Loading") + ' ' + filename + "...");

    try {
      InputStream in = null;
      in = getFileStream(filename);
      if (in != null) {
        ok = getFile(filename, in);
        in.close();
      }
    }
    catch (Exception e) {
      logException(this, "Unable to get file", e);
    }

    // On failure the loading message is left in the status line.
    if (ok)
      setStatus(oldStatus);

    return ok;
  }

  /**
   Attempts to copy a file from a stream to a file.
   Returns true if succesful.
   */
  public boolean getFile(String filename, InputStream in) {
    boolean ok = false;

    if (in != null) {
      String oldStatus = getStatus();

      setStatus(getLocalizedString("Loading") + ' ' + filename + "...");

      try {
        // Copies in 50000-byte chunks until read returns 0 or -1. Both streams are closed here, so
        // callers must not reuse the input stream.
        final int MaxBytes = 50000;
        byte[] buffer = new byte[MaxBytes];
        FileOutputStream out = new FileOutputStream(filename);

        // Write the stream to the local file.
        int bytesRead = in.read(buffer);
        while (bytesRead > 0) {
          out.write(buffer, 0, bytesRead);
          bytesRead = in.read(buffer);
          Thread.yield();
        }

        out.close();
        in.close();
        ok = true;
      }
      catch (Exception e) {
        logException(this, "Unable to get " + filename + " from inputStream", e);
      }

      if (ok)
        setStatus(oldStatus);

      else {
        String msg = "Unable to load " + filename;
        logToInstaller(msg);
        logError(msg);
        // Remove the bad file we left behind.
        File f = new File(filename);
        try {
          f.delete();
        }
        catch (Exception fe) {
        }
      }
    }
    else {
      // Callers must pass a non-null stream.
      throw new NullPointerException();
    }

    return ok;
  }

  /**
   Returns an InputStream for the specified file, looked up as a resource (unless running
   in applet mode) and otherwise relative to the control url.
   Returns null if the file cannot be found.

   @param filename the name of the file, relative to the control url.
   */
  public InputStream getFileStream(String filename) throws Exception {
    final int MaxAttempts = 5;
    boolean done = false;
    int attempts = 1;
    InputStream in = null;

    // set status message for general load file stream command
    String oldStatus = getStatus();

    setStatus(getLocalizedString("GettingStream") + ' ' + filename + "...");

    // Retries happen only on the generic exception path, up to MaxAttempts (5) tries. A missing
    // file or unknown host ends the loop at once. After the fifth failure the exception is
    // rethrown to the caller.
    while (!done) {
      // In applet mode the resource lookup is skipped, so files always come from the control URL.
      if (!isAppletVersion()) {
        // Look for filename as a resource.
        try {
          logToInstaller("getFileStream: getting resource as stream");
          InputStream fIn = getResourceAsStream(filename);
          if (fIn != null) {
            in = new LineEndingInputFilter(filename, fIn);
            done = true;
          }
        }
        catch (Exception e) {
          logException(this, "getFileStream: File not found: " + filename, e);
        }
      }

      // Try it as a file or url if it wasn't there as a resource.
      if (in == null || !done) {
        try {
          URL baseUrl = new URL(controlUrl);
          URL url = new URL(baseUrl, filename);

          logToInstaller("Getting file stream from url " + url);
          URLConnection connection = url.openConnection();
          connection.connect();
          InputStream uIn = connection.getInputStream();
          boolean FixZipBug = false;
          in = new LineEndingInputFilter(uIn, FixZipBug);
          done = true;
        }
        // Url points to a non-existent location.
        catch (FileNotFoundException fnfe) {
          logToInstaller(fnfe);
          setStatus(filename + ' ' + getLocalizedString("TryingAsResource"));
          // If it wasn't found on the server, load it as a resource.
          try {
            in = getResourceAsStream(filename);
          }
          catch (Exception e) {
            logException(this, "getFileStream: Resource not found: " + filename, e);
          }
          done = true;
        }
        // The web site doesn't exist.
        catch (UnknownHostException uhe) {
          String msg = "getFileStream: Host not found: " + controlUrl;
          logError(msg);
          done = true;
        }
        catch (Exception e) {
          String errorMsg = "getFileStream: filename: " + filename +
                            ", control url: " + controlUrl;
          logException(this, errorMsg, e);
          String msg;
          if (attempts < MaxAttempts) {
            attempts++;
            msg = getLocalizedString("TryingAgain") + filename;
          }
          else {
            done = true;
            msg = getLocalizedString("UnableToLoad") + filename;
          }
          setStatus(msg);
          msg += ": " + e;
          logError(msg);
          // The final failure is reported in the status line and error log before it is rethrown.
          if (done)
            throw e;
        }
      }

      Thread.yield();
    }

    // The previous status is restored on every non-throwing exit, including when the stream is
    // null.
    setStatus(oldStatus);

    StringBuffer buffer = new StringBuffer("getFileStream: success: ");
    boolean hasStream = false;
    if (in != null) {
      hasStream = true;
    }
    logToInstaller(buffer.append(hasStream).toString());

    return in;
  }

  /**
  * On Java 1.0 and 1.1, copies swingall.jar from the classpath into the Java lib dir,
  * or the application directory if that fails.
  * @see JRE#setSwingPath
  */
  public void copySwing() {
    try {
      String swingPathname = "swingall.jar";
      File toDir = new File(JRE.getJavaHome(), "lib");
      String version = System.getProperty("java.version");
      // Only Java 1.0 and 1.1 need Swing copied in. Other versions do nothing.
      if (version.startsWith("1.1") || version.startsWith("1.0")) {
        // Search the classpath entries for the Swing jar.
        String classpath = System.getProperty("java.class.path", "");

        Enumeration path = new PathEnumeration(classpath);
        File fromFile = new File(swingPathname);
        boolean found = false;
        while (path.hasMoreElements() && !found) {
          String p = (String)path.nextElement();
          found = p.endsWith("swingall.jar");
          if (found)
            swingPathname = p;
          Thread.yield();
        }

        if (found) {
          // We need the actual file to exist.
          fromFile = new File(swingPathname);
          if (fromFile.exists()) {
            logToInstaller("about to copy swingall.jar (JVM version " + version + ')');
            try {
              if (toDir.isDirectory()) {
                copySwingToDir(fromFile, toDir);
              }
            } catch (Exception e) {
              String dirName = properties.getProperty("applicationDirectory");
              if (dirName != null) {
                toDir = new File(dirName);
                if (toDir.isDirectory())
                  copySwingToDir(fromFile, toDir);
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      logException(this, "Unable to copy Swing", e);
    }
  }

  // If this fails, it throws an exception to signal that we tried.
  void copySwingToDir(File fromFile, File toDir) throws Exception {
    File toFile = new File(toDir, fromFile.getName());
    // Skipped when source and target are the same file. An existing jar is renamed to swingall.bak
    // before it is overwritten.
    if (!theSameFile(fromFile, toFile)) {
      if (toFile.exists()) {
        File backupFile = new File(toDir, "swingall.bak");
        toFile.renameTo(backupFile);
      }
      FileSystem.copyFile(fromFile, toDir);
      JRE.setSwingPath(toFile.getPath());
    }
  }

  /**
   Returns true if the installer is running as an applet.
   */
  public boolean isAppletVersion() {
    return appletVersion;
  }

  public void setStatus(String msg) {
    if (status != null) {
      UiUtilities.update(status, msg);
    }
    logToInstaller(msg);
  }

  public String getStatus() {
    String s = "";
    if (status != null)
      s = status.getText();
    return s;
  }

  String oppositeBorder(String position) {
    String opposite;

    if (position.equalsIgnoreCase("North"))
      opposite = "South";
    else if (position.equalsIgnoreCase("South"))
      opposite = "North";
    else if (position.equalsIgnoreCase("East"))
      opposite = "West";
    else
      opposite = "East";

    return opposite;
  }

  /**
   Returns the user's classpath as set in the control properties.
   Converts any path separators so they are
   correct for the current OS.
   */
  public String getUserClasspath() {
    String classpath = getProperty("installUserClasspath", "");

    // Change any path separators so they are correct for the current OS.
    classpath = classpath.replace(':', File.pathSeparatorChar);
    classpath = classpath.replace(';', File.pathSeparatorChar);
    // After ':' and ';' have become the OS path separator, any '|' becomes ':', so '|' is how the
    // control file writes a literal colon that must survive, such as a Windows drive letter. For
    // example, "C|\lib\a.jar;b.jar" on Windows becomes "C:\lib\a.jar;b.jar".
    classpath = classpath.replace('|', ':');

    return classpath;
  }

  public boolean installingFromWeb() {
    boolean result = false;
    if ((controlUrl.startsWith("http:")) || (controlUrl.startsWith("https:")))
      result = true;
    return result;
  }

  public void displayText(String text) {
  }

  public URL getResource(String name) {
    URL url = LangUtilities.getResource(name);
    if (url == null) {
      logToInstaller(LangUtilities.getLastException());
    }
    return url;
  }

  public InputStream getResourceAsStream(String name) {
    InputStream in = DataFinder.getStream(name);
    if (in == null)
       in = LangUtilities.getResourceAsStream(name);
    if (in == null)
      logToInstaller(LangUtilities.getLastException());
    return in;
  }

  public boolean extractFile(String filename) {
    File f = TempFiles.getFile(filename);
    // An already extracted file is reused without copying it again.
    boolean ok = f.exists();
    if (!ok)
      ok = getResourceAsFile(filename, f.getPath());
    return ok;
  }

  public boolean showInstallButton() {
    // The wizard's answer overrides the cached value whenever the wizard exists.
    if (installWizard != null)
      showInstallNowButton = installWizard.showInstallButton();
    return showInstallNowButton;
  }

  public void logToInstaller(String msg) {
    if (log != null) {
      log.write(msg);
      log.flush();
    }
    debug(msg);
  }

  public void logToInstaller(Throwable t) {
    if (t != null) {
      if (log != null) {
        log.write(t);
        log.flush();
      }
      debug(t);
    }
  }

  public void logException(Object o, String msg, Throwable t) {
    if (errorLog != null) {
      errorLog.write(t);
      errorLog.flush();
    }
    if (msg != null)
      logError(msg);
  }

  /**
   Reads the native.properties file if it exists, and copies its settings to the properties.
   */
  void getNativeJvmSettings() {
    File f = new File("native.properties");
    if (f.exists()) {
      startedByNativeInstaller = true;

      try {
        PropertyList nativeProperties = new PropertyList();

        FileInputStream in = new FileInputStream("native.properties");
        if (in != null) {
          nativeProperties.load(in);
          in.close();

          String nativeJvmHomeDir = nativeProperties.getProperty("nativeJvmHomeDir", "");
          nativeJvmHomeDir = nativeJvmHomeDir.replace('/', File.separatorChar);
          properties.setProperty("nativeJvmHomeDir", nativeJvmHomeDir);

          properties.setBooleanProperty("nativeJvmInstalled", nativeProperties.getBooleanProperty("nativeJvmInstalled", false));
          properties.setBooleanProperty("nativeJvmInstalledInTemp", nativeProperties.getBooleanProperty("nativeJvmInstalledInTemp", false));
          properties.setBooleanProperty("configureWinRegistry", nativeProperties.getBooleanProperty("configureWinRegistry", true));

          String predefinedJvmHomeDir = properties.getProperty("predefinedJvmInstallDir", "");
          predefinedJvmHomeDir = predefinedJvmHomeDir.replace('/', File.separatorChar);
        }
      }
      catch (Exception pe) {
      }
    }
  }

  /**
   Copy the logs we created into the start dir, for record-keeping.
   */
  void copyLogsToStartDir(String tempDirName, String startDirName) {
    // Nothing is copied when the temp and start directories are the same, since the logs are
    // already there.
    if (tempDirName == null || tempDirName.length() <= 0 || startDirName.equals(tempDirName))
      return;

    // Use the HOME directory for the log files if the original start directory is write protected.
    if (isDirWriteProtected(startDirName)) {
      String userHomeDir = System.getProperty("user.home", "");
      if (userHomeDir.length() > 0) {
        if (!isDirWriteProtected(userHomeDir)) {
          startDirName = userHomeDir;
        }
      }
    }

    // Copy the logs to the original starting dir.
    File startDir = new File(startDirName);
    File tempDir = new File(tempDirName);
    String[] filenames = tempDir.list();
    for (int fileIndex = 0; fileIndex < filenames.length; fileIndex++) {
      String filename = filenames[fileIndex];
      // jinstall.log is excluded from copying in both directions.
      if (filename.endsWith(".log") && !filename.equals("jinstall.log")) {
        File fromFile = new File(tempDir, filename);
        File toFile = new File(startDir, filename);
        try {
          FileSystem.copyFile(fromFile, toFile);
          // Remove the copied log from the temp dir.
          fromFile.delete();
        }
        // The directory may be write protected.
        catch (Exception e) {
          // Only a failure to copy errors.log is shown to the user. Other copy failures are
          // silent.
          if (filename.equalsIgnoreCase("errors.log")) {
            String[] warnings = { getLocalizedString("UnableToSaveLogs"),
                                  getLocalizedString("UseWritableDrive") };
            UiUtilities.note(warnings, getLocalizedString("Ok"));
          }
        }
        Thread.yield();
      }
    }
  }

  void copyLogsToTempDir(String tempDirName, String startDirName) {
    if (tempDirName == null || tempDirName.length() <= 0 || startDirName.equals(tempDirName))
      return;

    // Copy the logs to the temp dir.
    File startDir = new File(startDirName);
    File tempDir = new File(tempDirName);
    String[] filenames = startDir.list();
    for (int fileIndex = 0; fileIndex < filenames.length; fileIndex++) {
      String filename = filenames[fileIndex];
      if (filename.endsWith(".log") && !filename.equals("jinstall.log")) {
        File fromFile = new File(startDir, filename);
        File toFile = new File(tempDir, filename);
        try {
          FileSystem.copyFile(fromFile, toFile);
        }
        catch (Exception e) {
          logException(this, "Unable to copy log files", e);
        }
        Thread.yield();
      }
    }
  }

  /**
   Returns true if a file in the specified directory cannot be created.
   */
  boolean isDirWriteProtected(String dir) {
    boolean writeProtected = false;

    File f = new File(dir, "__jextest.zos");
    try {
      // The installer writes with the FileOutputStream class, so that's what we have to test.
      FileOutputStream o = new FileOutputStream(f.getPath());
      PrintWriter pWriter = new PrintWriter(o);
      pWriter.println("ok");
      pWriter.close();
      o.close();
      writeProtected = (!f.exists());
      // We created a file, so delete it.
      f.delete();
    }
    catch (Exception e) {
      writeProtected = true;
      logException(this, dir + " is write protected?", e);
    }

    return writeProtected;
  }

  /**
   Returns the directory named in startdir.txt, if it exists and names one.  Otherwise
   returns the user.dir directory.
   */
  String getStartDirectory() {
    String startDirectory = System.getProperty("user.dir", ".");

    // The native installer may record its start directory in startdir.txt.
    File f = new File("startdir.txt");
    if (f.exists()) {
      try {
        BufferedReader in = new BufferedReader(new FileReader(f));
        // Only the first line is read. An empty or missing line falls back to user.dir.
        startDirectory = in.readLine();
        in.close();
        if (startDirectory == null || startDirectory.length() <= 0)
          startDirectory = System.getProperty("user.dir", ".");
      }
      catch (Exception e) {
      }
    }

    return startDirectory;
  }

  /**
   Get the temp directory.

   @return the temp directory to write data out to
   */
  public String getTempDirectory() {
    // Protect against a null pointer.
    if (tempDirectory == null)
      tempDirectory = "";

    return tempDirectory;
  }

  /**
   Creates the temp dir and makes it the default directory for temp files.
   */
  private final String createTempDirectory(String startDir) {
    String tempDir = System.getProperty("user.home", ".");

    // Only create a temp subdirectory if we are running in the start directory.
    String currentDir = System.getProperty("user.dir", ".");
    // A temp subdirectory is created only when the current directory is the start directory.
    // Otherwise the current directory itself is used for temp files.
    if (currentDir.equals(startDir)) {

      // Try the system temp directory first, so that we don't pollute the user's directories.
      tempDir = null;
      String dirName = getDefaultTempDirectory();
      if (dirName != null)
        tempDir = createTempSubdirectory(dirName);
      if (tempDir == null) {
        dirName = System.getProperty("user.home");
        tempDir = createTempSubdirectory(dirName);
      }
      if (tempDir == null) {
        dirName = System.getProperty("java.home");
        tempDir = createTempSubdirectory(dirName);
      }
      // Finally, try temp files in the current directory.
      if (tempDir == null) {
        // This can fail if the current directory can't be written, so we
        // first test to see if we can write a file.
        File f = new File(currentDir, "___testjex.txt");
        try {
          FileOutputStream o = new FileOutputStream(f);
          o.write(0);
          o.close();
          tempDir = currentDir;
          f.delete();
        }
        catch (Exception e) {
          // No writeable temp dir could be found.
        }
      }

      // A directory created elsewhere is registered for deletion on exit. The current directory is
      // never registered, so it is never removed.
      if (tempDir != null && !tempDir.equals(currentDir)) {
        TempFiles.add(tempDir);
      }
      else
        tempDir = currentDir;

    }
    else {
      tempDir = currentDir;
    }

    // Every later TempFiles call with no explicit directory resolves against this one.
    TempFiles.setDefaultDirectory(tempDir);
    return tempDir;
  }

  /**
   Returns the directory to put the temp directory in, or null if none was found.
   */
  String getDefaultTempDirectory() {
    String defaultTempDir = null;

    // On Unix the first existing directory among /tmp, /temp, /usr/tmp and /usr/temp is used. On
    // Windows it is user.home/temp, then user.home/tmp. Other systems get null.
    if (OS.isUnix()) {
      defaultTempDir = "/tmp";
      if (!directoryOk(defaultTempDir))
        defaultTempDir = "/temp";
      if (!directoryOk(defaultTempDir))
        defaultTempDir = "/usr/tmp";
      if (!directoryOk(defaultTempDir))
        defaultTempDir = "/usr/temp";
      if (!directoryOk(defaultTempDir))
        defaultTempDir = null; // give up for now
    }
    else if (OS.isWindows()) {
      File dir = new File(System.getProperty("user.home"), "temp");
      if (directoryOk(dir))
        defaultTempDir = dir.getPath();
      else {
        dir = new File(System.getProperty("user.home"), "tmp");
        if (directoryOk(dir))
          defaultTempDir = dir.getPath();
        else
          defaultTempDir = null;
      }
    }

    return defaultTempDir;
  }

  boolean directoryOk(String dirname) {
    boolean dirOk = false;

    if (dirname != null && dirname.length() > 0) {
      File f = new File(dirname);
      dirOk = directoryOk(f);
    }

    return dirOk;
  }

  boolean directoryOk(File dir) {
    boolean dirOk;
    if (dir.exists() && dir.isDirectory())
      dirOk = true;
    else
      dirOk = false;
    return dirOk;
  }

  /**
   Creates a temp subdirectory, if possible, and returns its name, or null if couldn't.
   */
  String createTempSubdirectory(String parentDir) {
    String tempDir = null;

    boolean ok = false;

    if (parentDir != null) {
      int i = 1;
      // Tries the names tmpjex1 through tmpjex49 and stops at the first one that can be created.
      // Returns null when all 49 fail or parentDir is null.
      while (!ok && i < 50) {
        File dir = new File(parentDir, "tmpjex"+String.valueOf(i));
        // Try to remove the temp dir if it exists.
        dir.delete();
        // If that failed, remove the theme pack copy and try again.
        if (dir.exists()) {
          // This path is relative to the current directory, not to parentDir. After deleting it,
          // the directory delete is retried once.
          File f = new File(TempThemePackFilename);
          if (f.exists()) {
            f.delete();
            dir.delete();
          }
        }
        if (!dir.exists()) {
          if (dir.mkdir()) {
            createdTempDir = true;
            ok = true;

            try {
              tempDir = dir.getCanonicalPath();
            }
            catch (Exception e) {
              tempDir = dir.getPath();
            }
          }
        }
        i++;
        Thread.yield();
      }
    }

    return tempDir;
  }

  void deleteTemporaryFiles() {
    // Register the files unarchived into the temp directory for deletion.
    if (createdTempDir)
      JarFile.addUnarchiveToTempFiles(tempDirectory);

    TempFiles.delete();

    // Delete the temp directory if we created it.
    if (createdTempDir) {
      // The directory is removed only if it ended up empty.
      File f = new File(tempDirectory); // only removed if directory is empty
      if (f != null)
        f.delete();
    }
  }

  private final boolean trialCopy() {
    String command = getProperty("customBeforeInstallWizardPanelClass", "");
    return (command.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass"));
  }

  /**
  * Returns true if they're the same file.
  */
  boolean theSameFile(File f1, File f2) {
    boolean same = false;
    try {
      boolean sameFile = false;
      // Returns false if either file does not exist or canonicalization fails.
      if (f1.exists() && f2.exists())
        if (f1.getCanonicalPath().equals(f2.getCanonicalPath()))
          sameFile = true;
      same = sameFile;
    }
    catch (Exception e) {
      logToInstaller(e);
    }

    return same;
  }

  /**
   Sets the background color for the panels when we're not using the
   default color.
   */
  public void setBackgroundColor(Color color) {
    // The wizard panel and box must already exist; createPanel must have run.
    UiUtilities.setBackgroundColor(installerPanel, color);
    UiUtilities.setBackgroundColor(mainPanel, color);
    UiUtilities.setBackgroundColor(wizardPanel, color);
    UiUtilities.setBackgroundColor(wizardBox, color);

    installWizard.setCustomBackgroundColor(color);
  }

  void debug(String text) {
  }

  void debug(Throwable t) {
  }

  void debugShowStream(InputStream ins) {
  }

  void logError(String msg) {
    if (errorLog != null)
      errorLog.write("Error: " + msg);
    debug(msg);
  }

  public LocaleTranslator getCurrentLocale() {
    return locale;
  }

  /**
   Returns the string for the key in the current language.
   */
  public String getLocalizedString(String key) {
    return locale.getString(key);
  }

  public String getLanguage() {
    return locale.getLanguage();
  }

  public JExpressInstaller(String controlUrl, boolean appletVersion,
  boolean silentInstall, String installDirectory, String extraParameters) {
    try {
      // The static singleton is set before anything else, so getInstaller works for code called
      // during construction, including the wizard and the logs.
      installer = this;

      this.controlUrl = controlUrl;
      this.appletVersion = appletVersion;

      installerPanel = new JPanel();

      // Everything below runs only if the default look and feel could be set. Otherwise the
      // installer exits immediately.
      if (UiUtilities.setLookAndFeel()) {
        // Remove any leftover semaphore file.
        File nativeSemaphoreFile = new File("__jexshow.sem");
        nativeSemaphoreFile.delete();

        // The start directory must be known before the temp directory is chosen, because
        // createTempDirectory compares it with user.dir.
        startDirectory = getStartDirectory();
        tempDirectory = createTempDirectory(startDirectory);

        // Buffer log output and keep the logs in the temp directory.
        Log.setAlwaysFlush(false);
        Log.setUseTempDirectory(true);

        // Logs from an earlier run are copied into the temp directory before the new Log objects
        // are created. The logs then write into the temp directory, per setUseTempDirectory.
        copyLogsToTempDir(tempDirectory, startDirectory);

        log = new Log("installer");
        errorLog = new Log("errors");
        errorLog.setStatusDisplay(this);
        errorLog.setLogging(true);
        log.setStatusDisplay(this);

        // Tell DataFinder which directory to look in.
        if (tempDirectory != null && tempDirectory.length() > 0) {
          // DataFinder searches the temp directory when one exists and the start directory
          // otherwise. getResourceAsStream consults DataFinder before class resources.
          DataFinder.addDirectory(tempDirectory);
          logToInstaller("added temp dir: " + tempDirectory + " to DataFinder");
        }
        else {
          DataFinder.addDirectory(startDirectory);
          logToInstaller("added start dir: " + startDirectory + " to DataFinder");
        }
        logToInstaller("classpath " + System.getProperty("java.class.path", ""));

        // The locale must exist before configureProperties, which sets its default language.
        locale = new LocaleTranslator(".resources");
        logToInstaller("inited LocaleTranslator");

        // Get the customized property list; abort if we can't get it.
        if (this.controlUrl != null) {
          if (configureProperties(this.controlUrl)) {
            // Notify the native installer that the wizard started.
            if (startedByNativeInstaller) {
              try {
                // The semaphore file holds a copy of the loaded properties and is written to the
                // current directory.
                FileOutputStream out = new FileOutputStream(WizardStartedFilename);
                properties.save(out, "JExpress Wizard started");
                out.close();
              }
              catch (Exception e) {
                logException(this, "Unable to notify native installer that wizard started", e);
              }
            }
          }
          else {
            String[] messages = {"Unable to load properties for installer.",
                                 "Try restarting installer"};
            logError(messages[0] + ' ' + this.controlUrl);
            UiUtilities.note(messages);
            copyLogsToStartDir(tempDirectory, startDirectory);
            exit();
          }
        }
        else {
          JOptionPane.showMessageDialog(installerPanel, getLocalizedString("Usage"));
          logError("No control url");
          exit();
        }
        logToInstaller("Control url: " + this.controlUrl);

        if (this.appletVersion) {
          logToInstaller("Applet version");
        }
        else {
          logToInstaller("App version");
        }

        // Create the panels and init the wizard.
        configureInstaller(silentInstall, installDirectory, extraParameters);
      }
      else
        exit();
    }
    catch (Throwable e) {
      // A missing class is reported through AWT, because Swing itself may be the missing class.
      // Other failures go only to the error log.
      if (e instanceof NoClassDefFoundError) {
        UiUtilities.awtNoteError("Missing class " + e.getMessage());
      }
      else {
        logException(this, "Unable to instantiate", e);
      }
    }
  }

}
