/*
 * Upgrades an installation's stored settings in two stages, both driven by main. First it
 * re-encrypts the secrets held in the serialized m11.cfg map. Then it adds, defaults and removes
 * keys in pcnsconfig.ini. The m11 map and the INI configuration are shared instance state, so
 * readM11Config and readINI must run before migrateM11Configuration: the SSH and SNMPv3 steps list
 * sections and keys from the INI, and convert needs the INI loaded as well. Migration takes old
 * and new base keys from entries in the map and moves each secret by decrypting it with a legacy
 * encryptor and encrypting it with an AES-based one. Conversion only adds absent keys, clears a
 * fixed set of keys, saves, and drops its INI reference.
 */
package com.meldevo.pcns.configservice;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.webserver.util.CfgWizardHelper;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.m11.ds.events.flexevents.RESTEvents;
import com.meldevo.m11.util.Base64;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.configservice.validation.EncryptUtils;
import com.meldevo.pcns.configservice.validation.ValidationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionInitializationException;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.iv.RandomIvGenerator;

/**
 * Java Class for converting the pcnsconfig.ini file and migrating the m11
 * configuration.
 */
public class UpgradeIniConverter {

    /**
     * File name of the serialized m11 configuration, resolved under the group1 folder of the
     * application directory.
     */
    private static final String M11_CFG = "m11.cfg";
    private static final String GROUP1 = "group1";

    private static final Logger LOGGER = LogManager.getLogger(UpgradeIniConverter.class);

    private static final String EMPTY_STRING = "";
    /**
     * System property that main reads to locate the group1 folder; if it is empty, nothing is
     * migrated or converted.
     */
    private static final String APP_PATH = "applicationDirectory";

    /**
     * These codes appear only in error log messages. main exits with status 0 in every branch.
     */
    public static final int EXIT_CANT_READ_M11 = 1;
    public static final int EXIT_CANT_WRITE_M11 = 2;

    /**
     * Loaded by readINI and read by both the migration (section and key lists) and convert. It
     * stays null if pcnsconfig.ini is missing, and convert sets it back to null when it finishes.
     */
    private ConfigurationManagerImpl config;
    /**
     * Map deserialized from m11.cfg. Keys have the form "<componentId>.<name>". It stays null if
     * the file is missing or unreadable, and then migrateM11Configuration does nothing.
     */
    private Hashtable<String, Object> m11Config;
    /**
     * Decrypts the base keys stored in the m11 map. It is created at the start of
     * migrateM11Configuration, before setBaseKeys needs it.
     */
    private ValidationUtil baseKeyEncryptor;
    /**
     * Rebuilt by each migration phase with that phase's legacy base key, using the library's
     * default algorithm settings.
     */
    private StandardPBEStringEncryptor oldAlgoEncryptor;
    /**
     * Encrypts every migrated value. Its password becomes the new Validation entry in the map.
     */
    private StandardPBEStringEncryptor newAlgoEncryptor;
    private String jasyptRandomNumberBaseKey;
    private String jrnThresholdBaseKey;
    /**
     * Only one of the two validation fields is non-null after setSharedComponentValidationKeys:
     * the decrypted value wins, and otherwise the raw map value is kept as plaintext.
     */
    private String validationBaseKeyEncrypted;
    private String validationBaseKeyPlaintext;

