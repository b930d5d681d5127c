/*
 * Applies an unattended configuration from a properties file to one instance group. `main` reads
 * its settings from system properties, checks that the settings file, the group's `pcnsconfig.ini`
 * and the group's `m11.cfg` are usable, and loads `m11.cfg` as a serialized table. It then
 * validates the settings, writes them to the ini, saves `m11.cfg` back and stores the credentials.
 * Unless enrolment is off, it registers with the listed NMC addresses and turns the first failed
 * result into the process exit code. All state lives in static fields that each step fills for the
 * next, so the steps must run in the order `main` calls them.
 */
package com.meldevo.pcns.silentconfig;

import com.meldevo.m11.util.Base64;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import com.meldevo.pcns.configservice.IPUtils;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.silentconfig.i18n.MessageBundle;
import com.meldevo.pcns.ServiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Configuration tool for silently installing PowerChute Network Shutdown
 */
public class SilentConfig {

	/**
	 * Traces only; text meant for the person installing goes to `System.out` through `messages`.
	 */
	private static final Logger logger = Logger.getLogger(SilentConfig.class);
	private static final String EMPTY_STRING = "";
	private static final String YES = "YES";

	private static final String CONFIG_KEY = "silentConfig";
	private static final String SRC_DIR = "sourceDir";
	private static final String UPGRADE = "upgrade";	
	
	/**
	 * Settings slots 0 to 8 are scanned for an NMC address and an outlet; a tenth slot is never
	 * read.
	 */
	public static final int MAX_NMC_ADDRESSES = 9;
	
	public static final String APP_PATH = "applicationDirectory"; //$NON-NLS-1$
	public static final String GROUP = "group"; //$NON-NLS-1$
	public static final String MODE = "MODE";
	public static final String PORT = "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String ACCEPTCERTS = "ACCEPTCERTS";
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String AUTHENTICATION_PHRASE = "AUTHENTICATION_PHRASE";	
	public static final String LOCAL_IP_ADDRESS = "LOCAL_IP_ADDRESS";
	public static final String REGISTER_WITH_NMC = "REGISTER_WITH_NMC";
	
	
	/**
	 * All three `m11.cfg` load and save failures and all settings-file failures exit with this
	 * code. An unusable ini or `m11.cfg` found by the checks in `main` exits with
	 * `EXIT_INVALID_INI` instead.
	 */
	private static final int EXIT_INVALID_CONFIG = 16; //Invalid config file
	public static final int EXIT_INVALID_INI = 25;
	public static final int EXIT_INVALID_IP = 24;
	public static final int EXIT_INVALID_MODE = 28;
	public static final int EXIT_INVALID_PORT = 29;
	public static final int EXIT_INVALID_PROTOCOL = 30;
	public static final int EXIT_INSUFFICIENT_NMC_ADDRESSES = 31;
	
	
	
	/**
	 * Exit codes from here through `EXIT_SSL_HANDSHAKE_ERROR` are the ones `getAbortCode` maps
	 * registration results to.
	 */
	public static final int EXIT_TIMEOUT = 32;
	public static final int EXIT_BAD_HOST = 33;
	public static final int EXIT_CANT_CONNECT = 34;
	public static final int EXIT_CANT_REGISTER = 35;
	public static final int EXIT_BAD_SECURITY = 36;
	public static final int EXIT_REG_NOT_PARALLEL = 37;
	public static final int EXIT_REG_NOT_SMARTUPS = 38;
	public static final int EXIT_REG_NOT_SYMMETRA = 39;
	public static final int EXIT_REG_NOT_SAME_MODELS = 40;
	public static final int EXIT_SSL_ERROR = 41;	
	public static final int EXIT_INVALID_OUTLET = 42;
	public static final int EXIT_INVALID_USERNAME = 43;
	public static final int EXIT_INVALID_PASSWORD = 44;
	public static final int EXIT_INVALID_AUTH_PHRASE = 45;
	public static final int EXIT_INVALID_LOCAL_HOST = 46;
	public static final int EXIT_SSL_HANDSHAKE_ERROR = 47;

