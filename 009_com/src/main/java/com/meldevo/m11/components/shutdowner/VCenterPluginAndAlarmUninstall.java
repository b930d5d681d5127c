/*
 * Removes a vCenter plugin extension and, when no other plugin extension with the same key prefix
 * remains, removes the vCenter alarm whose name comes from a resource bundle. main loads the
 * group's INI configuration and calls readM11 to fill the static M11Cfg table from the same group
 * directory. It then decrypts vCenter credentials from that table, connects, unregisters the
 * extension named in the INI and checks the remaining extensions. Errors are caught and logged,
 * and the finally block calls logoutVCenterServer whether or not a connection was made.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.components.WebServer.util.Utils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.CreateVCenterAlarm;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareConnection;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.configservice.validation.Encryptor;
import com.meldevo.pcns.configservice.validation.SecretKeyEncryptor;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.vmware.vim25.Extension;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VCenterPluginAndAlarmUninstall {
	private static final Logger logger = LogManager.getLogger(VCenterPluginAndAlarmUninstall.class);
	
	private static ResourceBundleWrapper bundle  = null;
	private static String applicationDirectory;
	private static String iniPath;
	private static String m11Path;
	private static int    groupNum;

	private static ConfigurationManager config;

	public static final String APP_PATH = "applicationDirectory";
	public static final String GROUP = "group";
	private static final String EMPTY_STRING = "";

	private static final String kWebServerProperties =
			"com.meldevo.m11.components.WebServer.I18n.VCenterPlugin"; //$NON-NLS-1$

	private static String theAlarmName;
	
	/**
	 * Filled only by readM11; stays null if m11.cfg is missing or cannot be read.
	 */
	private static Hashtable<String, Object> M11Cfg;

	public static final int EXIT_CANT_READ_M11 = 1;
	public static final int EXIT_CANT_UNINSTALL_PLUGIN_ALARM = 2;

	public static void main(String[] args) {
		ServiceInstance serviceInstance = null;
		try {
			// The paths are built from two system properties, e.g. applicationDirectory=base and
			// group=2 give base/group2/pcnsconfig.ini with a "/" separator. A non-numeric group
			// makes Integer.valueOf throw, which the generic catch logs.
			applicationDirectory = System.getProperty(APP_PATH, "");
			logger.debug("Application directory: " + applicationDirectory);

			groupNum = Integer.valueOf(System.getProperty(GROUP, "1"));
			logger.debug("Group number: " + groupNum);

			iniPath = applicationDirectory + File.separator + GROUP + groupNum + File.separator + "pcnsconfig.ini";
			logger.debug("INI file: " + iniPath);
			config = new ConfigurationManagerImpl(iniPath);
			// The return value is discarded, so the call is made only for its effect on the
			// service.
			ConfigurationService.getInstance(config);

			m11Path = applicationDirectory + File.separator + GROUP + groupNum + File.separator + "m11.cfg";
			readM11(new File(m11Path));


			// Read resource bundle
			bundle = Utils.getUTF8ResourceBundle(kWebServerProperties, Locale.getDefault());
			// Without the bundle, theAlarmName stays null, and equalsIgnoreCase(null) returns
			// false, so no alarm can match later.
			if (bundle != null) {
				theAlarmName = Utils.getResourceString(bundle, "CreateVCenterAlarm.AlarmName");
				logger.debug("theAlarmName"+theAlarmName);
			}

			Encryptor encryptor = null;
			SecretKeyEncryptor secretKeyEncryptor = new SecretKeyEncryptor();
			String vCenterUsername = null;
			String vCenterPassword = null;
			String pluginExtensionKey = null;

			String serverIP = null;

			// Decryption has two stages: SecretKeyEncryptor decrypts this stored value into the
			// key for Encryptor, which then decrypts the username and password. If the value is
			// absent, encryptor stays null and no vCenter work is done.
			Object value = M11Cfg.get("StdPowerSourceShared.JasyptRandomNumber");

			if (value != null ) {
				String keyValue = secretKeyEncryptor.getDecryptedValue((String) value);
				encryptor = new Encryptor(keyValue);
			}

			if (encryptor != null) {
				Object username = M11Cfg.get("StdPowerSourceShared.vCenterTurnOffPoint");
				if (username instanceof String) {
					vCenterUsername = encryptor.getDecryptedValue((String) username);
					logger.debug("vCenterUsername "+vCenterUsername);
				}

				Object password = M11Cfg.get("StdPowerSourceShared.vCenterSerialNumber");
				if (password instanceof String) {
					vCenterPassword = encryptor.getDecryptedValue((String) password);
				}				
				serverIP = VirtualizationUtils.getServerIP();
				// An address containing ":" is treated as IPv6 and wrapped only when it has
				// neither bracket, e.g. fe80::1 becomes [fe80::1].
				if (serverIP != null && serverIP.indexOf(":") >= 0) {
					if (!serverIP.startsWith("[") && !serverIP.endsWith("]")) {
						serverIP = "[" + serverIP + "]";
					}
				}
				
				// All three values are required; if any is missing, nothing below runs.
				if (vCenterUsername != null && vCenterPassword != null && serverIP != null) {
					serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance(
							serverIP, vCenterUsername, vCenterPassword, false);
					if (serviceInstance != null) {
						ExtensionManager extensionManager = serviceInstance.getExtensionManager();

						if (config.containsKey("HostConfigSettings", ConfigurationKeys.PLUGIN_EXTENSION_KEY)) {
							pluginExtensionKey = config.getString("HostConfigSettings", ConfigurationKeys.PLUGIN_EXTENSION_KEY);
							logger.debug("pluginExtensionKey - >"+pluginExtensionKey);
						}
						if( pluginExtensionKey != null ){
							// The extension is unregistered only if vCenter reports it, and only
							// then is the alarm considered.
							if(( extensionManager.findExtension(pluginExtensionKey)) != null){
								extensionManager.unregisterExtension(pluginExtensionKey);
								logger.debug("plugin Removed");

								boolean removeAlarm = true;
								int pluginCounter = 0;
								// The list is fetched after unregistering, so the removed
								// extension is not counted. The first remaining key with the
								// prefix stops the scan and keeps the alarm.
								Extension[] extensions = extensionManager.getExtensionList();
								String thePluginExtensionKey = "com.meldevo.pcns.PowerChutePlugin.";
								for (Extension extension : extensions) {//checking the extension based on extension name
									if (extension.getKey().startsWith(thePluginExtensionKey)) {
										pluginCounter++ ;
										if(pluginCounter>0){
											removeAlarm = false ;
											break;
										}
									}
								}

								// remove alarm when no host configured with vcenter 
								if(removeAlarm){
									AlarmManager alarmMgr = serviceInstance.getAlarmManager();
									// Only alarms returned for the root folder are checked. For
									// each case-insensitive name match, the UPS critical-event
									// extension is unregistered and then that alarm is removed.
									Alarm[] alarms = alarmMgr.getAlarm(serviceInstance.getRootFolder());
									for (Alarm alarm : alarms) {
										if (alarm.getAlarmInfo().getName().equalsIgnoreCase(theAlarmName)) {
											CreateVCenterAlarm.getInstance().unregisterExtensionForUPSCriticalEvent(serviceInstance);
											alarm.removeAlarm();
										}
									}
								}
							} 
						} 
					}


				}  
			} 
		}catch (ConversionException | RemoteException e) {
			logger.error(e + "Error Code" + EXIT_CANT_UNINSTALL_PLUGIN_ALARM);
		} catch (Exception e) {
			logger.error("Error Code2", e);
		} finally {		
			VMWareConnection.getInstance().logoutVCenterServer();
		}
	}

	/**
	 * Deserializes the file as one Hashtable into M11Cfg. A missing file is only logged at debug
	 * level and leaves M11Cfg unchanged.
	 */
	private static void readM11(File m11File)
	{
		if(m11File.exists())
		{
			ObjectInputStream in = null;

			try
			{
				in = new ObjectInputStream(new FileInputStream(m11File));

				// If the file holds another type, the ClassCastException is not caught here and
				// reaches the generic catch in main.
				M11Cfg = (Hashtable)in.readObject();
			}
			catch(IOException e)
			{
				logger.error(e + "Error Code" + EXIT_CANT_READ_M11);
			}
			catch(ClassNotFoundException e)
			{
				logger.error(e + "Error Code" + EXIT_CANT_READ_M11);
			}
			finally
			{
				if(in != null)
				{
					try
					{
						// Close failures are ignored because the read has already succeeded or
						// been logged.
						in.close();
					}
					catch(IOException e)
					{}
				}
			}
		}
		else
		{
			logger.debug("M11 file doesn't exist: " + m11File.getAbsolutePath());
		}
	}
}
