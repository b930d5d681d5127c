/*
 * Converts a saved m11 settings table and an optional old INI file into the configuration for one
 * numbered group under the application directory. main reads the paths and group from system
 * properties, checks that the m11 file is readable and the group INI is writable, then calls
 * convert. convert loads the old table into oldM11, migrates values into the new table newM11 and
 * into the target INI through ConfigConverter, and then writes both out with backups. These steps
 * share static state: the two tables, the INI manager, the old INI properties,
 * applicationDirectory and group. Every failure ends the process through abort with one of the
 * EXIT_ codes.
 */
package com.meldevo.pcns.m11converter;

import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M11Converter {

    private static final String SHUTDOWN_CMD = "shutdown.cmd";    
    private static final String SHUTDOWN_SH = "shutdown";
    private static final String EMPTY_STRING = "";
    
    public static final String M11_PATH = "m11Path"; //Location of old m11 file.
    public static final String OLD_INI_PATH = "oldIniPath"; //Location of old ini file
    public static final String APP_PATH = "applicationDirectory"; //Root directory where the application resides
    public static final String GROUP = "group"; //Which group to convert into
    
    public static final int EXIT_CANT_READ_M11 = 30; //If there is no m11 file to read, exit with this error code
    public static final int EXIT_CANT_WRITE_M11 = 31; //If we can't write the converted values to m11, exit with this error code
    public static final int EXIT_CANT_READ_INI = 32; //If the target INI file is missing or not writable, exit with this code
    public static final int EXIT_BACKUP_FAILURE = 34; //If we can't write the backup files, exit with this error code

    public static final Logger logger = LogManager.getLogger(M11Converter.class);

    /**
     * Deserialized from the m11 file by readM11; both migration steps only read from it.
     */
    private static Hashtable<String, Object> oldM11;
    /**
     * Created empty in convert and filled by migrateM11Values and the mode converters, then
     * serialized by saveM11.
     */
    private static Hashtable<String, Object> newM11;
    private static ConfigurationManager config;
    /**
     * Properties of the old INI, or null when no old path was given; left unchanged, null on a
     * first run, if loading the old INI throws.
     */
    private static Map<String, Object> theINIConfiguration;

    private static String m11Path;
    private static String oldIniPath;
    private static String iniPath;
    private static String applicationDirectory;
    private static int group;
    
    public static void main(String[] args) {
        // A missing property becomes an empty path, which names no existing file, so the check
        // below exits with code 30.
        m11Path = System.getProperty(M11_PATH, EMPTY_STRING);
        logger.debug("M11 file: " + m11Path);
        
        oldIniPath = System.getProperty(OLD_INI_PATH, EMPTY_STRING);
        logger.debug("old INI file: " + oldIniPath);
        
        applicationDirectory = System.getProperty(APP_PATH, EMPTY_STRING);
        logger.debug("Application directory: " + applicationDirectory);
        
        // Defaults to group 1; a non-numeric value makes Integer.valueOf throw, and that exception
        // is not caught here.
        group = Integer.valueOf(System.getProperty(GROUP, "1"));
        logger.debug("Group number: " + group);
        
        File m11File = new File(m11Path);
        if (!m11File.exists() || !m11File.canRead()) {
            logger.debug("M11 exists: " + m11File.exists());
            logger.debug("M11 readable: " + m11File.canRead());
            // System.exit does not return, so nothing after a failed check runs.
            abort(EXIT_CANT_READ_M11);
        }
        
        // For an application directory "app" and group 2 this gives app/group2/pcnsconfig.ini,
        // using the platform separator.
        iniPath = applicationDirectory + File.separator + "group" + group + File.separator + "pcnsconfig.ini";
        logger.debug("INI file: " + iniPath);
        
        File iniFile = new File(iniPath);
        if (!iniFile.exists() || !iniFile.canWrite()) {
            logger.debug("INI exists: " + iniFile.exists());
            logger.debug("INI writable: " + iniFile.canWrite());
            abort(EXIT_CANT_READ_INI);
        }
        
        
        // Only the file reads use these paths; saveM11, saveINI and migrateINIValues rebuild their
        // paths from the static applicationDirectory and group, so those must be set first.
        convert(m11Path, oldIniPath, iniPath);
    }
    
    /**
     * The order matters: readM11 must fill oldM11 before either migration, and saveM11 must run
     * after migrateINIValues because the mode converters also receive newM11.
     */
    public static void convert(String m11FilePath, String oldIni, String newIni) {
        config = new ConfigurationManagerImpl(newIni);
        config.setAutoSave(true);
        
        newM11 = new Hashtable<String, Object>();
        readM11(new File(m11FilePath));
        
        //read old configuration file.
        if (!oldIni.equals(EMPTY_STRING)) {
            try {
                ConfigurationManager oldPropertiesConfiguration = new ConfigurationManagerImpl(oldIni);
                oldPropertiesConfiguration.setAutoSave(false);
                theINIConfiguration = oldPropertiesConfiguration.getProperties();
            } catch (Exception e) {
            }
        } else {
            theINIConfiguration = null;
        }

        migrateM11Values();
        migrateINIValues();
        
        saveM11();
        saveINI();
    }

    /**
     * Copies the group's pcnsconfig.ini to pcnsconfig_backup.ini in the same folder and adjusts
     * read permission on both; any IOException exits with code 34.
     */
    public static void saveINI() {
        try{
            String iniFile = applicationDirectory + File.separator + "group" + group + File.separator + "pcnsconfig.ini";
            String newIniFile = applicationDirectory + 
                    File.separator + "group" + group + File.separator + "pcnsconfig_backup.ini";
            
            new FileUtils().copyFile(iniFile, newIniFile);
            new FileUtils().setReadable(iniFile, true, true);
            new FileUtils().setReadable(newIniFile, true, true);
            //Done save and setting permissions of INI file
        } catch (IOException e) {
            logger.error(e);
            abort(EXIT_BACKUP_FAILURE);
        }
        
    }
    
    /**
     * Serializes newM11 to groupN/m11.cfg and then copies that file to m11.bak, so the backup
     * always matches the file just written.
     */
    public static void saveM11() {
        //Saves both the m11.cfg and the m11.bak file.
        ObjectOutputStream oos = null;
         
        try {
            String dirString = applicationDirectory + File.separator + "group" + group;
            File dir = new File(dirString); 
            // mkdirs is only tried when the folder is missing; its failure is turned into an
            // IOException so that it exits with code 31 like any other write error.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Can't create directory: " + dir.getAbsolutePath());
            }
            File m11File = new File(dirString + File.separator + "m11.cfg");
            oos  = new ObjectOutputStream(new FileOutputStream(m11File));
            oos.writeObject(newM11);
            oos.flush();
            oos.close();
            
            new FileUtils().copyFile(m11File, new File(dirString + File.separator + "m11.bak"));
        } catch (FileNotFoundException e) {
            logger.error(e);
            abort(EXIT_CANT_WRITE_M11);
        } catch (IOException e) {
            logger.error(e);
            abort(EXIT_CANT_WRITE_M11);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    //Should never happen...
                }
            }
        }
    }
    
    /**
     * Writes the converted INI entries: the simple settings first, then the event log and shutdown
     * command paths under the group folder, then the power source mode, and finally any old INI
     * properties.
     */
    public static void migrateINIValues() {
        //Proceed to look up M11 values
        String sb = applicationDirectory + File.separator + "group" + group;
                
        ConfigConverter.convertCredentials(oldM11, config);
        ConfigConverter.convertNMCPort(oldM11, config);
        ConfigConverter.convertHTTPSPort(oldM11, config);
        ConfigConverter.convertHTTPPort(oldM11, config);
        ConfigConverter.convertWebserverProtocol(oldM11, config);
        
        //Writes the correct value for the M11-related entries in the new INI
        ConfigConverter.convertEventLogSize(oldM11, config);
        ConfigConverter.convertTurnOffUPSFlag(oldM11, config);
        ConfigConverter.convertLocalhostAddress(oldM11, config);
        ConfigConverter.convertCommandFileTriggers(oldM11, config);
        ConfigConverter.convertEventLogTriggers(oldM11, config);
        ConfigConverter.convertShutdownTriggers(oldM11, config);
        ConfigConverter.convertOSShutdownDelay(oldM11, config);
        ConfigConverter.convertOSExecutionTime(oldM11, config);
        
        String eventLogFilePath = sb + File.separator + "EventLog.txt";
        config.setProperty("EventLog", "logfile", eventLogFilePath);
        
        //Migrate the OS command file
        String shutdownCommandLoc = null;
        // The shutdown command is a .cmd script on Windows and an extensionless "shutdown" script
        // everywhere else, both in the group's bin folder.
        if (isWindows()) {
            shutdownCommandLoc = sb + File.separator + "bin" + File.separator + SHUTDOWN_CMD;
        } else {
            shutdownCommandLoc = sb + File.separator + "bin" + File.separator + SHUTDOWN_SH;
        }
        config.setProperty("Shutdown", "shutdownCommand", shutdownCommandLoc);
        
        //Writes the correct value for the PowerSource-related entries in the new INI
        Integer testValue = (Integer) oldM11.get("PowerSourceAggregator.NumberOfPowerSourceInstances");
        // The mode is picked by checking counts in order: a positive PowerSourceAggregator count
        // means redundant mode; otherwise a positive PSAggregator count means parallel mode;
        // otherwise single mode. For example, counts of 0 and 2 select parallel mode, and a
        // missing key counts as none.
        if (testValue != null && testValue > 0) {
            //in redundant mode
            ConfigConverter.convertRedundantMode(oldM11, newM11, config, group);
        } else {
            testValue = (Integer) oldM11.get("PSAggregator.NumberOfPowerSourceInstances");
            if (testValue != null && testValue > 0) {
                //in parallel mode
                ConfigConverter.convertParallelMode(oldM11, newM11, config, group);
            } else {
                //If it's in single mode or an invalid mode.
                ConfigConverter.convertSingleMode(oldM11, newM11, config, group);
            }
        }
        
        //Populate the configuration entries from the original configuration file (if it even existed)
        if (theINIConfiguration != null) {
            config.addProperties(theINIConfiguration);
        }
    }
    
    /**
     * Moves entries from oldM11 into newM11 through ConfigConverter; oldM11 must already be loaded
     * by readM11.
     */
    public static void migrateM11Values() {
    	ConfigConverter.convertApplicationName(oldM11, newM11);
    	ConfigConverter.convertCopyright(oldM11, newM11);
        ConfigConverter.convertUsername(oldM11, newM11);
        ConfigConverter.convertPassword(oldM11, newM11);
        ConfigConverter.convertAuthPhrase(oldM11, newM11);
        ConfigConverter.convertSecretKeyEncryptor(oldM11, newM11);
        ConfigConverter.convertESXiHostUsername(oldM11, newM11);
        ConfigConverter.convertESXiHostPassword(oldM11, newM11);
        ConfigConverter.convertVCenterUsername(oldM11, newM11);
        ConfigConverter.convertVCenterPassword(oldM11, newM11);
        ConfigConverter.convertRuntimeVerifierFrequency(oldM11, newM11);
        ConfigConverter.convertDefaultEnvironmentalValuesSetFlag(oldM11, newM11);
        ConfigConverter.convertDefaultValuesSetFlat(oldM11, newM11);
        ConfigConverter.convertPollInterval(oldM11, newM11);
        ConfigConverter.convertCommEstablishedFlag(oldM11, newM11);
        ConfigConverter.convertNotifierTriggers(oldM11, newM11);
        ConfigConverter.convertNotifierRules(oldM11, newM11);
        ConfigConverter.convertNotifierExe(oldM11, newM11);
        ConfigConverter.convertInstallType(oldM11, newM11);
    }
    
    /**
     * Ends the whole JVM with the given code, so callers treat the call as never returning.
     */
    public static void abort(int exitCode) {
        System.exit(exitCode);
    }
    
    /**
     * The file must hold a serialized Hashtable; the cast is unchecked, so a table with other key
     * or value types is not caught here. A missing file, an I/O error or an unknown class all exit
     * with code 30.
     */
    public static void readM11(File f) {
        if (f.exists()) {
            //At this point, proceed to parse and convert m11 settings
            ObjectInputStream m11OIS = null;
            try {
                m11OIS = new ObjectInputStream(new FileInputStream(f));
                oldM11 = (Hashtable<String, Object>)m11OIS.readObject();

            } catch (IOException e) {
                logger.error(e);
                abort(EXIT_CANT_READ_M11);
            } catch (ClassNotFoundException e) {
                logger.error(e);
                abort(EXIT_CANT_READ_M11);
            } finally {
                // The stream is closed even when reading fails; an error while closing is ignored.
                if (m11OIS != null) {
                    try {
                        m11OIS.close();
                    } catch (IOException e) {
                        //Should never happen, ignore.
                    }
                }
            } 
        } else {
            logger.debug("M11 file doesn't exist: " + f.getAbsolutePath());
            abort(EXIT_CANT_READ_M11);
        }
    }
    
    /**
     * The check is case-sensitive: only an os.name containing "Windows" selects the .cmd script.
     */
    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        if (osName.contains("Windows")) {
            return true;
        } else {
            return false;
        }
    }
}
