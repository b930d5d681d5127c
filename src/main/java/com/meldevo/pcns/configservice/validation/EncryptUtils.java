package com.meldevo.pcns.configservice.validation;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.omaha.LogUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.KeyGenerator;

import lombok.NonNull;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class for manipulating encrypted entries. Handles reading from the stored data in M11, or an INI file.
 *
 * @deprecated No longer used
 */
@Deprecated
public class EncryptUtils {

    // A reference to the Log4j appender.
    private static final Logger logger = LogManager.getLogger(EncryptUtils.class);

    /**
     * The lock is static, so it is shared by every instance. It serialises getString and the
     * read-or-create of the random number.
     */
    private static ReentrantLock lock = new ReentrantLock();

    private ValidationSettings theEncryptor = null;
    private static ValidationUtil validationUtil = new ValidationUtil();

    /**
     * This is the storage key for the password behind ValidationSettings. If it changes, the
     * stored number is no longer found by this key, and values encrypted under it can no longer be
     * decrypted.
     */
    public static String kRandomNumberId = "JRNThreshold";  // NEVER CHANGE THIS VALUE

    public static final ComponentID kComponentId = new ComponentID("PCNSOmaha");


    // StorageSystem used to handle persistent data.
    private IPermanentStorage storage;

    /**
     * Creates a new EncryptUtils instance.
     */
    public EncryptUtils(@NonNull IPermanentStorage storage) {
        if (storage == null) {
            // Sanity check
            throw new IllegalArgumentException("Storage reference can't be null.");
        }
        this.storage = storage;
    }

    /**
     * Gets the reentrantLock used to maintain thread safety.
     *
     * @return ReentrantLock the lock used to maintain thread safety.
     */
    // Get the Reentrant Lock, in order to ensure thread safety
    public static ReentrantLock getReentrantLock() {
        return EncryptUtils.lock;
    }

    /**
     * Gets the Validation Settings, which is used to handle the encryption and decryption.
     *
     * @return ValidationSettings the data used to encrypt/decrypt data.
     */
    public ValidationSettings getEncryptor() {
        // Get the random number, which is used as the password
        if (theEncryptor == null) {
            // See if we have one in the Permanent Storage System
            String randomNumber = retrieveRandomNumberinM11();
            if (randomNumber != null) {
                // If we are here, then we do have a random number
                theEncryptor = new ValidationSettings(randomNumber);
            }
        }

        return theEncryptor;
    }

    /**
     * Attempts to save a variable to secure permanent storage.
     *
     * @param section the section used for this variable.
     * @param name the name of this variable.
     * @param value the secure data to save.
     * @return true if the secure storage has been updated.
     */
    public boolean setValue(String section, String name, String value) {
        // This will only write out the value if it does not match the value in the permanent storage system.
        boolean result = false;
        // A value is written only when it differs from the decrypted stored value. The IV is
        // random, so comparing ciphertexts would never match. Returns true only when a write
        // happened.
        try {
            if (StringUtils.isNotEmpty(value)) {
                // If it exists, it may be out of date. Read it and validate it if it is, so it's not
                // written out again
                String key = this.readEncValueFromPermanentStorage(section, name);
                if (!value.equals(key)) {
                    // First, encrypt it
                    String enc = this.getEncryptor().encrypt(value);
                    this.storage.writeData(EncryptUtils.kComponentId,
                            getPermStorageKey(section, name), enc);
                    result = true;
                }
            } else {
                // An empty or null value removes the entry instead of storing it. The result stays
                // false.
                clearValue(section, name);
            }
        } catch (StorageEntryException e) {
            logger.error(e);
        }
        return result;
    }

    /**
     * Attempts to remove the value from permanent secure storage
     *
     * @param section the section used for this variable.
     * @param name    the name of this variable.
     */
    public void clearValue(String section, String name) {
        try {
            // A missing entry, or any other storage error, is ignored here.
            this.storage.removeData(EncryptUtils.kComponentId, getPermStorageKey(section, name));
        } catch (StorageEntryException e) {
            // If it never existed, then that is okay.
        }
    }

