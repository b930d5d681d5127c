/*
 * Edits one section of a group's pcnsconfig.ini from the command line. main reads the application
 * directory and group number from system properties, builds the INI path, and exits through abort
 * with EXIT_INVALID_INI if the file is missing or not writable. It then opens the file with a
 * ConfigurationManagerImpl and applies each argument after the first to the section named by
 * args[0]. A key=value argument sets the key, and a bare key clears it. One save at the end writes
 * the edits.
 */
package com.meldevo.pcns.silentconfig;

import com.meldevo.pcns.configservice.ConfigurationService;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.silentconfig.i18n.MessageBundle;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class iniConfig {
	
	private static final Logger logger = LogManager.getLogger(iniConfig.class);
	
	private static final String EMPTY_STRING = "";
	public static final String YES = "YES";
	public static final String NO = "NO";
	private static final String CONFIG_KEY = "silentConfig";
	private static final String SRC_DIR = "sourceDir";
	private static final String UPGRADE = "upgrade";
	
	// Maximum number of NMC addresses.
	public static final int MAX_NMC_ADDRESSES = 9;

	public static final String APP_PATH = "applicationDirectory";
	public static final String GROUP = "group";
	public static final String MODE = "MODE";
	public static final String PORT = "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String ACCEPTCERTS = "ACCEPTCERTS";
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String AUTHENTICATION_PHRASE = "AUTHENTICATION_PHRASE";
	public static final String LOCAL_IP_ADDRESS = "LOCAL_IP_ADDRESS";
	public static final String REGISTER_WITH_NMC = "REGISTER_WITH_NMC";
	public static final String HYPERVVIRTUALINSTALL = "Hyper-V";
	public static final String NETWORK_CONFIG = "NETWORKCONFIG";
	public static final String IPV6_NETWORK_CONFIG = "IPV6NETWORKCONFIG";
	public static final String UNICAST_ADDRESS = "UNICAST_ADDRESS";
	public static final String MULTICAST_ADDRESS = "MULTICAST_ADDRESS";
	private static String configPath;
	private static String sourcePath;
	private static String iniPath;
	private static String m11Path;
	private static String applicationDirectory;
	private static int group;
		
	static Properties configProps;
	static ConfigurationManager config;
	static Hashtable<String, Object> m11Config;
	static Map<Integer, String> ipMap;
	static Map<Integer, Integer> outletMap;
	private static Integer port;
	private static String protocol;
	private static boolean acceptCerts;
	private static String authPhrase;
	private static String username;
	private static String password;
	private static String localhost;
	static String mode;
	private static boolean skipRegistration;
	private static RegistrationTask task;
	static MessageBundle messages;
	private static boolean upgrade;

	// exit codes
	private static final int EXIT_INVALID_CONFIG = 16;
	/**
	 * Process exit status used when the INI file is absent or read-only.
	 */
	public static final int EXIT_INVALID_INI = 25;        
	public static final int EXIT_BACKUP_FAILURE = 60;
	
	public static void main(String[] args){
		System.out.println("iniConfig");
		
        ConfigurationService.setDoValidation(false);
		  configPath = System.getProperty(CONFIG_KEY, EMPTY_STRING);
		    System.out.println("Config Path: " + configPath);
		    applicationDirectory = System.getProperty(APP_PATH, EMPTY_STRING);
		    // Quotes are stripped so a quoted directory property still yields a usable path.
		    applicationDirectory = applicationDirectory.replace("\"", "");
			System.out.println("Application directory: " + applicationDirectory);
		    // A non-numeric group property throws NumberFormatException here. When no property is
		    // given, the default "1" is used.
		    group = Integer.valueOf(System.getProperty(GROUP, "1"));
		    System.out.println("Group number: " + group);
		    // With directory "/opt/app" and group 2 on Unix, this gives
		    // "/opt/app/group2/pcnsconfig.ini". If the directory property is absent, the path
		    // starts at the separator.
		    iniPath = applicationDirectory + File.separator + "group" + group + File.separator + "pcnsconfig.ini";
		    System.out.println("INI file: " + iniPath);
		    File ini = new File(iniPath);
		    // abort ends the JVM, so no manager is built for an unusable file.
		    if (!ini.exists() || !ini.canWrite()) {
		        System.out.print("INI exists: " + ini.exists());
		        System.out.print("INI writable: " + ini.canWrite());
		        System.out.println("invalid INI" + iniPath);
		        abort(EXIT_INVALID_INI);
		    }
		    config = new ConfigurationManagerImpl(iniPath);
		    // With auto-save off, the explicit save after the loop is what writes the edits to
		    // disk.
		    config.setAutoSave(false);
		    
		    System.out.println("args length:" + args.length);
		    // The first argument is the section name. Running with no arguments throws
		    // ArrayIndexOutOfBoundsException here. Running with only the section still reaches
		    // save with no edits.
		    String category = args[0];
		    System.out.println(" [" + category + "] ");
		    for (int i = 1; i < args.length; i++) {
		    	System.out.println("parsing: '" + args[i] + "' ");
		    	// The split is on the first '=' only, so "a=b=c" sets key "a" to "b=c". "key=" is
		    	// reduced to one part and clears the key.
		    	String arg[] = args[i].split("=", 2);
		    	if (arg.length == 2 && arg[1].isEmpty()) {
		    		arg = new String[] { arg[0] };
		    	}
		    	// Splitting with limit 2 yields one or two parts only. For example, "PORT="
		    	// becomes ["PORT", ""], is reduced to ["PORT"], and PORT is cleared.
		    	switch (arg.length) {
		    	case 1:
		    		System.out.println(arg[0] + " will be cleared");
		    		config.clearProperty(category, arg[0]);
		    		break;
		    	case 2:
		    		System.out.println(arg[0] + " will be set to " + arg[1]);
		    		config.setProperty(category, arg[0], arg[1]);
		    		break;
		    	}
		    }
		    // An exception thrown earlier in main skips this call, so none of the edits are
		    // written.
		    config.save();
	}


	/**
	 * Creates the message bundle on first use, prints the localized abort message containing the
	 * code, then exits the JVM using that code as the process status.
	 */
	public static void abort(final int errorCode) {
	        // Log an informative message.
	        if (messages == null) {
	            messages = new MessageBundle();
	        }
	        System.out.println(messages.getString(MessageBundle.ABORT_MESSAGE, new Object[]{errorCode}));

	        // Abort the rest of the commands.
	        System.exit(errorCode);
	    }
}