	/**
	 * Main Program which migrates the m11 configuration and converts the ini. Also
	 * copies the ini to pcnsconfig_backup.ini
	 *
	 * @param args [Optional]
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		// The cast makes log4j treat the array as one argument, so all of args appears in the
		// message.
		LOGGER.debug("main: {}", (Object[]) args);

		Object v = null;
		UpgradeIniConverter upgradeIniConverter = new UpgradeIniConverter();

		// An empty default sends control to the error branch, which skips both the migration and
		// the conversion.
		String appPath = System.getProperty(APP_PATH, EMPTY_STRING);
		if (StringUtils.isNotEmpty(appPath)) {
			File m11 = new File(appPath + File.separator + GROUP1 + File.separator + M11_CFG);
			LOGGER.debug("main() - m11 path: {}", m11);
			// If the file is missing or unreadable, m11Config stays null and the migration below
			// returns false.
			upgradeIniConverter.readM11Config(m11);
			upgradeIniConverter.logM11Contents();

			String iniPath = appPath + File.separator + GROUP1 + File.separator + "pcnsconfig.ini";
			LOGGER.debug("main() - INI path: {}", iniPath);
			upgradeIniConverter.readINI(iniPath);
			// False only when no m11 map was loaded, so m11.cfg is never rewritten from a null
			// map.
			boolean writeCfg = upgradeIniConverter.migrateM11Configuration();
			if (writeCfg) {
				upgradeIniConverter.writeM11Config(m11);
				upgradeIniConverter.logM11Contents();
			}

			// Runs whether or not migration succeeded. It relies on readINI having found
			// pcnsconfig.ini, because it uses config directly.
			upgradeIniConverter.convert();

			// The copy is taken after convert has saved, so the backup holds the converted INI
			// rather than the pre-upgrade file. A failed copy is only logged.
			String backupPath = appPath + File.separator + GROUP1 + File.separator + "pcnsconfig_backup.ini";
			try {
				FileUtils.copyFile(new File(iniPath), new File(backupPath));
			} catch (IOException ioException) {
				LOGGER.debug("Error converting backup INI file: ", ioException);
			}
			LOGGER.debug("Done");
		} else {
			LOGGER.error("Error applicationDirectory missing.");
		}
		// Exits with 0 even after logged read, write or copy errors.
		System.exit(0);
	}

	/**
	 * Logs only the key names, never the values, because some values are base keys or secrets.
	 */
	@SuppressWarnings("unchecked")
	private void logM11Contents() {
		LOGGER.debug("Logging M11 contents...");
		// Nothing to log if m11.cfg could not be read (m11Config stays null).
		if (m11Config == null) {
			return;
		}
		Iterator it = m11Config.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			// values may hold base keys, so only the key names are logged
			LOGGER.debug("Key: {}", key);
		}
	}

	/**
	 * Deserializes the whole map in one readObject call. A missing file, an I/O error or an
	 * unknown class leaves m11Config unchanged; it is null on the first call.
	 */
	public void readM11Config(File m11) {
		if (m11.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(m11))) {
				LOGGER.debug("Reading contents of {}", m11);
				// Unchecked cast: a stream holding another type fails here with
				// ClassCastException, which this catch does not handle.
				this.m11Config = (Hashtable<String, Object>) in.readObject();
			} catch (ClassNotFoundException | IOException ex) {
				LOGGER.error("Error Code: {}", EXIT_CANT_READ_M11, ex);
			}
		} else {
			LOGGER.debug("M11 file doesn't exist: {}", m11.getAbsolutePath());
		}
	}

	/**
	 * Replaces the file contents with the serialized current map, including removed base keys and
	 * re-encrypted values. Errors are logged and not rethrown.
	 */
	public void writeM11Config(File m11) {
		LOGGER.debug("Writing values to {}", m11);
		try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(m11))) {
			objectOutputStream.writeObject(this.m11Config);
		} catch (IOException ex) {
			LOGGER.error("Error Code: {}", UpgradeIniConverter.EXIT_CANT_WRITE_M11, ex);
		}
	}
    
    /**
     * Requires baseKeyEncryptor and a non-null m11Config. Each lookup catches its own missing-key
     * failure, so any of the three results may be null.
     */
    private void setBaseKeys() {
        this.jasyptRandomNumberBaseKey = getSharedComponentJasyptRandomNumberKey();
        this.jrnThresholdBaseKey = getSharedComponentJRNThresholdKey();
        setSharedComponentValidationKeys();
    }

    /**
     *
     * @return EncryptUtils' encryption base key
     * @throws IllegalStateException
     */
    private String getEncryptUtilsRandomNumberBaseKey() throws IllegalStateException {
        // The EncryptUtils component's key is preferred. For example, with the threshold key "A"
        // and the JasyptRandomNumber key "B" the result is "A"; with a blank threshold key it is
        // "B"; with both blank it is null.
        String baseKey =
            StringUtils.firstNonBlank(this.jrnThresholdBaseKey, this.jasyptRandomNumberBaseKey);
        LOGGER.debug("getEncryptUtilsRandomNumberBaseKey(): Found base key: {}", StringUtils.isNotBlank(baseKey));
        return baseKey;
    }

    /**
     *
     * @return Shared component's JasyptRandomNumber base encryption key
     */
    private String getSharedComponentJasyptRandomNumberKey() {
        String key = null;
        try {
            // Looks up the map entry "<shared component id>.JasyptRandomNumber". A missing or
            // empty entry is logged and yields null.
            key = decryptBaseKey(PowerSourceComponent.kSharedComponentId, "JasyptRandomNumber");
        } catch (IllegalStateException ise) {
            LOGGER.error("getSharedComponentJasyptRandomNumberKey() - Failed to find base key: ", ise);
        }
        LOGGER.debug("getSharedComponentJasyptRandomNumberKey() - Found key: {}", StringUtils.isNotBlank(key));
        return key;
    }

    /**
     *
     * @return EncryptUtils' encryption base key
     */
    private String getSharedComponentJRNThresholdKey() {
        String key = null;
        try {
            // The EncryptUtils component's own random-number entry is the other legacy base key
            // used for EncryptUtils-era values.
            key = decryptBaseKey(EncryptUtils.kComponentId, EncryptUtils.kRandomNumberId);
        } catch (IllegalStateException ise) {
            LOGGER.error("getSharedComponentJRNThresholdKey() - Failed to find base key.", ise);
        }
        LOGGER.debug("getSharedComponentJRNThresholdKey() - Found key: {}", StringUtils.isNotBlank(key));
        return key;
    }

    /**
     * Reads the shared Validation entry twice: once as a raw string and once through
     * decryptBaseKey. The raw value is kept as the plaintext key only when decryption yields
     * nothing.
     */
    private void setSharedComponentValidationKeys() {
        //base key is set to either an encrypted or a plaintext value
        Object obj = this.m11Config.get(PowerSourceComponent.kSharedComponentId.getID()+".Validation");
        String key = null;
        if (obj instanceof String) {
            key = (String) obj;
        }
        String tmp = null;
        try {
            tmp = this.decryptBaseKey(PowerSourceComponent.kSharedComponentId, "Validation");
        } catch (IllegalStateException ise) {
            // no encrypted validation key was found;
            // we are only interested in the encrypted value for this comparison
            LOGGER.debug("getSharedComponentValidationKey() - Failed to decrypt the validation base key. {}", ise);
        }
        // A non-blank decrypted value means the stored entry was encrypted, so the plaintext field
        // is cleared to keep the two fields exclusive.
        if (StringUtils.isNotBlank(tmp)) {
            this.validationBaseKeyEncrypted = tmp;
            this.validationBaseKeyPlaintext = null;
        } else {
            this.validationBaseKeyEncrypted = null;
            this.validationBaseKeyPlaintext = key;
        }
        LOGGER.debug("getSharedComponentValidationKey() - Encrypted key: {}, Plaintext key: {}",
                StringUtils.isNotBlank(this.validationBaseKeyEncrypted), StringUtils.isNotBlank(this.validationBaseKeyPlaintext));
    }

    /**
     *
     * @param component
     * @param key
     * @return component's Key value
     * @throws IllegalStateException
     */
    private String decryptBaseKey(ComponentID component, String key) throws IllegalStateException {
        // Builds the map key as "<componentId>.<key>". A non-string or empty value throws
        // IllegalStateException, which each caller in this class catches. Only presence is logged,
        // never the key itself.
        LOGGER.debug("decryptBaseKey() - Component: {}, key: {}", component.getID(), key);
        Object obj = this.m11Config.get(component.getID()+"."+key);
        String encrypted = null;
        if (obj instanceof String) {
            encrypted = (String) obj;
        }
        if (StringUtils.isEmpty(encrypted)) {
            throw new IllegalStateException("Can't find encrypted base key.");
        }
        // The stored base keys are themselves encrypted with ValidationUtil, so the value returned
        // here is the usable password.
        String base = this.baseKeyEncryptor.decrypt(encrypted);
        LOGGER.debug("decryptBaseKey() - Found value: {}", StringUtils.isNotBlank(base));

        return base;
    }

    /**
     *
     * @return AuthHelper's encryption base key
     */
    private String getAuthHelperRandomNumberBaseKey() {
        // Order matters: a plaintext validation key marks a finished migration, so it takes
        // precedence over a decrypted validation key, which in turn takes precedence over the
        // JasyptRandomNumber key. If all three are blank this returns null, and the caller falls
        // back to a random key.
        String baseKey =
            StringUtils.firstNonBlank(this.validationBaseKeyPlaintext,
                                      this.validationBaseKeyEncrypted,
                                      this.jasyptRandomNumberBaseKey);
        // Logs only whether a key was found, so the key never reaches the log.
        LOGGER.debug("getAuthHelperRandomNumberBaseKey(): Found base key: {}", StringUtils.isNotBlank(baseKey));
        return baseKey;
    }

    /**
     * Look for old encryptor's base keys to determine if migration is required.
     *
     * @return true if one of the old base keys is present
     */
    private boolean isEncryptUtilsMigrationRequired() {
        // Either legacy key is enough, because getEncryptUtilsRandomNumberBaseKey falls back from
        // one to the other.
        return StringUtils.isNotBlank(this.jrnThresholdBaseKey)
            || StringUtils.isNotBlank(this.jasyptRandomNumberBaseKey);
    }

    /**
     * Migrate the keys to the new version for all places using algorithm from EncryptUtils
     * and the old storage key mechanism.
     */
    private void migrateEncryptUtilsKeys() {
        // With no legacy key present, none of the SSH, SNMPv3 or keystore entries are touched, and
        // no default keystore passwords are created.
        if (!this.isEncryptUtilsMigrationRequired()) {
            LOGGER.warn("migrateEncryptUtilsKeys() - Base keys for EncryptUtils are not present, "
                      + "so we are not migrating configurations based on them.");
            return;
        }

        String oldBaseKey;
        try {
            oldBaseKey = this.getEncryptUtilsRandomNumberBaseKey();
        } catch (IllegalStateException ise) {
            LOGGER.error("Can't read base key for EncryptUtils. "
                       + "Some configurations can't be migrated.", ise);
            return;
        }

        // Only the password is set, so the library's default algorithm is used. Values must have
        // been written with those same defaults to decrypt.
        this.oldAlgoEncryptor = new StandardPBEStringEncryptor();
        this.oldAlgoEncryptor.setPassword(oldBaseKey);
        this.oldAlgoEncryptor.initialize();

        // Each step reads the INI through config, so readINI must have loaded it before this runs.
        this.migrateSSHSettings();
        this.migrateSNMPv3Settings();
        this.migrateTrustStorePassword();
        this.migrateKeystorePasswords();

        //remove the old base keys
        this.m11Config.remove(EncryptUtils.kComponentId.getID()+"."+EncryptUtils.kRandomNumberId);
        this.m11Config.remove(PowerSourceComponent.kSharedComponentId.getID()+".JasyptRandomNumber");
    }

    /**
     *
     * @return true if AuthHelper migration is required. False otherwise.
     */
    private boolean isAuthHelperMigrationRequired() {
        // Example: with plaintext "K", base is "K", equal and non-blank, so no migration happens.
        // With plaintext null and decrypted "E", equals(null, "E") is false, so migration runs.
        String base = this.getAuthHelperRandomNumberBaseKey();
        boolean alreadyMigrated =
            StringUtils.equals(this.validationBaseKeyPlaintext, base)
         && StringUtils.isNotBlank(base);
        LOGGER.debug("isAuthHelperMigrationRequired() - Plaintext key already in use: {}", alreadyMigrated);
        return !alreadyMigrated; //migrate if migration hasn't been completed
    }

    /**
     * Migrate the keys to the new version for all places using algorithm from AuthHelper
     * and the old storage key mechanism.
     */
    private void migrateAuthHelperKeys() {
        LOGGER.debug("migrateAuthHelperKeys() - start");
        if (!this.isAuthHelperMigrationRequired()) {
            LOGGER.debug("migrateAuthHelperKeys() - Migration is not required...");
            return;
        }

        // Uses the same priority order as the new base key. When the plaintext key is absent, this
        // is usually the very key the new encryptor was built with.
        String oldBaseKey = this.getAuthHelperRandomNumberBaseKey();
        if (StringUtils.isBlank(oldBaseKey)) {
            LOGGER.debug("migrateAuthHelperKeys() - No old base key present...");
            return;
        }
        // Replaces the encryptor left by the EncryptUtils phase. That is why that phase must
        // finish first.
        this.oldAlgoEncryptor = new StandardPBEStringEncryptor();
        this.oldAlgoEncryptor.setPassword(oldBaseKey);
        this.oldAlgoEncryptor.initialize();

        //list of all replace-able keys
        Set<String> keys = new HashSet<>();
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".ESXiHostSerialNumber");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".ESXiHostTurnOffPoint");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".HyperflexAuthPassword");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".vCenterSerialNumber");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".vCenterTurnOffPoint");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".UpdateNumber");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".UpdateFrequency");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".LicensingActivationId");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".LicensingDeviceId");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".LicensingProxyPassword");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".LicensingProxyUsername");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".NutanixClusterSerialNumber");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".NutanixHostSerialNumber");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".NutanixKeySerialNumber");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".PowerSourceUPSId");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".PowerSourceUPSSerialNumber");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".UPSTurnOffPoint");
        keys.add(PowerSourceComponent.kSharedComponentId.getID()+".SimplivityClusterPassword");

        //replace key-by-key
        for (String k : keys) {
            // Old and new names are the same, so each value is re-encrypted in place. Missing keys
            // are skipped by replaceKey.
            this.replaceKey(k, k);
        }
        LOGGER.debug("migrateAuthHelperKeys() - end");
    }

    /**
     *
     * @return true if migration went successfully
     */
    @SuppressWarnings("unchecked")
    public boolean migrateM11Configuration() {
        LOGGER.debug("migrateM11Configuration() - start");
        boolean success = true;
        // Without a map there is nothing to migrate, so the return value tells main not to rewrite
        // m11.cfg.
        if (this.m11Config == null) {
            LOGGER.warn("migrateM11Configuration() - No reference to m11Config. Can't process it...");
            success = false;
            return success;
        }
        // Created before setBaseKeys, which decrypts base keys through it.
        this.baseKeyEncryptor = new ValidationUtil();
        AuthHelper helper = new AuthHelper();

        // Must run before the key selection below, because it fills the fields that
        // getAuthHelperRandomNumberBaseKey chooses from. The chosen key is later stored as the
        // plaintext Validation entry.
        this.setBaseKeys();
        String newBaseKey;
        try {
            newBaseKey = this.getAuthHelperRandomNumberBaseKey();
        } catch (IllegalStateException ise) {
            LOGGER.debug("migrateM11Configuration() - Exception reading AuthHelper base key: {}", ise);
            newBaseKey = helper.getRandomKey();
        }
        // No usable legacy key exists on a fresh map, so a random key from AuthHelper becomes the
        // new base key.
        if (StringUtils.isBlank(newBaseKey)) {
            newBaseKey = helper.getRandomKey();
        }

        LOGGER.debug("migrateM11Configuration() - Create v 5.0 Encryptor...");
        // Uses AES-256 with an HMAC-SHA512 key derivation, a random IV per value and 10000 key
        // iterations. It must be initialized before either phase encrypts.
        this.newAlgoEncryptor = new StandardPBEStringEncryptor();
        this.newAlgoEncryptor.setAlgorithm("PBEWithHMACSHA512AndAES_256");
        this.newAlgoEncryptor.setIvGenerator(new RandomIvGenerator());
        this.newAlgoEncryptor.setKeyObtentionIterations(10000);
        this.newAlgoEncryptor.setPassword(newBaseKey);
        this.newAlgoEncryptor.initialize();

        //migrate EncryptUtils keys first...
        this.migrateEncryptUtilsKeys();
        //...and then AuthHelper
        this.migrateAuthHelperKeys();

        //store the base key as the validation key
        this.m11Config.put(PowerSourceComponent.kSharedComponentId.getID()+".Validation", newBaseKey);
        LOGGER.debug("migrateM11Configuration() - done");
        // True whenever a map was loaded. Failures on individual keys are only logged.
        return success;
    }

    /**
     * Re-encrypts the value of oldKey with the new algorithm and stores it under newKey.
     */
    private void replaceKey(String oldKey, String newKey) {
        // Absent keys are left alone, so a setting that was never configured is not created.
        if (this.m11Config.containsKey(oldKey)) {
            // key exists, so replace it
            Object obj = this.m11Config.get(oldKey);
            // The old entry is removed before re-encryption. If decryption or encryption fails,
            // the value is logged and no longer in the map.
            this.m11Config.remove(oldKey);
            String encrypted = null;
            if (obj instanceof String) {
                encrypted = (String) obj;
            }
            // An empty or whitespace value is stored unchanged under newKey, because there is
            // nothing to decrypt.
            if (StringUtils.isBlank(encrypted)) {
                this.m11Config.put(newKey, encrypted);
            } else {
                try {
                    String tmp = this.oldAlgoEncryptor.decrypt(encrypted);
                    encrypted = this.newAlgoEncryptor.encrypt(tmp);
                    this.m11Config.put(newKey, encrypted);
                    LOGGER.debug("replaceKey() - Replacing {} with {}", oldKey, newKey);
                } catch (EncryptionOperationNotPossibleException | EncryptionInitializationException ex) {
                    LOGGER.error("replaceKey() - Failed to replace key {} with {}", oldKey, newKey, ex);
                }
            }
        }
    }

    /**
     *
     * @param oldKey
     * @param newKey
     * @return boolean - whether replace succeeded?
     */
    private boolean replaceKeyWithDecode(String oldKey, String newKey) {
        // Returns true only when a string value was decrypted, decoded and re-encrypted. Callers
        // use false to choose a fallback source.
        boolean hasReplaced = false;
        if (this.m11Config.containsKey(oldKey)) {
            // key exists, so replace it
            Object obj = this.m11Config.get(oldKey);
            // Removed up front, so a non-string or undecryptable value is dropped and the method
            // reports false.
            this.m11Config.remove(oldKey);
            if (obj instanceof String) {
                String encrypted = (String) obj;
                hasReplaced = this.decodeAndReplace(oldKey, newKey, hasReplaced, encrypted);
            }
        }
        return hasReplaced;
    }

    /**
     * Decrypts the value with the old algorithm, Base64-decodes it and stores it
     * re-encrypted with the new algorithm under newKey.
     */
    private boolean decodeAndReplace(String oldKey, String newKey, boolean hasReplaced, String encrypted) {
        // The hasReplaced argument is returned unchanged on failure and set to true only after the
        // new value is stored.
        String tmp;
        try {
            tmp = this.oldAlgoEncryptor.decrypt(encrypted);
            if (tmp != null) {
                // Values written under the legacy storage keys hold a Base64 form of the secret,
                // so it is decoded before re-encryption. For example, a stored enc(Base64(s))
                // becomes enc_new(s).
                tmp = new String(Base64.decode(tmp.getBytes()));
            }
            encrypted = this.newAlgoEncryptor.encrypt(tmp);
            this.m11Config.put(newKey, encrypted);
            hasReplaced = true;
            LOGGER.debug("decodeAndReplace() - Replacing {} with {}", oldKey, newKey);
        } catch (EncryptionInitializationException | EncryptionOperationNotPossibleException ex) {
            LOGGER.error("decodeAndReplace() - Failed to replace key {} with {}", oldKey, newKey, ex);
        }
        return hasReplaced;
    }

    /**
     * Matches every INI section whose name contains "SSHAction" anywhere, not only as a prefix.
     */
    private void migrateSSHSettings() {
        LOGGER.debug("migrateSSHSettings() - start");
        //get SSH sections
        Set<String> sshSections = this.config.getSections().stream()
                .filter( section -> StringUtils.contains(section, "SSHAction"))
                .collect(Collectors.toSet());
        //replace 3 keys for each section
        for (String section : sshSections) {
            // The legacy storage key is derived from the section and field name by EncryptUtils.
            // The new key is simply "<shared id>.<section>_<field>".
            String key = EncryptUtils.kComponentId.getID()+"."+EncryptUtils.getPermStorageKey(section, "ssh_user_name");
            String newKey = PowerSourceComponent.kSharedComponentId.getID()+"."+section+"_ssh_user_name";
            this.replaceKey(key, newKey);

            key = EncryptUtils.kComponentId.getID()+"."+EncryptUtils.getPermStorageKey(section, "ssh_keyfile_password");
            newKey = PowerSourceComponent.kSharedComponentId.getID()+"."+section+"_ssh_keyfile_password";
            this.replaceKey(key, newKey);

            key = EncryptUtils.kComponentId.getID()+"."+EncryptUtils.getPermStorageKey(section, "ssh_pasword");
            newKey = PowerSourceComponent.kSharedComponentId.getID()+"."+section+"_ssh_pasword";
            this.replaceKey(key, newKey);
        }
        LOGGER.debug("migrateSSHSettings() - end");
    }

    /**
     * Tries three sources in order: the legacy storage key, then the plain KeystorePassword entry,
     * then a fixed default. Each later source is used only if the earlier ones did not produce a
     * value.
     */
    private void migrateKeystorePasswords() {
        LOGGER.debug("migrateKeystorePasswords() - start");
        // migrate SharedComponent.KeystorePasswordenc with old permanent storage encoding...
        String key = EncryptUtils.kComponentId.getID()+"."+EncryptUtils.getPermStorageKey(
                PowerSourceComponent.kSharedComponentId.getID(), "KeystorePasswordenc");
        String newKey = PowerSourceComponent.kSharedComponentId.getID()+".KeystorePasswordenc";
        // A false result covers both a missing key and a failed decode, so either case falls
        // through to the next source.
        if (!this.replaceKeyWithDecode(key, newKey)) {
            // ..else try migrating the old KeystorePassword value...
            key = PowerSourceComponent.kSharedComponentId.getID()+".KeystorePassword";
            if (this.m11Config.containsKey(key)) {
                this.replaceKeyWithDecode(key, newKey);
            } else {
                // ...finally create a default value for KeystorePasswordenc, if no other can be used
                String tmp = "0a15k8mk1oiw26uv4np29def73x0bjsh";
                // Only reached when neither source existed, so the entry is always present after
                // the AuthHelper-era upgrade.
                tmp = this.newAlgoEncryptor.encrypt(tmp); //hardcoded default
                this.m11Config.put(newKey, tmp);
            }
        }
        LOGGER.debug("migrateKeystorePasswords() - end");
    }

    /**
     * Unlike the keystore step, the source is chosen by key presence, not by success. A failed
     * decode from an existing key leaves no value and writes no default.
     */
    private void migrateTrustStorePassword() {
        LOGGER.debug("migrateTrustStorePassword() - start");
        String newKey = PowerSourceComponent.kSharedComponentId.getID()+".PowerChuteKeystorePasswordenc";
        String key = EncryptUtils.kComponentId.getID()+"."+EncryptUtils.getPermStorageKey(
                PowerSourceComponent.kSharedComponentId.getID(), "PowerChuteKeystorePasswordenc");
        String oldKey = PowerSourceComponent.kSharedComponentId.getID()+".PowerChuteKeystorePassword";
        if (this.m11Config.containsKey(key)) {
            // migrate old permanent storage encoding
            this.replaceKeyWithDecode(key, newKey);
        } else if (this.m11Config.containsKey(oldKey)) {
            //if there's no such key, migrate the old PowerChuteKeystorePassword value
            this.replaceKeyWithDecode(oldKey, newKey);
        } else {
            //create a default value, if neither can be used
            String tmp = "password";
            // Written only when neither the legacy nor the plain trust-store entry exists.
            tmp = this.newAlgoEncryptor.encrypt(tmp); //hardcoded default
            this.m11Config.put(newKey, tmp);
        }
        LOGGER.debug("migrateTrustStorePassword() - end");
    }

    /**
     * Profile numbers come from the [SNMP] key names, and each profile moves its auth and priv
     * passphrases.
     */
    private void migrateSNMPv3Settings() {
        LOGGER.debug("migrateSNMPv3Settings() - start");
        //get SNMPv3 profiles from [SNMP] section
        Set<String> profilesKeys = this.config.getSectionKeys("SNMP").stream()
                .filter(key -> StringUtils.contains(key, "SNMPv3_Name_Profile_"))
                .collect(Collectors.toSet());
        for (String key : profilesKeys) {
            String tmp = StringUtils.remove(key, "SNMPv3_Name_Profile_");
            // Example: "SNMPv3_Name_Profile_3" gives "3" and then 3. A non-numeric suffix makes
            // toInt return 0, so it is skipped with the real 0 case.
            int profile = NumberUtils.toInt(tmp); //convert to int
            if (profile == 0) { //skip wrong values
                continue;
            }
            //replace 2 keys for each section
            tmp = EncryptUtils.kComponentId.getID() + "."
                    + EncryptUtils.getPermStorageKey("SNMP", "SNMPv3_AUTH_PASSPHRASE_Profile_" + profile);
            String newKey = PowerSourceComponent.kSharedComponentId.getID() + ".SNMP_SNMPv3_AUTH_PASSPHRASE_Profile_" + profile;
            this.replaceKey(tmp, newKey);
            tmp = EncryptUtils.kComponentId.getID() + "."
                    + EncryptUtils.getPermStorageKey("SNMP", "SNMPv3_PRIV_PASSPHRASE_Profile_" + profile);
            newKey = PowerSourceComponent.kSharedComponentId.getID() + ".SNMP_SNMPv3_PRIV_PASSPHRASE_Profile_" + profile;
            this.replaceKey(tmp, newKey);
        }
        LOGGER.debug("migrateSNMPv3Sewttings() - end");
    }
	/**
	 * A missing file leaves config unchanged (null on first use). The migration steps and convert
	 * then fail on it.
	 */
	private void readINI(String path) {
		File ini = new File(path);
		if (ini.exists()) {
			this.config = new ConfigurationManagerImpl(path);
			this.config.setAutoLog(true);
			this.config.setAutoSave(true);
		}
	}

    /**
     * Runs each step against the loaded INI, saves once at the end, then clears config. A second
     * call therefore needs readINI again.
     */
    public void convert() {
        LOGGER.debug("convert() - start");
        // Set ConfigComplete to False for Config
        this.config.setProperty("Networking", "ConfigComplete", false);

        // Like every setIfNotPresent default below, this never overwrites a value the user already
        // has.
        setIfNotPresent("CustomerExperienceImprovement", "CEIPEnabled", Boolean.valueOf(true));

        //  For HyperV
        if (isHyperV() && !isManaged()) {
            addHyperVStopClusterKeys();
        }

        // For VMWare
        if (isESXi() && isManaged()) {
            addVirtualizationKeys();
            addVMPrioritizationKeys();
            addDelayMaintenanceModeKeys();
        }

		// For ESXi hosts the true default is written first, which makes the false default on the
		// next line a no-op. Other hosts get false.
		if (isESXi()) {
			setIfNotPresent("HostDetails", "Skip_Cert_Check", Boolean.valueOf(true));
		}
		setIfNotPresent("HostDetails", "Skip_Cert_Check", Boolean.valueOf(false));
		addRemoteShutdownEventConfiguration();

		// Runs after the additions, so a key both added and cleared would end up absent. The vsan
		// keys cleared here sit in advanced_ups_setup_ sections, not in HostConfigSettings.
		removeKeys();

		// Single explicit save. With autoSave enabled, setProperty calls may already have written
		// as well.
		this.config.save();
		this.config = null;
		LOGGER.debug("convert() - end");
	}

	private void removeKeys() {
		clearProperty("Networking", "ssl_protocol");
		clearProperty("HostDetails", "nutanix_support");
		clearProperty("HyperflexClusterDetails", "accept_all_Certs");
		clearProperty("VxRailClusterDetails", "acceptCerts");

		// The command-file-after-shutdown setting is kept only for managed hosts and Nutanix AHV
		// installs.
		if (!isManagedHostOrNutanixAHV()) {
			clearProperty("Shutdown", "executeCommandFileAfterHostShutdown");
		}
		if (!isESXi()) {
			clearProperty("HostConfigSettings", "VMware_connect_timeout");
		}

		// Remove all vsan_prepare and vsan_recovery from all advanced ups sections.
		if (isAdvancedConfig()) {
			Set<String> sections = this.config.getSections().stream()
					.filter(section -> StringUtils.startsWith(section, "advanced_ups_setup_"))
					.collect(Collectors.toSet());
			for (String section : sections) {
				clearProperty(section, "vsan_prepare");
				clearProperty(section, "vsan_recovery");
			}
		}
	}

	/**
	 * ConfigurationKeys turns each event name into its key names in the Events section. The
	 * resolved event gets the same logging and command-file keys but no shutdown keys.
	 */
	private void addRemoteShutdownEventConfiguration() {
		LOGGER.info("Adding Keys for RemoteShutdownEvent");
		String shutdownEventName = EventLists.getEventNameForObjectId(RESTEvents.RemoteShutdownEvent.getObjectId());
		ConfigurationKeys shutdownEventConfigKeys = new ConfigurationKeys(shutdownEventName);

		setIfNotPresent("Events", shutdownEventConfigKeys.getEnableLoggingKey(), Boolean.valueOf(true));
		setIfNotPresent("Events", shutdownEventConfigKeys.getEnableCommandFileKey(), Boolean.valueOf(false));
		setIfNotPresent("Events", shutdownEventConfigKeys.getCommandFilePathKey(), "");
		setIfNotPresent("Events", shutdownEventConfigKeys.getCommandFileDelayKey(), Integer.valueOf(0));
		setIfNotPresent("Events", shutdownEventConfigKeys.getCommandFileDurationKey(), Integer.valueOf(0));
		setIfNotPresent("Events", shutdownEventConfigKeys.getEnableShutdownKey(), Boolean.valueOf(true));
		setIfNotPresent("Events", shutdownEventConfigKeys.getShutdownDelayKey(), Integer.valueOf(0));

		LOGGER.info("Adding Keys for RemoteShutdownEventResolved");
		String shutdownResolvedEventName = EventLists
				.getEventNameForObjectId(RESTEvents.RemoteShutdownEventResolved.getObjectId());
		ConfigurationKeys shutdownResolvedEventConfigKeys = new ConfigurationKeys(shutdownResolvedEventName);

		setIfNotPresent("Events", shutdownResolvedEventConfigKeys.getEnableLoggingKey(), Boolean.valueOf(true));
		setIfNotPresent("Events", shutdownResolvedEventConfigKeys.getEnableCommandFileKey(), Boolean.valueOf(false));
		setIfNotPresent("Events", shutdownResolvedEventConfigKeys.getCommandFilePathKey(), "");
		setIfNotPresent("Events", shutdownResolvedEventConfigKeys.getCommandFileDelayKey(), Integer.valueOf(0));
		setIfNotPresent("Events", shutdownResolvedEventConfigKeys.getCommandFileDurationKey(), Integer.valueOf(0));
	}

	private void addHyperVStopClusterKeys() {
		setIfNotPresent("HostConfigSettings", "enable_hvstopcluster", Boolean.valueOf(false));
		setIfNotPresent("HostConfigSettings", "hvstopcluster_duration", Integer.valueOf(120));
		setIfNotPresent("HostConfigSettings", "hvstartcluster_duration", Integer.valueOf(120));
	}

	/**
	 * Runs after addVirtualizationKeys, whose helper call may already have written some of these
	 * keys. Those values are kept.
	 */
	private void addVMPrioritizationKeys() {
		setIfNotPresent("VMPrioritization", "vm_startup_duration_group_1", Integer.valueOf(0));
		setIfNotPresent("VMPrioritization", "vm_startup_duration_group_2", Integer.valueOf(0));
		setIfNotPresent("VMPrioritization", "vm_migration_duration_group_1", Integer.valueOf(0));
		setIfNotPresent("VMPrioritization", "vm_migration_duration_group_2", Integer.valueOf(0));
		setIfNotPresent("VMPrioritization", "vm_shutdown_duration_group_1", Integer.valueOf(0));
		setIfNotPresent("VMPrioritization", "vm_shutdown_duration_group_2", Integer.valueOf(0));
		setIfNotPresent("VMPrioritization", "vm_list_group_1", "");
		setIfNotPresent("VMPrioritization", "vm_list_group_2", "");
	}

	private void addVirtualizationKeys() {
		setIfNotPresent("HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN,
				Boolean.valueOf(false));
		setIfNotPresent("HostConfigSettings", "force_VApp_shutdown",
				Boolean.valueOf(false));
		setIfNotPresent("HostConfigSettings",
				"guest_vm_vapp_startup_duration", Integer.valueOf(120));
		setIfNotPresent("HostConfigSettings",
				"enable_guest_vm_vapp_startup", Boolean.valueOf(false));
		setIfNotPresent("HostConfigSettings",
				"guest_vm_vapp_shutdown_duration", Integer.valueOf(120));
		setIfNotPresent("HostConfigSettings",
				"enable_guest_vm_vapp_shutdown", Boolean.valueOf(false));
		setIfNotPresent("HostConfigSettings", "custom_target_hosts", "");
		setIfNotPresent("HostConfigSettings",
				"enable_custom_target_vm_migration", Boolean.valueOf(false));
		setIfNotPresent("HostDetails", "is_VCSA",
				Boolean.valueOf(false));
		// The same two keys are defaulted again in addDelayMaintenanceModeKeys. The later calls
		// find them present and change nothing.
		setIfNotPresent("HostConfigSettings",
				"delay_maintenance_mode", Boolean.valueOf(false));
		setIfNotPresent("HostConfigSettings",
				"delay_maintenance_mode_timeout", Integer.valueOf(240));
		setIfNotPresent("HostConfigSettings",
				"enable_vCLS_duration", Integer.valueOf(180));
		setIfNotPresent("HostConfigSettings",
				"disable_ha_on_shutdown", Boolean.valueOf(true));
		setIfNotPresent("HostConfigSettings",
				"disable_ha_delay", Integer.valueOf(20));
		setIfNotPresent("HostConfigSettings",
				"enable_ha_delay", Integer.valueOf(20));
		setIfNotPresent("HostConfigSettings",
				"vsan_prepare", Integer.valueOf(120));
		setIfNotPresent("HostConfigSettings",
				"vsan_recovery", Integer.valueOf(120));

		// Add common keys with default values
		CfgWizardHelper.addVMPrioritizationKeysToConfig(this.config, false);
		CfgWizardHelper.addExecuteCommandFileAfterHostShutdownToConfig(this.config);
	}

	/**
	 * In convert this runs after addVirtualizationKeys has already written these keys, so its
	 * calls change nothing there.
	 */
	private void addDelayMaintenanceModeKeys() {
		setIfNotPresent("HostConfigSettings",
				"delay_maintenance_mode", Boolean.valueOf(false));
		setIfNotPresent("HostConfigSettings",
				"delay_maintenance_mode_timeout", Integer.valueOf(240));
	}

	/**
	 * Only absent keys are written, which keeps the upgrade from resetting user choices. A key
	 * with any existing value, even an empty one, is left as it is.
	 */
	private void setIfNotPresent(String section, String key, Object value) {
		if (!this.config.containsKey(section, key)) {
			this.config.setProperty(section, key, value);
		}
	}

	/**
	 * Checks presence first, so clearing an absent key is a no-op.
	 */
	private void clearProperty(String section, String key) {
		if (this.config.containsKey(section, key)) {
			this.config.clearProperty(section, key);
		}
	}

	/**
	 * The comparison ignores case. A missing key or a value that cannot be read as a string counts
	 * as not managed.
	 */
	private boolean isManaged() {
		try {
			if (this.config.containsKey("HostDetails", "ConfigurationMode")) {
				return "Managed".equalsIgnoreCase(this.config.getString("HostDetails", "ConfigurationMode"));
			}
		} catch (ConversionException ce) {
			LOGGER.error(ce);
		}
		return false;
	}

    public boolean isNutanixAHV() {
        // StringUtils.equalsIgnoreCase returns false for a null value, so an absent VirtualInstall
        // counts as not Nutanix.
        boolean result = StringUtils.equalsIgnoreCase(this.config.getString("Networking", "VirtualInstall"), "Nutanix");
        LOGGER.debug("isNutanixAHV() - end, result: {}", result);
        return result;
    }

    public boolean isManagedHostOrNutanixAHV() {
        return isManaged() || isNutanixAHV();
    }

	/**
	 * Shares the VirtualInstall key with isHyperV and isNutanixAHV, so at most one of the three is
	 * true.
	 */
	private boolean isESXi() {
		try {
			if (this.config.containsKey("Networking", "VirtualInstall")) {
				return "VMWare".equalsIgnoreCase(this.config.getString("Networking", "VirtualInstall"));
			}
		} catch (ConversionException ce) {
			LOGGER.error(ce);
		}
		return false;
	}

	private boolean isHyperV() {
		try {
			if (this.config.containsKey("Networking", "VirtualInstall")) {
				return "Hyper-V".equalsIgnoreCase(this.config.getString("Networking", "VirtualInstall"));
			}
		} catch (ConversionException ce) {
			LOGGER.error(ce);
		}
		return false;
	}

	/**
	 * Gates the vsan cleanup in removeKeys. Only a mode equal to "advanced", ignoring case,
	 * enables it.
	 */
	private boolean isAdvancedConfig() {
		try {
			if (this.config.containsKey("NetworkManagementCard", "mode")) {
				return "advanced".equalsIgnoreCase(this.config.getString("NetworkManagementCard", "mode"));
			}
		} catch (ConversionException ce) {
			LOGGER.error(ce);
		}
		return false;
	}
}
