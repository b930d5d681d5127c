package com.meldevo.m11.components.webserver;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;

import java.io.Serializable;
import java.text.MessageFormat;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds web server settings; setters that return boolean reject out-of-range or empty input and
 * leave the previous value in place.
 */
public class WebServerSettings implements Serializable {

	private static final long serialVersionUID = -5213784699799055289L;

	/** HTTP port. */
	private int theHTTPPort = 3052;

	/** HTTPS port. */
	private int theHTTPSPort = 6547;

	/** maximum idle time. */
	private int theMaxIdleTime = 30000;

	/** Flag used to indicate whether SSL is enabled. */
	private boolean theSslEnabledFlag = true;

	/** path to keystore. */
	private String theKeystorePath = "keystore";

	/** password of keystore. */
	private String theKeystorePassword = null;

	/** path to html root. */
	private String theWebRootPath = "comp/http/html";

	/**
	 * The default provider and keystore type are used when no keystore file exists or the existing
	 * one fails to load.
	 */
	@Getter
	private String defaultSecurityProvider = "SUN";

	@Getter
	private String defaultKeyStoreType = "JKS";

	/**
	 * Overwritten with the provider of the keystore actually loaded, so after loading it may
	 * differ from the default.
	 */
	@Getter @Setter
	private String securityProvider = defaultSecurityProvider;

	@Getter @Setter
	private String keyStoreType = defaultKeyStoreType;

	private static final transient Logger logger = LogManager.getLogger(WebServerSettings.class);

	/** The Service Manager. */
	private ServiceManager services;

	/**
	 * Constructor.
	 * @param sm ServiceManager.
	 */
	public WebServerSettings(@NonNull ServiceManager sm) {
		services = sm;
	}

	/**
	 * Set HTTP port.
	 * @param port HTTP port.
	 * @return true if HTTP port successfully set.
	 */
	public boolean setHTTPPort(int port) {
		boolean updated = false;

		// Port 0 is accepted as well as 1 to 65535; anything outside 0-65535 is rejected and the
		// old port kept.
		if ((port >= 0) && (port <= 65535)) {
			logger.debug("Setting Webserver HTTP port to: " + port);
			theHTTPPort = port;
			updated = true;
		}
		return updated;
	}

	/**
	 * Get HTTP port.
	 * @return HTTP port (default 3052).
	 */
	public int getHTTPPort() {
		return theHTTPPort;
	}

	/**
	 * Set HTTPS port.
	 * @param port HTTPS port.
	 * @return true if HTTPS port successfully set.
	 */
	public boolean setHTTPSPort(int port) {
		boolean updated = false;

		if ((port >= 0) && (port <= 65535)) {
			logger.debug("Setting Webserver HTTPS port to: " + port);
			theHTTPSPort = port;
			updated = true;
		}
		return updated;
	}

	/**
	 * Get HTTPS port.
	 * @return HTTPS port (default 6547).
	 */
	public int getHTTPSPort() {
		return theHTTPSPort;
	}

	/**
	 * Set maximum idle time.
	 * @param time time in milliseconds.
	 * @return true if max idle time is successfully set.
	 */
	public boolean setMaxIdleTime(int time) {
		boolean updated = false;

		// Zero is accepted; negative values are rejected and the old idle time kept.
		if (time >= 0) {
			theMaxIdleTime = time;
			updated = true;
		}
		return updated;
	}

	/**
	 * Get the maximum idle time.
	 * @return the maximum idle time in milliseconds (default 30000).
	 */
	public int getMaxIdleTime() {
		return theMaxIdleTime;
	}

	/**
	 * Set the SSL enabled flag
	 * @param enableSsl The enable SSL setting
	 */
	public void setSslEnabled(boolean enableSsl) {
		logger.debug("Setting Webserver SSL Enabled flag to " + enableSsl );
		this.theSslEnabledFlag = enableSsl;
	}

	/**
	 * Get the SSL enabled flag
	 * @return The SSL enabled flag
	 */
	public boolean getSslEnabled() {
		return this.theSslEnabledFlag;
	}

	/**
	 * Set the path to the keystore.
	 * @param path path and name of keystore.
	 * @return true if the path is successfully updated.
	 */
	public boolean setKeystorePath(String path) {
		boolean updated = false;

		// Null or empty paths are rejected so the keystore path is never cleared; the default
		// stays "keystore".
		if ((path != null) && (!path.isEmpty())) {
			logger.debug("Setting Webserver keystore path to " + path);
			theKeystorePath = path;
			updated = true;
		}
		return updated;
	}

	/**
	 * Get the keystore path.
	 * @return keystore path (default "keystore")
	 */
	public String getKeystorePath() {
		return theKeystorePath;
	}

	/**
	 * Set the keystore password.
	 * @param password password of keystore.
	 */
	public void setKeystorePassword(String password) {

		// A blank password is ignored rather than clearing the stored one, so once set it can only
		// be replaced, never unset.
		if (StringUtils.isNotBlank(password)) {
			logger.debug("setKeystorePassword() - setting a new keystore password");
			theKeystorePassword = password;
		}
		// Logs only whether a password is present, never the password itself.
		logger.debug("setKeystorePassword() - Password set: {}", StringUtils.isNotBlank(theKeystorePassword));
	}

	/**
	 * Get the keystore password.
	 * @return keystore password
	 */
	public String getKeystorePassword() {
		return theKeystorePassword;
	}

	/**
	 * Set the path to the web root.
	 * @param path web root path.
	 * @return true if web root path successfully set.
	 */
	public boolean setWebRootPath(String path) {
		boolean updated = false;

		// Null or empty paths are rejected and the previous web root kept.
		if ((path != null) && (path.length() > 0)) {
			logger.debug("Setting Webserver Root Path to " + path);
			theWebRootPath = path;
			updated = true;
		}
		return updated;
	}

	/**
	 * Get the path to the web root.
	 * @return web root path (default comp/http/html).
	 */
	public String getWebRootPath() {
		return theWebRootPath;
	}

	/**
	 * Get the server address for HTTPS.
	 * @return String containing the full HTTPS address of this host.
	 */
	public String getHTTPSServerAddress() {
		logger.debug("getHTTPSServerAddress() - start");

		String hostName = null;
		try {
			hostName = services.getConfigurationManager().getString("Networking","localHostAddress");
			if (StringUtils.isBlank(hostName)) {
				logger.debug("getHTTPSServerAddress() - Configuration value is blank, looking up FQDN for localhost");
				hostName = Utils.getFQDNForLocalHostAddress(null);
			}
		} catch (ConversionException ce) {
			logger.debug("getHTTPSServerAddress() - ConversionException: {}", ce);
			hostName = Utils.getFQDNForLocalHostAddress(null);
		}

		String address = MessageFormat.format("https://{0}:{1}", hostName, String.valueOf(this.getHTTPSPort()));
		logger.debug("getHTTPSServerAddress() - server address: {}", address);
		return address;
	}

}
