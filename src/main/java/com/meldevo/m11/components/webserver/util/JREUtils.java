/*
 * Installs a Java runtime from an archive in the sibling Updates directory, points the service at
 * it, then restarts the service and removes the previous runtime. applyJREUpdates drives the whole
 * flow: it resolves the chosen name through getAvailableJREUpdates, extracts .zip archives with
 * unzipJRE and turns other archives into a .tar with decompressGZipFile before unTarJRE reads
 * them, and trims a JDK with jlink when that tool is present. On Windows the service's java path
 * lives in a registry value that readRegistry and writeRegistry reach by running reg.exe.
 * Elsewhere it lives in the first line of java.cfg. Every path is relative to the process working
 * directory, and each outcome is reported to the user as a localized message through the
 * application error handler.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JREUtils {

    private static final Logger logger = LogManager.getLogger(JREUtils.class);

    /**
     * Owner permission bits of a tar entry mode: 64 is octal 0100 (owner execute), 128 is octal
     * 0200 (owner write) and 256 is octal 0400 (owner read); unTarJRE reads only these owner bits,
     * never the group or other bits.
     */
    private final static int EXECUTE_MASK = 64; //Octal permissions
    private final static int WRITE_MASK = 128; //Octal permissions
    private final static int READ_MASK = 256; //Octal permissions


    /**
     * Lists the regular files directly inside ../Updates, relative to the working directory, whose
     * whole name matches the archive pattern. Subdirectories are skipped even when their names
     * match. When the directory is missing or cannot be listed, listFiles returns null and the
     * result is an empty list, not null. Order follows listFiles, which the platform does not
     * define.
     */
    public static List<File> getAvailableJREUpdates() {
        logger.debug("getAvailableJREUpdates");
        List list = new ArrayList();
        File updatesDir = new File( "../Updates" );
        logger.debug("Update Dir: {}  exists: {} dir: {}", updatesDir.getAbsolutePath(), updatesDir.exists(),updatesDir.isDirectory());
        File[] dirList = updatesDir.listFiles();
        if ( dirList != null ) {
            // matches() below must cover the whole name, so the archive suffix has to sit at the
            // very end, e.g. "jre.zip" is accepted and "jre.zip.bak" is not.
            Pattern p = Pattern.compile(".*.tar.gz$|.*.zip$"); // ends with tar.gz or .zip


            for ( File file: dirList) {
                logger.debug("check file: {}",file.getName());
                if ( file.isFile() ) {
                    Matcher m = p.matcher(file.getName());
                    if ( m.matches()) {
                        list.add(file);
                        logger.debug("found update file: {}",file.getName());
                    }
                }
            }
        } else {
            logger.debug("No files in Updates");
        }

        logger.debug("getAvailableJREUpdates: {}",list.toString());

        return list;
    }


    /**
     * Resolves a caller-supplied name by exact, case-sensitive comparison against a fresh listing,
     * so only an archive that is present in ../Updates at call time can be chosen; returns null
     * when none matches or when updateName is null and no file name is null.
     */
    private static File getSelectedJreUpdate(String updateName) {
        List<File> list = getAvailableJREUpdates();

        File file = list.stream().filter(f -> StringUtils.equals(f.getName(), updateName)).findFirst().orElse(null);
        logger.debug("isValidUpdate() - Selection resolves to file: {}", file);

        return file;
    }

    /**
     * Steps run in a fixed order: resolve the archive, extract it beside the install, reject an
     * archive without a java executable, optionally build a trimmed runtime with jlink, record the
     * new java path (registry or java.cfg), then launch a detached restart command that also
     * deletes the old runtime. Any failure before the restart posts the FAILED message and returns
     * without restarting. Exceptions are caught inside, so callers see no exception and get no
     * return value; the outcome reaches the user only through the application error handler.
     */
    public static void applyJREUpdates(String selectedJREUpdate) {

        File selectedUpdate = getSelectedJreUpdate( selectedJREUpdate );
        boolean success = true;
        ResourceBundleWrapper resourceBundle = Utils.getWebServerResourceBundle( Locale.getDefault() );

        // An unknown selection is rejected here, before anything is written to disk.
        if ( selectedUpdate == null ) {
            String error = Utils.getResourceString( resourceBundle, "JREUpdate.FAILED" );
            ServiceManager.getInstance().getApplicationErrorHandler().put( error );
            return;
        }

        logger.error("Updating the JRE to: {}", selectedJREUpdate );

        String javaRuntimePath = "";
        String jreFolderName = "";
        final String updateDir = "../Updates";

        // The localized start message is a MessageFormat pattern; its first argument is filled
        // with the requested update name, formatted in the default locale.
        MessageFormat formatter = new MessageFormat("");
        formatter.setLocale( Locale.getDefault() );

        formatter.applyPattern( Utils.getResourceString( resourceBundle, "JREUpdate.Start" ) );
        Object[] messageArguments = {selectedJREUpdate};
        String message = formatter.format(messageArguments);

        ServiceManager.getInstance().getApplicationErrorHandler().put( message );

        logger.info("Is Windows: {}", SystemUtils.IS_OS_WINDOWS );

        try {

            // ".." is the parent of the working directory, so the extracted runtime folder lands
            // beside the current installation folder rather than inside it.
            File jreInstallDir = new File("..");  //Directory to hold the jre folder
            if (!jreInstallDir.exists()) {
                jreInstallDir.mkdir();
            }
            File gzFile = null;
            // Only the extension picks the extractor: a name ending in .zip goes to unzipJRE, and
            // anything else is treated as a gzip-compressed tar.
            if ( selectedUpdate.getPath().endsWith(".zip") ) {
                //Windows
                //For a zip file, decompress to the parent directory, so the jre folder will be in the same dir as the system folder.
                javaRuntimePath = unzipJRE( selectedUpdate, jreInstallDir );

            } else {
                //Linux
                jreFolderName = getFileName(selectedUpdate, updateDir);
                // The temporary tar path drops the last extension, e.g. "jre17.tar.gz" becomes
                // "../Updates/jre17.tar"; it is decompressed there, extracted, then deleted, and a
                // failed delete is only logged.
                gzFile = new File(jreFolderName);
                gzFile = JREUtils.decompressGZipFile( selectedUpdate, gzFile ); //creates the uncompressed .tar file in the Updates directory
                javaRuntimePath = unTarJRE( gzFile, jreInstallDir );
                if ( ! gzFile.delete() ){
                    logger.debug("Failed to delete file: {}", jreFolderName );
                }
            }

            // Both extractors return a folder path ending in a separator when no java executable
            // was found, and a file path otherwise. A directory here therefore means the archive
            // had no java; the extracted folder is removed and the update stops with the FAILED
            // message.
            File jvmRuntimeFile = new File(javaRuntimePath);
            if ( jvmRuntimeFile.isDirectory() ) {
                logger.error("Update file does not contain the java executable");
                deleteDir(jvmRuntimeFile);
                String error = Utils.getResourceString( resourceBundle, "JREUpdate.FAILED" );
                ServiceManager.getInstance().getApplicationErrorHandler().put( error );
                return;
            }

            logger.info("jvm Runtime location: {}", javaRuntimePath );

            String javaHome = "";

            //Create a smaller JRE using jlink
            File jlink = null;
            // javaHome is the part before the first bin segment, e.g. "C:\x\jdk-17\bin\java.exe"
            // gives "C:\x\jdk-17" and "/opt/jdk-17/bin/java" gives "/opt/jdk-17"; when no bin
            // segment is found javaHome stays empty.
            if ( SystemUtils.IS_OS_WINDOWS) {
                int ind = javaRuntimePath.indexOf("\\bin\\");
                if (ind > 0) {
                    javaHome = javaRuntimePath.substring(0, ind);
                }
                jlink = new File( javaHome + "/bin/jlink.exe");
            } else {
                int ind = javaRuntimePath.indexOf("/bin/");
                if (ind > 0) {
                    javaHome = javaRuntimePath.substring(0, ind);
                }
                jlink = new File( javaHome + "/bin/jlink");
            }
            // The presence of an executable jlink is what separates a JDK from a plain runtime;
            // without it the extracted runtime is used as it is.
            if ( jlink.exists() && jlink.canExecute() ) {
                logger.error( "Using jlink to create a smaller JRE: {}", jlink.getAbsolutePath() );

                try {

                    // Default module set for the trimmed image; a javaModules entry in the
                    // Networking section of the configuration replaces the whole list, and a value
                    // that cannot be converted keeps the default.
                    String modules = "java.base,java.compiler,java.desktop,java.naming,java.rmi,java.management,java.scripting,java.instrument,java.security.jgss,java.sql,java.xml,java.logging,jdk.crypto.cryptoki,jdk.zipfs,jdk.jdwp.agent";
                    ConfigurationManager configurationManager = ServiceManager.getInstance().getConfigurationManager();
                    try {
                        if (configurationManager.containsKey("Networking", "javaModules")) {
                            modules = configurationManager.getString("Networking", "javaModules");
                            logger.error("Using java module list from ini file: {}", modules);
                        }
                    } catch (ConversionException e) {
                        logger.error("Error using java modules from ini file, using default: {}", e);
                    }

                    // jlink reads module files from javaHome/jmods and writes an image holding
                    // only the listed modules to javaHome/jre, inside the extracted folder.
                    ProcessBuilder bResetcmd = new ProcessBuilder(jlink.getAbsolutePath(),
                            "--module-path", javaHome + "/jmods",
                            "--output",      javaHome + "/jre",
                            "--add-modules", modules );

                    logger.info("Build JRE Requested: {}", bResetcmd.command() );

                    Process cmdProc = bResetcmd.start();

                    // Output is read only after jlink has exited, and only to log it. The exit
                    // code is not used; success is judged below by whether the trimmed image
                    // contains an executable java.
                    cmdProc.waitFor();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(cmdProc.getInputStream()));
                    String line = reader.readLine();
                    while (line != null) {
                        logger.info("jlink Cmd output: {}", line);
                        line = reader.readLine();
                    }

                    logger.info("Build JRE Complete" );

                    //Switch to the jre built by jlink if it exists
                    String newRuntimeJava = null;
                    // String.replace changes every occurrence, e.g. "/opt/jdk-17/bin/java" becomes
                    // "/opt/jdk-17/jre/bin/java".
                    if ( SystemUtils.IS_OS_WINDOWS ) {
                        newRuntimeJava = javaRuntimePath.replace("\\bin\\", "\\jre\\bin\\");
                    } else {
                        newRuntimeJava = javaRuntimePath.replace("/bin/", "/jre/bin/");
                    }
                    File newJre = new File( newRuntimeJava );
                    // Only when the trimmed java exists and is executable are all other entries of
                    // javaHome deleted, leaving jre as its sole child; otherwise the full JDK
                    // stays untouched and in use.
                    if ( newJre.exists() && newJre.canExecute() ) {
                        //Remove the jdk
                        logger.info("delete jdk directories except jre");
                        File jdkParent = new File(javaHome);
                        File[] files = jdkParent.listFiles();
                        for ( File f : files ) {
                            logger.debug("Checking: {}", f.getName());
                            if (!f.getName().equals("jre")) {
                                logger.debug("deleting: {}", f.getName());
                                deleteDir(f);
                            }
                        }
                        logger.info("delete jdk directories done");

                        javaRuntimePath = newRuntimeJava;

                        // javaHome is recomputed from the new path up to the first bin segment,
                        // e.g. "/opt/jdk-17/jre/bin/java" gives "/opt/jdk-17/jre", so the registry
                        // check below sees the trimmed image's home.
                        int ind = 0;
                        if ( SystemUtils.IS_OS_WINDOWS) {
                            ind = javaRuntimePath.indexOf("\\bin");
                        } else {
                            ind = javaRuntimePath.indexOf("/bin");
                        }
                        if (ind > 0) {
                            javaHome = javaRuntimePath.substring(0, ind);
                        }

                        logger.warn("Modified JRE: {}", javaHome );
                    } else {
                        //Use the full jdk
                        logger.error("Modified JRE not found.  Using full JDK.");
                    }
                } catch (IOException e) {
                    // Errors while building the trimmed image are logged and the update carries on
                    // with the full JDK, because javaRuntimePath is changed only after the image
                    // is verified.
                    logger.error("Error building JRE: {}", e );
                } catch (InterruptedException e) {
                    logger.error("Interuption Error building JRE: {}", e );
                }
            } else {
                //Use the full jdk
                logger.error("Java tool jlink not found at {}", jlink.getAbsolutePath() );

            }

            String javaBinPath = null;

            // Final gate: whichever runtime javaRuntimePath names, trimmed or full, must be an
            // existing executable before any configuration is changed.
            File javaFile = new File(javaRuntimePath);
            if ( !javaFile.exists()  || !javaFile.canExecute() ) {
                logger.error("Java not found at: {}", javaFile.getAbsolutePath() );
                success = false;
            } else {
                //JRE is ready to switch to.
                logger.debug("JRE is ready");

                if (SystemUtils.IS_OS_WINDOWS) {
                    //update registry
                    logger.debug("Update windows Registry");

                    File newJreDir = new File(javaHome);
                    if ( !newJreDir.exists() || !newJreDir.isDirectory() ) {
                        logger.error("New JRE directory not found: {}", newJreDir.getAbsolutePath());
                        success = false;
                    } else {

                        // The registry value Application under this service Parameters key holds
                        // the full path of the java executable the service runs.
                        String regKey = "HKLM\\SYSTEM\\CurrentControlSet\\Services\\PCNS1\\Parameters";
                        String appPath = readRegistry(regKey,"Application");

                        if ( (appPath == null) || appPath.isEmpty() ) {
                            logger.error("Current JRE not found in registry {}", regKey );
                            String error = Utils.getResourceString( resourceBundle, "JREUpdate.FAILED" );
                            ServiceManager.getInstance().getApplicationErrorHandler().put( error );
                            return;
                        }
                        // The old value is cut back to its runtime home so the restart command can
                        // delete it, e.g. "C:\old\jdk\jre\bin\java.exe" gives "C:\old\jdk" and
                        // "C:\old\jdk\bin\java.exe" gives "C:\old\jdk".
                        int ind = appPath.indexOf(File.separator + "jre" + File.separator + "bin");
                        if ( ind > 0 ) {
                            appPath = appPath.substring(0, ind);
                        } else {
                            ind = appPath.indexOf(File.separator + "bin" + File.separator);
                            if ( ind > 0 ) {
                                appPath = appPath.substring(0, ind);
                            }
                        }
                        javaBinPath = appPath;  //The previous JRE
                        logger.error( "Changing java.exe from: {}  to: {}",appPath,javaRuntimePath);

                        //update jre
                        if ( ! writeRegistry(regKey, "Application", javaRuntimePath) ) {
                            logger.error("Unable to update the registry {}", regKey );
                            success = false;
                        }
                    }

                } else {

                    //point java.cfg at the new bin directory
                    logger.error( "Updating java.cfg" );
                    // java.cfg is resolved against the working directory; its first line holds the
                    // bin directory of the current runtime, which is kept in javaBinPath so the
                    // old runtime can be removed after the restart.
                    File javaCfg = new File("java.cfg");
                    try ( BufferedReader br = new BufferedReader( new FileReader( javaCfg ) ) ) { //read single line
                        String javaBin = br.readLine();
                        if (javaBin != null) {
                            javaBinPath = javaBin.trim();
                        }
                        logger.debug("oldJRE: {}",javaBinPath);
                    }
                    catch (IOException e) {
                        logger.error("Unable to update java.cfg: {}", e );
                        success = false;
                    }

                    //Update java.cfg to the new patch level
                    try (FileWriter writer = new FileWriter(javaCfg)) {
                        String newJavaBin = javaRuntimePath;
                        // java.cfg keeps the path up to and including the first "/bin/", e.g.
                        // "/opt/jdk-17/jre/bin/java" is written as "/opt/jdk-17/jre/bin/".
                        int ind = javaRuntimePath.indexOf("/bin/")+5;
                        if ( ind > 0 ) {
                            newJavaBin = javaRuntimePath.substring(0, ind);
                        }
                        logger.debug("newJavaBin: {}",newJavaBin);
                        writer.write(newJavaBin);
                    }
                    catch (IOException e ) {
                        logger.error("Unable to update java.cfg: {}", e );
                        success = false;
                    }
                }
            }

            // Stops before the restart, so a failure up to this point does not start the restart
            // command; the service stays on whatever runtime its configuration names.
            if ( ! success ) {
                String error = Utils.getResourceString( resourceBundle, "JREUpdate.FAILED" );
                ServiceManager.getInstance().getApplicationErrorHandler().put( error );
                return;
            }

            try {

                ProcessBuilder bResetcmd = null;
                if (SystemUtils.IS_OS_WINDOWS) {
                    logger.error("Restarting the service");
                    String startup = "PCNS1";
                    // With cmd's single ampersand each command runs whatever the previous one
                    // returned: stop the service, start it, delete the old runtime home
                    // recursively, then remove its parent with rmdir /Q, which only succeeds when
                    // that folder is empty.
                    String restartCmd = "net stop " + startup + " & net start " + startup + " & rmdir /S /Q \"" + javaBinPath + "\" & rmdir /Q \"" + javaBinPath + "\\..\" ";
                    String[] cmd = {"cmd", "/c", restartCmd};
                    bResetcmd =  new ProcessBuilder(cmd);

                } else {
                    logger.error("Restarting the deamon");
                    logger.debug("Finding Java root dir: {}", javaBinPath);
                    // Strips a trailing "/jre/bin/" and then a trailing "/bin/" to reach the old
                    // runtime home, e.g. "/opt/old/jre/bin/" and "/opt/old/bin/" both give
                    // "/opt/old".
                    String javaJreDir = javaBinPath.replaceFirst("\\/jre\\/bin\\/$", "");
                    logger.debug("Finding Java root dir: {}", javaJreDir);
                    String oldJava = javaJreDir.replaceFirst("\\/bin\\/$", "");
                    logger.debug("Finding Java root dir: {}", oldJava);

                    //restart the service, then delete the old java directory
                    String restartCmd = "cd \"" + jreInstallDir.getCanonicalPath() + "/group1\"; " + "which systemctl && systemctl restart PowerChute; " +
                            " [ $? -ne 0 ] && kill -9 `cat pcns.pid` && rm pcns.pid && ./powerchute.sh; " +
                            " rm -fr \"" + oldJava + "\" ";

                    // The shell script changes into the group1 folder under the install parent,
                    // restarts the service with systemctl when it exists, and if that chain fails
                    // ($? non-zero) kills the process in pcns.pid, removes the file and reruns the
                    // startup script; the old runtime home is deleted last.
                    String[] cmd = {"sh", "-c", restartCmd};
                    bResetcmd = new ProcessBuilder(cmd);
                }

                logger.error("request Service Restart");

                logger.info("Service Restart cmd: {}", bResetcmd.command());

                // The success message is queued before the restart command is started, so it is
                // already posted when that command begins stopping the service.
                String error = Utils.getResourceString( resourceBundle, "JREUpdate.Success" );
                ServiceManager.getInstance().getApplicationErrorHandler().put( error );

                Process p = bResetcmd.start();

                // Only up to 16 bytes of the command's output are read and logged; the method
                // neither waits for the command to exit nor checks its result.
                InputStream is = p.getInputStream();
                byte[] b = new byte[16];
                is.read(b, 0, b.length);
                logger.info("Output: {}", b);

                logger.info("service Restart requested.");
            } catch (IOException e) {
                logger.error("Error restarting service: {}", e );
                success = false;
            }
        } catch (Exception e) {
            // Any other exception during extraction, jlink or the configuration update lands here
            // and is reported with the FAILED message below.
            logger.error("Error applying jre patch {}", e );
            success = false;
        }

        if ( ! success ) {
            String error = Utils.getResourceString( resourceBundle, "JREUpdate.FAILED" );
            ServiceManager.getInstance().getApplicationErrorHandler().put( error );
        }

        logger.debug("done");
    }

    /**
     * Read the registry by running the Windows REG QUERY command
     *
     * @param location path in the registry
     * @param key registry key
     * @return registry value or null if not found
     */
    private static final String readRegistry(String location, String key) {
        // reg query runs as a separate process, and its output is read byte by byte until end of
        // stream; an IOException while reading is ignored and whatever was read so far is parsed.
        try {
            // Run reg query, then read its output
            Process process = Runtime.getRuntime()
                    .exec("reg query \"" + location + "\" /v " + key);

            InputStream is = process.getInputStream();
            StringBuilder sw = new StringBuilder();

            try {
                int c;
                while ((c = is.read()) != -1)
                    sw.append((char)c);
            } catch (IOException e) { }

            String output = sw.toString();

            // Output has the following format:
            // \n<Version information>\n\n<key>\t<registry type>\t<value>\r\n\r\n
            int i = output.indexOf("REG_SZ");
            // Only a REG_SZ value is parsed; when that type name is absent, e.g. the value is
            // missing or has another type, the result is null.
            if (i == -1) return null;

            // Parsing example: the line "    Application    REG_SZ    C:\j\bin\java.exe\r\n" skips
            // "REG_SZ" and the spaces after it, then collects up to the line break, giving
            // "C:\j\bin\java.exe".
            StringBuilder value = new StringBuilder();
            char c;

            // Skip "REG_SZ"
            i += 6;

            // skip spaces or tabs
            for (;i <= output.length() && ((c = output.charAt(i)) == ' ' || c == '\t');)
                i++;

            // take everything until end of line
            for (;i <= output.length() && (c = output.charAt(i)) != '\r' && c !='\n'; i++)
                value.append(c);

            return value.toString();
        } catch (Exception e) {
            // Any exception, such as a failure to start reg, is reported as null, the same as a
            // value that was not found.
            return null;
        }
    }

    /**
     * Write the registry by running the Windows REG ADD command
     *
     * @param location path in the registry
     * @param key registry key
     * @param value registry value
     * @return true if the command exited with 0
     */
    private static final boolean writeRegistry(String location, String key, String value) {

        // /f overwrites an existing value without a prompt, and the value is wrapped in double
        // quotes so a path with spaces stays one argument.
        try {
        //REG ADD [\\TargetIPaddress\][RootKey\]KeyName /v ValuenName [/t DataType] [/s Separator] [/d Data] [/f]

        // Run reg add, then read its output
        Process process = Runtime.getRuntime()
                .exec("reg add \"" + location + "\" /f /v " + key +" /t REG_SZ /d " + "\"" + value +"\"");

        // The output is read to end of stream before waitFor, so the exit code is taken only after
        // the command has finished writing; the output is only logged.
        InputStream is = process.getInputStream();
        StringBuilder sw = new StringBuilder();

            try {
                int c;
                while ((c = is.read()) != -1) {
                    sw.append((char)c);
                }
            } catch (IOException e) { }

            logger.debug("writeRegistry:" + sw.toString() );


            // The result is the reg exit status: 0 gives true and any other status gives false, as
            // does any exception.
            if ( process.waitFor() == 0 )
                return true;
            else
                return false;

        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Extracts a zip archive whose first entry must be its top-level folder into destDir, renaming
     * that folder when a folder of the same name already exists, e.g. "jdk-17/" becomes
     * "jdk-17-2/" or "jdk-17-3/". Every entry is re-rooted under the renamed folder and must
     * resolve inside destDir, otherwise an IOException stops extraction. Returns the absolute path
     * of the last java executable found, or the folder path with a trailing separator when none
     * was found.
     */
    private static String unzipJRE(File jreZipFile, File destDir) throws IOException {
        /*
         * Assume jre_...._zip contains a directory.  Extract the contents to the parent directory of this installation
         */
        logger.debug("unzipJRE");
        String jvmRuntimePath = "";

        Pattern p = null;
        jvmRuntimePath = "";

        //Create a input stream from the zip file
        try ( ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(jreZipFile)); ) {
            ZipEntry entry;

            if (SystemUtils.IS_OS_WINDOWS) {
                p = Pattern.compile(".*java.exe$"); // ../jre..../bin/java.exe
            } else {
                p = Pattern.compile(".*bin/java$"); // ../jre..../bin/java
            }

            String destDirCanonical = destDir.getCanonicalPath();

            String topDir = null;
            String modDir = null;

            if ((entry = zipInputStream.getNextEntry()) != null) {
                String dirName = entry.getName();
                topDir = dirName;
                if (entry.isDirectory()) {
                    Path destFilePath = Paths.get(destDirCanonical, dirName).normalize();
                    int ind = 1;
                    modDir = dirName;
                    // NOFOLLOW_LINKS makes a dangling symbolic link with the folder's name count
                    // as taken, so it is skipped rather than written through.
                    while (Files.exists(destFilePath, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
                        logger.debug("JRE directory already exists: {}", destFilePath );
                        ind++;
                        // String.replace changes every slash in the first entry name, e.g.
                        // "jdk-17/" with ind 2 becomes "jdk-17-2/".
                        modDir = dirName.replace("/", "-" + ind + "/");
                        destFilePath = Paths.get(destDirCanonical, modDir).normalize();
                    }
                    // Paths are normalized before the prefix check, so a name using ".." that
                    // leaves destDir is rejected before anything is created.
                    if ( ! destFilePath.normalize().startsWith( destDirCanonical) ) {
                        logger.warn("unzipJRE() - Preventing an attempt to create a file/ folder outside the install directory: {}", destFilePath);
                        throw new IOException("Entry outside of the target dir. See ZipSlip");
                    } else {
                        logger.debug("JRE directory: {}", destFilePath);
                        Files.createDirectories(destFilePath);
                    }
                } else {
                    // A zip whose first entry is a file, or an empty zip, is rejected as an
                    // IOException, which the caller reports as a failed update.
                    zipInputStream.close();
                    throw new IOException("File doesnt contain a zipped directory:" + jreZipFile.getName());
                }
            } else {
                zipInputStream.close();
                throw new IOException("Invalid Zip File: " + jreZipFile.getName());
            }

            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Each entry keeps its path below the original top folder but moves under modDir,
                // e.g. "jdk-17/bin/java.exe" with modDir "jdk-17-2/" goes to
                // destDir/jdk-17-2/bin/java.exe.
                String dirName = entry.getName();

                //replace the zipped up top directory name with the modified directory name
                Path destFilePath = Paths.get(destDirCanonical, modDir, dirName.substring(topDir.length())).normalize();

                // Startswith compares whole path segments of the normalized path, so any entry
                // resolving outside destDir aborts the extraction.
                if (! destFilePath.startsWith( destDirCanonical) ) {
                    logger.warn("unzipJRE() - Preventing an attempt to create a file/ folder outside the install directory: {}",destFilePath);
                    throw new IOException("Entry outside of the target dir. See ZipSlip");
                }

                File destFile = destFilePath.toFile();

                if (entry.isDirectory()) {
                    if (!Files.exists(destFilePath, new LinkOption[]{LinkOption.NOFOLLOW_LINKS}))
                        Files.createDirectories(destFilePath);
                } else {
                    try ( FileOutputStream out = new FileOutputStream(destFile); ) {
                        IOUtils.copy(zipInputStream, out);
                    } catch (IOException ioe) {
                        logger.error("An error occurred while copying input stream to output file: ", ioe);
                        throw ioe;
                    }

                    //Look for the java executable
                    Matcher m = p.matcher( entry.getName() );
                    // The pattern is matched against the archive entry name, not the destination
                    // path, and a later match replaces an earlier one.
                    if ( m.matches() ) {
                        jvmRuntimePath = destFile.getAbsolutePath();
                        logger.debug("Found the jvm: {}", jvmRuntimePath );
                    }
                }
            }
            zipInputStream.closeEntry();
            zipInputStream.close();

            // No java executable was seen, so the extracted folder path plus a separator is
            // returned; applyJREUpdates treats a directory here as failure.
            if (jvmRuntimePath.isEmpty()) {
                jvmRuntimePath = Paths.get(destDirCanonical, modDir).toFile().getCanonicalPath() + File.separator;
            }
        }

        logger.debug("unzipJRE returns: {}", jvmRuntimePath);
        return jvmRuntimePath;
    }


    /**
     * Extracts a tar archive into destDir under its top-level folder, renamed with a -2, -3 suffix
     * when that folder already exists, re-rooting each entry and rejecting any that resolve
     * outside destDir. Missing parent folders are created for file entries, and owner read, write
     * and execute bits from each entry's mode are applied to the written file. Returns the last
     * java executable path found, or the folder path with a trailing separator when none was
     * found.
     */
    private static String unTarJRE(File jreArchive, File destDir) throws IOException {
        /*
         * untar the jre files into destDir
         */
        logger.debug("unTarJRE");
        String jvmRuntimePath = "";

        Pattern p = null;
        jvmRuntimePath = "";

        //Create a tar input stream from the tar file
        try ( TarArchiveInputStream tarFileInputStream = new TarArchiveInputStream( new FileInputStream( jreArchive ) ); ) {
            TarArchiveEntry tarFileEntry = null;

            if (SystemUtils.IS_OS_WINDOWS) {
                p = Pattern.compile(".*java.exe$"); // ../jre..../bin/java.exe
            } else {
                p = Pattern.compile(".*bin/java$"); // ../jre..../bin/java
            }

            String destDirCanonical = destDir.getCanonicalPath();

            //Get the top level folder in the tar.gz, ex jre1.8.0_331/
            tarFileEntry = tarFileInputStream.getNextEntry();  // First entry is a Directory

            String dirName = tarFileEntry.getName();

            // The top folder is the first segment of the first entry name, cut at the first slash
            // or backslash, with the platform separator appended, e.g. "jdk-17.0.1/bin/java" gives
            // "jdk-17.0.1/" on Linux.
            String topDir = dirName.split("\\/|\\\\",2)[0] + File.separator; //Root top directory

            String modDir = topDir;

            Path destFilePath = Paths.get(destDirCanonical, modDir).normalize();

            int ind = 1;
            while ( Files.exists(destFilePath, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS } ) ) {
                logger.debug("JRE directory already exists: {}", destFilePath );
                ind++;
                // topDir ends in the one separator that was appended above, so only that one is
                // changed, e.g. "jdk-17/" with ind 2 becomes "jdk-17-2/".
                modDir = topDir.replace(File.separator,"-" + ind + File.separator);
                destFilePath = Paths.get(destDirCanonical, modDir).normalize();
            }

            if ( ! destFilePath.startsWith( destDirCanonical) ) {
                logger.warn("unTarJRE() - Preventing an attempt to create a file/ folder outside the install directory: {}", destFilePath);
                throw new IOException("Entry outside of the target dir. See ZipSlip");
            } else {
                logger.debug("JRE directory: {}", destFilePath);
                Files.createDirectories(destFilePath);
            }

            while( (tarFileEntry = tarFileInputStream.getNextEntry()) != null) {
                dirName = tarFileEntry.getName();

                //replace the zipped up top directory name with the modified directory name
                Path entryFilePath = Paths.get( destDirCanonical, modDir, dirName.substring( topDir.length() )).normalize();

                if (! entryFilePath.startsWith(destDirCanonical) ) {
                    logger.warn("unTarJRE() - Preventing an attempt to create a file/ folder outside the install directory: {}", entryFilePath);
                    throw new IOException("Entry outside of the target dir. See ZipSlip");
                }

                File destFile = entryFilePath.toFile();

                if (tarFileEntry.isDirectory()) {
                    if (!Files.exists(entryFilePath, new LinkOption[]{LinkOption.NOFOLLOW_LINKS}))
                        Files.createDirectories(entryFilePath);
                } else {
                    //This directory may not be explicitely listed in the archive, make sure it exists
                    if ( (entryFilePath.getParent() != null) && (! Files.exists(entryFilePath.getParent(), new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) ) {
                        Files.createDirectories(entryFilePath.getParent());
                    }

                    try ( FileOutputStream out = new FileOutputStream(destFile); ) {
                        IOUtils.copy(tarFileInputStream, out);
                    } catch (IOException ioe) {
                        logger.error("An error occurred while copying input stream to output file: ", ioe);
                        throw ioe;
                    }
                    // The owner bits decide each flag, and java.io.File applies these
                    // single-argument setters to the owner only; e.g. mode 0755 sets read, write
                    // and execute, while 0644 sets read and write and clears execute.
                    if ( ! destFile.setReadable( (tarFileEntry.getMode() & READ_MASK) != 0 ) ) {
                        logger.debug("Failed to set file as readable: {}", destFile.getAbsolutePath() );
                    }
                    if ( ! destFile.setWritable( (tarFileEntry.getMode() & WRITE_MASK) != 0 ) ) {
                        logger.debug("Failed to set file as writable: {}", destFile.getAbsolutePath() );
                    }
                    if ( ! destFile.setExecutable( (tarFileEntry.getMode() & EXECUTE_MASK) != 0 ) ) {
                        logger.debug("Failed to set file as executable: {}", destFile.getAbsolutePath() );
                    }
                    //Look for the java executable
                    Matcher m = p.matcher(tarFileEntry.getName());
                    // Matched against the entry name inside the archive; with several matches the
                    // last one wins.
                    if ( m.matches() ) {
                        jvmRuntimePath = destFile.getAbsolutePath();
                        logger.debug("Found the jvm: {}", jvmRuntimePath);
                    }
                }
            }

            tarFileInputStream.close();

            // No java executable was seen, so the caller gets the folder path with a trailing
            // separator and treats the archive as unusable.
            if (jvmRuntimePath.isEmpty()) {
                jvmRuntimePath = destFilePath.toFile().getCanonicalPath() + File.separator ;
            }
        }

        logger.debug("unTarJRE returns: {}", jvmRuntimePath);
        return jvmRuntimePath;
    }

    /**
     * 0x49 is octal 0111, the execute bits of owner, group and other; e.g. mode 0644 gives false
     * and mode 0755 or 0701 gives true.
     */
    static boolean isExecutable(int mode) {
        return (mode & 0x49) != 0; // owner, group or other execute bit
    }

    /**
     * Streams the whole gzip file through the commons-compress decoder into destFile, creating or
     * truncating it, and returns destFile so the caller can chain it; both streams are closed even
     * when an IOException is thrown.
     */
    private static File decompressGZipFile( File gz, File destFile ) throws IOException
    {
        logger.debug("decompressGZipFile(): Unzip {} to {}", gz, destFile );

        try ( InputStream fi = new GzipCompressorInputStream( new BufferedInputStream( Files.newInputStream( gz.toPath() ) ));
              OutputStream fo = Files.newOutputStream( destFile.toPath() ); ) {

            fi.transferTo(fo);

            logger.debug("decompressGZipFile(): Unzip complete.");
        }
        return destFile;
    }

    /**
     * Removes the text from the last dot of the name and places the rest under parentFolder, e.g.
     * "jre17.tar.gz" with "../Updates" gives "../Updates/jre17.tar".
     */
    private static String getFileName( File file, String parentFolder )
    {
        String fileName = file.getName();
        fileName = parentFolder + File.separator + fileName.substring( 0, fileName.lastIndexOf( '.' ) );
        return fileName;
    }


    /**
     * Removes a directory recursively or deletes a single file with commons-io; an IOException is
     * logged at debug level and not rethrown, so callers cannot tell whether the removal
     * succeeded.
     */
    private static void deleteDir( File directoryToBeDeleted ) {
        try {
            if ( directoryToBeDeleted.isDirectory() ) {
                FileUtils.deleteDirectory( directoryToBeDeleted );
            } else {
                FileUtils.delete( directoryToBeDeleted );
            }
        }catch (IOException ioe) {
            logger.debug("Failed to delete file: {}", directoryToBeDeleted.getAbsolutePath() );
        }
    }
}
