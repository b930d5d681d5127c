/*
 * Holds build metadata loaded once, in the constructor, from the version.properties classpath
 * resource: version, build tag, build date, the countly keys and the identity data. setConfig must
 * then supply the ConfigurationManager before getServerID is used, and it may replace the version
 * with a fakeProductVersion override from the SoftwareUpdate section. getServerID looks for the ID
 * in configuration, then in the permanent storage set through setM11Storage, and finally generates
 * a random UUID. Any ID found in storage or newly generated is written back to configuration, so
 * later calls return it directly.
 */
package com.meldevo.pcns.configservice;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductVersion {
	private static final Logger logger = LogManager.getLogger(ProductVersion.class);
	private static final String BUILD_TAG_KEY = "product.build.tag";
	private static final String VERSION_KEY = "product.build.version";
	private static final String DATE_KEY = "product.build.date";
	private static final String COUNTLY_API_KEY = "countly_api_key";
	private static final String COUNTLY_SALT = "countly_salt";
	private static final String IDENTITY_CLIENT_KEY = "identity_client";
	private static final String VERSION_PROPERTIES = "/com/meldevo/pcns/version.properties";
	private static final String VERSION_UNKNOWN = "Unknown";
	@NonNull
	private ConfigurationManager config;
	@Getter
	@Setter
	private String version = VERSION_UNKNOWN;
	@Getter
	private String countlySalt = null;
	@Getter
	private String buildTag = VERSION_UNKNOWN;
	@Setter
	private IPermanentStorage m11Storage = null;
	@Getter
	private Date buildDate = null;
	@Getter
	private String countlyApiKey = null;
	private String identityDataBase64 = null;
	/**
	 * Create a new PCNS version.
	 *
	 */
	public ProductVersion() {
		logger.debug("ProductVersion() - start");

		// A missing resource leaves every field at its initial value: version and build tag
		// Unknown, the rest null. The stream is closed by try-with-resources.
		try (InputStream in = ProductVersion.class.getResourceAsStream(VERSION_PROPERTIES)) {
			if (in != null) {
				final Properties p = new Properties();
				p.load(in);
				// A key missing from the file yields null here, replacing the Unknown default.
				version = p.getProperty(VERSION_KEY);
				buildTag = p.getProperty(BUILD_TAG_KEY);
				final String buildDateString = p.getProperty(DATE_KEY);
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				// The date must match yyyy/MM/dd HH:mm. If parsing fails, the keys below are never
				// read and stay null, while version and build tag keep the values just loaded.
				buildDate = simpleDateFormat.parse(buildDateString);
				logger.debug("ProductVersion() - loaded verion:{} build:{} buildDate:{}", version, buildTag, getBuildDate());
				countlyApiKey = p.getProperty(COUNTLY_API_KEY);
				countlySalt = p.getProperty(COUNTLY_SALT);
				identityDataBase64 = p.getProperty(IDENTITY_CLIENT_KEY);
			} else {
				logger.warn("Failed to load version.properties file.");
			}
		} catch (final IOException e) {
			logger.warn("Failed to load version.properties file: {}", e);
		} catch (final ParseException e) {
			logger.warn("Failed to parse build date from version.properties file: {}", e);
		} catch (final Exception e) {
			logger.warn("Failed to load version.properties: {}", e);
		}
	}

	public void setConfig(final ConfigurationManager config) {
		this.config = config;
		try {
			final String fakeVersion = config.getString("SoftwareUpdate", "fakeProductVersion");
			// Only a non-null override replaces the version from the properties file. A
			// ConversionException while reading the override leaves the version unchanged.
			if (fakeVersion != null) {
				this.version = fakeVersion;
			}
		} catch (final ConversionException e) {
			logger.trace("Not using fake product version");
		}
	}

	public String getServerID() {
		logger.debug("getServerID() - start");
		String id = null;
		// config stays null until setConfig runs, so that call must come first.
		id = config.getString("CustomerExperienceImprovement", "CEIPRandomID");
		if (StringUtils.isBlank(id)) {
			// Not found
			if (m11Storage == null) {
				logger.error("getServerID called before init");
			} else {
				final ComponentID pcnsId = new ComponentID("SoftwareUpdate");
				try {
					// Only a String value is accepted. It is copied into configuration so that
					// later calls find it there without reading storage.
					final Object data = m11Storage.readData(pcnsId, "ServerID");
					if (data instanceof String) {
						id = (String) data;
						logger.debug("loaded ServerID");
						config.setProperty("CustomerExperienceImprovement", "CEIPRandomID", id);
					}
				} catch (final StorageEntryException e) {
					logger.debug("Unable to load updateURL, using null", e);
				}
			}
			// Generate new ID if not found
			if (StringUtils.isBlank(id)) {
				// Reached both when no storage is set and when neither source holds a usable
				// value, so the returned ID is never blank.
				id = UUID.randomUUID().toString();
				logger.debug("Created a new serverID:{}", id);
				config.setProperty("CustomerExperienceImprovement", "CEIPRandomID", id);
			}
		}
		logger.debug("getServerID() - end {}", id);
		return id;
	}

	public String getCopyrightYear() {
		if (buildDate != null) {
			// Four-digit year of the build date. Returns Unknown when the date never loaded.
			return new SimpleDateFormat("yyyy").format(buildDate);
		}
		return VERSION_UNKNOWN;
	}

	public String getMajorMinorVersion() {
		String version = "0.0";

		// Splits on dots and keeps the first two parts, so 12.3.4 gives 12.3. Unknown, in any
		// letter case, gives 0.0.
		if (!StringUtils.equalsIgnoreCase(this.version, VERSION_UNKNOWN)) {
			final String[] parts = this.version.split("\\.");
			version = parts[0].concat(".").concat(parts[1]);
		}

		return version;
	}

	public byte[] getIdentity() {
		byte[] identityData = null;

		if (StringUtils.isNotBlank(identityDataBase64)) {
			// Uses the standard Base64 decoder, which throws IllegalArgumentException on malformed
			// input. A blank or missing value returns null.
			identityData = Base64.getDecoder().decode(identityDataBase64);
		}

		return identityData;
	}
}
