/*
 * Removes an installed program with a small Swing progress window. main takes an instructions path
 * from the command line, and the constructor reads that tab-separated file into Command objects,
 * asks the user to confirm, builds the frame and starts a worker thread. The worker runs the
 * commands in file order. Internal ones delete manifest-listed files, trees, single files, empty
 * directories or property storage; any other command is run as an external process. Empty folders
 * under installDir are then pruned. programName and installDir are filled while parsing, and the
 * progress bar, status label and Finished button are shared between setup and the worker.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressStatusLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.runtime.Exec;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.util.PropertyStore;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Remove a program and update the system registry, if needed.
 */
public class JUninstall extends JFrame
  implements JExpressConstants, Runnable {

  final boolean debug = false;

  final int Margin = 20;

  /**
   * Created in the constructor only after Log.setUseTempDirectory(true), so the log file follows
   * the temp-directory settings.
   */
  Log uninstallLog;

  //fields
  String programName = "";
  /**
   * Empty means unknown, and then uninstall() skips all final directory cleanup. It is set by the
   * first install-dir command's argument, or to user.dir if an earlier line contains the app-dir
   * variable.
   */
  String installDir = "";
  String instructionsFilename;
  String[] programArgs;

  /**
   * Holds the result of uninstall(). deleteManifestFiles may clear it before that result is
   * assigned, which suppresses its "all files deleted" status.
   */
  boolean ok = true;
  JarManifest localManifest;

  Thread programThread;
  LocaleTranslator locale;

  /**
   * Command objects in instruction-file order, filled by parseCommands and consumed by uninstall.
   */
  Vector commands;
  JLabel action;
  JLabel status;
  JButton finishedButton;
  JProgressBar summaryProgressBar;
  /**
   * Points at summaryProgressBar after the first startAutoProgress. While it is still null,
   * stopAutoProgress does nothing.
   */
  AutoProgressBar autoProgress = null;
  /**
   * True only while deleteManifestFiles runs, so displaySummaryProgress advances the bar only once
   * per manifest entry.
   */
  boolean summaryProgressCountUpdates;
  int summaryProgressCount;
  /**
   * Set to the manifest entry count. It stays 0 if no manifest is processed, and the final update
   * in uninstallProgram uses it.
   */
  int maxProgress;

  public JUninstall (String instructionsPath, String[] args) {
    // temp directory must be set before any temp files are created
    TempFiles.setDefaultDirectory(System.getProperty("java.io.tmpdir"));
    // tell the logger to use the temp directory properties
    Log.setUseTempDirectory(true);
    // The temp directory and log setup above must come first so that later steps, including
    // parsing, can log.
    uninstallLog = new Log("JUninstall.log");

    locale = new LocaleTranslator(".resources");
    commands = new Vector();

    // Surrounding whitespace is trimmed so a padded command-line argument still opens the file.
    instructionsFilename = instructionsPath.trim();
    log("Instructions in " + instructionsFilename);

    //must do this before creating application components
    UiUtilities.setLookAndFeel();

    // Short-circuit order matters: the user is asked only after parsing succeeds, so a title read
    // from the file can appear in the question. A parse failure or a "No" answer both exit.
    if (parseCommands() && readyToUninstall()) {
      createPanels();
      setTitle("JExpress Uninstaller");

      // The frame is shown before the worker starts, so progress updates reach a visible window.
      show();
      // The worker thread runs uninstallProgram while the constructor returns.
      new Thread(this).start();
    } else {
      // Exits with status 0 even after a parse error.
      exit();
    }
  }

  public void run() {
    // wait until after frame is shown to actually start doing it
    uninstallProgram();
  };

  /**
   * Builds the confirmation question. With programName "Foo", an UninstallNow1 text of "Remove"
   * and an UninstallNow2 text of "now", the question reads "Remove Foo now?". If UninstallNow2 is
   * null or empty, no extra space is added before the "?".
   */
  boolean readyToUninstall() {
    String suffix = "";
    String s = getLocalizedString("UninstallNow2");
    if (s != null && s.length() > 0) {
      suffix = " " + s;
    }
    String message = getLocalizedString("UninstallNow1") + " " + programName + suffix + "?";
    return UiUtilities.ask(message, getLocalizedString("Question"),
                       getLocalizedString("Yes"), getLocalizedString("No"));
  }

  void createPanels() {
    int margin = 20;
    EmptyBorder dialogBorder = new EmptyBorder(margin, margin, margin, margin);

    Container content = getContentPane();
    content.setLayout(new BorderLayout());

    // set the constraints for those who just use the panel to place gui
    GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
    // These constraints stretch the progress panel horizontally with weight 1, so the bar spans
    // the dialog width.
    GridBagConstraints epc = GridBagControl.getDefaultConstraints();
    epc.weightx = 1;
    epc.fill = GridBagConstraints.HORIZONTAL;
    GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

    JPanel panel = new JPanel();
    GridBagControl gbc = new GridBagControl(panel);

    gbc.addVerticalSpace();
    gbc.addVerticalSpace();

    JPanel noticesPanel = createNoticesPanel();
    gbc.addCentered(noticesPanel);
    gbc.addVerticalSpace();

    JPanel progressPanel = createProgressPanel();
    gbc.endRow(epc, progressPanel);

    finishedButton = new JButton(getLocalizedString("FinishedButton"));
    // Disabled until uninstallProgram finishes, so the window cannot be dismissed through the
    // button mid-run.
    finishedButton.setEnabled(false);
    gbc.addCentered(finishedButton);
    gbc.addVerticalSpace();

    gbc.addVerticalSpace();
    gbc.addVerticalSpace();

    JPanel copyrightPanel = createCopyrightPanel();
    gbc.addCentered(copyrightPanel);
    gbc.addVerticalSpace();

    content.add(panel, BorderLayout.CENTER);

    // listen for finishedButton to be clicked
    JUninstallAction a =  new JUninstallAction();
    finishedButton.addActionListener(a);

    JExpressStatusLog statusLog = new JExpressStatusLog("Uninstalling " + programName);

    // pack() fixes the frame size before centering, because centering uses that size.
    pack();
    UiUtilities.centerOnScreen(this);

    // The status label exists by now, so this message is both shown and logged.
    setStatus(getLocalizedString("PreparingToUninstall") + " " + programName);
  }

  JPanel createNoticesPanel() {
    JPanel noticesPanel = new JPanel(new BorderLayout());

    // Five spaces of padding on each side widen the label and therefore the packed frame.
    String s = "     " + getLocalizedString("Uninstalling") + " " + programName + "     ";
    action = new JLabel(s, SwingConstants.CENTER);
    action.setFont(new Font("Dialog", Font.BOLD, 12));
    noticesPanel.add(action, BorderLayout.NORTH);

    JLabel none = new JLabel("");
    noticesPanel.add(none);

    return (noticesPanel);
  }

  JPanel createCopyrightPanel() {
    JPanel copyrightPanel = new JPanel(new BorderLayout());

    Font plainDialogFont = new Font("Dialog", Font.PLAIN, 10);

    // create the copyright label
    JLabel copyrightLabel =
      new JLabel("Copyright (c) 1997-2000 Example Software, Inc.", SwingConstants.CENTER);
    copyrightLabel.setFont(plainDialogFont);
    JPanel copyrightLabelPanel = createLabelPanel(copyrightLabel);
    copyrightPanel.add(copyrightLabelPanel, BorderLayout.NORTH);

    JLabel rightsLabel = new JLabel(getLocalizedString("RightsReserved"), SwingConstants.CENTER);
    rightsLabel.setFont(plainDialogFont);
    JPanel rightsLabelPanel = createLabelPanel(rightsLabel);
    copyrightPanel.add(rightsLabelPanel, BorderLayout.SOUTH);

    return (copyrightPanel);
  }

  JPanel createProgressPanel() {
    int margin = 25;
    EmptyBorder gridBorder = new EmptyBorder(margin, margin, margin, margin);

    JPanel progressPanel = new JPanel(new BorderLayout());
    progressPanel.setBorder(gridBorder);
    // Replaces the BorderLayout with a 2x1 grid. GridLayout ignores the CENTER constraint below,
    // so components fill rows in add order: the bar on top, the status label underneath.
    progressPanel.setLayout(new GridLayout(2, 1)); // 2 rows, 1 col

    // Created as an AutoProgressBar so that startAutoProgress can later cast the field back and
    // animate it.
    summaryProgressBar = new AutoProgressBar();
    progressPanel.add(summaryProgressBar, BorderLayout.CENTER);

    status = new JLabel("");
    progressPanel.add(status);

    return (progressPanel);
  }

  JPanel createLabel(String s) {
    JLabel label = new JLabel(s, SwingConstants.CENTER);
    JPanel labelPanel = createLabelPanel(label);
    return (labelPanel);
  }

  /**
   * A single-cell grid makes the label fill the panel's width, so its centered alignment takes
   * effect.
   */
  JPanel createLabelPanel(JLabel label) {
    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new GridLayout(1, 1));
    labelPanel.add(label);
    return (labelPanel);
  }

  /*
  Methods that parse the instructions file
  and uninstall the program.
  */

  // run in separate thread
  public void uninstallProgram() {
    // Runs on the worker thread started by the constructor. The result replaces any value ok had
    // before.
    ok = uninstall();

    // fill the progress bar after all done
    UiUtilities.update(summaryProgressBar, maxProgress);
    finishedButton.setEnabled(true);
    if (ok) {
      log("Program uninstalled");
      String s = getLocalizedString("Done");
      setAction(s);
    } else {
      String s = getLocalizedString("UnableToUninstall");
      setAction(s);
      new JExpressStatusLog("JUninstall: " + s);
    }
  }

  void exit() {
    setVisible(false);
    System.exit(0);
  }



  /**
   * Reads the instructions line by line. The first token of each line is the command name and the
   * remaining tab-separated tokens are its arguments. Parsing stops at the first bad line, and the
   * method returns false on any failure so the constructor exits.
   */
  boolean parseCommands () {
    //read the program control file
    boolean parsingCommandsWasSuccessful = true;
    String statusString = getLocalizedString("ParsingCommands");
    setStatus(statusString);
    BufferedReader controlFile = null;

    try {
      controlFile = new BufferedReader(new FileReader(instructionsFilename));

      try {
        String line = controlFile.readLine();
        while (parsingCommandsWasSuccessful && line != null) {
          // the installer records its folders as [$AppDir] and the like; the uninstaller runs in the install folder
          if (line.indexOf(AppDirVariable) != -1 && installDir.length() <= 0) {
            installDir = System.getProperty("user.dir");
          }
          // Placeholders become this JVM's paths. For example, with user.home "/home/u", the line
          // "cmd\t[$UserHomeDir]/a.cfg" becomes "cmd\t/home/u/a.cfg".
          line = line.replace(AppDirVariable, System.getProperty("user.dir")).replace("[$JavaHomeDir]", System.getProperty("java.home")).replace("[$UserHomeDir]", System.getProperty("user.home"));
          // StringTokenizer skips empty tokens, so repeated tabs add no empty arguments. A blank
          // or tab-only line yields no tokens and takes the else branch, which ends parsing with
          // an error.
          StringTokenizer tokenizer = new StringTokenizer(line, "\t");

          if (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken();
            Vector args = new Vector();

            while (tokenizer.hasMoreTokens()) {
              String parameter = tokenizer.nextToken();
              args.addElement(parameter);
            }

            // create the command
            try {
              // record first title command found, unless program title has been overriden
              if (name.equalsIgnoreCase(TitleCommand) && args.size() > 0) {
                if (programName.length() <= 0) {
                  programName = (String)args.firstElement();
                }
              } else if (name.equalsIgnoreCase(InstallDirCommand) && args.size() > 0) {
                if (installDir.length() <= 0) {
                  installDir = (String)args.firstElement();
                }
              }
              // Any exception in this block is reported along with the offending line and stops
              // the loop.
              Command command = new Command(name, args);
              commands.addElement(command);
            } catch (Exception ex) {
              String s = getLocalizedString("BadCommand") + " \"" + line + "\": " + ex;
              UiUtilities.note(s, getLocalizedString("Ok"));
              parsingCommandsWasSuccessful = false;
            }
          } else {
            String s = getLocalizedString("BadCommandInFile") + " " + instructionsFilename;
            UiUtilities.note(s, getLocalizedString("Ok"));
            parsingCommandsWasSuccessful = false;
          }

          line = controlFile.readLine();
          Thread.yield();
        } // while not done
      } catch (IOException e) {
        String s = getLocalizedString("ErrorReadingFile") + " " + instructionsFilename;
        UiUtilities.note(s, getLocalizedString("Ok"));
        parsingCommandsWasSuccessful = false;
      }
      // Also reached after a read error. If close throws, the outer handler reports it as a
      // missing instructions file, the same message used when the FileReader cannot open the file.
      controlFile.close();
    } catch (Exception ex) {
      String s = getLocalizedString("NoInstructionsFile") + " " + instructionsFilename;
      UiUtilities.note(s, getLocalizedString("Ok"));
      parsingCommandsWasSuccessful = false;
    }

    return (parsingCommandsWasSuccessful);
  }

  // returns true if successful
  // returns false if an error occurred
  boolean uninstall () {
    // Commands run in order, and the loop stops at the first command that throws.
    boolean uninstallSuccessful = true;

    // run the uninstall commands
    Enumeration en = commands.elements();
    while (uninstallSuccessful && en.hasMoreElements()) {
      Command command = (Command)en.nextElement();
      try {
        runCommand(command.name, command.args);
      } catch (Exception e) {
        uninstallSuccessful = false;
        String s = getLocalizedString("BadCommand") + " " + command.name + " " + e;
        UiUtilities.note(s, getLocalizedString("Ok"));
        e.printStackTrace();
      }
      Thread.yield();
    }

    // The user's JExpress directory is removed only when every command succeeded.
    if (uninstallSuccessful && installDir.length() > 0) {
      // remove the JExpress directory
      FileSystem.removeDirectory(new File(installDir, UserJExpressDirectory));
      // delete the empty subdirs of the base dir
      deleteDirTreeIfEmpty(installDir);
    }

    // delete empty subdirs again, in case deltree failed
    if (installDir.length() > 0) {
      // Runs even after a failure, so empty leftovers are still pruned.
      deleteDirTreeIfEmpty(installDir);
    }
    // delete program top dir if empty
    if (installDir.length() > 0) {
      // Runs after the children are pruned, because a folder that still holds empty subfolders is
      // not empty.
      deleteDirIfEmpty(installDir);
    }

    return (uninstallSuccessful);
  }

  /**
   * External commands get an argv array with the command name at index 0 and its arguments after
   * it. With 2 arguments the array has length 3.
   */
  void runCommand(String name, Vector args) throws Exception {
    if (!isInternalCommand(name)) {
      // start a thread to update progress bar
      startAutoProgress();

      String statusString = getLocalizedString(("ExecutingCommand")) + " " + name;
      // special-case status for update registry and delete menus - for clearer feedback
      String[] cmds = new String[args.size() + 1];
      int index = 0;
      // For WinCmds.exe, the first argument picks a clearer status: registry updates or menu
      // removal. Any other command shows the generic executing message.
      if (name.indexOf("WinCmds.exe") != -1 && args.size() > 0) {
        String arg = (String)args.firstElement();
        if (arg.indexOf("registry") != -1) {
          statusString = getLocalizedString("UpdatingRegistry");
        } else if (arg.indexOf("programsMenu") != -1) {
          statusString = getLocalizedString("RemovingMenus");
        }
      }
      setStatus(statusString);
      cmds[index] = name;

      // add the arguments to the cmd
      Enumeration e = args.elements();
      while (e.hasMoreElements()) {
        String arg = (String)e.nextElement();
        index++;
        cmds[index] = arg;
      }

      // run the command
      Exec.runCommand(cmds);

      // stop the thread to update progress bar
      stopAutoProgress();
    } else {
      // execute the uninstaller's internal methods
      runInternalCommand(name, args);
    }
  }

  // is it an internal command
  boolean isInternalCommand(String name) {
    boolean internalCommand = false;

    // Matching is case-insensitive. The title, install-dir and custom-classes names are internal
    // but take no action in runInternalCommand.
    if (name.equalsIgnoreCase(TitleCommand)
      || name.equalsIgnoreCase(DelManifestCommand)
      || name.equalsIgnoreCase(DelTreeCommand)
      || name.equalsIgnoreCase(DelFileCommand)
      || name.equalsIgnoreCase(InstallDirCommand)
      || name.equalsIgnoreCase(DelDirIfEmptyCommand)
      || name.equalsIgnoreCase(DelPropertyStorageCommand)
      || name.equalsIgnoreCase(CustomClassesCommand)) {
        internalCommand = true;
    }

    return (internalCommand);
  }

  /**
   * Only the first argument is used. A command with no arguments does nothing.
   */
  void runInternalCommand(String name, Vector args) {
    String dir;

    // process the given parameter
    Enumeration en = args.elements();
    if (en.hasMoreElements()) {
      dir = (String)en.nextElement();

      // select an appropriate method
      if (name.equalsIgnoreCase(DelManifestCommand)) {
        deleteManifest(dir);
      } else if (name.equalsIgnoreCase(DelTreeCommand)) {
        deleteTree(dir);
      } else if (name.equalsIgnoreCase(DelFileCommand)) {
        deleteFile(dir);
      } else if (name.equalsIgnoreCase(DelDirIfEmptyCommand)) {
        // Empty children go first, then the directory itself, which may only become empty after
        // they are gone.
        deleteDirTreeIfEmpty(dir);
        deleteDirIfEmpty(dir);
      } else if (name.equalsIgnoreCase(DelPropertyStorageCommand)) {
        new PropertyStore().remove(dir);
      }
    }
  }

  /**
   * The manifest is deleted, and its folder and dir are pruned if empty, whether or not it could
   * be read. A read failure is reported to the user but does not stop the uninstall.
   */
  void deleteManifest(String dir) {
    // the manifest wasn't read yet
    boolean manifestWasntFound = true;

    // set for feedback to user
    setStatus(getLocalizedString("DeletingManifest"));

    // read the manifest first so the files can be deleted
    startAutoProgress();

    // Manifest paths use '/', which is converted to the platform separator before it is joined
    // with dir.
    String manifestFilename =
      JarManifest.getManifestPathname().replace('/', File.separatorChar);

    File manifest = new File(dir, manifestFilename);
    try {
      FileInputStream in = new FileInputStream(manifest);
      localManifest = new JarManifest(in);
      in.close();
      // Stopped before deleteManifestFiles, which drives the same bar by entry count instead.
      stopAutoProgress();

      manifestWasntFound = false;
      // delete the files described in the manifest
      try {
        deleteManifestFiles(dir, localManifest);
      } catch (Exception e) {
        UiUtilities.note(e.toString(), getLocalizedString("Ok"));
        e.printStackTrace();
      }
    } catch (Exception e) {
      // a manifest is required so this is an error
      File dirFile = new File(dir, manifestFilename);
      String s = getLocalizedString("ManifestMissing") + " " + dirFile.getPath();
      UiUtilities.note(s, getLocalizedString("Ok"));
    }

    // delete the manifest
    File manifestFile;
    String p = JarManifest.getManifestPathname().replace('/', File.separatorChar);
    manifestFile = new File(dir, p);
    manifestFile.delete();
    p = new File(dir, JarManifest.getManifestDirname()).getPath();
    deleteDirIfEmpty(p);

    deleteDirIfEmpty(dir);

    // stop if manifest wasn't found
    if (manifestWasntFound) {
      stopAutoProgress();
    }
  }

  void deleteFile(String filename) {
    startAutoProgress();
    setStatus(getLocalizedString("Deleting") + " " + filename);
    File file = new File(filename);
    if (file != null && file.exists()) {
      file.delete();
    }
    if (file != null && file.getParent() != null) {
      deleteDirIfEmpty(file.getParent());
    }
    stopAutoProgress();
  }

  void deleteTree(String dir) {
    startAutoProgress();
    setStatus(getLocalizedString("DeletingDirectory") + " " + dir);
    FileSystem.removeDirectory(dir);
    stopAutoProgress();
  }

  /**
   * Each entry's "Name" is resolved against dir and deleted, and the progress bar advances one
   * step per entry.
   */
  void deleteManifestFiles(String dir, JarManifest manifest) {
    Enumeration en = ((Vector)manifest.getItems()).elements();

    String deleting = getLocalizedString("Deleting");
    String of = getLocalizedString("Of");
    int itemCount = 0;
    int totalItems = manifest.getItems().size();

    // one progress step per manifest entry
    maxProgress = totalItems;
    summaryProgressBar.setMaximum(maxProgress);

    summaryProgressCount = 0;
    summaryProgressCountUpdates = true;
    while (en.hasMoreElements()) {
      Properties entry = (Properties)en.nextElement();
      String filename = entry.getProperty("Name");
      filename = filename.replace('/', File.separatorChar);

      // delete the file named in the manifest
      File dest = new File(dir, filename);
      // The delete result is ignored, so entries whose files are already gone still count toward
      // progress.
      dest.delete();

      itemCount++;
      // For example, the third of 10 entries produces "<Deleting> lib/a.jar 3 <Of> 10", using the
      // localized words.
      String s = deleting + " " + filename + " " + String.valueOf(itemCount) + " " + of + " " + String.valueOf(totalItems);
      displaySummaryProgress(s);

      // delete empty subdirs of target dir
      File baseDir = new File(dir);
      try {
        boolean keepGoing = true;
        String baseDirectoryName = baseDir.getCanonicalPath();
        String directoryName = new File(dest.getCanonicalPath()).getParent();

        // Walks up from the file's folder, removing each empty directory, until it reaches the
        // base dir (compared case-insensitively) or a non-empty folder. For dir /app and
        // lib/x/a.jar, it tries /app/lib/x, then /app/lib, then stops at /app.
        while (keepGoing && directoryName != null && !directoryName.equalsIgnoreCase(baseDirectoryName)) {
          keepGoing = deleteDirIfEmpty(directoryName);
          directoryName = new File(directoryName).getParent();
          Thread.yield();
        }
      } catch (Exception e) {
        ok = false;
        UiUtilities.note(e.toString(), getLocalizedString("Ok"));
        e.printStackTrace();
      }
      Thread.yield();
    } // while not done

    if (ok) {
      setStatus(getLocalizedString("DeletedAllFiles"));
    }

    summaryProgressCountUpdates = false;
  }

  // returns true if dir is removed
  boolean deleteDirIfEmpty(String dir) {
    // Returns false for a missing path, a plain file, a non-empty folder or an unlistable folder.
    // True means the folder was found empty and delete() was called, whatever delete() returned.
    boolean success = false;
    File dirFile = new File(dir);
    if (dirFile.isDirectory()) {
      String[] files = dirFile.list();
      if (files != null && files.length <= 0) {
        dirFile.delete();
        success = true;
      }
    }
    return (success);
  }

  // remove empty subdirectories of the target directory
  void deleteDirTreeIfEmpty(String dir) {
    // Looks only one level down: each direct child that is an empty directory is removed, and
    // files and non-empty folders are left alone.
    File dirs = new File(dir);
    String[] dirList = dirs.list();
    if (dirList != null && dirList.length > 0) {
      for (int i = 0; i < dirList.length; i++) {
        deleteDirIfEmpty(new File(dirs, dirList[i]).getPath());
      }
    }
  }

  void showCommand(String[] cmds) {
    for (int i = 0; i < cmds.length; i++) {
      System.out.println("" + i + ": " + cmds[i]);
    }
  }

  void centerOnScreen(Container container) {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle frameBounds = container.getBounds();
    // Integer halves, so a frame wider than the screen gets a negative offset.
    int x = (screenSize.width - frameBounds.width) / 2;
    int y = (screenSize.height - frameBounds.height) / 2;
    container.setLocation(x, y);
    container.paintAll(container.getGraphics());
  }

  /**
   * Before createPanels runs, for example during parseCommands, status is null, so the message is
   * only logged.
   */
  void setStatus(String s) {
    if (status != null) {
      UiUtilities.update(status, s);
    }
    log(s);
  }

  /**
   * The bar advances only while summaryProgressCountUpdates is set. The status text is shown
   * either way.
   */
  void displaySummaryProgress(String status) {
    if (summaryProgressCountUpdates == true) {
      summaryProgressCount++;
      UiUtilities.update(summaryProgressBar, summaryProgressCount);
    }
    setStatus(status);
  }

  void setAction(String s) {
    if (action != null) {
      action.setFont(new Font("Dialog", Font.BOLD, 12));
      UiUtilities.update(action, s);
    }
  }

  /**
   * The first call adopts summaryProgressBar as the animator, and later calls restart it.
   */
  void startAutoProgress() {
    if (autoProgress != null) {
      autoProgress.start();
    } else {
      autoProgress = (AutoProgressBar)summaryProgressBar;
      autoProgress.start();
    }
  }

  void stopAutoProgress() {
    if (autoProgress != null) {
      autoProgress.stop();
    }
  }

  // get a value from the current locale
  String getLocalizedString(String key) {
    // Looks up keys in the ".resources" bundle given to the LocaleTranslator constructor.
    return locale.getString(key);
  }

  // log information
  void log(String s) {
    uninstallLog.write(s);
  }

  void log(Throwable t) {
    uninstallLog.write(t);
  }

  void log(String s, Throwable t) {
    log(s);
    log(t);
  }

  /**
   * For example, [com.valbeza.JExpress.Uninstaller.JUninstall, /app/uninstall, x] gives
   * instructions /app/uninstall and user args [x]. With no extra arguments, user args is a single
   * empty string.
   */
  public static void main(String[] args) {
    String instructionsUrl = null;
    String[] userArgs = null;
    int index = 0;

    // skip the uninstaller class name
    if (args.length > index && args[index].equals(JExpressUninstallerClassName)) {
      index++;
    }

    // get instructions path
    if (args.length > index) {
      instructionsUrl = args[index];
      index++;
    }

    // get rest of args
    if (args.length > index) {
      // Copies every argument after the instructions path. For 4 args with the class name first,
      // index is 2 and userArgs gets 2 entries.
      userArgs = new String[args.length - index];
      int dest = 0;
      for (int src = index; src < args.length; src++) {
        userArgs[dest++] = args[src];
      }
    } else {
      userArgs = new String[1];
      userArgs[0] = "";
    }

    if (instructionsUrl != null) {
      new JUninstall(instructionsUrl, userArgs);
    } else {
      // Without an instructions path, the usage note is shown and the program exits with status 0.
      UiUtilities.note("usage: jre -cp <classpath> JUninstall <path>uninstall");
      System.exit(0);
    }
  }

  class JUninstallAction implements ActionListener {
    public void actionPerformed (ActionEvent actionEvent) {
      // Only events from finishedButton trigger exit.
      if (actionEvent.getSource() == finishedButton) {
        finishedButton_Clicked(actionEvent);
      }
    }
  }

  /**
   * Closes the frame and ends the JVM through exit().
   */
  void finishedButton_Clicked(ActionEvent e) {
    exit();
  }
}