	public static final int EXIT_TOO_MANY_NMC_ADDRESSES = 49;


	
	
	private static String configPath;
	private static String sourcePath;
	private static String iniPath;
	private static String m11Path;
	private static String applicationDirectory;
	/**
	 * Selects the `group<N>` subdirectory of the application directory that holds the ini and
	 * `m11.cfg`.
	 */
	private static int group;	

	/**
	 * Set only by `readSilentConfig`, so any read through `getConfigProperty` or
	 * `getLocalhostAddress` must come after it.
	 */
	private static Properties configProps;
	protected static ConfigurationManager config;
	/**
	 * Read whole by `loadM11` and written back whole by `saveM11`, so any change must be made to
	 * this table between those two calls.
	 */
	protected static Hashtable<String, Object> m11Config;
	
	/**
	 * Keyed by slot index, not by position, so addresses given only in slots 0 and 2 leave keys 0
	 * and 2 with no key 1.
	 */
	private static Map<Integer, String> ipMap;
	/**
	 * Holds only outlets from 0 to 9, keyed by the same slot index as `ipMap`.
	 */
	private static Map<Integer, Integer> outletMap;
	
	private static Integer port;
	private static String protocol;
	private static boolean acceptCerts;
	private static String authPhrase;
	private static String username;
	private static String password;	
	private static String localhost;	
	private static String mode;
	
	
	/**
	 * True unless `REGISTER_WITH_NMC` is "yes" in any case. It decides whether `main` registers,
	 * checks results and calls `System.exit(0)`; when true, `main` just returns.
	 */
	private static boolean skipRegistration;
	
	private static RegistrationTask task;
	
	protected static MessageBundle messages;
	private static boolean upgrade;
	

