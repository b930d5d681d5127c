package com.meldevo.pcns.trustmanagement;

import com.meldevo.m11.components.stdpowersource.ResolvingHostnameVerifier;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class controls the keystore included with PowerChute.
 *
 */
public class TrustStoreManager{

    public static final String kKeystoreDefault = "PowerChute-keystore";

    private static final String kJettyHome = "jetty.home";
    private static final String kKeystoreDirectory = "/etc/";
    private static final String kKeyStoreType = "JKS";
    private static final String kSecurityProvider = "SUN";
    private static final String kSecurityProviderALT = "IBMJCE";
    private static final String kBouncyCastleSecurityType = "BKS";
    public static final String VXRAIL_CERT_ALIAS = "vxrail";

    private static final Logger logger = LogManager.getLogger(TrustStoreManager.class);

    private File keystoreFile = null;
    private String keystorePath;
    private SavingTrustManager theTrustManager = null;

    @Setter
    private AuthHelper authHelper;

    @Setter
    private ConfigurationManager configurationManager;

    public TrustStoreManager() {
        this.keystorePath = kKeystoreDefault;

        String lJettyHome = System.getProperty(kJettyHome);
        logger.debug("TrustStoreManager() - Jetty Home defined as: {}", lJettyHome);
        if (lJettyHome != null) {
            this.keystoreFile = new File(lJettyHome + kKeystoreDirectory + this.keystorePath);
        } else {
            this.keystoreFile = new File(this.keystorePath);
        }
        logger.info("TrustStoreManager() - Using Keystore file: " + keystoreFile.getAbsolutePath()); //NOSONAR - Not logging sensitive data, file path only

        //Override default hostname verifier with a custom ResolvingHostnameVerifier
        HttpsURLConnection.setDefaultHostnameVerifier(new ResolvingHostnameVerifier());

    }

    /**
     * Resolves the keystore password in this order: a new password from the INI, then the stored
     * password, and only when neither is set, a fresh keystore. Any exception is logged and
     * swallowed, so callers never see a failure here.
     */
    public void initKeystore() {
        logger.debug("initKeystore() - start");

        try {
            // Check if keys are in storage
            String keystorePassword = readPowerChuteKeystorePasswordFromINI(configurationManager);
            String currentKeystorePassword = authHelper.getTrustStorePassword();

            if (StringUtils.isNotBlank(keystorePassword)) {
                keystorePassword = keystorePassword.trim();

                // A different INI password triggers a re-save of the keystore under that password.
                // The stored password is replaced only if that save succeeds.
                if (!StringUtils.equals(keystorePassword,currentKeystorePassword)) {
                    // If the keystore password is set, try the update
                    boolean meetsPolicy = keystorePassword.length() >= 6;
                    if (!meetsPolicy) {
                        logger.error("initKeystore() - Keystore password should contain at least 6 characters.");
                    }
                    if (!meetsPolicy || !updateKeystore(keystorePassword)) {
                        logger.error("initKeystore() - Keystore password change failed - using old keystore password");
                        // The local value is reset, but it is not read again after this point, so
                        // this has no effect beyond the method.
                        keystorePassword = currentKeystorePassword;
                    } else {
                        logger.info("initKeystore() - Keystore password change successful");
                        authHelper.setTrustStorePassword(keystorePassword);
                        // Clears the plaintext INI entry only after the new password is in effect.
                        // If the change failed, the entry stays and the change is retried on the
                        // next start.
                        configurationManager.clearProperty("NetworkManagementCard", "PowerChuteKeystorePassword");
                    }
                } else {
                    logger.info("initKeystore() - Keystore password not changed - new password is same as existing password");
                    configurationManager.clearProperty("NetworkManagementCard", "PowerChuteKeystorePassword");
                }
            } else if (StringUtils.isNotBlank(currentKeystorePassword)){
                logger.info("initKeystore() - Using keystore password stored in m11.cfg");
            } else {
                // No password exists anywhere, so the keystore file cannot be opened. It is
                // deleted and rebuilt, and any certificates it held are lost.
                recreateKeystore();
            }
        } catch(Exception e) {
            logger.warn("initKeystore() - Unable to get keys from storage", e);
        }

        logger.debug("initKeystore()- end");

    }

