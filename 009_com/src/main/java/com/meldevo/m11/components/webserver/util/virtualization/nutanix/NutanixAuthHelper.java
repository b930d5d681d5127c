/*
 * Keeps three Nutanix credentials (cluster password, host password, SSH key passphrase) encrypted
 * in permanent storage under the shared component id and decrypts them on read. One lazily created
 * instance holds the storage and an Encryptor. setPermanentStorage must run first, because it
 * builds that Encryptor from key material read from storage and decrypted with SecretKeyEncryptor.
 * Until both exist, setNutanixAuthDetails writes nothing and the getters return empty strings.
 * Three static flags record which values were written in this run, so the setter only decrypts
 * current values it knows are stored before comparing.
 */
package com.meldevo.m11.components.WebServer.util.virtualization.Nutanix;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.StdPowerSource.PowerSourceComponent;
import com.meldevo.pcns.configservice.validation.Encryptor;
import com.meldevo.pcns.configservice.validation.SecretKeyEncryptor;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NutanixAuthHelper class holds Nutanix password and SSH key 
 * passphrase information 
 */
public class NutanixAuthHelper {

    private static final Logger logger = LogManager.getLogger(NutanixAuthHelper.class);

    private static final String NUTANIX_CLUSTERSERIAL_KEY = "NutanixClusterSerialNumber";
    private static final String NUTANIX_HOSTSERIAL_KEY = "NutanixHostSerialNumber";
    private static final String NUTANIX_KEYSERIAL_KEY = "NutanixKeySerialNumber";
    /**
     * Storage key of the encrypted key material for the Encryptor; it is read only in
     * initializeEncryptor.
     */
    private static final String RANDOM_NUMBER_KEY = "JasyptRandomNumber";
    
    private IPermanentStorage aPermanentStorage; /*   This holds the permanent storage instance */
    /**
     * Stays null until initializeEncryptor succeeds; every read and write checks it first.
     */
    private Encryptor encryptor = null;
    private SecretKeyEncryptor secretKeyEncryptor = new SecretKeyEncryptor();

    /**
     * These start false on every run and change only in setNutanixAuthDetails, so a value
     * persisted by an earlier run is compared against "" rather than against its stored value.
     */
    private static boolean isClusterPasswordSet = false;
    private static boolean isHostPasswordSet = false;
    private static boolean isPassphraseSet = false;
    
    private NutanixAuthHelper() {
        // Nothing to do
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so INSTANCE is created
     * lazily and exactly once without explicit locking.
     */
    private static class InstanceHolder {
        private static final NutanixAuthHelper INSTANCE = new NutanixAuthHelper();
    }

    /**
     * Method to get singleton instance of NutanixAuthHelper class
     * @return NutanixAuthHelper
     */
    public static NutanixAuthHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Method to set Nutanix authentication details
     * @param nutanixClusterPassword input text for nutanixClusterPassword
     * @param nutanixHostPassword input text for nutanixHostPassword
     * @param sshKeyPassphrase input text for sshKeyPassphrase
     */
    public synchronized void setNutanixAuthDetails(String nutanixClusterPassword,
                                                   String nutanixHostPassword,
                                                   String sshKeyPassphrase) {
        if (aPermanentStorage == null) {
            logger.error("Permanent Storage is not set");
            return;
        }
        String theCurrentNutanixClusterPassword = "";
        String theCurrentNutanixHostPassword = "";
        String theCurrentSshKeyPassphrase = "";  
        
        // A current value is decrypted only when its flag is true; otherwise it stays "", so any
        // non-blank input differs from it and is written.
        if (isClusterPasswordSet) {
            theCurrentNutanixClusterPassword =  getNutanixClusterPassword();
        }
        
        if (isHostPasswordSet) {
            theCurrentNutanixHostPassword = getNutanixHostPassword();
        }
        if (isPassphraseSet) {
            theCurrentSshKeyPassphrase = getSshKeyPassphrase();
        }
        try {
            // Without an encryptor the call writes nothing and logs nothing.
            if(encryptor != null) {
                // Each of the three values follows the same rule. Non-blank and different from the
                // current value: encrypt, write, set the flag. Blank (null, empty or whitespace):
                // store "" and clear the flag. Non-blank and equal: leave it. Example: the flag is
                // true and the stored value decrypts to "abc"; an input of "abc" is skipped, while
                // "  " clears the entry.
                if(StringUtils.isNotBlank(nutanixClusterPassword) &&
                		!nutanixClusterPassword.equals(theCurrentNutanixClusterPassword)) {
                    String encrypted = encryptor.getEncryptedValue(nutanixClusterPassword);
                    aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
                    		NUTANIX_CLUSTERSERIAL_KEY, encrypted);
                    isClusterPasswordSet = true;
                } else if(StringUtils.isBlank(nutanixClusterPassword))  {
                	aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
                			NUTANIX_CLUSTERSERIAL_KEY, "");
                    isClusterPasswordSet = false;
                }
                
                if(StringUtils.isNotBlank(nutanixHostPassword) &&
                		!nutanixHostPassword.equals(theCurrentNutanixHostPassword)) {
                    String encrypted = encryptor.getEncryptedValue(nutanixHostPassword);
                    aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
                    		NUTANIX_HOSTSERIAL_KEY, encrypted);
                    isHostPasswordSet = true;
                } else if(StringUtils.isBlank(nutanixHostPassword)){
                	aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
                			NUTANIX_HOSTSERIAL_KEY, "");
                    isHostPasswordSet = false;
                }
                