	/**
	 * Main method. Settings are read from system properties.
	 * @param args command line arguments (unused)
	 */
	public static void main(String[] args) {					
		// Must come first because every error path prints through `messages`, `abort` included.
		messages = new MessageBundle();
		
		// Any value other than "true" (in any case) counts as false.
		upgrade = Boolean.parseBoolean(System.getProperty(UPGRADE, Boolean.FALSE.toString()));
		logger.debug("Upgrade in progress: " + upgrade);
		
		

		sourcePath = System.getProperty(SRC_DIR, EMPTY_STRING);
		logger.debug("Source Path: " + sourcePath);
		
		
		configPath = System.getProperty(CONFIG_KEY, EMPTY_STRING);
		logger.debug("Config Path: " + configPath);		
		
		applicationDirectory = System.getProperty(APP_PATH, EMPTY_STRING);
		logger.debug("Application directory: " + applicationDirectory);
		
		// Defaults to group 1. A non-numeric value throws `NumberFormatException` out of `main`
		// before any file is checked.
		group = Integer.valueOf(System.getProperty(GROUP, "1"));
		logger.debug("Group number: " + group);
		
		int index = 0;
		
		// The settings file is tried first as given, then relative to `sourcePath`. For example,
		// `cfg.ini` with `sourcePath` `/media/setup` falls back to `/media/setup/cfg.ini`.
		File file = new File(configPath);
		boolean canRead = file.canRead();
		if(!canRead){
			file = new File(sourcePath + File.separator +configPath);
			canRead = file.canRead();
		}

		if(!canRead){
			logger.debug("Silent Config exists: " + file.exists());
			logger.debug("Silent Config readable: " + file.canRead());
			System.out.println(messages.getString("invalid.config", configPath));			
			abort(EXIT_INVALID_CONFIG);			
		}
		
		
		// For example, directory `/opt/app` and group 2 give `/opt/app/group2/pcnsconfig.ini`. The
		// file must already exist and be writable; it is never created here.
		iniPath = applicationDirectory +	File.separator + GROUP +group+ File.separator + "pcnsconfig.ini";
		logger.debug("INI file: " + iniPath);
		File iniFile = new File(iniPath);
		
		if(!iniFile.exists() || !iniFile.canWrite()){
			logger.debug("INI exists: " + iniFile.exists());
			logger.debug("INI writable: " + iniFile.canWrite());
			System.out.println(messages.getString("invalid.ini", iniPath));	
			abort(EXIT_INVALID_INI);			
		}
	
		// Same folder as the ini. It must also already exist, since `loadM11` reads its current
		// table before anything is written.
		m11Path = applicationDirectory +	File.separator + GROUP +group+ File.separator + "m11.cfg";
		logger.debug("M11 file: " + m11Path);
		File m11File = new File(m11Path);
		
		if(!m11File.exists() || !m11File.canWrite()){
			logger.debug("M11 exists: " + m11File.exists());
			logger.debug("M11 writable: " + m11File.canWrite());
			System.out.println(messages.getString("invalid.ini", m11Path));	
			abort(EXIT_INVALID_INI);			
		}
		
		//Load existing values from the m11 file
		loadM11();
		
		//Read in the settings to apply	
		readSilentConfig(file);
		
		//Write configured values to the ini and m11 file
		writeINIValues();
		// The virtual-install step runs only when the ini value just written or kept matches
		// `iniConfig.HYPERVVIRTUALINSTALL` ignoring case, and before `m11.cfg` is saved.
		if(iniConfig.HYPERVVIRTUALINSTALL.equalsIgnoreCase(config.getString("Networking", "VirtualInstall"))){
			new HyperVSilentInstall().executeHyperVVirtualizationFeatures();
		}
		// `saveM11` replaces the file's content with the table loaded earlier, so the credentials
		// are written to `m11.cfg` only after it.
		saveM11();
		
		// The credentials helper keeps the user, password and phrase encrypted in m11.cfg, in the
		// form the host reads them.
		if (username != null) {
			// `username` stays null when an upgrade skips the settings block, so in that case the
			// stored credentials are left as they are.
			AuthHelper auth = new AuthHelper();
			auth.setPermanentStorage(new HashPermanentStorage(m11Path));
			auth.setPowerChuteUsername(username);
			auth.setPowerChutePassword(password);
			auth.setAuthenticationPhrase(authPhrase);
		}
		
		// Does nothing when registration is skipped.
		registerWithNMC();
		
		// `task` is set only when registration ran, so the results are read only under the same
		// condition.
		if(!skipRegistration){
			//Check the results of the registration and exit accordingly
			logger.debug("Checking Results");
			// Only the first result that is not `kRegOK` decides the exit code; later failures are
			// not reported.
			int[] results = task.getRegistrationResults();
			int exitCode =0;
			// For example, results `{kRegOK, kTimeOut, kCantConnect}` give exit code 32.
			for(int result:results)	{
				
				if(result!=RegistrationTask.kRegOK){
					exitCode = getAbortCode(result);
					break;
				}
			}
			logger.debug("Checking Results done:" + (exitCode!=0));
			if(exitCode!=0){			
				logger.debug("Aborting");
				abort(exitCode);			
				
			}
						
			//Clear everything and wind up gracefully			
			ConfigurationService.getInstance().getApplicationErrorHandler().stop();			
			// After this shutdown the explicit exit below ends the process even if other
			// non-daemon threads remain.
			ServiceManager.getInstance().getThreadService().shutdownNow();			
			
			logger.debug("SilentConfig finished.");
			// the services' own schedulers would keep the tool running
			System.exit(0);
		}		
	}


	/**
	 * Any failure, including a file that does not hold a serialized object, prints `invalid.m11`
	 * and exits with code 16.
	 */
	private static void loadM11(){
		ObjectInputStream ois = null;		
		
		try {
			ois = new ObjectInputStream(new FileInputStream(m11Path));
			// Unchecked cast: content that is not a `Hashtable` fails here with
			// `ClassCastException`, which none of the catch blocks below handle.
			m11Config = (Hashtable<String, Object>) ois.readObject();		
		} catch (FileNotFoundException e){
			logger.error(e);
			System.out.println(messages.getString("invalid.m11", m11Path));	
			abort(EXIT_INVALID_CONFIG);
		}catch (IOException e) {
			logger.error(e);
			System.out.println(messages.getString("invalid.m11", m11Path));	
			abort(EXIT_INVALID_CONFIG);
		} catch (ClassNotFoundException e) {			
			logger.error(e);
			System.out.println(messages.getString("invalid.m11", m11Path));	
			abort(EXIT_INVALID_CONFIG);			
		} finally{
			if(ois!= null){
				try {
					ois.close();
				} catch (IOException e) {
					//Not Much we can do, so swallow
				}
			}
		}
	}
	
