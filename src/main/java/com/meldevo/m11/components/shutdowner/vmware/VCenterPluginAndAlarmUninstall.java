/*
 * Standalone program that unregisters this group's vCenter plugin extension and removes the
 * matching vCenter alarm. It removes the alarm only when no other extension with the PowerChute
 * key prefix is left. main reads the applicationDirectory and group system properties to find the
 * group's pcnsconfig.ini and m11.cfg. It installs a configuration manager in ServiceManager, then
 * has readM11 deserialize m11.cfg into the static M11Cfg table. It then decrypts the vCenter
 * credentials from that table and connects. readM11 must run before the credential lookup, since
 * M11Cfg is null until it succeeds; the finally block logs out of vCenter before the process exits
 * with status 0.
 */
package com.meldevo.m11.components.shutdowner.vmware;

import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.CreateVCenterAlarm;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.configservice.validation.ValidationSettings;
import com.meldevo.pcns.configservice.validation.ValidationUtil;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.vmware.vim25.Extension;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VCenterPluginAndAlarmUninstall {
	
	/**
	 * The logger for this class.
	 */
	private static final Logger logger = LogManager.getLogger(VCenterPluginAndAlarmUninstall.class);
	
	/**
	 * The resource bundle of the Webserver properties files.
	 */
	private static ResourceBundleWrapper bundle;	
	
	/**
	 * The application directory.
	 */
	private static String applicationDirectory;
	
	/**
	 * The path to the pcnsconfig.ini file.
	 */
	private static String iniPath;
	
	/**
	 * The path to the m11.cfg file.
	 */
	private static String m11Path;	

	/**
	 * The group number.
	 */
	private static int groupNum;
	
	/**
	 * A reference to the configuration manager.
	 */
	private static ConfigurationManager config;
	
	/**
	 * A helper class for the Virtual Configuration Settings.
	 */
	private static VirtualConfigurationManager configUtils;
	
	/**
	 * A string constant for the name of the system property for the application's directory.
	 */
	public static final String APP_PATH = "applicationDirectory";
	
	/**
	 * A string constant for the name of the system property for the group.
	 */
	public static final String GROUP = "group";
	
	/** 
	 * A default, empty string.
	 */
	private static final String EMPTY_STRING = "";
	
	/**
	 * Required property string constants
	 */
	private static final String kWebServerProperties = "com.meldevo.m11.components.webserver.i18n.VCenterPlugin";
	
	/**
	 * CreateVCenterAlarm name
	 */
	private static String theAlarmName;
	
    /**
     * A Hashtable contains all the settings in the m11.cfg file.
     */
    private static Hashtable<String, Object> M11Cfg;
	
	/**
	 * Error code when the m11 file cannot be read.
	 */
	public static final int EXIT_CANT_READ_M11 = 1;

	/**
	 * Error code when the plugin or alarm cannot be uninstalled.
	 */
	public static final int EXIT_CANT_UNINSTALL_PLUGIN_ALARM = 2;

	public static void main(String[] args) {
		VCenterPluginAndAlarmUninstall vCenterUnInstall = null;
		try {
			applicationDirectory = System.getProperty(APP_PATH,EMPTY_STRING);
			logger.debug("Application directory: " + applicationDirectory);
			
			String groupNumString = System.getProperty(GROUP,"1");
			// A non-numeric group property throws NumberFormatException here, which the generic
			// catch logs; "2" selects the directory "group2".
			groupNum = Integer.valueOf(groupNumString);
			logger.debug("Group number: " + groupNum);

			// Example: applicationDirectory "/opt/app" and group 1 give
			// "/opt/app/group1/pcnsconfig.ini" where the separator is "/"; an empty property gives
			// a path that starts with the separator.
			iniPath = applicationDirectory + File.separator + GROUP + groupNum + File.separator+ "pcnsconfig.ini";
			logger.debug("INI file: " + iniPath);

			// Setup configuration manager.
			config = new ConfigurationManagerImpl(iniPath);
			// Installed in the ServiceManager singleton before any other ServiceManager service is
			// used in this run.
			ServiceManager.getInstance().setConfigurationManager(config);
			
			// Setup configuration utils.
			configUtils = new VirtualConfigurationManager();
			
			m11Path = applicationDirectory + File.separator + GROUP + groupNum + File.separator + "m11.cfg";

			File m11 = new File(m11Path);
		
			// If m11.cfg is missing or unreadable, M11Cfg stays null and the M11Cfg.get below
			// throws, ending in the generic catch with nothing uninstalled.
			readM11(m11);
			// the credentials helper gets the storage, as WebServer and Shutdowner hand it theirs
			ServiceManager.getInstance().getAuthHelper().setPermanentStorage(new HashPermanentStorage(m11Path));
			
			/*
			 * Load properties from properties file
			 */
			bundle = Utils.getUTF8ResourceBundle(kWebServerProperties, Locale.getDefault());
			
			 // Without the bundle theAlarmName stays null, and equalsIgnoreCase(null) is false, so
			 // no alarm is removed later.
			 if (bundle != null) {
				theAlarmName = Utils.getResourceString(bundle, "CreateVCenterAlarm.AlarmName");
				logger.debug("theAlarmName" + theAlarmName);
			}
			ValidationSettings validationSettings = null;
			ValidationUtil validateUtil = new ValidationUtil();
			String userName = null;
			String password = null;
			Object passwordOBj = null;
			
			int count = 0;
		
			// The Validation entry wins and the JasyptRandomNumber entry is the fallback; with
			// neither, validationSettings stays null and the whole uninstall is skipped.
			Object objStdPowerSourceShared = M11Cfg.get("StdPowerSourceShared.Validation");
			if (objStdPowerSourceShared == null) {
				objStdPowerSourceShared = M11Cfg.get("StdPowerSourceShared.JasyptRandomNumber");
			}
			if (objStdPowerSourceShared != null) {
				// ValidationUtil decrypts the stored value into the key material that
				// ValidationSettings then uses to decrypt the two credential entries below.
				String hash = validateUtil.decrypt((String)objStdPowerSourceShared);
				validationSettings = new ValidationSettings(hash);
			}
			if (validationSettings != null) {	
				passwordOBj = M11Cfg.get("StdPowerSourceShared.vCenterTurnOffPoint");
				// A missing or non-string entry leaves userName null, which skips the connection
				// at the check further down; the same holds for password.
				if (passwordOBj instanceof String) {
					userName = validationSettings.decrypt((String) passwordOBj);
				}
				passwordOBj = M11Cfg.get("StdPowerSourceShared.vCenterSerialNumber");
				if (passwordOBj instanceof String) {
					password = validationSettings.decrypt((String) passwordOBj);
				}
				String vCenterServerIP = configUtils.getServerIP();
				boolean vCenterSkipCertCheck = configUtils.isSkipCertCheck();
				
				// Colon-containing IPv6 literals get brackets for the connection URL: "fe80::1"
				// becomes "[fe80::1]". A value that already starts with "[" or ends with "]" is
				// left alone, as are IPv4 addresses and host names.
				if(vCenterServerIP!=null && vCenterServerIP.indexOf(":")>=0){
					if(!vCenterServerIP.startsWith("[") && !vCenterServerIP.endsWith("]")){
						vCenterServerIP ="[" + vCenterServerIP + "]";
					}
				}
				
				if (userName != null && password != null && vCenterServerIP!=null) {		
					
					ServiceInstance vCenterService = ServiceManager.getInstance().getVmWareConnection().getVCenterConnection(vCenterServerIP, userName,
							password,vCenterSkipCertCheck,false);
					if (vCenterService != null) {
						ExtensionManager emOfvCenter = vCenterService.getExtensionManager();
						String vCenterPluginUid = null ;
						// The extension key comes from the HostConfigSettings section; without it
						// vCenterPluginUid stays null and neither the plugin nor the alarm is
						// touched.
						if (config.containsKey("HostConfigSettings",
								ConfigurationKeys.PLUGIN_EXTENSION_KEY)) {
							vCenterPluginUid = config.getString("HostConfigSettings",
									ConfigurationKeys.PLUGIN_EXTENSION_KEY);
							logger.debug("pluginExtensionKey - >" + vCenterPluginUid);
						}

						// Unregistering happens only if vCenter still lists the key, so a second
						// run finds nothing and leaves the alarm alone.
						if (null != vCenterPluginUid && emOfvCenter.findExtension(vCenterPluginUid)!=null) {
							emOfvCenter.unregisterExtension(vCenterPluginUid);
							logger.debug("plugin Removed");
							boolean lastExt = true;
							Extension[] extensionList = emOfvCenter.getExtensionList();
							String extPattern = "com.meldevo.pcns.PowerChutePlugin.";
							
							// The scan runs after this group's extension is gone, so any key that
							// starts with the prefix belongs to another registration. The first
							// such key ends the loop.
							for (Extension ext : extensionList) {
									if (ext.getKey().startsWith(extPattern)) {
										count++;
										if (count > 0) {
											// Another PowerChute plugin is still registered, so keep the alarm.
											lastExt = false;
											break;
										}	
									}
							}
							
							if (lastExt) {
								// Only alarms defined on the root folder are searched. Each one
								// whose name matches theAlarmName, ignoring case, first has the
								// UPS critical-event extension unregistered and is then removed.
								Alarm[] alarms = vCenterService.getAlarmManager().getAlarm(vCenterService.getRootFolder());
								for (Alarm alarm : alarms) {
									if (alarm.getAlarmInfo().getName().equalsIgnoreCase(theAlarmName)) {
										CreateVCenterAlarm.getInstance().unregisterExtensionForUPSCriticalEvent(vCenterService);
										alarm.removeAlarm();
									}
								}
							}
						}
					}	
				}
			}
		} catch (ConversionException | RemoteException e) {
			// These failures are only logged with code 2; the process still exits with status 0
			// below.
			logger.error(e + "Error Code" + EXIT_CANT_UNINSTALL_PLUGIN_ALARM);
		} catch (Exception e) {
			logger.error("Error Code2", e);
		} finally {
			// Runs after success and after any caught failure, including runs where no connection
			// was ever made.
			ServiceManager.getInstance().getVmWareConnection().logoutVCenterServer();
		}
		// The services' thread pool would keep the JVM alive after main returns.
		System.exit(0);
	}
	
	/**
	 * Read m11 file.
	 */
	private static void readM11(File fileToFill) {		
		// A missing file is only logged at debug level, and M11Cfg keeps its previous value.
		if (fileToFill.exists()) {
		    ObjectInputStream oistream = null;
	    	try {
			    oistream = new ObjectInputStream(new FileInputStream(fileToFill));
			    // The cast is unchecked; if the file holds another type, the ClassCastException is
			    // not caught here and propagates to main's generic catch.
			    M11Cfg = (Hashtable<String, Object>) oistream.readObject();
			} catch (IOException e) {
				logger.error(e + "Error Code" + EXIT_CANT_READ_M11);
			} catch (ClassNotFoundException e) {
				logger.error(e + "Error Code" + EXIT_CANT_READ_M11);
			} finally {
			    if (oistream != null) {
			    	// A failure on close is ignored, because the table has already been read or
			    	// the read has already failed.
			    	try { oistream.close(); } catch (IOException e) { }				    	
			    }
			}
		} else {
			logger.debug("M11 file doesn't exist: " + fileToFill.getAbsolutePath());	
		}		
	}

}
