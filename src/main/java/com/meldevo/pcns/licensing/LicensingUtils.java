/*
 * Supplies licensing helpers that read and write the licensed node count in the Licensing INI
 * section and validate quantities, activation IDs and LLS address and port. They also build the
 * LLS URL, decide whether the product runs in a licensed tier and produce a device ID. Quantities
 * from the INI or from a request parameter are parsed, checked against a range validator built on
 * first use, and replaced by 1 when invalid. An invalid INI value is also reported to
 * ApplicationErrorHandler and removed. The public string constants are message keys for licensing
 * events and errors.
 */
package com.meldevo.pcns.licensing;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.LicensingConfigurationManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.InetAddressValidator;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.RegexValidator;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;

import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.UriComponentsBuilder;

public class LicensingUtils implements ILicensingUtils {
    private static Logger logger = LogManager.getLogger(LicensingUtils.class);

    @Setter
    @NonNull
    private ConfigurationManager config;

    @Setter
    @NonNull
    private AuthHelper authHelper;

    @Setter
    @NonNull
    private Utils webServerUtils;

    @Setter
    @NonNull
    private VirtualConfigurationManager virtualConfigManager;

    @Setter
    @NonNull
    private LicensingConfigurationManager licensingConfigManager;

    @Setter
    @NonNull
    private ApplicationErrorHandler applicationErrorHandler;

    private static final int DEFAULT_QUANTITY = 1;

    /**
     * QUANTITY_LOWER_LIMIT and QUANTITY_UPPER_LIMIT give the bounds, 1 and 500000, of the single
     * range added to the quantity validator.
     */
    @Getter
    private static final int QUANTITY_LOWER_LIMIT = 1;

    @Getter
	private static final int QUANTITY_UPPER_LIMIT = 500000;

    /**
     * Left null here and built on first use by getQuantityValidator.
     */
    private IntRangeSetValidator quantityValidator = null;

    @Getter
    private final String activationIdRegex = "^ACT-(?:[A-HJ-NP-Z2-9]{4}-){3}[A-HJ-NP-Z2-9]{4}$";

    @Getter
    private RegexValidator activationIdValidator = new RegexValidator(activationIdRegex);

    /**
     * Matches a value made up only of asterisks.
     */
    @Getter
    private String placeholderPasswordRegex = "^[*]*$";

    public static final String LICENSE_ACTIVATED_EVENT = "Licensing.Events.Activated";
    public static final String LICENSE_RETURNED_EVENT = "Licensing.Events.Returned";
    public static final String GRACE_PERIOD_DAYS_REMAINING = "Licensing.DaysRemainingInGracePeriod";
    public static final String EXPIRATION_PERIOD_DAYS_REMAINING = "Licensing.DaysRemainingTillExpiration";

    public static final String LICENSE_EXPIRED_EVENT = "Licensing.ExpiredMessage";
    public static final String QUANTITY_EXCEEDED = "Licensing.Exceptions.QuantityExceeded";
    public static final String UNABLE_CONNECT_CLS_EVENT = "Licensing.Exceptions.UnableConnectCls";
    public static final String UNABLE_CONNECT_LLS_EVENT = "Licensing.Exceptions.UnableConnectLls";
    public static final String INVALID_ACTIVATION_ID_MSG = "Licensing.Exceptions.InvalidActivationID";
    public static final String GENERAL_ERROR_MSG = "Licensing.Exceptions.GeneralError";
    public static final String EXPIRED_ERROR_MSG = "Licensing.Exceptions.Expired";

    public static final String LICENSE_UPDATED_EVENT = "Licensing.LicenseUpdated";
    public static final String RESPONSE_INVALID = "Licensing.Exceptions.InvalidResponse";
    public static final String LICENSE_QUANTITY_UPDATED_EVENT = "Licensing.Events.QuantityUpdated";
    public static final String NO_LICENSES_ON_LLS = "Licensing.Exceptions.NoLicensesOnLLS";
    public static final String LICENSES_ON_LLS_REMOVED = "Licensing.LLSLicensesRemoved";

    public static final String TRIAL_LICENSE_ACTIVATED_EVENT = "Licensing.Events.TrialActivated";
    public static final String TRIAL_LICENSE_DAYS_REMAINING_EVENT = "Licensing.Events.TrialDaysRemaining";
    public static final String TRIAL_LICENSE_EXPIRED_EVENT = "Licensing.Events.TrialExpired";

    @Override
    public int getQuantityFromIni() {
        logger.debug("getQuantityFromIni() - start");
        // The default of 1 is returned when the key is missing, unreadable or out of range.
        int quantity = DEFAULT_QUANTITY;

        if (config.containsKey("Licensing", "licensedNodeCount")) {
            logger.debug("getQuantityFromIni() - node count value found in INI, validating if it is a valid quantity.");
            try {
                // A failure in getInt lands in the catch below and is handled like an out-of-range
                // value.
                int intValue = config.getInt("Licensing", "licensedNodeCount");
                if (getQuantityValidator().isValid(intValue)) {
                    quantity = intValue;
                } else {
                    logger.error("getQuantityFromIni() - no correct quantity found, set to default");
                    // For example, 600000 fails the range check, so the error is registered, the
                    // key is removed and 1 is returned.
                    handleInvalidNodeCount();
                }
            } catch (Exception e) {
                logger.error("getQuantityFromIni() - failed to retrieve value from INI, error: {}", e);
                handleInvalidNodeCount();
            }
        }

        logger.debug("getQuantityFromIni() - end, returning node count {}", quantity);
        return quantity;
    }

