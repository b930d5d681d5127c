package com.meldevo.pcns.configservice;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.autoupdate.AutoUpdateComponent;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.pcns.configservice.validation.ValidationSettings;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;

import lombok.NonNull;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps credentials and other values in permanent storage, each encrypted with a key read from or
 * saved to the "Validation" entry. Almost every method calls verifyReady() and throws
 * IllegalStateException until setPermanentStorage() has set both the storage and the encryptor.
 */
public class AuthHelper
{
	private static final Logger logger = LogManager.getLogger(AuthHelper.class);

	private IPermanentStorage aPermanentStorage;
	private ValidationSettings encryptor;
	private ReentrantReadWriteLock lock;
	private AtomicBoolean credentialsSet;

	public AuthHelper()
	{
		lock = new ReentrantReadWriteLock();
		credentialsSet = new AtomicBoolean(false);
	}

	public boolean hasCredentials()
	{
		// Only a true result is kept: once a user name is found this stays true without another
		// read, while false reads storage again on each call. Before storage is ready this throws
		// IllegalStateException.
		if (!credentialsSet.get())
		{
			credentialsSet.set(StringUtils.isNotBlank(getPowerChuteUsername()));
		}
		return credentialsSet.get();
	}

	/**
	 * This will set all of the Nutanix authentication details which includes the
	 * Cluster Password, Host Password and SSH Key Passphrase.
	 * 
	 * @param aClusterPassword The cluster's password.
	 * @param aHostPassword The host's password.
	 * @param anSshKeyPassphrase The ssh key's passphrase.
	 */
	public void setNutanixAuthDetails(String aClusterPassword, String aHostPassword, String anSshKeyPassphrase)
	{
		verifyReady();

		logger.debug("setNutanixAuthDetails() - start");

		// Current values are read first so that an unchanged value is not encrypted and written
		// again.
		String nutanixClusterPassword = getNutanixClusterPassword();
		String nutanixHostPassword = getNutanixHostPassword();
		String nutanixSshKeyPassphrase = getNutanixSshKeyPassphrase();

		try
		{
			// A blank argument clears the stored value by writing an empty string, and the host
			// and key values below work the same way. Most other setters here leave the stored
			// value as is when given a blank.
			if (StringUtils.isNotBlank(aClusterPassword) && !aClusterPassword.equals(nutanixClusterPassword))
			{
				String encryptedValue = encryptor.encrypt(aClusterPassword);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"NutanixClusterSerialNumber", encryptedValue);
			}
			else if (StringUtils.isBlank(aClusterPassword))
			{
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"NutanixClusterSerialNumber", StringUtils.EMPTY);
			}

