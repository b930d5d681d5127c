package com.meldevo.pcns.trustmanagement;

import java.math.BigInteger;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager class to deal with untrusted certificates.
 */
public class UnverifiedCertificateManager {
    /**
     * Marker name when returning information about the validity of certificates.
     */
    private static final String IN_VALIDITY_PERIOD = "inValidityPeriod";
    
    private static final Logger logger = LogManager.getLogger(UnverifiedCertificateManager.class);

    /**
     * Map containing the certificate chains indexed by alias.
     */
    private Map<String, List<X509Certificate>> untrustedCertificatesStore;

    /**
     * Object to manage operation on the certificates (validation, verification, extraction, 
     * move to the trust store...
     */
    private CertificateUtils certUtils = new CertificateUtils();

    /**
     * Manager of the trust store.
     */
    @Setter
    private TrustStoreManager trustStoreManager;

    /**
     * Constructor instantiating the cache to hold the certificates.
     */
    public UnverifiedCertificateManager() {
        // A HashMap with no synchronization, so callers sharing one instance across threads must
        // coordinate access themselves.
        untrustedCertificatesStore = new HashMap<>();
    }

    /**
     * Registers for an alias the associated list of certificates, unless one of them is already trusted.
     *
     * @param alias Alias of the certificates.
     * @param certificateChain List of certificates associated with the alias.
     */
    public void addCertificateChain(@NonNull String alias, @NonNull List<X509Certificate> certificateChain) {
        if (StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("Can't set a blank alias");
        }

        // The chain is dropped silently when any one of its certificates is already trusted;
        // trustStoreManager must be set through the setter before this is called.
        if (!trustStoreManager.hasAnyCertificate(certificateChain)) {
            logger.debug("Setting Untrusted Cert for {}", alias);
            // An existing chain under the same alias is replaced, and the list is stored as given,
            // so later changes by the caller show through.
            untrustedCertificatesStore.put(alias, certificateChain);
        }
    }
    
    /**
     * Walks the cause chain of the given throwable and registers the certificate chain of the first
     * UntrustedCertificateException found.
     *
     * @param alias Alias of the certificates.
     * @param cause Throwable to inspect.
     * @return true if a certificate chain has been registered.
     */
    public boolean addCertificateChainByException(@NonNull String alias, @NonNull Throwable cause) {
        if (StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("Can't use a blank alias");
        }
        
        boolean added = false;
        // Tracks throwables already seen so that a cause chain that loops back on itself ends the
        // walk instead of spinning forever.
        Set<Throwable> visited = new HashSet<>();
        
        for (Throwable t = cause; t != null && !visited.contains(t); t = t.getCause()) {
            visited.add(t);
            
            // Only the first matching exception counts; any deeper UntrustedCertificateException
            // is ignored because of the break.
            if (t instanceof UntrustedCertificateException) {
                UntrustedCertificateException untrustedException = (UntrustedCertificateException)t;
                // The chain may still be skipped by addCertificateChain when part of it is
                // trusted, yet the method reports true.
                addCertificateChain(alias, Arrays.asList(untrustedException.getChain()));
                added = true;
                break;
            }
        }
        
        return added;
    }

    /**
     * Get list of certificates based on alias.
     *
     * @param alias Alias that will be used to get the certificates.
     * @return An unmodifiable view of the certificate chain, or null if none is registered.
     */
    public List<X509Certificate> getCertificateChainByAlias(@NonNull String alias) {
        if (StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("Can't use a blank alias");
        }

        List<X509Certificate> retChain = untrustedCertificatesStore.get(alias);

        if (retChain != null) {
            // The view is read-only but still reflects the stored list, so the store cannot be
            // changed through it.
            retChain = Collections.unmodifiableList(retChain);
        }

        logger.debug("getCertificateChainByAlias() - Alias: {}, Chain: {}", alias, retChain);

        return retChain;
    }

