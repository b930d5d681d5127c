/*
 * Static helpers for menu shortcuts during installation. menuOk decides whether one menu entry is
 * installed on this system and for the chosen install types. The icon methods find or extract icon
 * files into applicationDirectory/JExpress, and getJavaAppTemplate picks the Windows java app
 * template file. The installer is fetched once when the class loads, and log stays null until
 * setLog is called. logMessage then drops messages quietly, but getJavaAppTemplate and
 * extractIconFile write exceptions straight to log, so setLog should come first.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsJavaApp;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.ListEditor;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.io.File;
import java.util.Iterator;

public class MenuUtilities implements JExpressConstants, InstallerConstants, InstallPropertyNames
{
    public static final char BackSlash = '\\';
    public static final char ForwardSlash = '/';
    private static Installer installer = Installer.getInstaller();
    private static Log log;

    public static void setLog()
    {
        log = new Log("menus");
    }

    /**
     * Windows and Mac need a long name and other systems a short name, and the one used becomes
     * finalName. On Mac a missing name is filled from the other with spaces turned into periods:
     * long name "My App" with no short name stores short name "My.App". Windows without a long
     * name, or other systems without a short name, return false. If the result is still true and
     * the install has several file groups, components or target directories, multiMenuOk makes the
     * final decision.
     */
    public static boolean menuOk(PropertyList menuProperties, PropertyList properties)
    {
        boolean ok = true;
        String longName = menuProperties.getProperty("longName", "").trim();
        String shortName = menuProperties.getProperty("shortName", "").trim();
        String finalName = longName;

        if (OS.isWindows() || OS.isMac()) {
            if (longName.length() > 0) {
                finalName = longName;
                if (OS.isMac() && (shortName.length() <= 0)) {
                    String addedShortName = longName.replace(' ', '.');
                    menuProperties.setProperty("shortName", addedShortName);
                    logMessage("Added a short name for menu named: " + addedShortName);
                }
            } else if(OS.isMac()) {
                // without a long name, derive one from the short name
                String addedLongName = shortName.replace(' ', '.');
                menuProperties.setProperty("longName", addedLongName);
                logMessage("Added a long name for menu named: " + addedLongName);
            } else {
                ok = false;
                logMessage(shortName + " does not include a long name so it won't be installed on " + System.getProperty("os.name"));
            }
        } else {
            if (shortName.length() > 0) {
                finalName = shortName;
            } else {
                ok = false;
                logMessage(longName + " does not include a short name so it won't be installed on this OS.");
            }
        }

        if (ok && (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()
                        || CustomInstaller.multipleDirInstall())) {
            ok = multiMenuOk(finalName, menuProperties.getProperty("associatedInstallType", "").trim(), properties);
        }

        return ok;
    }

    /**
     * Returns where the icon would sit, applicationDirectory/JExpress/<basename>, without checking
     * for it or extracting it. For example, "icons/app.png" with applicationDirectory /opt/app
     * gives /opt/app/JExpress/app.png. A null or empty path gives "".
     */
    public static String getIconFilename(String relativePathInJar)
    {
        String fullpathInJar = null;
        String targetDir = installer.getProperty("applicationDirectory", "");
        if (relativePathInJar != null && relativePathInJar.length() > 0) {
            // Both slash kinds become the platform separator first, so getName below finds the
            // basename whichever kind the path uses.
            String pathname = relativePathInJar.replace('/', File.separatorChar).replace('\\', File.separatorChar);
            File f = new File(pathname);
            File dibsDir = new File(targetDir, "JExpress");
            fullpathInJar = (new File(dibsDir, f.getName())).getPath();
            logMessage("Path to local icon basename: " + fullpathInJar);
        } else {
            fullpathInJar = "";
            logMessage("No icon file specified for menu");
        }
        return fullpathInJar;
    }

    /**
     * Adds ".ext" when it is missing and extracts the icon if the local copy is absent or empty.
     * It returns the path only if the file exists afterwards, and otherwise returns "", as it does
     * for a null or empty path. For example, "icons/app" with "ico" looks for
     * applicationDirectory/JExpress/app.ico.
     */
    public static String getIconFilename(String relativePathInJar, String ext)
    {
        String fullpathInJar = "";
        String targetDir = installer.getProperty("applicationDirectory", "");
        if (relativePathInJar != null && relativePathInJar.length() > 0) {
            String dotExt = "." + ext;
            if (!relativePathInJar.endsWith(dotExt)) {
                relativePathInJar += dotExt;
            }
            // Only the basename of this File is used, both as the name inside the jar and for the
            // local copy.
            File f = new File("JExpress", relativePathInJar);
            File dibsDir = new File(targetDir, "JExpress");
            File localIconFile = new File(dibsDir, f.getName());
            // A zero-length file counts as missing, so an empty leftover copy is extracted again.
            if (!localIconFile.exists() || localIconFile.length() == 0) {
                extractIconFile(f, dibsDir);
            }
            if (localIconFile.exists()) {
                fullpathInJar = localIconFile.getPath();
            } else {
                logMessage("Unable to extract icon file: " + f.getName());
            }
        }
        logMessage("full icon filename: " + fullpathInJar);
        return fullpathInJar;
    }

    /**
     * Prefers .ico and falls back to .png, so "app" tries app.ico and then app.png.
     */
    public static String getWindowsIconFilename(String relativePathInJar)
    {
        String fullpathInJar = getIconFilename(relativePathInJar, "ico");
        if (fullpathInJar == null || fullpathInJar.length() <= 0) {
            fullpathInJar = getIconFilename(relativePathInJar, "png");
        }
        return fullpathInJar;
    }

    /**
     * Tries .png first, then .xpm.
     */
    public static String getKdeIconFilename(String relativePathInJar)
    {
        String fullpathInJar = getIconFilename(relativePathInJar, "png");
        if (fullpathInJar == null || fullpathInJar.length() <= 0) {
            fullpathInJar = getIconFilename(relativePathInJar, "xpm");
        }
        return fullpathInJar;
    }

    /**
     * forAll selects the admin template instead of the regular one. A null result or an exception
     * leaves the return value null.
     */
    public static File getJavaAppTemplate(boolean forAll)
    {
        File dll = null;
        try {
            if (forAll) {
                dll = WindowsJavaApp.getAdminFile();
            } else {
                dll = WindowsJavaApp.getRegularFile();
            }
            if (dll == null) {
                logMessage("unable to get java app template");
            } else {
                logMessage("java app template: " + dll);
            }
        } catch (Exception ex) {
             log.write(ex);
        }
        return dll;
    }

    /**
     * Removes every space character but keeps tabs and other whitespace, so "My App 2" becomes
     * "MyApp2". The string must not be null.
     */
    public static String removeBlanks(String string)
    {
        String noblanks = string;
        int i = noblanks.indexOf(" ");
        while (i > -1) {
            noblanks = noblanks.substring(0, i) + noblanks.substring(i + 1);
            i = noblanks.indexOf(" ");
        }
        return noblanks;
    }

    /**
     * Replaces each space with a period, so "My App" becomes "My.App". Other whitespace is kept.
     */
    public static String changeBlanks2Periods(String string)
    {
        String periods = string;
        int i = periods.indexOf(" ");
        while (i > -1) {
            periods = periods.substring(0, i) + "." + periods.substring(i + 1);
            i = periods.indexOf(" ");
        }
        return periods;
    }

    /**
     * Looks for the icon by basename in <safePackageName>Jex.jar, found in the parent of
     * targetDir, and unpacks it into targetDir; for "MyApp" the jar is MyAppJex.jar. If that
     * throws, it tries the installer's resources instead. It returns false only when both fail.
     */
    private static boolean extractIconFile(File iconFile, File targetDir)
    {
        boolean ok = true;
        try {
            JarFile jarFile = null;
            String jarname = installer.getProperty("safePackageName") + "Jex" + "." + "jar";
            File jarSource = new File(targetDir.getParent());
            try {
                jarFile = new JarFile(jarSource, jarname);
                jarFile.unarchiveFileToDirectory(iconFile.getName(), targetDir);
                jarFile.close();
                // Cleared after a successful close, so the check below closes the jar only when an
                // exception came before close.
                jarFile = null;
                logMessage(iconFile.getName() + " extracted from " + jarname + " to " + targetDir);
            } catch (Exception ex) {
                log.write(ex);
                if (installer.getResourceAsFile(iconFile.getName(), targetDir.getPath())) {
                    logMessage(iconFile.getName() + " extracted from resources to " + targetDir);
                } else {
                    logMessage("Unable to extract " + iconFile.getName() + " from " + jarname);
                    ok = false;
                }
            }
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (Exception e) {
                    log.write(e);
                }
            }
        } catch (Exception ex) {
             log.write(ex);
        }
        return ok;
    }

    public static void logMessage(String msg)
    {
        if(log != null) {
            log.write(msg);
        }
    }

    public static Log getLog()
    {
        return log;
    }

    /**
     * An empty associatedInstallType means the menu is always installed. Otherwise the first case
     * that applies decides. With several file groups and a single install type, the value must
     * equal installType exactly. With several file groups or components, it must appear in the
     * selectedInstallTypes list. With several target directories, it must name a file group in
     * fileGroupsTypes. If no case applies, the result stays false.
     */
    private static boolean multiMenuOk(String finalAppName, String associatedInstallType, PropertyList properties)
    {
        boolean ok = false;
        if (associatedInstallType.length() > 0) {
            logMessage(finalAppName + " is associated with " + associatedInstallType);
            if (CustomInstaller.multipleFileGroups() && CustomInstaller.singleInstallType()) {
                String currentInstallType = properties.getProperty("installType", "").trim();
                ok = currentInstallType.equals(associatedInstallType);
                if (!ok) {
                    logMessage(finalAppName + " is not associated with the install type: " + currentInstallType);
                }
            } else if (CustomInstaller.multipleFileGroups() || CustomInstaller.multipleComponents()) {
                ok = StringConversions.toList(properties.getProperty("selectedInstallTypes", "")).contains(associatedInstallType);
                if (!ok) {
                    logMessage(finalAppName + " is not associated with any of the selected install types");
                }
            } else if(CustomInstaller.multipleDirInstall()) {
                FileGroupsListEditor editor = new FileGroupsListEditor(new ListEditor());
                String origFileGroupsStr = properties.getProperty("fileGroupsTypes", "");
                editor.fromString(origFileGroupsStr);
                Iterator it = editor.getItems().iterator();
                // Stops at the first file group whose name matches.
                while(it.hasNext() && !ok) {
                    FileGroup fileGroup = (FileGroup)it.next();
                    ok = associatedInstallType.equals(fileGroup.getName());
                    if(ok) {
                        // Side effect: this overwrites applicationDirectory in properties with the
                        // matched group's own directory, read from applicationDirectory plus the
                        // group name. For a group named Docs that is applicationDirectoryDocs.
                        String newApplicationDir = properties.getProperty("applicationDirectory" + fileGroup.getName(), "");
                        properties.setProperty("applicationDirectory", newApplicationDir);
                        logMessage("menu's directory name: " + newApplicationDir);
                    }
                }
                if(!ok) {
                    logMessage(finalAppName + " is not associated with known target directory. It is associated with: " + associatedInstallType);
                }
            }
        } else {
            ok = true;
            logMessage(finalAppName + " is not associated with any component so it's always installed");
        }
        return ok;
    }

}
