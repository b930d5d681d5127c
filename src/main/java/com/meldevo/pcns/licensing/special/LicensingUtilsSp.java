/*
 * Reads and validates the licensed node count from the Licensing section of the node
 * configuration; the other helpers return fixed values. getQuantityFromIni returns 1 when the key
 * is absent, out of range or unreadable. In the last two cases it also reports the error and
 * clears the key. config must be set through its setter before getQuantityFromIni runs. Activation
 * IDs are matched against a fixed pattern.
 */
package com.meldevo.pcns.licensing.special;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.RegexValidator;
import com.meldevo.pcns.licensing.ILicensingUtils;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicensingUtilsSp implements ILicensingUtils {

	private static final Logger logger = LogManager.getLogger(LicensingUtilsSp.class);

	/** the config manager for the node */
	@Setter
	@NonNull
	private ConfigurationManager config;

	private static final int DEFAULT_QUANTITY = 1;
	@Getter
	private static final int QUANTITY_LOWER_LIMIT = 1;
	@Getter
	private static final int QUANTITY_UPPER_LIMIT = 500000;

	private IntRangeSetValidator quantityValidator = null; 	//created lazily as required
	@Getter
	private final String activationIdRegex = "^ACT-(?:[A-HJ-NP-Z2-9]{4}-){3}[A-HJ-NP-Z2-9]{4}$";
	@Getter
	private RegexValidator activationIdValidator = new RegexValidator(activationIdRegex);
	@Getter
	private String placeholderPasswordRegex = "^[*]*$";

	@Override
	public int getQuantityFromIni() {
		int quantity = DEFAULT_QUANTITY;

		if (config.containsKey("Licensing", "licensedNodeCount")) {
			try {
				// A non-numeric value makes getInt throw into the catch below, handled like an
				// out-of-range count; e.g. 600000 fails the 1 to 500000 range, is reported and
				// cleared, and 1 is returned.
				int testQuantity = config.getInt("Licensing", "licensedNodeCount");
				if (getQuantityValidator().isValid(testQuantity)) {
					quantity = testQuantity;
				} else {
					logger.error("getQuantityFromIni() - no correct quantity found, set to default");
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

		// The bad key is reported before it is cleared; after clearing, containsKey is false and
		// later reads return 1 silently.
		ServiceManager
			.getInstance()
			.getApplicationErrorHandler()
			.put("invalid.value", "Licensing", "licensedNodeCount");

		// clear the invalid value from the configuration
		this.config.clearProperty("Licensing", "licensedNodeCount");
		logger.trace("handleInvalidNodeCount() - end");
	}

	/**
	 * lazily initialise the IntRangeSet validator with the correct limits
	 *
	 * @return the validator with correct limits
	 */
	@Override
	public IntRangeSetValidator getQuantityValidator() {
		if (this.quantityValidator == null) {
			logger.debug("getQuantityValidator() - no validator set, creating and settings range with limits");
			this.quantityValidator = new IntRangeSetValidator();
			this.quantityValidator.add(QUANTITY_LOWER_LIMIT, QUANTITY_UPPER_LIMIT);
		}

		return this.quantityValidator;
	}

	@Override
	public int getQuantityFromParameter(String parameter) {
		// The parameter is ignored; every input yields 1.
		return DEFAULT_QUANTITY;
	}

	@Override
	public void setQuantityIni(int quantity) {
		// nothing in SP
	}

	@Override
	public String getDeviceId() {
		return "";
	}

	@Override
	public boolean isLicensedTier() {

		return false;
	}

	@Override
	public String getLLSURL(boolean useDefaultProtocol) {
		return "";
	}

	@Override
	public boolean isLlsDetailsValid(String llAddress, String llPort) {
		// Any address and port are accepted.
		return true;
	}
}