    /**
     * Validate which certificate are currently valid for a certificate chain associated to an alias.
     *
     * @param alias Alias that will be used to get the certificates to validate.
     * @return A dictionary of certificate name (common name or thumbprint) associated with the 
     * information about the validity (in a dictionary format).
     */
    public HashMap<String, HashMap<String, Boolean>> validateCertificateChain(@NonNull String alias) {
        // An unknown alias yields null here and forEach then throws NullPointerException, so
        // callers should check hasAlias first.
        List<X509Certificate> certificateChain = getCertificateChainByAlias(alias);
        HashMap<String, HashMap<String, Boolean>> dataStructure = new HashMap<>();

        certificateChain.forEach(certificate -> {
            HashMap<String, Boolean> certData = new HashMap<>();
            String subject = certUtils.getCommonNameOrThumbprint(certificate);

            try {
                certificate.checkValidity();
                logger.debug("validateCertificateChain() - certificate {} is valid", subject);
                certData.put(IN_VALIDITY_PERIOD, true);
            } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
                certData.put(IN_VALIDITY_PERIOD, false);
                logger.debug("validateCertificateChain() - certificate {} is not currently valid", subject);
            }

            // Keyed by common name or thumbprint, so two certificates with the same name collapse
            // into one entry and the later one wins.
            dataStructure.put(subject, certData);
        });