    /**
     * Deletion must happen before loadKeystore(), because loadKeystore() only creates a keystore
     * with a new random password when the file is missing. A failed delete is logged and loading
     * continues against the old file.
     */
    private synchronized void recreateKeystore() {
        logger.debug("recreateKeystore() - start");

        // Delete existing keystore file
        if (keystoreFile.exists()) {
            try {
                logger.debug("recreateKeystore() - Deleting keystore file at: {}", keystoreFile.getAbsolutePath());
                Files.delete(keystoreFile.toPath());
            } catch (IOException e) {
                logger.warn("recreateKeystore() - Failed to delete keystore.", e);
            }
        }

        loadKeystore();

        logger.debug("recreateKeystore() - end");
    }

    /**
     * Returns true only if the keystore loaded and was written back with pPassword. A null load,
     * for example from a wrong password, returns false without touching the file.
     */
    private synchronized boolean updateKeystore(String pPassword) {
        logger.debug("updateKeystore() - start");
        boolean result = false;

        KeyStore lStore = loadKeystore();
        if (lStore != null) {
            try {
                logger.debug("updateKeystore() - Saving keystore with updated password.");
                saveKeystore(lStore, pPassword);
                result = true;
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                logger.error("updateKeystore() - Exception:", e);
            }
        }

        logger.debug("updateKeystore() - end");
        return result;
    }

    /**
     * This method is responsible for adding client certificate
     * to the keystore.
     *
     * @param certificate
     */
    public boolean addCertificateToKeystore(@NonNull X509Certificate certificate) {
        return addCertificateToKeystore(null, certificate);
    }