	/**
	 * Overwrites the file from the start with the current `m11Config`; a write failure exits with
	 * code 16.
	 */
	private static void saveM11(){
		ObjectOutputStream oos= null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(m11Path));			
			oos.writeObject(m11Config);						
		} catch (IOException e) {
			logger.error(e);
			System.out.println(messages.getString("invalid.m11", m11Path));	
			abort(EXIT_INVALID_CONFIG);
		} finally{
			if(oos!= null){
				try {
					oos.flush();
					oos.close();
				} catch (IOException e) {
					//Not much we can do.			
				}
			}
		}
	}
	
	/**
	 * Turns a `RegistrationTask` result into a process exit code. For example, `kBadSecurity`
	 * gives 36 and `kSSLError` gives 41.
	 */
	public static int getAbortCode(int registrationCode){
		int code = 0;
		//Map return codes from the registration to the exit codes
		switch(registrationCode){
		case RegistrationTask.kBadHostname:
			code = EXIT_BAD_HOST;
			break;
		case RegistrationTask.kCantConnect:
			code = EXIT_CANT_CONNECT;
			break;
			
		case RegistrationTask.kCantRegister:
			code = EXIT_CANT_REGISTER;
			break;
		case RegistrationTask.kBadSecurity:
			code = EXIT_BAD_SECURITY;
			break;
		case RegistrationTask.kRegNotParallel:
			code = EXIT_REG_NOT_PARALLEL;
			break;
		case RegistrationTask.kRegNotSmartUps:
			code = EXIT_REG_NOT_SMARTUPS;
			break;
		case RegistrationTask.kRegNotSymmetra:
			code = EXIT_REG_NOT_SYMMETRA;
			break;
		case RegistrationTask.kRegNotSameModels:
			code = EXIT_REG_NOT_SAME_MODELS;
			break;			
		case RegistrationTask.kTimeOut:
			code = EXIT_TIMEOUT;
			break;	
		case RegistrationTask.kSSLError:
			code = EXIT_SSL_ERROR;
			break;	
		case RegistrationTask.SSL_HANDSHAKE_ERROR:
			code = EXIT_SSL_HANDSHAKE_ERROR;
			break;	
		default:
			// Codes with no mapping, `kRegOK` among them, are returned unchanged and used as the
			// exit code as they are.
			code = registrationCode;						
		}
		return code;
	}
	
	/**
	 * Fills `configProps` from a standard `key=value` properties file; a missing or unreadable
	 * file exits with code 16.
	 */
	private static void readSilentConfig(File configFile){		
		FileInputStream fis = null;
						
		try{
			fis = new FileInputStream(configFile);
			configProps = new Properties();
			configProps.load(fis);			
		} catch (FileNotFoundException e){
			logger.error(e);
			System.out.println(messages.getString("invalid.config", configFile.getAbsolutePath()));	
			abort(EXIT_INVALID_CONFIG);
		} catch (IOException e){
			logger.error(e);
			System.out.println(messages.getString("invalid.config", configFile.getAbsolutePath()));	
			abort(EXIT_INVALID_CONFIG);
		} finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {		
					//do nothing, swallow
				}
			} 
		}
	}
	
	
	
	
	/**
	 * Returns the trimmed value, or null when the key is absent; an empty value stays "".
	 */
	protected static String getConfigProperty(String key){
		String value = configProps.getProperty(key);		
		if(value!=null){
			value = value.trim();
		}		
		return value;	
	}		
	
	
	/**
	 * Validates every setting and writes it to the group ini. Each invalid value prints its key
	 * and calls `abort`, so the first bad setting ends the run and the settings after it are never
	 * checked.
	 */
	private static void writeINIValues(){
		
				
		// `config` is used again in `main` after this method, so this method must run before the
		// `VirtualInstall` check.
		config = new ConfigurationManagerImpl(iniPath);		;
		config.setAutoSave(true);
		
		//Enrol with NMC?
		String enrolWithNMC = null;		
		// Only "yes" in any case enables registration; absent or any other value disables it.
		if(YES.equalsIgnoreCase(getConfigProperty(REGISTER_WITH_NMC))) {
			skipRegistration = false;
		} else {
			skipRegistration = true;
		}

		//During an upgrade without registration the NMC settings are left unchanged
		if(!upgrade || !skipRegistration) { 
			// Skipped only when an upgrade runs without registration, leaving the existing ini NMC
			// and credential settings untouched.
			config.setProperty("NetworkManagementCard", "enrolWithNMC", skipRegistration?false:true);
			
			//Read in mode 
			String smode = getConfigProperty(MODE);
			logger.debug("Read Mode:" + smode);
			// Mode must be single, redundant or parallel, ignoring case; the value is kept with
			// the case the file gave it.
			if("single".equalsIgnoreCase(smode) ||
			   "redundant".equalsIgnoreCase(smode) ||
			   "parallel".equalsIgnoreCase(smode)){				
					mode = smode;
					config.setProperty("NetworkManagementCard", "mode", smode);			
			} else {	//An invalid mode was set
				System.out.println(messages.getString("invalid.value", MODE));	
				abort(EXIT_INVALID_MODE);
			}		
			
			//Get the NMC Details.
			logger.debug("Reading NMC Addresses ...");
			
			// Fresh maps per run; they feed both the count checks below and the
			// `RegistrationTask`.
			ipMap = new HashMap<Integer, String>();
			outletMap = new HashMap<Integer, Integer>();
			
			String propKey;
			String outletKey;
			String propval;
			String outletVal;
			
			// Each slot's address and outlet are read independently, so an outlet may be stored
			// for a slot whose address is empty or repeated.
			for(int i =0; i <MAX_NMC_ADDRESSES; i++){
				propKey = ConfigurationKeys.getNMCAddressKey(i);
				outletKey = ConfigurationKeys.getOutletGroupKey(i);			
				
				propval = getConfigProperty(propKey);
				outletVal = getConfigProperty(outletKey);
									
				logger.debug("IP:" + propKey + "=" + propval);
				logger.debug("Outlet: " + outletKey + "=" + outletVal);
				
				//Need to check for dupes
				if(propval!=null && !propval.isEmpty() && !ipMap.values().contains(propval)){
					// Only non-empty addresses not already seen are written. A repeated address in
					// a later slot is dropped from both the ini and `ipMap`.
					config.setProperty("NetworkManagementCard", propKey, propval);
					ipMap.put(i, propval);				
				}
				
				//Set the Outlet
				if(outletVal == null || outletVal.isEmpty()){
					//Do nothing - no outlet value set.					
				} else {
					try {
						// "3" is stored. "12" is neither stored nor rejected. "x" throws and exits
						// with code 42.
						Integer intVal = Integer.valueOf(outletVal);
						if(intVal>= 0 && intVal < 10){
							config.setProperty("NetworkManagementCard", outletKey, outletVal);
							outletMap.put(i, intVal);
						} 
					} catch(NumberFormatException e){				
						System.out.println(messages.getString("invalid.value", "IP_" + i + "_Outlet"));	
						abort(EXIT_INVALID_OUTLET);					
					}
				}			
			}		
			logger.debug(ipMap.size() + " NMC addresses specified");
			logger.debug(outletMap.size() + " Outlets specified");
			
			
			// Checked after all slots are read. Zero addresses fails in any mode; single mode
			// needs exactly one; the other modes need at least two. For example, redundant with
			// only IP_0 exits with 31.
			if(ipMap.isEmpty()){
				logger.debug("No NMC addresses specified");
				System.out.println(messages.getString("insufficient.nmc"));
				abort(EXIT_INSUFFICIENT_NMC_ADDRESSES);			
			} else {			
				if("single".equalsIgnoreCase(mode)){			
					//for single mode, only one NMC is allowed, not more
					if(ipMap.size()>1){
						System.out.println(messages.getString("single.mode.too.many.ips"));
						abort(EXIT_TOO_MANY_NMC_ADDRESSES);
					}		
				} else{
					if(ipMap.size()<2){
						System.out.println(messages.getString("insufficient.nmc"));
						abort(EXIT_INSUFFICIENT_NMC_ADDRESSES);
					}
				}
				logger.debug(ipMap.size() + " NMC addresses specified");
			}
			
			//Get the port. It must be 80, 443 or in the range 5000-32768.
			String portStr = getConfigProperty(PORT);		
			logger.debug("Getting Port :" + portStr);
			
			try {
				// An absent `PORT` gives null, which also throws `NumberFormatException` and exits
				// with code 29.
				int p= Integer.valueOf(portStr);	
				// For example, 8080 and 443 pass, while 8000 is tested against 5000 to 32768 and
				// passes, and 4999 or 32769 fail.
				if(p==80 || p==443 || (p>=5000 && p <=32768)){
					config.setProperty("NetworkManagementCard", "port", p);
					port = p; 
				} else {				
					System.out.println(messages.getString("invalid.value", PORT));	
					abort(EXIT_INVALID_PORT);			
				}
			} catch(NumberFormatException e){				
				System.out.println(messages.getString("invalid.value", PORT));	
				abort(EXIT_INVALID_PORT);					
			}
			logger.debug("Got Port :" + port);
			
			
			String protocolStr = getConfigProperty(PROTOCOL);	
			logger.debug("Getting Protocol :" + protocolStr);
			// Accepts only http or https, ignoring case; the value is stored with the case the
			// file gave it.
			if("http".equalsIgnoreCase(protocolStr) || "https".equalsIgnoreCase(protocolStr)){
				config.setProperty("NetworkManagementCard", "protocol", protocolStr);
				protocol=protocolStr;
			} else {						
				System.out.println(messages.getString("invalid.value", PROTOCOL));	
				abort(EXIT_INVALID_PROTOCOL);				
			}		
			logger.debug("Getting Protocol :" + protocol);
			
			String acceptCertsStr = getConfigProperty(ACCEPTCERTS);	
			logger.debug("Getting acceptCerts :" + acceptCertsStr);
			// `acceptCerts` is written to the ini only when "yes"; otherwise the existing ini
			// value stays and only the field becomes false.
			if(YES.equalsIgnoreCase(acceptCertsStr)){
				logger.debug("Setting acceptCerts");
				config.setProperty("NetworkManagementCard", "acceptCerts", acceptCertsStr);			
				acceptCerts=true;
			} else {						
				acceptCerts=false;
			}		
			logger.debug("Got acceptCerts :" + acceptCerts);
			
			
			String usernameStr = getConfigProperty(USERNAME);	
	
			// Word characters, space and the special characters
			// ! " # $ % & ' ( ) * + , - . / : ; < = > ? @ \ ^ ` { | } [ ] ~
			// Length: 1-64 characters
	
			Pattern uPattern = Pattern.compile("^[\\w\" \"!\"#$%&'()\\\\*+,-./:;<=>?@\\^`{|}\\[\\]~]{1,64}$");
			// An absent username is matched as "", which fails the length limit of 1 to 64 and
			// exits with code 43.
			Matcher uMatcher = uPattern.matcher(usernameStr == null ? EMPTY_STRING : usernameStr);
			if(!uMatcher.matches()) {
				System.out.println(messages.getString("invalid.value", USERNAME));	
				abort(EXIT_INVALID_USERNAME);
			} else {
				username = usernameStr;
			}			
						
			String passwordStr = getConfigProperty(PASSWORD);
			
			// Word characters, space and the special characters
			// ! " # $ % & ' ( ) * + , - . / : ; < = > ? @ \ ^ ` { | } [ ] ~
			// Length: 3-32 characters
	
			Pattern pPattern = Pattern.compile("^[\\w\" \"!\"#$%&'()\\\\*+,-./:;<=>?@\\^`{|}\\[\\]~]{3,32}$");
			// An absent password is matched as "", failing the limit of 3 to 32 characters, so it
			// exits with code 44.
			Matcher pMatcher = pPattern.matcher(passwordStr == null ? EMPTY_STRING : passwordStr);
			if(!pMatcher.matches()){
				System.out.println(messages.getString("invalid.value", PASSWORD));
				abort(EXIT_INVALID_PASSWORD);
			} else {
				password = passwordStr;
			}
			
			String authPhraseStr = getConfigProperty(AUTHENTICATION_PHRASE);	
	
			//Must have 15-32 characters and start/end without spaces.
			Pattern pattern = Pattern.compile("^\\S.{13,30}\\S$");
			// The pattern is one non-space character, 13 to 30 of any, then one non-space
			// character, giving 15 to 32 characters in all. For example, 14 characters fails and
			// exits with code 45.
			Matcher matcher = pattern.matcher(authPhraseStr == null ? EMPTY_STRING : authPhraseStr);
			if(!matcher.matches()){				
				System.out.println(messages.getString("invalid.value", AUTHENTICATION_PHRASE));
				abort(EXIT_INVALID_AUTH_PHRASE);
			} else {
				authPhrase = authPhraseStr;
			}				
				
			// Runs last in the block, so the address is checked only after all other settings
			// passed.
			localhost = getLocalhostAddress();	
			config.setProperty("Networking", "localHostAddress", localhost);
		}	
	}

	
	/**
	 * `run()` is called directly on this thread, so `main` reads the results only after
	 * registration has completed.
	 */
	private static void registerWithNMC(){
		//registration is taking place
		if(!skipRegistration){
			logger.debug("Registering with NMC");
			// the posts' trust store reads its password through the credentials helper, which gets
			// the storage as WebServer and Shutdowner hand it theirs
			ServiceManager.getInstance().getAuthHelper().setPermanentStorage(new HashPermanentStorage(m11Path));
			// The IPv6 setting is read from the settings file here, not from the ini.
			task = new RegistrationTask(ipMap,outletMap,protocol, port,authPhrase,username,localhost,mode,getConfigProperty(iniConfig.IPV6_NETWORK_CONFIG));		
			task.run();
			logger.debug("Registering with NMC DONE");
		}
	}
	
	
		
	/**
	 * Returns the single local address when there is exactly one; otherwise requires a valid
	 * `LOCAL_IP_ADDRESS`, or exits with code 24.
	 */
	private static String getLocalhostAddress(){
		// Read straight from `configProps`, so unlike `getConfigProperty` the value is not trimmed
		// before validation.
		String local_IP_Address = configProps.getProperty(LOCAL_IP_ADDRESS);
		String localhost = null;	
			
		//Probably a single-home server, so if we find just one address, stick with that!
		if(IPUtils.getLocalhostAddressCount()==1){	           	
			// With one local address the user-supplied `LOCAL_IP_ADDRESS` is ignored entirely.
			localhost = IPUtils.getLocalhostAddress().getHostAddress();	                	                	
		} else{  //More than one IP address found - check. 
			
			//Validate the user-supplied address
			if(IPUtils.getLocalhostValidator().isValid(local_IP_Address)){	                			                
				localhost = local_IP_Address;                            		                        		        
			}	                
			else {	
				//This is a problem situation.
				System.out.println(messages.getString("invalid.value", LOCAL_IP_ADDRESS));	
				abort(EXIT_INVALID_IP);
			}         
		}		
		return localhost;
	}
	
	/**
	 * Terminates the application.
	 * @param code the exit code
	 */
	protected static void abort(int code) {		
		//Output directly to the system console, for non-graphical installations.
		System.out.println(messages.getString("abort.message",code));		
		// Never returns, which is why callers need no return or else branch after calling `abort`.
		System.exit(code);
	}

}