        return dataStructure;
    }

    /**
     * Get all the certificates and aliases registered in the structure.
     *
     * @return A dictionary of all the aliases registered as key (with the associated certificates as value).
     */
    public Map<String, List<X509Certificate>> getAllCertificateChains() {
        // A live read-only view: later adds and removes on the store are visible to whoever holds
        // it.
        Map<String, List<X509Certificate>> retCerts = Collections.unmodifiableMap(untrustedCertificatesStore);
        logger.debug("getAllCertificateChains() - Chains: {}", retCerts);
        return retCerts;
    }

    /**
     * Remove the certificates associated to an alias.
     *
     * @param  alias Alias of certificates to remove.
     * @return true if a certificate chain has been removed
     */
    public boolean removeCertificateChainByAlias(@NonNull String alias) {
        if (StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("Can't use a blank alias");
        }

        logger.debug("removeCertificateChainByAlias() - Received request to deleted Untrusted Agent Certificate"
                + " with alias '{}'.", alias);

        // The result is true only when the alias existed, because remove returns null for an
        // absent key.
        boolean removed = untrustedCertificatesStore.remove(alias) != null;
        
        if (removed) {
            logger.debug("removeCertificateChainByAlias() - Successfully deleted Untrusted Agent Certificate "
                    + "with alias '{}'.", alias);
        }
        
        return removed;
    }

    /**
     * Remove all the certificates and aliases registered.
     */
    public void removeAllCertificateChains() {
        logger.debug("removeAllCertificateChains() - Removing all content from unverified cache.");
        untrustedCertificatesStore.clear();
    }

    /**
     * Check if there is an entry associated to a given alias.
     *
     * @param alias Alias to check.
     *
     * @return true if an entry is found in the store for the given alias.
     */
    public boolean hasAlias(@NonNull String alias) {
        if (StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("Can't use a blank alias");
        }

        boolean result = untrustedCertificatesStore.containsKey(alias);

        logger.debug("hasAlias() - Alias: {}, Result: {}", alias, result);

        return result;
    }

    /**
     * Check if a certificate for specific alias and position exists.
     *
     * @param alias The alias of interest.
     * @param index The position of the certificate in the list for the alias.
     *
     * @return true if there is a certificate for the given coordinates (alias and list position)
     */
    public boolean hasCertificate(@NonNull String alias, int index) {
        if (StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("Can't use a blank alias");
        }

        // Zero is accepted as the first position; only negatives are rejected.
        if (index < 0) {
            throw new IllegalArgumentException("Index must be a positive integer");
        }

        boolean result = false;
        List<X509Certificate> certificates = untrustedCertificatesStore.get(alias);

        if (certificates != null) {
            // An index past the end gives false rather than an exception, for example size 2 with
            // index 2.
            result = certificates.size() > index;
        }

        logger.debug("hasCertificate() - Alias: {}, Index: {}, Result:{}", alias, index, result);

        return result;
    }

    /**
     * Check if there is no certificate registered in the store.
     *
     * @return true if the store is empty.
     */
    public boolean isEmpty() {
        boolean result = untrustedCertificatesStore.isEmpty();

        logger.debug("isEmpty() - {}", result);

        return result;
    }

    /**
     * Extract the certificates of interest from the store.
     *
     * @param alias Alias for which the certificate needs to be returned.
     * @param index List position of the certificate of interest.
     *
     * @return The certificate extracted from the store.
     */
    public X509Certificate getCertificateByAliasAndIndex(@NonNull String alias, int index) {
        // Validates alias and index up front, so the null branch below cannot be taken.
        if (!hasCertificate(alias, index)) {
            throw new IllegalArgumentException("No certificate at given coordinates");
        }

        X509Certificate cert = null;
        List<X509Certificate> certs = getCertificateChainByAlias(alias);

        if (certs != null) {
            cert = certs.get(index);
        }

        logger.debug("getCertificateByAliasAndIndex() - Alias: {}, Index: {}, Certificate: {}", alias, index, cert);

        return cert;
    }

    /**
     * Move the certificate of interest from the untrusted store to trusted store.
     *
     * @param alias Alias of the certificate that needs to be moved.
     * @param index List position of the certificate of interest.
     */
    public void moveCertToTrustStore(@NonNull String alias, int index) {
        if (!hasCertificate(alias, index)) {
            throw new IllegalArgumentException("No certificate at given coordinates");
        }

        logger.debug("moveCertToTrustStore() - Alias: {}, Index:{}", alias, index);

        X509Certificate cert = getCertificateByAliasAndIndex(alias, index);

        // The alias is compared case-insensitively, so "VxRail" also takes the separate routing
        // path.
        if (StringUtils.equalsIgnoreCase(alias, "vxrail")) {
            // The certificate stays in the untrusted store; the move only copies it into a
            // keystore.
            moveVxRailRooCertToTrustStore(cert);
        } else {
            logger.debug("moveCertToTrustStore() - Move cert to trust store: {}", cert);
            trustStoreManager.addCertificateToKeystore(cert);
        }
    }

    /**
     * Move certificate from the untrusted store to the trusted store for VXRail hosts.
     *
     * @param certificate The certificate to move.
     */
    public void moveVxRailRooCertToTrustStore(@NonNull X509Certificate certificate) {
        // CA or self-signed certificates go to the separate "vxrail" keystore.
        if (certUtils.isCertificateAuthority(certificate) || certUtils.isSelfSigned(certificate)) {
            trustStoreManager.addCertificateToKeystore("vxrail", certificate);
        } else {
            // Leaf certificates go to the default keystore.
            trustStoreManager.addCertificateToKeystore(certificate);
        }
    }

    /**
     * Remove all the certificate chains, containing a certificate with the given serial number, from the
     * untrusted store.
     *
     * @param serialNumber Serial number of the certificates to remove.
     */
    public void removeCertificateChainsBySerialNumber(@NonNull BigInteger serialNumber) {

        logger.debug("removeCertificateChainsBySerialNumber() - Serial Number: {}", serialNumber);
        // create a list of aliases with a matching serial number cert
        List<String> matchingKeys = new ArrayList<>();

        // Matching aliases are gathered first and removed afterwards, because removing inside this
        // loop would break the key set iteration with ConcurrentModificationException.
        for (String key : untrustedCertificatesStore.keySet()) {
            List<X509Certificate> val = untrustedCertificatesStore.get(key);

            Optional<X509Certificate> matchingCert = val.stream()
                    .filter(cert -> cert.getSerialNumber().equals(serialNumber))
                    .findFirst();

            if (matchingCert.isPresent()) {
                matchingKeys.add(key);
            }
        }
        logger.debug("removeCertificateChainsBySerialNumber() - Found these chains: {}", matchingKeys);

        for (String matchingKey : matchingKeys) {
            untrustedCertificatesStore.remove(matchingKey);
        }

        logger.debug("removeCertificateChainsBySerialNumber() - Remaining aliases: {}",
                untrustedCertificatesStore.keySet());
    }
}
