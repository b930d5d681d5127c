package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsConstants;
import com.valbeza.util.StringArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
    Generates uninstall commands.
*/

public class CustomUninstaller
implements
    JExpressConstants,
    WindowsConstants,
    InstallPropertyNames {

// Fields ///////////////////////////////////////////////////////////////////

    private static Log log;

    /**
     * Lines for the "uninstall" file. Their directories are turned into placeholders when written.
     */
    private final StringArray generalCommands;

    /**
     * Lines for the "specreg" file, written only on Windows.
     */
    private final StringArray windowsCommands;
    /**
     * Lines for "specmenu" as four-line records, written only on Windows.
     */
    private final StringArray menuCommands;

    private final String homeDir;
    private final String javaDir;

    /**
     * Null until setCustomClasses is called. While it is null, saveCustomClasses does nothing.
     */
    private String customClasses = null;

// Constructor //////////////////////////////////////////////////////////////////

    public CustomUninstaller() {
        generalCommands = new StringArray();
        windowsCommands = new StringArray();
        menuCommands = new StringArray();
        // Used as the last placeholder source. An empty value turns off that replacement in
        // replaceDir.
        homeDir = System.getProperty("user.home", "");
        // Replaced first so that an install dir inside the Java home is still seen as the Java
        // home.
        javaDir = JRE.getActiveJavaHome();
        initLog();
    }

// Public Methods ///////////////////////////////////////////////////////////

    /**
        Append the commands to the existing uninstaller command files,
        if any.

        @param installDir - is the root directory where the application
                            is to be installed.

        @return true if the commands were appended.
    */
    public boolean append(String installDir) {
        // Every step runs even after an earlier one fails; the result is true only if all of them
        // succeed. The custom classes step runs first, so when it has to create the file, the
        // general commands follow its header.
        boolean result = true;
        log.write("appending commands");

        // If this step creates a new file, it writes only the title and customclasses lines.
        // appendGeneralCommands then appends the queued general commands.
        if (! saveCustomClasses(installDir)) {
            result = false;
        }

        if (! appendGeneralCommands(installDir)) {
            result = false;
        }

        if (! appendWindowsCommands(installDir)) {
            result = false;
        }

        if (! appendMenuCommands(installDir)) {
            result = false;
        }

        // Start the file list from scratch
        resetUninstallerCommands();

        return result;
    }

    /**
        Prepend the commands to the existing uninstaller command files,
        if any.

        @param installDir - is the root directory where the application
                            is to be installed.

        @return true if the commands were prepended.
    */
    public boolean prepend(String installDir) {
        // This has the same order and failure rule as append. New commands go before the existing
        // ones, but after the title and customclasses header.
        boolean result = true;
        log.write("prepending commands");

        // If this step creates a new file, it holds only the title and customclasses lines.
        // prependGeneralCommands then inserts the queued general commands after the header.
        if (! saveCustomClasses(installDir)) {
            result = false;
        }

        if (! prependGeneralCommands(installDir)) {
            result = false;
        }

        if (! prependWindowsCommands(installDir)) {
            result = false;
        }

        if (! prependMenuCommands(installDir)) {
            result = false;
        }

        // Start the file list from scratch
        resetUninstallerCommands();

        return result;
    }

    /**
        Write all existing uninstaller commands to files in the uninstaller
        directory.

        @return true if the commands were saved.

        @param installDir - is the root directory where the application
                            is to be installed.
        @param title - is the title of the application being installed.
    */
    public boolean save(String installDir, String title) {
        // This overwrites all three command files from the current queues. Each file is written
        // only when its queue is non-empty, so an old file may survive.
        boolean result = true;
        log.write("creating uninstall command files");

        if (! createGeneralUninstallerCommandFile(installDir, title)) {
            result = false;
        }

        if (! createWindowsUninstallerCommandFile(installDir)) {
            result = false;
        }

        if (! createMenuUninstallerCommandFile(installDir)) {
            result = false;
        }

        // Start the file list from scratch
        resetUninstallerCommands();

        return result;
    }

    /**
        Write all general uninstaller commands to a temporary file
        in the uninstaller directory.

        @return true if the commands were saved.

        @param installDir - is the root directory where the application
                            is to be installed.
        @param fileName - is the name of the command file.
    */
    public boolean tempSave(String installDir, String fileName) {
        // Writes only the queued general commands, with no title or customclasses header, to the
        // given file name. This overwrites any file with that name. All queues are cleared
        // afterwards, even the Windows and menu ones, which are never written here.
        boolean result = true;
        log.write("creating temporary uninstall command files");

        if (generalCommands.getCount() > 0) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            fileName);
            log.write("adding general uninstaller commands to " + commandFileFile.getPath());
            try {
                FileOutputStream out = new FileOutputStream(commandFileFile.getPath());
                PrintWriter writer = new PrintWriter(out);

                int i = 0;
                int count = generalCommands.getCount();
                log.write("number of general uninstaller commands " + String.valueOf(count));
                while (i < count) {

                    String command = replaceDirs(generalCommands.getItem(i), installDir);
                    writer.println(command);
                    log.write("    " + command);
                    i++;
                }
                writer.close();
                out.close();
            } catch (Exception ex) {
                result = false;
                CustomInstaller.logException("Unable to save general uninstaller commands.",
                                             ex);
            }
        } else {
            log.write("No temporary general uninstaller commands to save.");
        }

        // Start the file list from scratch
        resetUninstallerCommands();

        return result;
    }

    /**
        Specify the custom classes to be used with this installation.

        @return true if the custom classes were set.
    */
    public boolean setCustomClasses(String frameworkClasses) {
        // A null argument is refused and the earlier value stays. An empty string is accepted and
        // written as an empty class list.
        boolean result = true;

        if (frameworkClasses == null) {
            result = false;
        } else {
            customClasses = frameworkClasses;
            log.write("set custom classes: " + customClasses);
        }

        return result;
    }

    /**
        Add the specified property storage file to the list of files
        to be deleted during uninstall.
    */
    public boolean deletePropertyStorage(String propsFileName) {

        // General commands are tab-separated lines: keyword, then arguments. A tab inside an
        // argument would shift the fields read back by the uninstaller.
        boolean ok = generalCommands.addItem("delpropstorage"
                                             + "\t"
                                             + propsFileName);
        log.write("added deletePropertyStorage: " + ok);
        return ok;
    }

    /**
        Add the specified manifest file to the list of files
        to be deleted during uninstall.
    */
    public boolean deleteManifest(String manifestFileName) {

        boolean ok = generalCommands.addItem("delmanifest"
                                             + "\t"
                                             + manifestFileName);
        log.write("added deleteManifest: " + ok + ": " + manifestFileName);
        return ok;
    }

    /**
        Add the specified directory to the list of directories
        to be deleted during uninstall.
    */
    public boolean deleteDirTree(String dirName) {

        boolean ok = generalCommands.addItem("deltree"
                                             + "\t"
                                             + dirName);
        log.write("added deleteDirTree: " + ok + ": " + dirName);
        return ok;
    }

    /**
        Add the specified directory to the list of dirs to be
        deleted if empty, during uninstall.
    */
    public boolean deleteDirIfEmpty(String dirName) {

        boolean ok = generalCommands.addItem("deldirifempty"
                                             + "\t"
                                             + dirName);
        log.write("added deleteDirIfEmpty: " + ok + ": " + dirName);
        return ok;
    }

    /**
        Add the specified file to the list of files to
        be deleted during uninstall.
    */
    public boolean deleteFile(String fileName) {

        boolean ok = generalCommands.addItem("delfile"
                                             + "\t"
                                             + fileName);
        log.write("added deleteFile: " + ok + ": " + fileName);
        return ok;
    }

    /**
        Add the specified file to the list of files to
        be renamed during uninstall.

        @param toFile is a file name without the directory.
    */
    public boolean renameFile(String fromFile, String toFile) {

        // Both paths go through replaceDirs when written, so install, home and Java directories
        // become placeholders.
        boolean ok = generalCommands.addItem("renfile"
                                             + "\t"
                                             + fromFile
                                             + "\t"
                                             + toFile);
        log.write("added renameFile: " + ok + ": " + toFile);
        return ok;
    }

    /**
        Add the specified file to the list of files to
        be copied to the other file during uninstall.

        @param toFile is a file name without the directory.
    */
    public boolean copyFileCommand(String fromFile, String toFile) {

        boolean ok = generalCommands.addItem("copyfile"
                                             + "\t"
                                             + fromFile
                                             + "\t"
                                             + toFile);
        log.write("added copyFile: " + ok + ": " + toFile);
        return ok;
    }

    /**
        Add the specified file to the list of files to
        be copied, overwriting the other file, during uninstall.

        @param toFile is a file name without the directory.
    */
    public boolean overwriteFileCommand(String fromFile, String toFile) {

        boolean ok = generalCommands.addItem("overwritefile"
                                             + "\t"
                                             + fromFile
                                             + "\t"
                                             + toFile);
        log.write("added overwriteFile: " + ok + ": " + toFile);
        return ok;
    }

    /**
        Add the specified service to the list of services to
        be removed during uninstall.

        @param name is a service name.
        @param description is a user-readable description.
    */
    public boolean removeWindowsService(String name, String description) {

        boolean ok = generalCommands.addItem("delwinservice"
                                             + "\t"
                                             + name
                                             + "\t"
                                             + description);
        log.write("added uninstall service: " + ok + ": " + name);
        return ok;
    }

    /**
        Add a trackUninstall command for the application.
    */
    public boolean trackUninstall(String appName,
                                  String displayName) {

        boolean ok = generalCommands.addItem("trackUninstall"
                                             + "\t"
                                             + appName
                                             + "\t"
                                             + displayName);

        log.write("added trackUninstall: " + ok);
        return ok;
    }

    /**
        Add an entry to the Windows registry.

        @param key is like HKEY_LOCAL_MACHINE\SOFTWARE\MyApp
        @param subkey is like MyApp
        @param data is like C:\MyApp\MyApp.exe
    */
    public boolean addSubkeyEntry(String key, String subkey, String data) {
        // Registry commands have five fields: action, key, subkey, the type word "String", data.
        boolean wasAdded = windowsCommands.addItem("add"
                                             + "\t"
                                             + key
                                             + "\t"
                                             + subkey
                                             + "\t"
                                             + "String"
                                             + "\t"
                                             + data);
        log.write("added subKeyEntry: " + wasAdded + ": " + key + "\\" + subkey + "\\" + data);
        return wasAdded;
    }

    /**
        Replace an entry to the Windows registry.

        @param key is like HKEY_LOCAL_MACHINE\SOFTWARE\MyApp
        @param subkey is CLASSPATH
        @param data is like %JAVA_HOME%|C:\MyApp;%CLASSPATH%|REG_SZ
    */
    public boolean replaceDataEntry(String key, String subkey, String data) {
        boolean result = windowsCommands.addItem("replace"
                                             + "\t"
                                             + key
                                             + "\t"
                                             + subkey
                                             + "\t"
                                             + "String"
                                             + "\t"
                                             + data);
        log.write("added replaceDataEntry: " + result + ": " + key + "\\" + subkey + "\\" + data);
        return result;
    }

    /**
        Delete a key from the Windows registry.

        @param key is like HKEY_LOCAL_MACHINE\SOFTWARE\MyApp
        @param subkey is like MyApp.
    */
    public boolean deleteKey(String key, String subkey) {
        // Deletes use an empty data field so that they keep the five-field layout.
        boolean result = windowsCommands.addItem("delete"
                                             + "\t"
                                             + key
                                             + "\t"
                                             + subkey
                                             + "\t"
                                             + "String"
                                             + "\t"
                                             + "");
        log.write("added deleteSubkeyEntry: " + result + ": " + key + "\\" + subkey);
        return result;
    }

    /**
        Same as deleteKey.
    */
    public boolean deleteSubkeyEntry(String key, String subkey) {
        boolean result = windowsCommands.addItem("delete"
                                             + "\t"
                                             + key
                                             + "\t"
                                             + subkey
                                             + "\t"
                                             + "String"
                                             + "\t"
                                             + "");
        log.write("added deleteSubkeyEntry: " + result + ": " + key + "\\" + subkey);
        return result;
    }

    /**
        Delete one entry from one attribute from the Windows registry.

        @param attribute is like HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Run
        @param entry is like C:\MyApp
    */
    public boolean deleteAttribute(String attribute, String entry) {
        boolean result = windowsCommands.addItem("deleteattrib"
                                             + "\t"
                                             + attribute
                                             + "\t"
                                             + entry
                                             + "\t"
                                             + "String"
                                             + "\t"
                                             + "");
        log.write("added deleteAttribute: " + result + ": " + entry + " from " + attribute);
        return result;
    }

    /**
        Delete the menu item from the Windows program menu.

        @param folder is like Program Files; can be the empty string.
        @param subfolder is like MyApp; can be the empty string.
        @param item is like MyApp.lnk; can be the empty string.
    */
    public boolean deleteWindowsMenuItem(String folder, String subfolder, String item) {
        // The folder, subfolder and item are stored after the keyword. printMenuCommand reads them
        // back by position.
        boolean result = menuCommands.addItem("deleteProgramsMenu"
                                             + "\t"
                                             + folder
                                             + "\t"
                                             + subfolder
                                             + "\t"
                                             + item);
        log.write("added deleteWindowsMenuItem: " + result + ": "
                  + folder + "/" + subfolder + "/" + item);
        return result;
    }

    /**
        Delete the icon from the Windows desktop.

        @param folder is like Program Files; can be the empty string.
        @param subfolder is like MyApp; can be the empty string.
        @param item is like MyApp.lnk; can be the empty string.
    */
    public boolean deleteWindowsDesktopIcon(String folder, String subfolder, String item) {
        boolean result = menuCommands.addItem("deleteDesktop"
                                             + "\t"
                                             + folder
                                             + "\t"
                                             + subfolder
                                             + "\t"
                                             + item);
        log.write("added deleteWindowsDesktopIcon: " + result + ": "
                  + folder + "/" + subfolder + "/" + item);
        return result;
    }

    /**
        This method allows third-party applications to specify an
        application to run on uninstall.

        @param applicationPath is the full path to the application,
               including the application name in the path, but minus
               any document to open.
        @param arguments is a command-line style array of arguments
               for running the application. <b>Don't include the
               applicationPath in the arguments, unless you really
               expect the applicationPath to be run twice.</b>
    */
    public boolean runThirdPartyApp(String applicationPath, String[] arguments) {
        String args = formatArguments(arguments);
        // This line has no keyword. The application path stands first, followed by the tab-joined
        // arguments. With no arguments the line ends with a tab.
        boolean result = generalCommands.addItem(applicationPath
                                             + "\t"
                                             + args);
        log.write("added run third party app: " + result + ": "
                  + applicationPath + "/" + args);
        return result;
    }