    private void handleInvalidNodeCount() {
        logger.trace("handleInvalidNodeCount() - start");
        // Records an invalid.value error naming the section and key, then removes the key so later
        // calls return the default without reporting again.
        applicationErrorHandler.put("invalid.value", new Object[] { "Licensing", "licensedNodeCount" });
        config.clearProperty("Licensing", "licensedNodeCount");
        logger.trace("handleInvalidNodeCount() - end");
    }

    @Override
    public IntRangeSetValidator getQuantityValidator() {
        // Created once and reused; the one range it holds runs from QUANTITY_LOWER_LIMIT to
        // QUANTITY_UPPER_LIMIT.
        if (quantityValidator == null) {
            logger.debug("getQuantityValidator() - no validator set, creating and settings range with limits");
            quantityValidator = new IntRangeSetValidator();
            quantityValidator.add(QUANTITY_LOWER_LIMIT, QUANTITY_UPPER_LIMIT);
        }
        return quantityValidator;
    }

    @Override
    public int getQuantityFromParameter(String value) {
        logger.debug("getQuantityFromParameter() - start");
        int quantity = DEFAULT_QUANTITY;
        try {
            // Integer.parseInt throws NumberFormatException for null, non-numeric or
            // int-overflowing text such as "abc" or "3000000000", which leaves quantity at 1.
            quantity = Integer.parseInt(value);
            // Parsed value must be within set limits, otherwise return default value
            if (!getQuantityValidator().isValid(quantity)) {
                logger.error("getQuantityFromParameter() - invalid value, setting default value {}", DEFAULT_QUANTITY);
                quantity = DEFAULT_QUANTITY;
            }
        } catch (NumberFormatException e) {
            logger.error("getQuantityFromParameter() - parsing value failed, error: {}, quantity set to {}", e,
                    quantity);
        }
        logger.debug("getQuantityFromParameter() - end, returning {}", quantity);
        return quantity;
    }

    @Override
    public void setQuantityIni(int quantity) {
        logger.debug("setQuantityIni() - start, quantity: {}", quantity);

        // Only an existing key is overwritten; without the key the INI stays unchanged and the
        // quantity is dropped.
        if (config.containsKey("Licensing", "licensedNodeCount")) {
            logger.debug("setQuantityIni() - node count value found in INI, setting to new quantity {}", quantity);
            config.setProperty("Licensing", "licensedNodeCount", quantity);
        } else {
            logger.debug("setQuantityIni() - node count value not found in INI, not setting quantity");
        }
    }

    @Override
    public String getDeviceId() {
        logger.debug("getDeviceId() - start");
        String deviceId = null;
        try {
            // An IllegalStateException from storage is handled the same as an absent ID.
            deviceId = authHelper.getLicensingDeviceId();
        } catch (IllegalStateException e) {
            logger.debug("getDeviceId() - unable to retrieve device ID from permanent storage");
        }
        if (StringUtils.isBlank(deviceId)) {
            logger.debug("getDeviceId() - no device ID found in permanent storage, creating new one");
            // This method does not store the generated UUID, so while storage holds none, each
            // call returns a different ID.
            deviceId = UUID.randomUUID().toString();
        }

        logger.info("getDeviceId() - end, returning device ID {}", deviceId);
        return deviceId;
    }

    @Override
    public boolean isLicensedTier() {
        // Requires webServerUtils.isJapanese() to be false and at least one of the three
        // virtualConfigManager platform checks to be true.
        return !webServerUtils.isJapanese()
                && (virtualConfigManager.isNutanixAHV() || virtualConfigManager.isHyperV() || virtualConfigManager.isManagedESXi());
    }

    @Override
    public String getLLSURL(boolean includeRequestPath) {
        String url = null;

        String llsProtocol = licensingConfigManager.getLLSProtocol();
        String llsAddress = licensingConfigManager.getLLSAddress();
        // The port is turned into text for UriComponentsBuilder.port(String).
        String llsPort = Integer.toString(licensingConfigManager.getLLSPort());

        // A null address gives a null URL; protocol and port are not checked here.
        if (llsAddress != null) {
            url = UriComponentsBuilder.newInstance().scheme(llsProtocol).host(llsAddress).port(llsPort)
                    .replacePath(includeRequestPath ? "/request" : null).toUriString();
        }

        logger.debug("getLLSURL() - URL: {}", url);
        return url;
    }

    @Override
    public boolean isLlsDetailsValid(String address, String port) {
        if (!new InetAddressValidator().isValid(address)) {
            logger.debug("validateLlsRequest() - LLS Address is invalid");
            return false;
        }

        // NumberUtils.isCreatable rejects null or blank text but accepts any Java number literal
        // such as 8080, 1.5 or 0x1F, and no port range is checked here.
        if (!NumberUtils.isCreatable(port)) {
            return false;
        }

        return true;
    }

}