    /**
     * This method is responsible for adding client certificate
     * to the keystore.
     *
     * @param pAlias
     * @param certificate
     */
    public synchronized boolean addCertificateToKeystore(String pAlias, @NonNull X509Certificate certificate) {
        logger.debug("addCertificateToKeystore() - start.  Alias: {}, Certificate: {}", pAlias, certificate);
        boolean result = false;

        // A blank alias is derived from the certificate itself. If that is still blank, nothing is
        // stored.
        if (StringUtils.isBlank(pAlias)) {
            // Determine the alias for the certificate.
            pAlias = (new CertificateUtils()).getCertificateAlias(certificate);
            logger.debug("addCertificateToKeystore() - updating alias to: {}", pAlias);
        }
        if (StringUtils.isBlank(pAlias)) {
            logger.warn("addCertificateToKeystore() - Can't add a certificate with a blank alias for certificate: {}", certificate);
            return false;
        }

        try {
            KeyStore lStore = loadKeystore();
            if (lStore != null) {
                // setCertificateEntry replaces any existing entry under the same alias.
                lStore.setCertificateEntry(pAlias, certificate);
                // Passing null keeps the password from authHelper.getPowerChuteKeystorePassword().
                saveKeystore(lStore, null);
                logger.debug("addCertificateToKeystore() - Saved Certificate to keystore with alias: {}", pAlias);
                result = true;
            }
        } catch (KeyStoreException e) {
            logger.error("addCertificateToKeystore() - KeyStoreException occurred while trying to process certificate: {} {}", certificate, e);
        } catch (IOException e) {
            logger.error("addCertificateToKeystore() - IOException occurred while trying to process certificate (Subject Info): {} {}",
                    certificate, e);
        } catch (CertificateException e) {
            logger.error("addCertificateToKeystore() - CertificateException occurred while trying to process certificate (Subject Info): {} {}",
                    certificate, e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("addCertificateToKeystore() - NoSuchAlgorithmException occurred while trying to process certificate (Subject Info): {} {}",
                    certificate, e);
        }

        logger.debug("addCertificateToKeystore() - end. Result: {}", result);
        return result;
    }

    /**
     * This method will return the SSLSocketFactory.
     *
     * @return - Returns a new SSLSocketFactory for the current set of certificates
     */
    public synchronized SSLSocketFactory makeSSLSocketFactory() {
        logger.debug("makeSSLSocketFactory() - start");

        // makeSSLContext returns null if TLS setup fails, and this line would then throw
        // NullPointerException.
        SSLContext lSslContext = makeSSLContext();
        SSLSocketFactory lSslSocketFactory = null;

        lSslSocketFactory = lSslContext.getSocketFactory();

        logger.debug("makeSSLSocketFactory() - end. Result: {}", lSslSocketFactory);
        return lSslSocketFactory;
    }

    /**
     * This method will return a new SSL Context with information from the keystore.
     * It will be customized with its own trust manager that allows PowerChute to trust
     * the UPS and other devices based upon their self-signed certificates.
     *
     * @return A new SSLContext that contains the current set of certificates in the protected keystore.
     */
    public synchronized SSLContext makeSSLContext() {
        SSLContext lSslContext = null;
        try {
            lSslContext = SSLContext.getInstance("TLS");
            // Also overwrites theTrustManager on every call; the field keeps only the most recent
            // one.
            theTrustManager = makeSavingTrustManager();
            // Passing null key managers means no client certificate is offered, and null
            // SecureRandom uses the platform default.
            lSslContext.init(null, new TrustManager[]{theTrustManager}, null);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            logger.error("makeSSLSocketFactory() - Exception when constructing SSLSocketFactory: ", e);
        }

        return lSslContext;
    }

    /**
     * Builds a trust manager from the default trust store and the PowerChute keystore.
     *
     * @return A SavingTrustManager used for setting a context on SSL clients.
     */
    public SavingTrustManager makeSavingTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        logger.debug("makeSavingTrustManager() - start");

        // Get hold of the default trust manager
        logger.debug("makeSavingTrustManager() - get default trust manager");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the JVM default trust store.
        tmf.init((KeyStore)null);

        X509TrustManager defaultTm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                defaultTm = (X509TrustManager)tm;
                break;
            }
        }

        // Get hold of the PowerChute-keystore trust manager
        logger.debug("makeSavingTrustManager() - get PowerChute-keystore trust manager");
        TrustManagerFactory tmf2 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // If loadKeystore() returns null, this factory also falls back to the JVM defaults, so
        // pcTm then trusts the same set as defaultTm.
        tmf2.init(loadKeystore());

        // Stays null if the factory yields no X509TrustManager, and is passed to
        // SavingTrustManager as null.
        X509TrustManager pcTm = null;
        for (TrustManager tm : tmf2.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                pcTm = (X509TrustManager)tm;
                break;
            }
        }

        SavingTrustManager lSavingTrustManager = new SavingTrustManager(defaultTm, pcTm);
        logger.debug("makeSavingTrustManager() - end. Result: {}", lSavingTrustManager);

        return lSavingTrustManager;
    }

    /**
     * This method is responsible for fetching client certificates
     * by alias.
     *
     * @param pAlias
     * @return - certificate
     */
    public X509Certificate getCertificateFromKeystore(String pAlias) {
        X509Certificate lCert = null;

        if (pAlias == null) {
            return lCert;
        }

        KeyStore lStore = loadKeystore();

        try {
            if(lStore != null && lStore.containsAlias(pAlias)){
                logger.debug("getCertificateFromKeystore() - alias found in keystore: {}", pAlias);
                // The cast throws if the entry is not X.509; the broad catch then logs it and null
                // is returned.
                lCert = (X509Certificate) lStore.getCertificate(pAlias);
            }
        } catch (Exception e) {
            logger.error("getCertificateFromKeystore() - Exception: {}", e);
        }

        logger.debug("getCertificateFromKeystore() - Found certificate: {} for alias: {}", lCert, pAlias);
        return lCert;
    }

    /**
     * Gets all certificates from the keystore with an alias that
     * starts with the given string.
     *
     * @param prefix
     * @return - A map containing any certificates with an alias the starts with the given string.
     */
    public Map<String, X509Certificate> getCertificatesFromKeystoreStartingWith(@NonNull String prefix) {
        Map<String, X509Certificate> lCerts = new HashMap<>();

        KeyStore lStore = loadKeystore();
        try {
            if (lStore != null) {
                List<String> lAliases = Collections.list(lStore.aliases());
                for (String lAlias : lAliases) {
                    if (StringUtils.startsWith(lAlias, prefix)) {
                        logger.debug("getCertificatesFromKeystoreStartingWith() - adding alias: {}", lAlias);
                        X509Certificate x509Certificate = (X509Certificate) lStore.getCertificate(lAlias);
                        lCerts.put(lAlias, x509Certificate);
                    }
                }
            }
        } catch (KeyStoreException e) {
            logger.error("getCertificatesFromKeystoreStartingWith() - Exception: ", e);
        }

        Map<String, X509Certificate> returned = Collections.unmodifiableMap(lCerts);
        logger.debug("getCertificatesFromKeystoreStartingWith() - Found {} certificates with aliases beginning with: {}", returned.size(), prefix);
        return returned;
    }

    /**
     * Gets the self-signed VxRail certificate from the protected keystore file.
     *
     * @return - Returns an optional of X509Certificate for a VxRail certificate.
     */
    public Optional<X509Certificate> getVxRailCertificate() {
        X509Certificate vxRailCert = getCertificateFromKeystore(VXRAIL_CERT_ALIAS);
        Optional<X509Certificate> result = Optional.ofNullable(vxRailCert);

        logger.debug("getVxRailCertificate() - VxRail Certificate: {}", vxRailCert);
        return result;
    }

    /**
     * Checks if the VxRail root certificate is present in the current keystore.
     *
     * @return True, if the vxrail root certificate is present in the keystore.
     */
    public boolean hasVxRailRootCert() {

        boolean result = getVxRailCertificate().isPresent();
        logger.debug("hasVxRailRootCert() - A root certificate for VxRail is present: {}", result);
        return result;
    }

    /**
     * This creates a blank keystore file when provided with the appropriate privileges.
     */
    private synchronized void createKeystore() {
        logger.debug("createKeystore() - start");

        boolean finished = false;
        String lKeyStoreType = kKeyStoreType;
        String lSecurityProvider = kSecurityProvider;

        do {
            finished = true;
            // The file is opened before the provider lookup, so each retry truncates and rewrites
            // it.
            try (FileOutputStream lFos = new FileOutputStream(keystoreFile)) {
                logger.debug("createKeystore() - File: {}, type: {}, provider:{}", this.keystoreFile, lKeyStoreType, lSecurityProvider);
                KeyStore lStore = KeyStore.getInstance(lKeyStoreType, lSecurityProvider);

                // When creating a new keystore, start with a null file.
                lStore.load(null, null);
                // Store the new empty keystore with the provided password.
                lStore.store(lFos, authHelper.getPowerChuteKeystorePassword().toCharArray());
                lFos.flush();
            } catch (NoSuchProviderException | KeyStoreException e) {
                //try alternative provider here
                logger.debug(e);
                logger.warn("createKeystore() - No such provider or keystore type, trying alternative");
                // After the BouncyCastle step the provider name is neither constant, so a further
                // failure ends in the final else and the loop stops.
                if(lSecurityProvider.equals(kSecurityProvider)){
                    lSecurityProvider = kSecurityProviderALT;
                    finished = false;
                } else if(lSecurityProvider.equals(kSecurityProviderALT)){
                    BouncyCastleProvider bcp = new BouncyCastleProvider();
                    lSecurityProvider = bcp.getName();
                    lKeyStoreType = kBouncyCastleSecurityType;
                    try {
                        Security.addProvider(bcp);
                        finished = false;
                    } catch(SecurityException ex){
                        logger.error("createKeystore() - No available Security Provider", ex);
                    }
                } else {
                    logger.error("createKeystore() - No available Security Provider", e);
                }
            } catch (Exception e) {
                logger.error("createKeystore() - tried to fix keystore error:", e);
            }
        } while (finished == false);
    }

    /**
     * Loads the keystore file
     */
    private synchronized KeyStore loadKeystore() {
        logger.debug("loadKeystore() - start");

        boolean finished = false;
        String lKeyStoreType = kKeyStoreType;
        String lSecurityProvider = kSecurityProvider;
        KeyStore lStore = null;

        //if the keystore isn't there, then create it with a new random password
        if(!keystoreFile.exists()){
            // Create a new random keystore password and store it.
            logger.info("loadKeystore() - Keystore file not found. Creating a new keystore with a new password");
            String keystorePassword = authHelper.getRandomKey();
            authHelper.setTrustStorePassword(keystorePassword);
            createKeystore();
        }

        do {
            finished = true;
            try (FileInputStream lFis = new FileInputStream(keystoreFile)) {
                // Logs kKeyStoreType rather than lKeyStoreType, so the BKS attempt is still logged
                // as JKS.
                logger.debug("loadKeystore() - File: {}, type: {}, provider: {}", this.keystoreFile, kKeyStoreType, lSecurityProvider);
                lStore = KeyStore.getInstance(lKeyStoreType, lSecurityProvider);

                // A wrong password surfaces as an IOException whose cause is
                // UnrecoverableKeyException and is handled below without a retry.
                lStore.load(lFis, authHelper.getTrustStorePassword().toCharArray());
            } catch (NoSuchAlgorithmException | CertificateException e) {
                logger.error(e);
            } catch (NoSuchProviderException | KeyStoreException e) {
                //try alternative provider here
                logger.debug(e);
                logger.warn("loadKeystore() - No such provider or keystore type, trying alternative");
                if(lSecurityProvider.equals(kSecurityProvider)){
                    lSecurityProvider = kSecurityProviderALT;
                    finished = false;
                } else if(lSecurityProvider.equals(kSecurityProviderALT)){
                    BouncyCastleProvider bcp = new BouncyCastleProvider();
                    lSecurityProvider = bcp.getName();
                    lKeyStoreType = kBouncyCastleSecurityType;

                    try {
                        Security.addProvider(bcp);
                        finished = false;
                    } catch(SecurityException ex){
                        logger.error("loadKeystore() - No available Security Provider", e);
                    }
                } else {
                    logger.error("loadKeystore() - No available Security Provider", e);
                }

            } catch (IOException e) {
                if (e.getCause() instanceof UnrecoverableKeyException) {
                    logger.error("loadKeystore() - Password Error: {}", e);
                } else {
                    logger.error(e);
                }
            }
        } while (finished == false);

        logger.debug("loadKeystore() - end: Keystore loaded: {}", lStore != null);
        return lStore;
    }

    /**
     * Store the new keystore with an optional update to the keystore password.
     *
     * @param pStore The keystore to store in the keyStoreFile
     * @param pPassword - set the keystore password. If blank, the current password is not changed.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private synchronized void saveKeystore(KeyStore pStore, String pPassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        logger.debug("saveKeystore() - start");

        String lPassword = authHelper.getPowerChuteKeystorePassword();
        // A blank or null pPassword keeps the current password; any other value re-keys the file.
        if(StringUtils.isNotBlank(pPassword)){
            lPassword = pPassword;
        }

        logger.debug("saveKeystore() - Saving to file: {}", this.keystoreFile.getAbsolutePath());

        // Truncates the file before the store is written, so a failure part-way through can leave
        // it unreadable. The exception is logged and rethrown.
        try (FileOutputStream lFos = new FileOutputStream(keystoreFile)) {
            pStore.store(lFos, lPassword.toCharArray());
            lFos.flush();
        } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
            logger.warn("saveKeystore() - Exception while writing keystore...", e);
            throw e;
        }

        logger.debug("saveKeystore() - end");
    }

    /**
     * Get the keystore password that was stored as plaintext in INI.
     * @return String containing password set in configuration manager, or null if not found in config.
     */
    private String readPowerChuteKeystorePasswordFromINI(ConfigurationManager pConfigurationManager) {
        logger.debug("readPowerChuteKeystorePasswordFromINI() - start");
        String password = null;

        if (pConfigurationManager != null && pConfigurationManager.containsKey("NetworkManagementCard", "PowerChuteKeystorePassword")){
            logger.debug("readPowerChuteKeystorePasswordFromINI() - Powerchute keystore password key contained in INI.");
            try {
                password = pConfigurationManager.getString("NetworkManagementCard", "PowerChuteKeystorePassword");
            } catch (ConversionException e) {
                logger.error(e);
            }
        }

        logger.debug("readPowerChuteKeystorePasswordFromINI() - Found keystore password: {}", StringUtils.isNotBlank(password));
        return password;
    }

    /**
     * Tests if this keystore has any of the certificates given in the list.  It doesn't matter if the
     * certificates have the same alias, only if the certificates are a match.
     *
     * Keystore exceptions are ignored, so this method will return false if it isn't clear whether a certificate has been
     * added.
     *
     * @param certificates - A list of certificates to compare to certificates in the keystore.
     * @return Returns true, if any of the certificates provided is found the keystore.
     */
    public boolean hasAnyCertificate(@NonNull List<? extends Certificate> certificates) {
        logger.debug("hasAnyCertificate() - start.  Checking cert chain: {}", certificates);
        // A null keystore makes aliases() throw NullPointerException, which the KeyStoreException
        // catch does not cover.
        KeyStore lKeyStore = loadKeystore();

        try {
            // Loop through certs
            for (Certificate cert : certificates) {
                Enumeration<String> aliases = lKeyStore.aliases();
                while(aliases.hasMoreElements()){
                    String lCommonName = aliases.nextElement();
                    // Always true for aliases just listed by the same store; it only guards the
                    // lookup.
                    if (lKeyStore.containsAlias(lCommonName)) {
                        Certificate lInstalledTrustedCert = lKeyStore.getCertificate(lCommonName);

                        // Certificates are equal if their encoded forms match.
                        if (lInstalledTrustedCert != null && lInstalledTrustedCert.equals(cert)) {
                            logger.debug("hasAnyCertificate() - Found a matching member: {}", lInstalledTrustedCert);
                            return true;
                        }
                    }
                }
            }
        } catch (KeyStoreException e) {
            logger.debug("hasAnyCertificate() - Error checking for certificates: {}", e);
        }

        logger.debug("hasAnyCertificate() - No matching certificate found for chain: {}", certificates);
        return false;
    }

}
