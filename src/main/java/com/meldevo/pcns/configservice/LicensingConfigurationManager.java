/*
 * Reads, writes and clears the licensing settings kept in the "Licensing" section of a
 * ConfigurationManager, which is passed in directly or taken from the ServiceManager singleton.
 * Apart from the license file path, every getter reads the configuration on each call, so values
 * written through the setters or elsewhere show up at once. Port and protocol getters fall back to
 * fixed defaults when their key is absent: 80 for the proxy, and 443 and https for the local
 * licensing server. Stored values are read through validators from the validation package. The
 * clear methods remove keys, so later reads give those defaults or null.
 */
package com.meldevo.pcns.configservice;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.HttpProtocol;
import com.meldevo.pcns.configservice.validation.InetAddressValidator;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.StringSetValidator;
import com.meldevo.pcns.licensing.ActivationMethod;
import com.meldevo.pcns.licensing.ILicensingConfigManager;

import java.io.File;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicensingConfigurationManager implements ILicensingConfigManager {

	private final static int DEFAULT_PROXY_PORT = 80;
	private final static int DEFAULT_LLS_PORT = 443;
	private final static int MIN_PORT = 0;
	private final static int MAX_PORT = 65535;
	private final static Logger logger = LogManager.getLogger(LicensingConfigurationManager.class);
	/**
	 * Resolved once at class load as the user_files folder beside the working directory, with
	 * normalize collapsing the "..". For example, a working directory of /opt/app/bin gives
	 * /opt/app/user_files.
	 */
	private final static String LICENSE_FILE_PATH =  FilenameUtils.normalize(System.getProperty("user.dir") + File.separator + ".." + File.separator + "user_files");
	private ConfigurationManager config;

	public LicensingConfigurationManager() {
		// ServiceManager must already hold its configuration manager when this runs. The NonNull
		// check on the other constructor rejects a null manager with a NullPointerException.
		this(ServiceManager.getInstance().getConfigurationManager());
	}

	public LicensingConfigurationManager(@NonNull ConfigurationManager config) {
		this.config = config;
	}

	@Override
	public String getLicenseFilePath() {
		return LICENSE_FILE_PATH;
	}

	@Override
	public String getProxyAddress() {
		return config.getString("Licensing", "licensingProxyAddress");
	}

	@Override
	public void setProxyAddress( String proxyAddress) {
		config.setProperty("Licensing", "licensingProxyAddress", proxyAddress);
	}

	@Override
	public int getProxyPort() {
		// The default of 80 applies only when the key is absent. A present key is read through a
		// validator built with 80 and the range 0 to 65535.
		Integer port = DEFAULT_PROXY_PORT;
		if  (config.containsKey("Licensing", "licensingProxyPort")) {
			final IntRangeSetValidator validator = new IntRangeSetValidator(DEFAULT_PROXY_PORT);
			validator.add(MIN_PORT,MAX_PORT);
			port = config.getInt("Licensing", "licensingProxyPort",validator);
		}
		return port;
	}

	@Override
	public void setProxyPort(int proxyPort) {
		config.setProperty("Licensing", "licensingProxyPort", proxyPort);
	}

	@Override
	public void clearProxyDetails() {
		config.clearProperty("Licensing", "licensingProxyAddress");
		config.clearProperty("Licensing", "licensingProxyPort");
	}

	@Override
	public String getCloudLicensingServerAddress() {
		return config.getString("Licensing", "cloudLicensingServerAddress");
	}

	@Override
	public String getLicensingPortalAddress() {
		return config.getString("Licensing", "licensingPortalAddress");
	}

	@Override
	public ActivationMethod getActivationMethod() {
		return ActivationMethod.getMethod(config.getString("Licensing", "licensingActivationMethod"));
	}

	@Override
	public void setActivationMethod(ActivationMethod activationMethod) {
		// A null method is ignored and leaves any stored value in place. Use clearActivationMethod
		// to remove the value.
		if (activationMethod !=null) {
			config.setProperty("Licensing", "licensingActivationMethod", activationMethod.getValue());
		}
	}

	@Override
	public void clearActivationMethod() {
		config.clearProperty("Licensing", "licensingActivationMethod");
	}

	@Override
	public void setLLSAddress(String llsAddress) {
		config.setProperty("Licensing", "localLicensingServerAddress", llsAddress);
	}

	@Override
	public String getLLSAddress() {
		// Null when the key is absent. A present value is read through an address validator.
		String llsaddress = null;
		final InetAddressValidator inetAddressValidator = new InetAddressValidator();
		if (config.containsKey("Licensing", "localLicensingServerAddress")) {
			llsaddress = config.getString("Licensing", "localLicensingServerAddress", inetAddressValidator);
		}
		return llsaddress;
	}

	@Override
	public void clearLLSAddress() {
		config.clearProperty("Licensing", "localLicensingServerAddress");
	}

	@Override
	public int getLLSPort() {
		// Same pattern as the proxy port, with 443 both as the absent-key default and as the
		// validator's seed.
		Integer llsPort = DEFAULT_LLS_PORT;
		if  (config.containsKey("Licensing", "localLicensingServerPort")) {
			final IntRangeSetValidator v = new IntRangeSetValidator(DEFAULT_LLS_PORT);
			v.add(MIN_PORT,MAX_PORT);
			llsPort = config.getInt("Licensing", "localLicensingServerPort",v);
		}
		return llsPort;
	}

	@Override
	public void setLLSPort(int llsPort) {
		config.setProperty("Licensing", "localLicensingServerPort", llsPort);
	}

	@Override
	public void clearLLSPort() {
		config.clearProperty("Licensing", "localLicensingServerPort");
	}

	@Override
	public String getLLSProtocol() {
		// Only http and https are accepted. If reading a present value throws
		// IllegalArgumentException or ConversionException, the error is logged and https is
		// returned. An absent key also gives https.
		final StringSetValidator v = new StringSetValidator("https");
		v.add("http");
		v.add("https");
		String protocol = "https";
		if (config.containsKey("Licensing", "localLicensingServerProtocol")) {
			try {
				protocol = config.getString("Licensing","localLicensingServerProtocol",v);
			}catch (final IllegalArgumentException e) {
				logger.error("getLLSProtocol() - IllegalArgumentException {}",e);
				protocol = "https";
			}catch (final ConversionException ce) {
				logger.error("getLLSProtocol() - ConversionException {}",ce);
				protocol = "https";
			}

		}
		return protocol;
	}

	@Override
	public boolean setLLSProtocol(HttpProtocol protocol) {
		config.setProperty("Licensing","localLicensingServerProtocol",protocol.getValue());
		// Always returns true. The protocol is stored as its getValue string, which getLLSProtocol
		// reads back.
		return true;
	}

	@Override
	public void clearLLSProtocol() {
		config.clearProperty( "Licensing", "localLicensingServerProtocol");
	}
}