                if(StringUtils.isNotBlank(sshKeyPassphrase) &&
                		!sshKeyPassphrase.equals(theCurrentSshKeyPassphrase)) {
                    String encrypted = encryptor.getEncryptedValue(sshKeyPassphrase);
                    aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
                    		NUTANIX_KEYSERIAL_KEY, encrypted);
                    isPassphraseSet = true;
                } else if(StringUtils.isBlank(sshKeyPassphrase)){
                	aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
                			NUTANIX_KEYSERIAL_KEY, "");
                    isPassphraseSet = false;
                }
            }
        } catch(StorageEntryException e) {
            logger.error("setNutanixAuthDetails: " + e.getMessage());
        } catch(Exception e) {
            logger.debug("setNutanixAuthDetails", e.getMessage());
        }
    }

    /**
     * Method to get Nutanix cluster password
     * @return the nutanixClusterPassword
     */
    public synchronized String getNutanixClusterPassword() {
        // Returns the decrypted value, or "" when storage or the encryptor is missing, the stored
        // object is not a String, the stored string is blank (how the setter marks a cleared
        // value), or the read fails.
        String nutanixClusterPassword = "";
        if (aPermanentStorage != null && encryptor != null) {
            try {
                Object password =
                        aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId, NUTANIX_CLUSTERSERIAL_KEY);
                if (password instanceof String) {
                    if(!StringUtils.isBlank((String) password)) {
                        nutanixClusterPassword = encryptor.getDecryptedValue((String) password);
                    }
                }
            } catch (StorageEntryException e) {
                logger.debug("getNutanixPassword: ", e.getMessage());
            }
        } else {
            logger.error("Permanent storage is not set");
        }
        return nutanixClusterPassword;
    }
    
    /**
     * Method to get Nutanix host password
     * @return the nutanixHostPassword
     */
    public synchronized String getNutanixHostPassword() {
        // Same rules as getNutanixClusterPassword, applied to the host password entry.
        String nutanixHostPassword = "";
        if (aPermanentStorage != null && encryptor != null) {
            try {
                Object password =
                        aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId, NUTANIX_HOSTSERIAL_KEY);
                if (password instanceof String) {
                    if(!StringUtils.isBlank((String) password)) {
                        nutanixHostPassword = encryptor.getDecryptedValue((String) password);
                    }
                }
            } catch (StorageEntryException e) {
                logger.debug("getNutanixPassword: ", e.getMessage());
            }
        } else {
            logger.error("Permanent storage is not set");
        }
        return nutanixHostPassword;
    }
    
    /**
     * Method to get SSH key passphrase
     * @return the nutanixSshKeyPassphrase
     */
    public synchronized String getSshKeyPassphrase() {
        // Same rules as getNutanixClusterPassword, applied to the passphrase entry.
        String nutanixSshKeyPassphrase = "";
        if (aPermanentStorage != null && encryptor != null) {
            try {
                Object passphrase =
                        aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId, NUTANIX_KEYSERIAL_KEY);
                if (passphrase instanceof String) {
                    if(!StringUtils.isBlank((String) passphrase)) {
                        nutanixSshKeyPassphrase = encryptor.getDecryptedValue((String) passphrase);
                    }
                }
            } catch (StorageEntryException e) {
                logger.debug("getNutanixSshKeyPassphrase: ", e.getMessage());
            }
        } else {
            logger.error("Permanent storage is not set");
        }
        return nutanixSshKeyPassphrase;
    }
       
    /**
     * Replaces the storage on every call but builds the encryptor only while it is still null. A
     * later call with different storage keeps the existing encryptor. Unlike the other public
     * methods, this one is not synchronized.
     */
    public void setPermanentStorage(IPermanentStorage permanentStorage) {
        this.aPermanentStorage = permanentStorage;
        if (encryptor == null) {
        	try {
				initializeEncryptor();
			} catch (StorageEntryException e) {
				logger.error("setPermanentStorage ", e.getMessage());
			}
        }
    }
   
   /**
    * Reads the stored key value, casts it to String, decrypts it with SecretKeyEncryptor and
    * builds the Encryptor from the result. A StorageEntryException reaches setPermanentStorage,
    * which logs it. In that case the encryptor stays null, so the next setPermanentStorage call
    * tries again.
    */
   private void initializeEncryptor() throws StorageEntryException {
    	if (aPermanentStorage != null) {
    		Object value = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId,
    				RANDOM_NUMBER_KEY);
    		String keyValue = secretKeyEncryptor.getDecryptedValue((String) value);
            encryptor = new Encryptor(keyValue);
        }
    }
}