			if (StringUtils.isNotBlank(aHostPassword) && !aHostPassword.equals(nutanixHostPassword))
			{
				String encryptedValue = encryptor.encrypt(aHostPassword);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"NutanixHostSerialNumber", encryptedValue);
			}
			else if (StringUtils.isBlank(aHostPassword))
			{
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"NutanixHostSerialNumber", StringUtils.EMPTY);
			}
			
			if (StringUtils.isNotBlank(anSshKeyPassphrase) && !anSshKeyPassphrase.equals(nutanixSshKeyPassphrase))
			{
				String encryptedValue = encryptor.encrypt(anSshKeyPassphrase);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"NutanixKeySerialNumber", encryptedValue);
			}
			else if (StringUtils.isBlank(anSshKeyPassphrase))
			{
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"NutanixKeySerialNumber", StringUtils.EMPTY);
			}
		}
		catch (StorageEntryException e)
		{
			// All three writes share one try, so a failed write skips the rest, and values written
			// before it stay.
			logger.error("setNutanixAuthDetails: {}", e);
		}

		logger.debug("setNutanixAuthDetails() - end");
	}

	/**
	 * Gets the Nutanix Cluster Password.
	 *
	 * @return Blank string if no secure data was returned, the password otherwise.
	 */
	public String getNutanixClusterPassword()
	{
		logger.debug("getNutanixClusterPassword() - start");
		String password = StringUtils.EMPTY;

		verifyReady();

		try
		{
			Object value = readFromM11(PowerSourceComponent.kSharedComponentId,
				"NutanixClusterSerialNumber");

			// A missing, non-string or blank entry gives the empty string, not null.
			if (value instanceof String)
			{
				String string = (String) value;
				if (!StringUtils.isBlank(string))
				{
					password = encryptor.decrypt(string);
				}
			}
		}
		catch (StorageEntryException e)
		{
			logger.debug("getNutanixPassword: ", e);
		}
		logger.debug("getNutanixClusterPassword() - end, Password found: {}", StringUtils.isNotBlank(password));
		return password;
	}

	/**
	 * Gets the Nutanix Host Password.
	 * 
	 * @return The host's password.
	 */
	public String getNutanixHostPassword()
	{
		String password = StringUtils.EMPTY;
		
		verifyReady();

		try
		{
			Object value = readFromM11(PowerSourceComponent.kSharedComponentId,
				"NutanixHostSerialNumber");

			if (value instanceof String)
			{
				String string = (String) value;
				if (!StringUtils.isBlank(string))
				{
					password = encryptor.decrypt(string);
				}
			}
		}
		catch (StorageEntryException e)
		{
			logger.debug("getNutanixHostPassword() - Failed to find the Nutanix Host Password: ", e);
		}
		logger.debug("getNutanixHostPassword() - end, Password found: {}", StringUtils.isNotBlank(password));
		return password;
	}
	
	/**
	 * Gets the passphrase to the Nutanix SSH key.
	 * 
	 * @return The passphrase to the SSH key for Nutanix Communication.
	 */
	public String getNutanixSshKeyPassphrase()
	{
		String passphrase = StringUtils.EMPTY;
		
		verifyReady();

		try
		{
			Object value = readFromM11(PowerSourceComponent.kSharedComponentId,
					"NutanixKeySerialNumber");

			if (value instanceof String)
			{
				String string = (String) value;
				if (!StringUtils.isBlank(string))
				{
					passphrase = encryptor.decrypt(string);
				}
			}
		}
		catch (StorageEntryException e)
		{
			logger.debug("getNutanixSshKeyPassphrase: Failed to find Nutanix SSH Key Passphrase", e);
		}
		logger.debug("getNutanixSshKeyPassphrase() - end, Password found: {}", StringUtils.isNotBlank(passphrase));
		return passphrase;
	}
	
	public String getSimplivityPassword()
	{
		String password = StringUtils.EMPTY;
		
		verifyReady();
		
		try
		{
			Object value = readFromM11(PowerSourceComponent.kSharedComponentId,
				"SimplivityClusterPassword");
			
			if (value instanceof String)
			{
				String passwordValue = (String) value;
				
				if (!StringUtils.isBlank(passwordValue))
				{
					password = encryptor.decrypt(passwordValue);
				}
			}
		}
		catch (StorageEntryException e)
		{
			logger.debug("getSimplivityPassword() - Failed to find Simplivity Password", e);
		}
		logger.debug("getSimplivityPassword() - end, Password found: {}", StringUtils.isNotBlank(password));
		
		return password;
	}

	/**
	 * Sets the permanent storage once and initializes the encryption handler from
	 * the random key held in it.
	 * 
	 * @param permanentStorage The permanent storage that will be used to read
	 *            values out of M11.
	 */
	public void setPermanentStorage(@NonNull IPermanentStorage permanentStorage)
	{
		logger.debug("setPermanentStorage() - start");

		// Only the first call has any effect. A later call returns even if the encryptor could not
		// be made, so isReady() then stays false.
		if (this.aPermanentStorage == null)
		{
			try
			{
				lock.writeLock().lock();

				this.aPermanentStorage = permanentStorage;

				// initializeEncryptor() reads and may write through readFromM11() and
				// writeToM11(). This works under the write lock because the thread holding it may
				// also take the read lock and take the write lock again.
				if (encryptor == null)
				{
					/*
					 * Now we initialize because we can do this write-once. We will use the
					 * retrieved random key to initialize the encryption library.
					 */
					initializeEncryptor();
				}
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		else
		{
			return;
		}
	}

	/**
	 * This sets the Simplivity Cluster Password.
	 * 
	 * @param aPassword The cluster's password.
	 */
	public void setSimplivityPassword(String aPassword)
	{
		logger.debug("setSimplivityPassword() - start");
		verifyReady();

		if (StringUtils.isBlank(aPassword))
		{
			return;
		}

		try
		{
			String simplivityPassword = getSimplivityPassword();
			if (StringUtils.isNotBlank(aPassword) && !StringUtils.equals(simplivityPassword, aPassword))
			{
				String encryptedPassword = encryptor.encrypt(aPassword);
				writeToM11(PowerSourceComponent.kSharedComponentId, "SimplivityClusterPassword",
					encryptedPassword);
			}
		}
		catch (StorageEntryException e)
		{
			logger.warn("setSimplivityPassword() - Issue setting Simplivity Cluster Password: {}", e);
		}
	}

	/**
	 * This method will set up the encryption handler if it has not already been set
	 * up.
	 */
	private void initializeEncryptor()
	{
		logger.debug("initializeEncryptor() - start");
		String randomNumber = retrieveRandomNumberinM11();

		// With no key the encryptor stays null, and every method that calls verifyReady() throws.
		if (StringUtils.isNotBlank(randomNumber))
		{
			encryptor = new ValidationSettings(randomNumber);
		}
		else
		{
			logger.error("initializeEncryptor() - unable to initialise encryption");
		}
	}

	/**
	 * This method will look for an existing key in permanent storage and return
	 * that. If not found, it will create a new one.
	 * 
	 * @return A new or existing key
	 */
	private String retrieveRandomNumberinM11()
	{
		logger.debug("retrieveRandomNumberinM11() - start");
		String randomNumber = null;

		try
		{
			if (aPermanentStorage != null)
			{
				Object value = readFromM11(PowerSourceComponent.kSharedComponentId,
					"Validation");

				// An entry that exists but is not a non-blank string gives null here. A new key is
				// made only when the read throws StorageEntryException.
				if (value instanceof String && !StringUtils.isBlank((String) value))
				{
					randomNumber = (String) value;
				}
				else
				{
					logger.error("retrieveRandomNumberinM11() found a non-string");
				}
			}
		}
		catch (StorageEntryException e)
		{
			logger.debug("retrieveRandomNumberinM11() - failed to find an existing value.  Will create a new one.", e);

			randomNumber = createAndSaveNewRandomNumber();
		}
		logger.debug("retrieveRandomNumberinM11 - end");
		return randomNumber;
	}

	/**
	 * This method creates a new random number and saves it in permanent storage.
	 * 
	 * @return the random number
	 */
	private String createAndSaveNewRandomNumber()
	{
		logger.debug("createAndSaveNewRandomNumber() - start");
		String randomKey = getRandomKey();
		try
		{
			// The key is returned and used even if saving it fails.
			writeToM11(PowerSourceComponent.kSharedComponentId,
				"Validation", randomKey);
		}
		catch (StorageEntryException e)
		{
			logger.error("createAndSaveNewRandomNumber() - Failed to save new key", e);
		}
		logger.debug("createAndSaveNewRandomNumber() - New key returned: ", StringUtils.isNotBlank(randomKey));
		return randomKey;
	}

	/**
	 * This method retrieves the password for the HyperFlex cluster.
	 * 
	 * @return The HyperFlex password.
	 */
	public String getHyperflexPassword()
	{
		logger.debug("getHyperflexPassword() - start");
		String password = StringUtils.EMPTY;

		verifyReady();

		try
		{
			Object value = readFromM11(PowerSourceComponent.kSharedComponentId,
				"HyperflexAuthPassword");

			if (value instanceof String && !StringUtils.isBlank((String) value))
			{
				String string = (String) value;
				password = encryptor.decrypt(string);
			}
		}
		catch (StorageEntryException e)
		{
			logger.debug("getHyperflexPassword() - Failed to load key from storage.");
		}
		logger.debug("getHyperflexPassword() - end, Password found: {}", StringUtils.isNotBlank(password));
		return password;
	}

	/**
	 * This method stores the HyperFlex Cluster Password.
	 * 
	 * @param aPassword The password
	 */
	public void setHyperflexPassword(String aPassword)
	{
		logger.debug("setHyperflexPassword() - start");

		// verifyReady() is not called here, but getHyperflexPassword() calls it, so this still
		// throws before encrypting when storage is not ready.
		String hyperflexPassword = getHyperflexPassword();
		if (StringUtils.isNotBlank(aPassword) && !StringUtils.equals(hyperflexPassword, aPassword))
		{
			String encryptedPassword = encryptor.encrypt(aPassword);
			try
			{
				writeToM11(PowerSourceComponent.kSharedComponentId, "HyperflexAuthPassword",
					encryptedPassword);
			}
			catch (StorageEntryException e)
			{
				logger.warn("setHyperflexPassword() - Issue setting Hyperflex Cluster password: {}", e);
			}
		}
		logger.debug("setHyperflexPassword() - end");
	}

	/**
	 * @return The ESXi host password, or null if not found.
	 */
	public String getEsxHostPassword()
	{
		logger.debug("getEsxHostPassword() - start");

		verifyReady();

		// Null when the entry is missing, blank or not a string; the vCenter getters below turn
		// that into the empty string.
		String password = decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"ESXiHostSerialNumber");

		logger.debug("getEsxHostPassword() - end, Password found: {}", StringUtils.isNotBlank(password));
		return password;
	}

	/**
	 * @return The ESXi host user, or null if not found.
	 */
	public String getEsxHostUser()
	{
		logger.debug("getEsxHostUser() - start");

		verifyReady();

		String user = decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"ESXiHostTurnOffPoint");

		logger.debug("getEsxHostUser() - end, User found: {}", StringUtils.isNotBlank(user));
		return user;
	}

	/**
	 * @param aUser The ESXi host user.
	 * @param aPassword The ESXi host password.
	 */
	public void setEsxCredentials(String aUser, String aPassword)
	{
		logger.debug("setEsxCredentials() - start");

		// Each part is set on its own, and a blank user or password leaves that stored value
		// unchanged.
		setEsxHostUser(aUser);
		setEsxHostPassword(aPassword);

		logger.debug("setEsxCredentials() - end");
	}

	/**
	 * @param aPassword The ESXi host password.
	 */
	public void setEsxHostPassword(String aPassword)
	{
		logger.debug("setEsxHostPassword() - start");

		verifyReady();

		String esxHostPassword = getEsxHostPassword();

		try
		{
			if (!StringUtils.isBlank(aPassword) && !StringUtils.equals(esxHostPassword, aPassword))
			{
				String encryptedPassword = encryptor.encrypt(aPassword);
				writeToM11(PowerSourceComponent.kSharedComponentId, "ESXiHostSerialNumber",
					encryptedPassword);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setEsxHostPassword() - StorageEntryException: {}", e);
		}

		logger.debug("setEsxHostPassword() - end");
	}

	/**
	 * @param aUser The ESXi host user.
	 */
	public void setEsxHostUser(String aUser)
	{
		logger.debug("setEsxHostUser() - start");

		verifyReady();

		String esxHostUser = getEsxHostUser();

		try
		{
			if (!StringUtils.isBlank(aUser) && !StringUtils.equals(esxHostUser, aUser))
			{
				String encryptedUser = encryptor.encrypt(aUser);
				writeToM11(PowerSourceComponent.kSharedComponentId, "ESXiHostTurnOffPoint",
					encryptedUser);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setEsxHostUser() - StorageEntryException: {}", e);
		}

		logger.debug("setEsxHostUser() - end");
	}

	/**
	 * This method will read the vCenter password from permanent storage and return
	 * the value. The empty string will be returned if a value cannot be found.
	 * 
	 * @return The password.
	 */
	public String getVCenterPassword()
	{
		logger.debug("getVCenterPassword() - start");
		String password = StringUtils.EMPTY;

		verifyReady();

		// defaultString turns the null from decryptFromM11() into the empty string.
		password = StringUtils.defaultString(decryptFromM11(PowerSourceComponent.kSharedComponentId,
				"vCenterSerialNumber"));

		logger.debug("getVCenterPassword() - end, Password found: {}", StringUtils.isNotBlank(password));

		return password;
	}

	/**
	 * This method will set the vCenter password. The password must be passed in.
	 * 
	 * @param pass The input password.
	 */
	public void setVCenterPassword(@NonNull String pass)
	{
		logger.debug("setVCenterPassword() - start");

		verifyReady();

		String vCenterPassword = getVCenterPassword();
		try
		{
			if (!StringUtils.isBlank(pass) && !StringUtils.equals(pass, vCenterPassword))
			{
				String encryptedPassword = encryptor.encrypt(pass);
				writeToM11(PowerSourceComponent.kSharedComponentId, "vCenterSerialNumber",
					encryptedPassword);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setVCenterPassword() - StorageEntryException: {}", e);
		}
	}

	/**
	 * This method will return the vCenter user. Will return the empty string if not
	 * found.
	 * 
	 * @return The User associated with the vCenter password.
	 */
	public String getVCenterUser()
	{
		logger.debug("getVCenterUser() - start");

		verifyReady();

		String user = StringUtils.defaultString(decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"vCenterTurnOffPoint"));

		logger.debug("getVCenterUser() - end, User found: {}", StringUtils.isNotBlank(user));

		return user;
	}

	/**
	 * This method will set the vCenter User.
	 * 
	 * @param username The desired user name.
	 */
	public void setVCenterUser(@NonNull String username)
	{
		logger.debug("setVCenterUser() - start");

		verifyReady();

		String vCenterUser = getVCenterUser();

		try
		{
			if (!StringUtils.isBlank(username) && !StringUtils.equals(username, vCenterUser))
			{
				String encryptedUser = encryptor.encrypt(username);
				writeToM11(PowerSourceComponent.kSharedComponentId, "vCenterTurnOffPoint",
					encryptedUser);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setVCenterUser() - StorageEntryException: {}", e);
		}
	}

	/**
	 * @return The proxy user name, or null if not found.
	 */
	public String getProxyUsername()
	{
		logger.debug("getProxyUsername() - start");
		String username = StringUtils.EMPTY;

		verifyReady();

		// Proxy values are kept under the auto-update component, not the shared component used for
		// the other entries.
		String storedUsername = decryptFromM11(AutoUpdateComponent.kComponentId,
			"UpdateFrequency");
		
		logger.debug("getProxyUsername() - end, User found: {}", StringUtils.isNotBlank(storedUsername));
		return storedUsername;
	}

	/**
	 * @param aUsername The proxy user name.
	 */
	public void setProxyUsername(String aUsername)
	{
		verifyReady();

		try
		{
			String proxyUsername = getProxyUsername();
			if (StringUtils.isNotBlank(aUsername) && !StringUtils.equals(aUsername, proxyUsername))
			{
				String encryptedUsername = encryptor.encrypt(aUsername);
				writeToM11(AutoUpdateComponent.kComponentId, "UpdateFrequency",
					encryptedUsername);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("getProxyUsername() - StorageEntryException: {}", e);
		}
	}

	/**
	 * @return The proxy password, or null if not found.
	 */
	public String getProxyPassword()
	{
		logger.debug("getProxyPassword() - start");

		verifyReady();

		String password = decryptFromM11(AutoUpdateComponent.kComponentId,
			"UpdateNumber");
		
		logger.debug("getProxyPassword() - end, Password found: {}", StringUtils.isNotBlank(password));

		return password;
	}

	/**
	 * @param aPassword The proxy password.
	 */
	public void setProxyPassword(String aPassword)
	{
		logger.debug("setProxyPassword() - start");
		verifyReady();

		try
		{
			String proxyPassword = getProxyPassword();
			if (StringUtils.isNotBlank(aPassword) && !StringUtils.equals(aPassword, proxyPassword))
			{
				logger.debug("setProxyPassword() - Writing proxy password to storage...");
				String encryptedPassword = encryptor.encrypt(aPassword);
				writeToM11(AutoUpdateComponent.kComponentId, "UpdateNumber",
					encryptedPassword);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setProxyPassword() - StorageEntryException: {}", e);
		}

		logger.debug("setProxyPassword() - end");
	}

	/**
	 * This is a common method for decrypting a value from M11, when a value cannot
	 * be found a "null" will be returned.
	 * 
	 * @param component The component to read the value from.
	 * @param key The key to read from M11
	 * @return The decrypted value, null if not found.
	 */
	private String decryptFromM11(@NonNull ComponentID component, @NonNull String key)
	{
		logger.debug("decryptFromM11() - start {}.{}", component.getID(), key);
		String decryptedValue = null;

		try
		{
			Object retrievedValue = readFromM11(component, key);
			// Null for a missing entry (StorageEntryException), a non-string or a blank value;
			// only a non-blank string is decrypted.
			if (retrievedValue instanceof String && !StringUtils.isBlank((String) retrievedValue))
			{
				decryptedValue = encryptor.decrypt((String) retrievedValue);
			}

		}
		catch (StorageEntryException e)
		{
			logger.trace("decryptFromM11() - value not found in permanent storage", e);
		}

		logger.debug("decryptFromM11() - end {}.{}, Found Value: {}", component.getID(), key,
			StringUtils.isNotBlank(decryptedValue));

		return decryptedValue;
	}

	/**
	 * This method establishes if the permanent storage and the encryption handler
	 * have been set. It is illegitimate to do certain permanent storage operations
	 * before then.
	 * 
	 * @return whether the permanent storage and encryption handler are available.
	 */
	public boolean isReady()
	{
		return (aPermanentStorage != null && encryptor != null);
	}

	/**
	 * This method reads a value out of M11.
	 * 
	 * @param component the component that contains the entry.
	 * @param key the entry to be read from permanent storage.
	 * @return the value read out of permanent storage.
	 * @throws StorageEntryException
	 */
	private Object readFromM11(@NonNull ComponentID component, @NonNull String key) throws StorageEntryException
	{
		// The lock is taken before the try, so the finally only unlocks a lock that was acquired.
		lock.readLock().lock();
		logger.debug("readFromM11() - Component: {}, Key: {}", component.getID(), key);
		try
		{
			Object value = aPermanentStorage.readData(component, key);
			logger.debug("readFromM11() - Component: {}, Key: {}, Value found: {}", component.getID(), key,
				(value != null));
			return value;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * This method writes a value to permanent storage. It is illegal to call this
	 * method if there is no permanent storage set up.
	 * 
	 * @param component The component to be used when writing.
	 * @param key The referenced key.
	 * @param value The value being written to permanent storage.
	 * 
	 * @throws StorageEntryException
	 */
	private void writeToM11(@NonNull ComponentID component, @NonNull String key, Object value)
		throws StorageEntryException
	{
		lock.writeLock().lock();
		logger.debug("writeToM11() - Component: {}, Key: {}", component.getID(), key);
		try
		{
			aPermanentStorage.writeData(component, key, value);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		logger.debug("writeToM11() - end. Component: {}, Key: {}", component.getID(), key);
	}

	private void clearValue(@NonNull ComponentID component, @NonNull String key) throws StorageEntryException
	{
		lock.writeLock().lock();
		logger.debug("clearValue() - Component: {}, Key: {}", component.getID(), key);
		try
		{
			aPermanentStorage.removeData(component, key);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		logger.debug("clearValue() - end. Component: {}, Key: {}", component.getID(), key);
	}

	/**
	 * This method will write the PowerChute user name to the store encrypted. Note
	 * that this method will fail if the permanent storage object has not been set
	 * up.
	 * 
	 * @param username The username being written
	 */
	public void setPowerChuteUsername(@NonNull String username)
	{
		logger.debug("setPowerChuteUsername() - start");

		verifyReady();

		try
		{
			// getPowerChuteUsername() may return null, which never equals a non-blank name, so the
			// first name set is always written.
			if (StringUtils.isNotBlank(username) && !username.equals(getPowerChuteUsername()))
			{
				String encryptedUsername = encryptor.encrypt(username);
				aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
					"UPSTurnOffPoint", encryptedUsername);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setPowerChuteUsername() - Failed to write value to storage", e);
		}

		logger.debug("setPowerChuteUsername() - end");
	}

	/**
	 * This returns the PowerChute username from the store.
	 * 
	 * @return The PowerChute username, or null if it is not found.
	 */
	public String getPowerChuteUsername()
	{
		logger.debug("getPowerChuteUsername() - start");

		verifyReady();
		String username = null;

		try
		{
			Object value = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId,
				"UPSTurnOffPoint");

			// Unlike decryptFromM11(), this passes a blank string to decrypt as well.
			if (value instanceof String)
			{
				username = encryptor.decrypt((String) value);
			}
			else
			{
				logger.error("getPowerChuteUsername() found a non-string");
			}
		}
		catch (StorageEntryException e)
		{
			logger.warn("getPowerChuteUsername() - Failed to find the PowerChute username", e);
		}

		logger.debug("getPowerChuteUsername() - Found PowerChute username: {}", StringUtils.isNotBlank(username));

		return username;
	}

	/**
	 * Writes the password for PowerChute to permanent storage as an encrypted String.
	 * 
	 * @param password The PowerChute password.
	 */
	public void setPowerChutePassword(@NonNull String password)
	{
		logger.debug("setPowerChutePassword - start");

		verifyReady();

		try
		{
			// There is no blank or same-value check here: every call encrypts and writes, a blank
			// password included.
			aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
				"PowerSourceUPSSerialNumber", encryptor.encrypt(password));
		}
		catch (StorageEntryException e)
		{
			logger.error("setPowerChutePassword() - Failed to write value to storage.", e);
		}

		logger.debug("setPowerChutePassword() - end");
	}

	/**
	 * This method retrieves the PowerChute password from permanent storage.
	 * 
	 * @return The PowerChute password, or null if it is not found.
	 */
	public String getPowerChutePassword()
	{
		logger.debug("getPowerChutePassword() - start");

		verifyReady();

		String password = null;

		try
		{
			logger.debug("getPowerChutePassword() - From: {}", aPermanentStorage.getClass());
			Object rawPassword = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId,
				"PowerSourceUPSSerialNumber");

			if (rawPassword instanceof String)
			{
				password = encryptor.decrypt((String) rawPassword);
			}
		}
		catch (StorageEntryException e)
		{
			logger.warn("getPowerChutePassword() - Failed to find the PowerChute password", e);
		}

		logger.debug("getPowerChutePassword() - Found PowerChute password: {}", StringUtils.isNotBlank(password));

		return password;
	}

	/**
	 * This method stores the authentication phrase encrypted.
	 * 
	 * @param authPhrase The authentication phrase.
	 */
	public void setAuthenticationPhrase(@NonNull String authPhrase)
	{
		logger.debug("setAuthenticationPhrase() - start");

		verifyReady();

		try
		{
			if (StringUtils.isNotBlank(authPhrase)
				&& !authPhrase.equals(getAuthenticationPhrase()))
			{
				String encryptedPhrase = encryptor.encrypt(authPhrase);
				aPermanentStorage.writeData(PowerSourceComponent.kSharedComponentId,
					"PowerSourceUPSId", encryptedPhrase);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setAuthenticationPhrase() - Failed to write value to storage: ", e);
		}

		logger.debug("setAuthenticationPhrase() - end");
	}

	/**
	 * This method gets the stored authentication phrase.
	 * 
	 * @return The authentication phrase, or null if it is not found.
	 */
	public String getAuthenticationPhrase()
	{
		logger.debug("getAuthenticationPhrase() - start");

		verifyReady();

		String authenticationPhrase = null;
		try
		{
			Object value = aPermanentStorage.readData(PowerSourceComponent.kSharedComponentId,
				"PowerSourceUPSId");
			if (value instanceof String)
				authenticationPhrase = encryptor.decrypt((String) value);
		}
		catch (StorageEntryException e)
		{
			logger.warn("getAuthenticationPhrase() - Failed to find authentication phrase in secure storage.", e);
		}

		logger.debug("getAuthenticationPhrase() - Found authentication phrase: {}",
			StringUtils.isNotBlank(authenticationPhrase));

		return authenticationPhrase;
	}

	/**
	 * Store the licensing activation ID in M11.
	 *
	 * @param anActivationId The activation ID.
	 */
	public void setLicensingActivationId(String anActivationId)
	{
		logger.debug("setLicensingActivationId() - start");

		verifyReady();

		String licensingActivationId = getLicensingActivationId();
		try
		{
			if (!StringUtils.isBlank(anActivationId) && !StringUtils
				.equals(licensingActivationId, anActivationId))
			{
				logger.debug("setLicensingActivationId() - Activation ID Set");
				String encryptedActivationId = encryptor.encrypt(anActivationId);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"LicensingActivationId", encryptedActivationId);
				logger.debug("setLicensingActivationId() - Activation ID Written to M11");
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setLicensingActivationId() - StorageEntryException: {}", e);
		}

		logger.debug("setLicensingActivationId() - end");
	}

	/**
	 * Clear LicensingActivationId from the configuration.
	 */
	public void removeLicensingActivationId()
	{
		logger.debug("removeLicensingActivationId() - start");

		verifyReady();

		try
		{
			clearValue(PowerSourceComponent.kSharedComponentId,
				"LicensingActivationId");
		}
		catch (StorageEntryException e)
		{
			logger.error("removeLicensingActivationId() - StorageEntryException: {}", e);
		}

		logger.debug("removeLicensingActivationId() - end");
	}

	/**
	 * Retrieve the licensing activation ID from M11.
	 *
	 * @return The stored activation ID, or the empty string if not found.
	 */
	public String getLicensingActivationId()
	{
		logger.debug("getLicensingActivationId() - start");

		verifyReady();

		String activationId = StringUtils.defaultString(decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"LicensingActivationId"));

		logger.debug("getLicensingActivationId() - end, ActivationId found: {}", StringUtils.isNotBlank(activationId));

		return activationId;
	}

	/**
	 * This method will set the proxy server user name.
	 * 
	 * @param proxyUsername The proxy server user name.
	 */
	public void setLicensingProxyUsername(@NonNull String proxyUsername)
	{
		logger.debug("setLicensingProxyUsername() - start");

		verifyReady();

		String licensingProxyUsername = getLicensingProxyUsername();
		try
		{
			if (StringUtils.isNotBlank(proxyUsername) && !StringUtils.equals(licensingProxyUsername, proxyUsername))
			{
				logger.debug("setLicensingProxyUsername() - Username Set");
				String encryptedUsername = encryptor.encrypt(proxyUsername);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"LicensingProxyUsername", encryptedUsername);
				logger.debug("setLicensingProxyUsername() - Username Written to M11");
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setLicensingProxyUsername() - StorageEntryException: {}", e);
		}

		logger.debug("setLicensingProxyUsername() - end");
	}

	/**
	 * This method will return the proxy server user name.
	 * 
	 * @return The proxy server user name, or null if no name has been set yet.
	 */
	public String getLicensingProxyUsername()
	{
		logger.debug("getLicensingProxyUsername() - start");

		verifyReady();

		String proxyUsername = decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"LicensingProxyUsername");

		logger.debug("getLicensingProxyUsername() - Found username: {}", StringUtils.isNotBlank(proxyUsername));

		return proxyUsername;
	}

	public void removeLicensingProxyUsername()
	{
		logger.debug("removeLicensingProxyUsername() - start");

		verifyReady();
		try
		{
			clearValue(PowerSourceComponent.kSharedComponentId, "LicensingProxyUsername");
		}
		catch (StorageEntryException e)
		{
			// Ignored.
		}

		logger.debug("removeLicensingProxyUsername() - end");
	}

	/**
	 * This method will set the proxy server password.
	 * 
	 * @param proxyPassword The password for the proxy server.
	 */
	public void setLicensingProxyPassword(@NonNull String proxyPassword)
	{
		logger.debug("setLicensingProxyPassword() - start");

		verifyReady();

		String licensingProxyPassword = getLicensingProxyPassword();
		try
		{
			if (StringUtils.isNotBlank(proxyPassword) && !StringUtils.equals(licensingProxyPassword, proxyPassword))
			{
				logger.debug("setLicensingProxyPassword() - Proxy Password Set");
				String encryptedPassword = encryptor.encrypt(proxyPassword);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"LicensingProxyPassword", encryptedPassword);
				logger.debug("setLicensingProxyPassword() - Proxy Password Written to M11");
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setLicensingProxyPassword() - StorageEntryException: {}", e);
		}

		logger.debug("setLicensingProxyPassword() - end");
	}

	/**
	 * This method will get the proxy password.
	 * 
	 * @return The proxy password, or null if not found.
	 */
	public String getLicensingProxyPassword()
	{
		logger.debug("getLicensingProxyPassword() - start");
		String password = StringUtils.EMPTY;

		verifyReady();

		String proxyPassword = decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"LicensingProxyPassword");

		logger.debug("getLicensingProxyPassword() - end, Proxy Password found");

		return proxyPassword;
	}

	/**
	 * This method will check if the Proxy password is set.
	 * 
	 * @return True if the password is set, false otherwise.
	 */
	public boolean isLicensingProxyPasswordSet()
	{
		logger.debug("isLicensingProxyPasswordSet() - start");
		// isNotBlank also covers the null returned when no password is stored.
		boolean isSet = StringUtils.isNotBlank(getLicensingProxyPassword());
		logger.debug("isLicensingProxyPasswordSet() - end, isSet: {}", isSet);
		return isSet;
	}

	/**
	 * This method will remove the proxy password.
	 */
	public void removeLicensingProxyPassword()
	{
		logger.debug("removeLicensingProxyPassword() - start");

		verifyReady();
		try
		{
			clearValue(PowerSourceComponent.kSharedComponentId, "LicensingProxyPassword");
		}
		catch (StorageEntryException e)
		{
			logger.error("removeLicensingProxyPassword() - StorageEntryException: {}", e);
		}

		logger.debug("removeLicensingProxyPassword() - end");
	}

	/**
	 * This method will return the licensing device ID. It will return an empty
	 * string if unable to find the ID.
	 * 
	 * @return The licensing device ID.
	 */
	public String getLicensingDeviceId()
	{
		logger.debug("getLicensingDeviceId() - start");

		verifyReady();

		String licensingDeviceId = StringUtils.defaultString(decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"LicensingDeviceId"));

		logger.debug("getLicensingDeviceId() - end, licensing device ID found: {}", StringUtils.isNotBlank(licensingDeviceId));

		return licensingDeviceId;
	}

	/**
	 * This method will set the device ID.
	 * 
	 * @param deviceId The device ID.
	 */
	public void setLicensingDeviceId(@NonNull String deviceId)
	{
		logger.debug("setLicensingDeviceId() - start");

		verifyReady();

		try
		{
			String licensingDeviceId = getLicensingDeviceId();
			if (StringUtils.isNotBlank(deviceId) && !StringUtils.equals(deviceId, licensingDeviceId))
			{
				String encryptedDeviceId = encryptor.encrypt(deviceId);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"LicensingDeviceId", encryptedDeviceId);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setLicensingDeviceId() - Failed to write value to storage.", e);
		}

		logger.debug("setLicensingDeviceId() - end");
	}

	/**
	 * This method will validate the username according to the PowerChute requirements.
	 * 
	 * @param candidateUsername The username candidate.
	 * @return Whether the username meets pre-requisites.
	 *			^							# Start of string
	 *			[\w" "!"#$%&'()\\*+,-./:;<=>?@\^`{|}\[\]~]	# Allowed chars
	 * 			{1,128}						# Min 1 char, max 128 chars
	 * 			$							# End of string 						
	 */
	public boolean checkUsername(String candidateUsername)
	{
		// Java's \w is [a-zA-Z0-9_]. With the listed punctuation and space it allows 1 to 128 such
		// characters, so "admin" passes and 129 characters fail. A null argument throws
		// NullPointerException.
		boolean isRegexCompatible = Pattern.matches("^[\\w\" \"!\"#$%&'()\\\\*+,-./:;<=>?@\\^`{|}\\[\\]~]{1,128}$", candidateUsername);
		logger.debug("checkUsername() - Username matches regex: {}", isRegexCompatible);
		return isRegexCompatible;
	}
	
	/**
	 * This method will verify the password provided by the user according to PowerChute
	 * requirements. Password Length must be between 12 and 128 inclusive, no leading or 
	 * trailing whitespace. Must be different to the old password.
	 * 
	 * @param candidatePassword The password candidate.
	 * @return Whether the password meets the requirements.
	 */
	public boolean isPasswordValid(String candidatePassword)
	{
		// One non-space, then 10 to 126 characters other than line breaks, then one non-space:
		// 1+10+1 = 12 up to 1+126+1 = 128 characters.
		boolean isRegexCompatible = Pattern.matches("(^\\S).{10,126}(\\S$)", candidatePassword);
		boolean isNotBlank = StringUtils.isNotBlank(candidatePassword);
		// getPowerChutePassword() calls verifyReady(), so this throws before storage is ready. A
		// null stored password counts as different.
		boolean isNotSame = !candidatePassword.equals(getPowerChutePassword());
		
		logger.debug("checkPassword() - isRegexCompatible: {}, isNotBlank: {}, isNotSame: {}", isRegexCompatible, isNotBlank, isNotSame);
		
		return isRegexCompatible && isNotBlank && isNotSame;
	}
	
	/**
	 * This method will assess the security of the PowerChute Authentication Phrase - length and
	 * formatting.
	 * 
	 * @param authPhrase The authentication phrase candidate.
	 * @return Whether the phrase matches the required format.
	 */
	public boolean checkAuth(String authPhrase)
	{
		// One non-space, 13 to 30 characters, one non-space: 15 to 32 characters in all, with no
		// leading or trailing whitespace.
		boolean isRegexCompatible = Pattern.matches("^\\S.{13,30}\\S$", authPhrase);
		logger.debug("checkAuth() - Authentication phrase matches regex: {}", isRegexCompatible);
		
		return isRegexCompatible;
	}
	
	/**
	 * The SSH user name for the given section.
	 * 
	 * @return The decrypted user name, or null if not found.
	 */
	public String getSSHActionUserName(String aContainer)
	{
		logger.debug("getSSHActionUserName() - start");
		
		verifyReady();
		
		String containerKey = "ssh_user_name";
		
		return getValue(aContainer, containerKey);
	}
	
	public void setSSHActionUserName(@NonNull String section, @NonNull String value)
	{
		logger.debug("setSSHActionUserName() - start");
		
		verifyReady();
		
		String aKey = "ssh_user_name";
		
		setValue(section, aKey, value);
	}
	
	/**
	 * The SSH user password string.
	 * 
	 * @return The decrypted password, or null if not found.
	 */
	public String getSSHActionPassword(String aContainer)
	{
		logger.debug("getSSHActionPassword() - start");
		
		verifyReady();
		
		// The key text, spelling included, must stay as is to match entries already stored; the
		// full key is "<section>_ssh_pasword".
		String aKey = "ssh_pasword";
		
		return getValue(aContainer, aKey);
	}
	
	public void setSSHActionPassword(@NonNull String section, @NonNull String value)
	{
		logger.debug("setSSHActionPassword() - start");
		
		verifyReady();
		
		String aKey = "ssh_pasword";
		
		setValue(section, aKey, value);
	}
	
	public String getSSHActionKeyfilePassword(String aContainer)
	{
		logger.debug("getSSHActionKeyfilePassword() - start");
		
		verifyReady();
		
		String aKey = "ssh_keyfile_password";
		
		return getValue(aContainer, aKey);
	}
	
	public void setSSHActionKeyfilePassword(@NonNull String section, @NonNull String value)
	{
		logger.debug("setSSHActionKeyfilePassword() - start");
		
		verifyReady();
		
		String aKey = "ssh_keyfile_password";
		
		setValue(section, aKey, value);
	}
	
	public void removeSSHActionUsername(@NonNull String section)
	{
		logger.debug("removeSSHActionUsername() - start");
		verifyReady();
		try
		{
			// Failures to remove are ignored, so removing a missing entry is silent.
			clearValue(PowerSourceComponent.kSharedComponentId,
				makeStorageKey(section, "ssh_user_name"));
		}
		catch (StorageEntryException e)
		{
		}
	}
	
	public void removeSSHActionPassword(@NonNull String section)
	{
		logger.debug("removeSSHActionPassword() - start");
		verifyReady();
		try
		{
			clearValue(PowerSourceComponent.kSharedComponentId,
				makeStorageKey(section, "ssh_pasword"));
		}
		catch (StorageEntryException e)
		{
		}
	}
	
	public void removeSSHActionKeyfilePassword(@NonNull String section)
	{
		logger.debug("removeSSHActionKeyfilePassword() - start");
		verifyReady();
		try
		{
			clearValue(PowerSourceComponent.kSharedComponentId,
				makeStorageKey(section, "ssh_keyfile_password"));
		}
		catch (StorageEntryException e)
		{
		}
	}
	
	public void setTrustStorePassword(@NonNull String password)
	{
		// The trust store and the PowerChute keystore share one stored entry.
		setPowerChuteKeystorePassword(password);
	}
	
	public String getTrustStorePassword()
	{
		return getPowerChuteKeystorePassword();
	}

	/**
	 * This method will set the PowerChute Security Trust store password in M11.
	 * 
	 * @param password The password for the trust store.
	 */
	public void setPowerChuteKeystorePassword(@NonNull String password)
	{
		logger.debug("setPowerChuteKeystorePassword() - start");
		verifyReady();

		String powerChuteKeystorePassword = getPowerChuteKeystorePassword();
		try
		{
			if (!StringUtils.isBlank(password) && !StringUtils.equals(password, powerChuteKeystorePassword))
			{
				String encryptedPassword = encryptor.encrypt(password);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"PowerChuteKeystorePasswordenc", encryptedPassword);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setPowerChuteKeystorePassword() - Failed to write value to storage: ", e);
		}
	}

	/**
	 * This method will get the PowerChute Security Store keystore password from the
	 * M11 storage.
	 * 
	 * @return The trust store password.
	 */
	public String getPowerChuteKeystorePassword()
	{
		logger.debug("getPowerChuteKeystorePassword() - start");

		verifyReady();

		String truststorePassword = StringUtils.defaultString(decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"PowerChuteKeystorePasswordenc"));

		logger.debug("getPowerChuteKeystorePassword() - Found PowerChute trust store password: {}",
			StringUtils.isNotEmpty(truststorePassword));

		return truststorePassword;
	}

	public void setWebserverKeystorePassword(@NonNull String password)
	{
		logger.debug("setWebserverKeystorePassword() - start");
		verifyReady();

		String webserverKeystorePassword = getWebserverKeystorePassword();
		try
		{
			if (!StringUtils.isBlank(password) && !StringUtils.equals(password, webserverKeystorePassword))
			{
				String encryptedPassword = encryptor.encrypt(password);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"KeystorePasswordenc", encryptedPassword);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setWebserverKeystorePassword() - Failed to write value to storage: ", e);
		}
	}

	public String getWebserverKeystorePassword()
	{
		logger.debug("getWebserverKeystorePassword() - start");
		verifyReady();

		String keystorePassword = StringUtils.defaultString(decryptFromM11(PowerSourceComponent.kSharedComponentId,
			"KeystorePasswordenc"));

		logger.debug("getWebserverKeystorePassword() - Found webserver keystore password: {}",
			StringUtils.isNotEmpty(keystorePassword));

		return keystorePassword;
	}

	/**
	 * This method will set the SNMP Authentication Passphrase for a given SNMPv3 Profile.
	 * 
	 * @param profileIndex - which SNMP profile.
	 * @param password - the authentication passphrase to be set.
	 */
	public void setSNMPAuthPassphrase(int profileIndex, @NonNull String password)
	{
		logger.debug("setSNMPAuthPassphrase() - Setting SNMPv3 Auth Passphrase for profile {}.", profileIndex);
		verifyReady();
		
		String container = "SNMP";
		// Stored under "SNMP_" plus this field, for example
		// "SNMP_SNMPv3_AUTH_PASSPHRASE_Profile_3" for profile 3. The remove methods build the same
		// key.
		String field = "SNMPv3_AUTH_PASSPHRASE_Profile_" + profileIndex;
		setValue(container, field, password);
	}

	/**
	 * This method will get the SNMP Authentication Passphrase for a given SNMPv3 Profile.
	 * 
	 * @param profileIndex - which SNMPv3 profile.
	 * @return passphrase - decrypted, or the empty string if not found.
	 */
	public String getSNMPAuthPassphrase(int profileIndex)
	{
		logger.debug("getSNMPAuthPassphrase() - Profile: {}", profileIndex);
		verifyReady();

		String container = "SNMP";
		String field = "SNMPv3_AUTH_PASSPHRASE_Profile_" + profileIndex;
		String retVal = getValue(container, field);

		retVal = StringUtils.defaultString(retVal);
		
		logger.debug("setSNMPAuthPassphrase() - Found SNMPv3 Auth Passphrase for profile {}: {}", profileIndex,
			StringUtils.isNotEmpty(retVal));
		
		return retVal;
	}

	/**
	 * This method will set the SNMP Privacy Passphrase for a given SNMPv3 Profile.
	 * 
	 * @param profileIndex - which SNMP profile.
	 * @param password - the privacy passphrase to be set.
	 */
	public void setSNMPPrivPassphrase(int profileIndex, @NonNull String password)
	{
		logger.debug("getSNMPPrivPassphrase() - Setting SNMPv3 Priv Passphrase for profile {}.", profileIndex);
		verifyReady();
		
		String container = "SNMP";
		String field = "SNMPv3_PRIV_PASSPHRASE_Profile_" + profileIndex;
		setValue(container, field, password);
	}

	/**
	 * This method will get the SNMP Privacy Passphrase for a given SNMPv3 Profile.
	 * 
	 * @param profileIndex - which SNMPv3 profile.
	 * @return passphrase - decrypted, or the empty string if not found.
	 */
	public String getSNMPPrivPassphrase(int profileIndex)
	{
		logger.debug("getSNMPPrivPassphrase() - Profile: {}", profileIndex);
		verifyReady();

		String container = "SNMP";
		String field = "SNMPv3_PRIV_PASSPHRASE_Profile_" + profileIndex;
		String retVal = getValue(container, field);

		retVal = StringUtils.defaultString(retVal);
		
		logger.debug("getSNMPPrivPassphrase() - Found SNMPv3 Priv Passphrase for profile {}: {}", profileIndex,
			StringUtils.isNotEmpty(retVal));
		
		return retVal;
	}
	
	/**
	 * This method will remove the privacy passphrase for a given SNMPv3 profile.
	 * @param profileIndex - which SNMPv3 profile.
	 */
	public void removeSNMPPrivPassphrase(int profileIndex)
	{
		logger.debug("removeSNMPPrivPassphrase() - Profile: {}", profileIndex);
		verifyReady();
		
		try
		{
			String container = "SNMP";
			String field = "SNMPv3_PRIV_PASSPHRASE_Profile_" + profileIndex;
			clearValue(PowerSourceComponent.kSharedComponentId, makeStorageKey(container, field));
		}
		catch (StorageEntryException e)
		{
		}
	}
	
	public void removeSNMPAuthPassphrase(int profileIndex)
	{
		logger.debug("removeSNMPAuthPassphrase() - Profile: {}", profileIndex);
		verifyReady();
		
		try
		{
			String container = "SNMP";
			String field = "SNMPv3_AUTH_PASSPHRASE_Profile_" + profileIndex;
			clearValue(PowerSourceComponent.kSharedComponentId, makeStorageKey(container, field));
		}
		catch (StorageEntryException e)
		{
		}
	}

	/**
	 * This method will generate a random AES key, hex encoded, used to initialize
	 * the encryption handler.
	 * 
	 * @return The hex encoded key, or the empty string on failure.
	 */
	public String getRandomKey()
	{
		logger.debug("getRandomKey() - start");
		String key = StringUtils.EMPTY;
		try
		{
			// The key bytes are hex encoded, two lower-case digits per byte. On failure the empty
			// string is returned, and initializeEncryptor() then leaves the encryptor unset.
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(new SecureRandom());
			key = Hex.encodeHexString(kgen.generateKey().getEncoded());
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.error(e);
		}
		logger.debug("getRandomKey() - end");
		return key;
	}

	/**
	 * This will set a value in permanent storage inside a section/key.
	 * 
	 * @param section The section being written.
	 * @param key The key to store.
	 * @param value The value being stored.
	 */
	private void setValue(@NonNull String section, @NonNull String key, @NonNull String value)
	{
		logger.debug("setValue() - Section: {}, Key: {}", section, key);
		verifyReady();
		// A blank section or key throws IllegalArgumentException, while a blank value is ignored
		// without error.
		if (!StringUtils.isBlank(section) && !StringUtils.isBlank(key))
		{
			String storageKey = makeStorageKey(section, key);
			String existingValue = getValue(section, key);

			try
			{
				if (!StringUtils.isBlank(value) && !StringUtils.equals(existingValue, value))
				{
					String encryptedValue = encryptor.encrypt(value);
					writeToM11(PowerSourceComponent.kSharedComponentId, storageKey, encryptedValue);
				}
			}
			catch (StorageEntryException e)
			{
				logger.error("setValue() - Failed to write value to storage: ", e);
			}
		}
		else
		{
			throw new IllegalArgumentException("Can't use blank section or key values.");
		}
	}

	/**
	 * This method will get a value from permanent storage where its section/key
	 * pair are specified.
	 * 
	 * @param section The section being read.
	 * @param key The key to use.
	 * @return The decrypted value at the given section/key, or null if not found.
	 */
	private String getValue(@NonNull String section, @NonNull String key)
	{
		logger.debug("getValue() - Section: {}, Key: {}", section, key);
		verifyReady();
		String storageKey = makeStorageKey(section, key);
		String value = decryptFromM11(PowerSourceComponent.kSharedComponentId, storageKey);
		logger.debug("getValue() - end, Found value for {}_{}: {}", section, key, StringUtils.isNotBlank(value));
		return value;
	}

	/**
	 * This method will make a storage key from a section and key.
	 * 
	 * @param section The section
	 * @param key The name of the key.
	 * @return A concatenated key.
	 */
	private String makeStorageKey(String section, String key)
	{
		// Pairs that join to the same text share an entry: section "a_b" with key "c" and section
		// "a" with key "b_c" both give "a_b_c".
		return section + "_" + key;
	}

	/**
	 * This method will check if the application is ready for operation, that is, if
	 * the permanent storage and encryption have been set up. If it isn't ready then
	 * an exception is thrown since usage in this state is illegal.
	 */
	private void verifyReady()
	{
		if (!isReady())
		{
			logger.error("verifyReady() - permanent storage is not set");
			throw new IllegalStateException("Permanent Storage is not set");
		}
	}

	/**
	 * This method will set the colour of the status as a string.
	 * 
	 * @param trafficLightStatus The status.
	 */
	public void setSoftwareUpdateStatus(TrafficLightColours trafficLightStatus)
	{
		// A null status throws NullPointerException here, before verifyReady().
		String status = trafficLightStatus.toString();
		logger.debug("setSoftwareUpdateStatus() - Setting status: {}", status);

		verifyReady();

		try
		{
			if (StringUtils.isNotBlank(status))
			{
				String encryptedPhrase = encryptor.encrypt(status);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"SoftwareUpdateStatus", encryptedPhrase);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setSoftwareUpdateStatus(): Failed to write value to storage: {}", e);
		}

		logger.debug("setSoftwareUpdateStatus() Set", status);
	}

	/**
	 * Records the text of the most recent software update server response.
	 * 
	 * @param anUpdateResponseText The response text.
	 */
	public void setSoftwareUpdateResponseText(String anUpdateResponseText)
	{
		logger.debug("setSoftwareUpdateResponseText() - Setting status: {}", anUpdateResponseText);

		verifyReady();

		try
		{
			// A blank text leaves the previous response in place.
			if (StringUtils.isNotBlank(anUpdateResponseText))
			{
				String encryptedPhrase = encryptor.encrypt(anUpdateResponseText);
				writeToM11(PowerSourceComponent.kSharedComponentId,
					"SoftwareUpdateResponse", encryptedPhrase);
			}
		}
		catch (StorageEntryException e)
		{
			logger.error("setSoftwareUpdateResponseText(): Failed to write value to storage: {}", e);
		}
	}

	/**
	 * This method will get the colour of the status.
	 * 
	 * @return The stored status, RED if none is found.
	 */
	public TrafficLightColours getSoftwareUpdateStatus()
	{
		logger.debug("getSoftwareUpdateStatus() - start");
		String status = StringUtils.EMPTY;
		verifyReady();
		TrafficLightColours colours = TrafficLightColours.RED;

		try
		{
			Object value = readFromM11(PowerSourceComponent.kSharedComponentId,
				"SoftwareUpdateStatus");
			// A missing, blank or non-string entry gives RED. The text is read back with valueOf,
			// so it must be the name of a constant; any other text throws
			// IllegalArgumentException.
			if (value instanceof String)
			{
				String string = (String) value;
				if (!StringUtils.isBlank(string))
					colours = TrafficLightColours.valueOf(encryptor.decrypt(string));
			}
		}
		catch (StorageEntryException e)
		{
			colours = TrafficLightColours.RED;
			logger.debug("getSoftwareUpdateStatus: ", e);
		}

		logger.debug("getSoftwareUpdateStatus() - end");
		return colours;
	}

	/**
	 * Returns the text of the most recent server response. If no response has been
	 * set then this returns null.
	 * 
	 * @return The text of the server response during the automatic update check.
	 */
	public String getSoftwareUpdateResponseText()
	{
		logger.debug("getSoftwareUpdateResponseText() - start");
		String status = null;
		verifyReady();

		try
		{
			Object value = readFromM11(PowerSourceComponent.kSharedComponentId,
				"SoftwareUpdateResponse");
			if (value instanceof String)
			{
				String string = (String) value;
				if (!StringUtils.isBlank(string))
					status = encryptor.decrypt(string);
			}
		}
		catch (StorageEntryException e)
		{
			logger.debug("SoftwareUpdateResponseText: ", e);
		}

		logger.debug("getSoftwareUpdateResponseText() - end, status found: {}", StringUtils.isNotBlank(status));
		return status;
	}

	/**
	 * To authenticate the user, a candidate username/password combination will be checked
	 * against the stored ones.
	 *
	 * @param username The given username for authentication.
	 * @param password The given password for authentication.
	 * @return Whether the authentication was successful or not.
	 */
	public boolean checkCredentials(@NonNull String username, @NonNull String password)
	{
		logger.debug("checkCredentials() - start");
		verifyReady();

		String storedUsername = getPowerChuteUsername();
		String storedPassword = getPowerChutePassword();

		// Both stored values must be non-empty, so with nothing stored no input is accepted, empty
		// strings included.
		boolean result = StringUtils.isNotEmpty(storedUsername) && StringUtils.isNotEmpty(storedPassword)
			&& StringUtils.equals(username, storedUsername)
			&& StringUtils.equals(password, storedPassword);

		logger.debug("checkCredentials() - Candidate credentials match stored credentials: {}", result);
		return result;
	}
}
