/*
 * Holds the answers for an unattended install, loaded once from a properties file and handed out
 * trimmed. With no path given, it holds only REGISTER_WITH_ADAPTER_KEY set to no. getNMCMap and
 * getOutletMap walk slots 0 to 8, asking ConfigurationKeys for each slot's key, and return one
 * entry per slot, with null where a slot is unset. getOutletMap also clears validOutletGroups when
 * a value is not a non-negative integer. hasValidOutletGroups therefore reflects bad values only
 * after getOutletMap has run.
 */
import com.meldevo.pcns.configservice.ConfigurationKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SilentInstallProperties
{
	/**
	 * Number of slots read, i.e. indexes 0 through 8.
	 */
	private static final int MAX_IPS = 9;
	public static final String APPLICATION_DIRECTORY_KEY = "applicationDirectory" ;
	public static final String ACCEPT_EULA_KEY = "ACCEPT_EULA";
	public static final String ACCEPT_CERTS = "ACCEPTCERTS";
	public static final String INSTALL_JAVA = "INSTALL_JAVA";
	public static final String REGISTER_WITH_ADAPTER_KEY = "REGISTER_WITH_NMC";
	public static final String MODE_KEY = "MODE";
	public static final String PORT_KEY = "PORT";
	public static final String PROTOCOL_KEY = "PROTOCOL";
	public static final String USER_NAME_KEY = "USERNAME";
	public static final String PASSWORD_KEY = "PASSWORD";
	public static final String AUTHENTICATION_PHRASE_KEY = "AUTHENTICATION_PHRASE";
	public static final String LOCAL_IP_ADDRESS_KEY = "LOCAL_IP_ADDRESS";

	private Properties properties;
	/**
	 * Starts true and is cleared only by getOutletMap.
	 */
	private boolean validOutletGroups;
	
	public SilentInstallProperties(String silentPropertiesFilePath)
	{
		validOutletGroups = true;
		
		properties = new Properties();
		
		if(silentPropertiesFilePath != null && silentPropertiesFilePath.length() > 0)
		{
			BufferedReader reader = null;
			try
			{
				OmahaInstallLogger.debug("SilentInstallProperties.loadProperties(): Reading silent install properties file: " + silentPropertiesFilePath);
				reader = new BufferedReader(new FileReader(new File(silentPropertiesFilePath)));
				properties.load(reader);
			}
			catch (IOException e)
			{
				// A read failure is passed to logFatalError with code 16; if that call returns,
				// the properties stay empty.
				OmahaResources.logFatalError("SilentInstallProperties.loadProperties(): Silent install properties file could not be read", 16);
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e){}
				}
			}
		}else
		{
			// No silent install file: do not register with an NMC
			properties.setProperty(REGISTER_WITH_ADAPTER_KEY, "no");
		}
	}
	
	public boolean hasValidOutletGroups()
	{
		return validOutletGroups;
	}

	/**
	 * Returns null for a missing key; a present value is trimmed, e.g. " 8080 " gives "8080".
	 */
	public String getProperty(String key)
	{
		String property = properties.getProperty(key);
		if(property != null)
			property = property.trim();
		return property;
	}
	
	/**
	 * Trims the key and the value before storing them. A null key or value still reaches
	 * Properties.setProperty, which throws NullPointerException for null.
	 */
	public void setProperty(String key, String value){
		
		if (key != null)
			key = key.trim();
		
		if (value != null)
			value = value.trim();
		properties.setProperty(key, value);
	}
	public Map<Integer, String> getNMCMap()
	{
		OmahaInstallLogger.debug("Reading NMCs from silent install config file.");
		Map<Integer, String> nmcMap = new HashMap<Integer, String>();
		for (int i = 0; i < MAX_IPS; i++)
		{
			String key = ConfigurationKeys.getNMCAddressKey(i);
			String nmcAddress = getProperty(key);
			OmahaInstallLogger.debug("getNMCMap() Key: " + key + ", value: " + nmcAddress);
			// Unset slots are stored as null, so the map always has MAX_IPS entries.
			nmcMap.put(i, nmcAddress);
		}
		return nmcMap;
	}
	
	public Map<Integer, Integer> getOutletMap()
	{
		OmahaInstallLogger.debug("Reading Outlet groups from silent install config file.");
		Map<Integer, Integer> outletMap = new HashMap<Integer, Integer>();
		for (int i = 0; i < MAX_IPS; i++)
		{
			String key = ConfigurationKeys.getOutletGroupKey(i);
			String outletGroup = getProperty(key);
			OmahaInstallLogger.debug("getOutletMap() Key: " + key + ", value: " + outletGroup);
			Integer outletGroupValue = null;
			if (outletGroup != null)
			{
				try
				{
					// For example, "3" stores 3, while "-1" or "abc" stores null and marks the
					// outlet groups invalid.
					outletGroupValue = Integer.valueOf(outletGroup);
					if (outletGroupValue < 0)
					{
						OmahaInstallLogger.debug("Invalid outlet group value set for " + key);
						outletGroupValue = null;
						validOutletGroups = false;
					}
				}
				catch (NumberFormatException nfe)
				{
					OmahaInstallLogger.debug("Invalid outlet group value set for " + key);
					validOutletGroups = false;
				}
			}
			outletMap.put(i, outletGroupValue);
		}
		return outletMap;
	}
}