    /**
     * Gets the string value of a variable.
     *
     * @param section the section used for this variable.
     * @param name the name of this variable.
     * @return String the decrypted data at the given section and name of this variable.
     */
    public String getString(String section, String name) {

        // The lock is held across the whole read, compare, store and clear sequence, so concurrent
        // callers can't interleave a migration.
        lock.lock();

        try {

            String result = null;

            // Get the current value out of the permanent storage system
            String permValue = StringUtils.trim(readEncValueFromPermanentStorage(section, name));

            // See if the INI file contains the key
            ConfigurationManager configurationManager = ServiceManager.getInstance().getConfigurationManager();

            // A value in the INI wins. It is copied into permanent storage, and the finally block
            // then removes it from the in-memory configuration.
            if (configurationManager.containsKey(section, name)) {
                logger.debug("Encrypted Value key contained in INI.");
                try {
                    result = StringUtils.trim(configurationManager.getString(section, name));
                    // "PasswordChangedIni" is logged only when a non-blank stored value exists and
                    // differs from the INI value.
                    if ((permValue != null) && (!permValue.trim().isEmpty()) && (!permValue.equals(result))) {
                        // This is necessary so that the user knows to change the password on the storage device.
                        LogUtils.logMessage("PasswordChangedIni");
                    }
                    // Store the INI value in permanent storage if it differs from the stored one
                    if ((permValue == null) || (!permValue.equals(result))) {
                        this.setValue(section, name, result);
                    }
                } catch (ConversionException e) {
                    logger.error(e);
                } finally {
                    // Remove the value from memory, since we are going to be storing the value in the M11file.
                    // This is done in the finally step, so that if we do manage to read the value out but end up with a failure,
                    // we will still end up removing this from memory.
                    configurationManager.clearProperty(section, name);
                }
            }
            // Falls back to the stored value when the key is absent from the INI, is blank there,
            // or failed to convert.
            if (StringUtils.isEmpty(result)) {
                // See if we stored an encrypted version into the permanent memory system.
                logger.debug("Failed to find Encrypt Value in INI, looking in m11.cfg");
                result = permValue;
            }
            return result;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Gets the string value of a variable.
     *
     * @param section the section used for this variable.
     * @param name the name of this variable.
     * @return The string associated with the saved secure data.
     */
    public String readEncValueFromPermanentStorage(String section, String name) {
        Object theData = null;
        String result = null;
        try {
            theData = this.storage.readData(EncryptUtils.kComponentId,
                    getPermStorageKey(section, name));
            if (theData instanceof String) {
                // Since the data is stored encrypted
                result = this.getEncryptor().decrypt((String) theData);
            }
        } catch (StorageEntryException e) {
            logger.debug(e);
        }
        return result;
    }

    /**
     * Gets the Permanent Storage key for the given section and name.
     *
     * @param section the section used for this variable.
     * @param name the name of this variable.
     * @return String the generated key used for permanent storage.
     */
    public static String getPermStorageKey(String section, String name) {
        // The key is the decimal hashCode of section and name joined with no separator. For
        // example, ("ab","c") and ("a","bc") both give "abc", so both map to key "96354".
        return Integer.toString((section + name).hashCode());
    }

    /**
     * Generates a random key, and converts it into a hex string.
     *
     * @deprecated No longer used
     * @return String the hex string of the generated random key.
     */
    @Deprecated
    public static String getRandomNumber() {
        // Generate a random key to be used by the encryptor
        String result = "";

        try {
            // A DES key encodes to 8 bytes, which gives a 16-character hex string. If DES is
            // unavailable, the result is an empty string.
            KeyGenerator kg = KeyGenerator.getInstance("DES");
            kg.init(new SecureRandom());
            Key key = kg.generateKey();
            result = Hex.encodeHexString(key.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            logger.error(e);
        }

        return result;
    }

    /**
     * The static lock is reentrant, so this works when called from getString while that method
     * already holds it. When reading fails, a new number is generated and returned even if writing
     * it back fails. In that case it lives only in this instance's cached encryptor.
     */
    private String retrieveRandomNumberinM11() {
        String randomNumber = null;
        try {
            lock.lock();

            if (this.storage != null) {
                Object theData = this.storage.readData(EncryptUtils.kComponentId, EncryptUtils.kRandomNumberId);
                randomNumber = validationUtil.decrypt((String) theData);
            }

        } catch (StorageEntryException e) {
            logger.debug(e);
            // We didn't find one, so generate it.
            randomNumber = EncryptUtils.getRandomNumber();

            try {
                String encrypted = validationUtil.encrypt(randomNumber);
                this.storage.writeData(EncryptUtils.kComponentId, EncryptUtils.kRandomNumberId, encrypted);
            } catch (StorageEntryException ex) {
                logger.debug(ex);
            }
        } finally {
            lock.unlock();
        }

        return randomNumber;
    }
}