// Private Methods    /////////////////////////////////////////////////////////

    private boolean createGeneralUninstallerCommandFile(String installDir, String title) {
        // Output layout: a title line, then a customclasses line (empty when none is set), then
        // one line per general command with known directories turned into placeholders. The
        // existing file is overwritten. Nothing is written, not even the header, when no general
        // commands are queued.
        boolean result = true;

        if (generalCommands.getCount() > 0) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "uninstall");
            log.write("adding general uninstaller commands to " + commandFileFile.getPath());

            try {
                FileOutputStream out = new FileOutputStream(commandFileFile.getPath());
                PrintWriter writer = new PrintWriter(out);

                // Write the title
                writer.println("title" +
                               "\t" +
                               title);

                // Write the custom classes
                String classes = customClasses;
                // An unset class list is written as an empty value, so the header line is always
                // there.
                if (classes == null) {
                    classes = "";
                }
                writer.println("customclasses" +
                               "\t" +
                               classes);

                int i = 0;
                int count = generalCommands.getCount();
                log.write("number of general uninstaller commands " + String.valueOf(count));
                while (i < count) {

                    String command = replaceDirs(generalCommands.getItem(i), installDir);
                    writer.println(command);
                    log.write("    " + command);
                    i++;
                }
                writer.close();
                out.close();
            } catch (Exception ex) {
                result = false;
                CustomInstaller.logException("Unable to save general uninstaller commands.",
                                             ex);
            }
        } else {
            log.write("No general uninstaller commands to save.");
        }

        return result;
    }


    /**
     * This rewrites the customclasses line of an existing general command file, or creates the
     * file when none exists. It does nothing when no custom classes were set.
     */
    private boolean saveCustomClasses(String installDir) {
        boolean result = true;

        if (customClasses != null) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "uninstall");
            File bufferFile = new File(uninstallerDirFile,
                                       "uninstall"
                                       + ".new");
            log.write("save custom classes to " + commandFileFile.getPath());
            // Only the general file carries a customclasses header. The Windows and menu files are
            // left alone.
            if (commandFileFile.exists()) {
                try {
                    // Open the buffer file for writing
                    FileOutputStream out = new FileOutputStream(bufferFile.getPath(), false);
                    PrintWriter writer = new PrintWriter(out);

                    // Open the command file for reading
                    DataInputStream in = new DataInputStream(new FileInputStream(commandFileFile));
                    boolean done = false;
                    // DataInputStream.readLine is deprecated. It reads bytes as Latin-1
                    // characters, so non-ASCII paths in the file may not round-trip.
                    String line = in.readLine();
                    if (line == null) {
                        done = true;
                    }
                    while (! done) {

                        // Any line that starts with "title" gets the new customclasses line
                        // written right after it. Old customclasses lines anywhere are dropped, so
                        // the file ends up with exactly one per title line.
                        if (line.startsWith("title")) {

                            // Write the title line
                            writer.println(line);

                            // Write custom classes
                            String toWrite = "customclasses" +
                                             "\t" +
                                             customClasses;
                            writer.println(toWrite);
                            log.write("save  " + toWrite);

                        } else if (line.startsWith("customclasses")) {

                            // Skip the old custom classes line
                            log.write("skip the old customclasses line");

                        } else {
                            // Write the old line
                            writer.println(line);
                        }

                        line = in.readLine();
                        if (line == null) {
                            done = true;
                        }
                    }
                    writer.close();
                    out.close();
                    in.close();
                    // The rewritten file replaces the original only when it is at least as long. A
                    // short buffer is left in place as "uninstall.new" and the original is kept.
                    // If the new classes string is shorter than the old one, no swap happens.
                    if (bufferFile.exists()
                        && bufferFile.length() >= commandFileFile.length()) {
                        // The delete comes before the rename so the rename has a free target name.
                        // Between the two calls, no command file exists.
                        commandFileFile.delete();
                        bufferFile.renameTo(commandFileFile);
                    }
                } catch (Exception ex) {
                    result = false;
                    CustomInstaller.logException("Unable to save custom classes.",
                                                 ex);
                }
            } else {
                log.write(commandFileFile.getName() + " does not exist.");
                // With no command file yet, this writes a fresh one with the placeholder title
                // "Application" and the customclasses line only. Queued general commands are
                // left for prepend and append to write.
                try {
                    PrintWriter writer = new PrintWriter(new FileOutputStream(commandFileFile.getPath()));
                    writer.println("title" + "\t" + "Application");
                    writer.println("customclasses" + "\t" + customClasses);
                    writer.close();
                } catch (Exception ex) {
                    result = false;
                    CustomInstaller.logException("Unable to save custom classes.",
                                                 ex);
                }
            }
        } else {
            log.write("No custom classes to add.");
        }

        return result;
    }

    private boolean appendGeneralCommands(String installDir) {
        boolean result = true;

        if (generalCommands.getCount() > 0) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "uninstall");
            log.write("appending general uninstaller commands to " + commandFileFile.getPath());
            try {
                // Open the command file for appending
                FileOutputStream out = new FileOutputStream(commandFileFile.getPath(), true);
                PrintWriter writer = new PrintWriter(out);

                // Add the general commands
                int i = 0;
                int count = generalCommands.getCount();
                log.write("number of general uninstaller commands " + String.valueOf(count));
                while (i < count) {

                    String command = replaceDirs(generalCommands.getItem(i), installDir);
                    writer.println(command);
                    log.write("    " + command);
                    i++;
                }
                writer.close();
                out.close();
            } catch (Exception ex) {
                result = false;
                CustomInstaller.logException("Unable to append general uninstaller commands.",
                                             ex);
            }
        } else {
            log.write("No general uninstaller commands to append.");
        }

        return result;
    }

    private boolean prependGeneralCommands(String installDir) {
        boolean result = true;

        if (generalCommands.getCount() > 0) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "uninstall");
            File bufferFile = new File(uninstallerDirFile,
                                       "uninstall"
                                       + ".new");
            log.write("prepending general uninstaller commands to " + commandFileFile.getPath());
            if (commandFileFile.exists()) {
                try {
                    // Open the buffer file for writing
                    FileOutputStream out = new FileOutputStream(bufferFile.getPath(), false);
                    PrintWriter writer = new PrintWriter(out);

                    // Open the command file for reading
                    DataInputStream in = new DataInputStream(new FileInputStream(commandFileFile));

                    boolean done = false;

                    String line = in.readLine();
                    if (line == null) {
                        done = true;
                    }

                    // Write the title and custom classes lines
                    while ((! done)
                          && (line != null)
                          && (line.startsWith("title")
                              || line.startsWith("customclasses"))) {

                        writer.println(line);
                        log.write("saving " + line);
                        line = in.readLine();
                        if (line == null) {
                            done = true;
                        }
                    }

                    // Write any new general commands
                    int i = 0;
                    int count = generalCommands.getCount();
                    log.write("number of general uninstaller commands " + String.valueOf(count));
                    while (i < count) {

                        String command = replaceDirs(generalCommands.getItem(i), installDir);
                        writer.println(command);
                        log.write("    " + command);
                        i++;
                    }

                    // Write the rest of the commands...unchanged
                    while (line != null) {
                        writer.println(line);
                        line = in.readLine();
                    }

                    writer.close();
                    out.close();
                    in.close();

                    // The same swap rule as in saveCustomClasses applies. Here prepending only
                    // adds lines, so the buffer is normally longer than the original.
                    if (bufferFile.exists()
                        && bufferFile.length() >= commandFileFile.length()) {
                        commandFileFile.delete();
                        bufferFile.renameTo(commandFileFile);
                    }
                } catch (Exception ex) {
                    result = false;
                    CustomInstaller.logException("Unable to prepend general uninstaller commands.",
                                                 ex);
                }
            } else {
                log.write(commandFileFile.getName() + " does not exist.");
                // createGeneralUninstallerCommandFile already writes the queued commands, so they
                // are not written twice.
                result = createGeneralUninstallerCommandFile(installDir, "Application");
            }
        } else {
            log.write("No general uninstaller commands to prepend.");
        }

        return result;
    }

    /**
     * Windows-only. On other systems, queued registry commands are only logged and then discarded
     * when the queues are reset. Registry commands are written as given, with no directory
     * placeholders.
     */
    private boolean createWindowsUninstallerCommandFile(String installDir) {
        boolean result = true;
        if (OS.isWindows()
            && (windowsCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "specreg");
            log.write("creating Windows uninstaller command file: " + commandFileFile.getPath());
            try {
                FileOutputStream out = new FileOutputStream(commandFileFile.getPath());
                PrintWriter writer = new PrintWriter(out);
                int i = 0;
                int count = windowsCommands.getCount();
                log.write("number of Windows uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    writer.println(windowsCommands.getItem(i));
                    log.write("    " + windowsCommands.getItem(i));
                    i++;
                }
                writer.close();
                out.close();
            } catch (Exception ex) {
                result = false;
                CustomInstaller.logException("Unable to save Windows commands to uninstaller.",
                                             ex);
            }
        } else if (windowsCommands.getCount() > 0) {
            // This branch runs only on systems other than Windows with commands queued. The
            // message refers to that discarding.
            log.write("No Windows uninstaller commands to save");
        }

        return result;
    }

    private boolean appendWindowsCommands(String installDir) {
        boolean result = true;
        if (OS.isWindows()
            && (windowsCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "specreg");
            log.write("appending Windows uninstaller commands to " + commandFileFile.getPath());
            try {
                FileOutputStream out = new FileOutputStream(commandFileFile.getPath(), true);
                PrintWriter writer = new PrintWriter(out);
                int i = 0;
                int count = windowsCommands.getCount();
                log.write("number of Windows uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    writer.println(windowsCommands.getItem(i));
                    log.write("    " + windowsCommands.getItem(i));
                    i++;
                }
                writer.close();
                out.close();
            } catch (Exception ex) {
                result = false;
                CustomInstaller.logException("Unable to append Windows commands to uninstaller.",
                                             ex);
            }
        } else if (windowsCommands.getCount() > 0) {
            log.write("No Windows uninstaller commands to save");
        }

        return result;
    }

    private boolean prependWindowsCommands(String installDir) {
        boolean result = true;
        if (OS.isWindows()
            && (windowsCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "specreg");
            File bufferFile = new File(uninstallerDirFile,
                                       "specreg"
                                       + ".new");
            log.write("prepending Windows uninstaller commands to " + commandFileFile.getPath());
            if (commandFileFile.exists()) {
                try {
                    // Open the buffer file for writing
                    FileOutputStream out = new FileOutputStream(bufferFile.getPath(), false);
                    PrintWriter writer = new PrintWriter(out);

                    // Open the command file for reading
                    DataInputStream in = new DataInputStream(new FileInputStream(commandFileFile));

                    // Write the new Windows commands first
                    int i = 0;
                    int count = windowsCommands.getCount();
                    log.write("number of Windows uninstaller commands " + String.valueOf(count));
                    while (i < count) {
                        writer.println(windowsCommands.getItem(i));
                        log.write("    " + windowsCommands.getItem(i));
                        i++;
                    }

                    // Now write the rest of the original commands
                    String line = in.readLine();
                    while (line != null) {

                        // Write the old line
                        writer.println(line);
                        line = in.readLine();
                    }
                    writer.close();
                    out.close();
                    in.close();

                    if (bufferFile.exists()
                        && bufferFile.length() >= commandFileFile.length()) {
                        commandFileFile.delete();
                        bufferFile.renameTo(commandFileFile);
                    }
                } catch (Exception ex) {
                    result = false;
                    CustomInstaller.logException("Unable to add Windows uninstaller commands " +
                                                 "to the beginning of the uninstaller.", ex);
                }
            } else {
                log.write(commandFileFile.getName() + " does not exist.");
                // When there is no specreg file yet, this falls back to writing a new one from the
                // queued commands.
                result = createWindowsUninstallerCommandFile(installDir);
            }
        } else if (windowsCommands.getCount() > 0) {
            log.write("No Windows uninstaller commands to save");
        }

        return result;
    }

    /**
     * This overwrites specmenu with one four-line record per menu command.
     */
    private boolean createMenuUninstallerCommandFile(String installDir) {
        boolean result = true;

        if (OS.isWindows()
            && (menuCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "specmenu");
            log.write("appending menu uninstaller commands to " + commandFileFile.getPath());
            try {
                FileOutputStream out = new FileOutputStream(commandFileFile.getPath());
                PrintWriter writer = new PrintWriter(out);
                int i = 0;
                int count = menuCommands.getCount();
                log.write("number of menu uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    printMenuCommand(writer, menuCommands.getItem(i));
                    log.write("    " + menuCommands.getItem(i));
                    i++;
                }
                writer.close();
                out.close();
            } catch (Exception ex) {
                result = false;
                CustomInstaller.logException("Unable to save menu uninstaller commands.",
                                             ex);
            }
        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to save");
        }

        return result;
    }

    private boolean appendMenuCommands(String installDir) {
        boolean result = true;

        if (OS.isWindows()
            && (menuCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "specmenu");
            log.write("appending menu uninstaller commands to " + commandFileFile.getPath());
            try {
                FileOutputStream out = new FileOutputStream(commandFileFile.getPath(), true);
                PrintWriter writer = new PrintWriter(out);
                int i = 0;
                int count = menuCommands.getCount();
                log.write("number of menu uninstaller commands " + String.valueOf(count));
                while (i < count) {
                    printMenuCommand(writer, menuCommands.getItem(i));
                    log.write("    " + menuCommands.getItem(i));
                    i++;
                }
                writer.close();
                out.close();
            } catch (Exception ex) {
                result = false;
                CustomInstaller.logException("Unable to append menu uninstaller commands.",
                                             ex);
            }
        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to append");
        }

        return result;
    }

    private boolean prependMenuCommands(String installDir) {
        boolean result = true;

        if (OS.isWindows()
            && (menuCommands.getCount() > 0)) {
            File installDirFile = new File(installDir, "JExpress");
            File uninstallerDirFile = new File(installDirFile,
                                               "uninstaller");
            uninstallerDirFile.mkdirs();
            File commandFileFile = new File(uninstallerDirFile,
                                            "specmenu");
            File bufferFile = new File(uninstallerDirFile,
                                       "specmenu"
                                       + ".new");
            log.write("appending menu uninstaller commands to " + commandFileFile.getPath());
            if (commandFileFile.exists()) {
                try {
                    // Open the buffer file for writing
                    FileOutputStream out = new FileOutputStream(bufferFile.getPath(), false);
                    PrintWriter writer = new PrintWriter(out);

                    // Open the command file for reading
                    DataInputStream in = new DataInputStream(new FileInputStream(commandFileFile));

                    // Write the new commands first
                    int i = 0;
                    int count = menuCommands.getCount();
                    log.write("number of menu uninstaller commands " + String.valueOf(count));
                    while (i < count) {
                        printMenuCommand(writer, menuCommands.getItem(i));
                        log.write("    " + menuCommands.getItem(i));
                        i++;
                    }

                    // Write the rest of the commands...unchanged
                    String line = in.readLine();
                    while (line != null) {

                        // Write the old line
                        writer.println(line);
                        line = in.readLine();
                    }
                    writer.close();
                    out.close();
                    in.close();

                    if (bufferFile.exists()
                        && bufferFile.length() >= commandFileFile.length()) {
                        commandFileFile.delete();
                        bufferFile.renameTo(commandFileFile);
                    }
                } catch (Exception ex) {
                    result = false;
                    CustomInstaller.logException("Unable to prepend menu uninstaller commands.",
                                                 ex);
                }
            } else {
                log.write(commandFileFile.getName() + " does not exist.");
                // When there is no specmenu file yet, this falls back to writing a new one.
                result = createMenuUninstallerCommandFile(installDir);
            }
        } else if (menuCommands.getCount() > 0) {
            log.write("No menu uninstaller commands to prepend");
        }

        return result;
    }

    /**
     * All three queues are cleared after every write operation, so each append, prepend or save
     * call only writes commands queued since the last call.
     */
    private void resetUninstallerCommands() {
        generalCommands.setStrings(null);
        windowsCommands.setStrings(null);
        menuCommands.setStrings(null);
    }

    /**
     * The menu file holds four-line records: folder, subfolder, file name, user. The stored
     * command is "deleteProgramsMenu\tfolder\tsubfolder\titem" (or deleteDesktop). The first field
     * taken here is the command word, so the folder lands in subfolder and the subfolder in
     * fileName. The item text becomes user, which replaces "currentUser". Returns false, and
     * writes nothing, when the parsed file name is empty.
     */
    private boolean printMenuCommand(PrintWriter writer,
                                    String command) {

        boolean result = true;

        // programs folder + separator +
        // subfolder + separator +
        // fileName + separator +
        // user
        String programsFolder = "deleteProgramsMenu";
        String subfolder = "";
        String fileName = "";
        String user = "currentUser";

        String tail = command;
        int index = tail.indexOf("\t");
        if (index != -1) {
            programsFolder = tail.substring(0, index);
            // This is always true after indexOf finds a tab, because index is less than length.
            // The substring after a trailing tab is simply "".
            if (tail.length() > index) {
                tail = tail.substring((index + 1));
                index = tail.indexOf("\t");
                if (index != -1) {
                    subfolder = tail.substring(0, index);
                    if (tail.length() > index) {
                        tail = tail.substring((index + 1));
                        index = tail.indexOf("\t");
                        if (index != -1) {
                            fileName = tail.substring(0, index);
                            if (tail.length() > index) {
                                user = tail.substring((index + 1));
                            }
                        } else {
                            // no user
                            fileName = tail;
                        }
                    }
                }
            }
        }

        // Only print the line if it has a file name
        if (fileName.length() > 0) {
            writer.println(programsFolder);
            writer.println(subfolder);
            writer.println(fileName);
            writer.println(user);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Arguments are joined with tabs; null or empty input gives "". Example: {"-q", "x"} gives
     * "-q\tx". Empty items still add a tab, but only after the result is non-empty, so leading
     * empty items vanish.
     */
    private String formatArguments(String[] arguments) {
        String result = "";
        if (arguments != null) {
            StringArray args = new StringArray();
            args.setStrings(arguments);
            int count = args.getCount();
            for (int i = 0; i < count; i++) {
                // The separator is added only once something is in the result. An empty first item
                // therefore adds no tab.
                if (result.length() > 0) {
                    result = result + "\t";
                }
                result = result + args.getItem(i);
            }
        }

        return result;
    }

    private String replaceDirs(String inputString, String installDir) {
        String result;

        // Each pass replaces every occurrence, left to right, and rescans from the start after
        // each replacement. This only ends because no placeholder contains the directory text it
        // replaces.
        result = replaceDir(inputString, javaDir, "[$JavaHomeDir]");
        result = replaceDir(result, installDir, "[$AppDir]");
        result = replaceDir(result, homeDir, "[$UserHomeDir]");

        return result;
    }

    private String replaceDir(String inputString, String replaceString, String insertString) {
        String result = inputString;
        int replaceLength = replaceString.length();
        // An empty directory would match everywhere forever, so leave the string as is
        int index = replaceLength > 0 ? result.indexOf(replaceString) : -1;
        while (index != -1) {
            // Splice the placeholder over the match. Example: replacing "/opt/app" in
            // "deltree\t/opt/app/lib" with "[$AppDir]" gives "deltree\t[$AppDir]/lib".
            result = result.substring(0, index)
                     + insertString
                     + result.substring(index + replaceLength);
            // The search restarts at index 0, so text brought in by a placeholder is searched
            // again.
            index = result.indexOf(replaceString);
        }

        return result;
    }

    private static void initLog() {
        // All instances share one static log, and each new instance replaces it.
        log = new Log("uninstall");
    }

}
