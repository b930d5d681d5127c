/*
 * Chooses the license provider that matches the configured activation method. Each call builds
 * fresh provider instances from the injected collaborators, one kind at a time, and returns the
 * first whose isSelectedProvider is true, in the order trial, local licensing server, offline,
 * cloud server. Collaborators are supplied through the Lombok setters, which reject null because
 * the fields are @NonNull; a field never set stays null and is passed on to the providers as it
 * is.
 */
package com.meldevo.pcns.licensing;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.analytics.AnalyticsService;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ProductVersion;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.licensing.provider.LicenseProvider;
import com.meldevo.pcns.licensing.provider.LicenseProviderCloudLicensingServer;
import com.meldevo.pcns.licensing.provider.LicenseProviderLocalLicensingServer;
import com.meldevo.pcns.licensing.provider.LicenseProviderOfflineActivation;
import com.meldevo.pcns.licensing.provider.TrialLicenseProvider;
import com.meldevo.pcns.trustmanagement.TrustStoreManager;

import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Setter
public class LicenseProviderFactory {
    private static final Logger logger = LogManager.getLogger(LicenseProviderFactory.class);
    @NonNull private ILicensingConfigManager licensingConfigManager;
    @NonNull private AuthHelper authHelper;
    @NonNull private ProductVersion productVersion;
    @NonNull private ApplicationErrorHandler errorHandler;
    @NonNull private Utils webServerUtils;
    @NonNull private ILicensingUtils licensingUtils;
    @NonNull private ILicensingManager licensingManager;
    @NonNull private TrustStoreManager trustStoreManager;
    @NonNull private AnalyticsService analyticsService;

    public LicenseProvider getLicenseProvider() {
        logger.debug("getLicenseProvider() - start()");
        String activationMethod = null;
        LicenseProvider provider = null;

        // Trial is checked first, so when it reports itself selected no other provider is built;
        // if several report selection, the earliest in this order wins.
        provider = new TrialLicenseProvider(
                licensingConfigManager,
                authHelper,
                productVersion,
                errorHandler,
                webServerUtils,
                licensingUtils,
                licensingManager,
                analyticsService);
        if (provider.isSelectedProvider()){ 
            logger.debug("getLicenseProvider() - return trial license provider");
            return provider;
        }
        // Only this provider receives the trust store manager; the other three are built without
        // it.
        provider = new LicenseProviderLocalLicensingServer(
                licensingConfigManager,
                authHelper, 
                productVersion, 
                errorHandler, 
                webServerUtils, 
                licensingUtils, 
                licensingManager, 
                trustStoreManager,
                analyticsService);
        if (provider.isSelectedProvider()){ 
            logger.debug("getLicenseProvider() - return LLS");
            return provider;
        }
        provider = new LicenseProviderOfflineActivation(
                licensingConfigManager,
                authHelper,
                productVersion,
                errorHandler,
                webServerUtils,
                licensingUtils,
                licensingManager,
                analyticsService);
        if (provider.isSelectedProvider()){ 
            logger.debug("getLicenseProvider() - return offlineProvider");
            return provider; 
        }

        // Checked last; nothing is cached, so every call rebuilds each provider it tries.
        provider = new LicenseProviderCloudLicensingServer(
                licensingConfigManager,
                authHelper, 
                productVersion, 
                errorHandler, 
                webServerUtils, 
                licensingUtils,
                licensingManager,
                analyticsService);
        if (provider.isSelectedProvider()){ 
            logger.debug("getLicenseProvider() - return CLS");
            return provider;
        }
        // Reached when no provider reports itself selected, so callers have to handle a null
        // result.
        return null;
    }
}
