package com.meldevo.m11.components.autoupdate;

import com.meldevo.pcns.configservice.validation.AbstractConfigurationEntryValidator;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a custom validator to validate if an String entry
 * is an valid value for the auto update interval.
 *
 */
public class UpdateIntervalValidator extends AbstractConfigurationEntryValidator<String> {

    private static final Logger logger = LogManager.getLogger(UpdateIntervalValidator.class);

    /**
     * Default Constructor
     */
    public UpdateIntervalValidator() {
    }

	/**
     * Constructor which can be set to return the default value if
     * the validation fails.
     *
     * @param aDefaultValue the default value.
     */
    public UpdateIntervalValidator(String aDefaultValue) {
        super(aDefaultValue);
    }

   /**
    * The update interval may either be expressed as number of days between checks for
    * new updates (1 to 365) or as seconds between checks (1 to 2147483647, with 's' suffix).
    *
    * An IntRangeSetValidator is used for each case.
    */
	@Override
	public boolean isValid(String updateCheckInterval) {
		boolean isValid, isSeconds;
		int intCheckInterval;

		// A null or empty entry is rejected before parsing.
		if (updateCheckInterval == null || updateCheckInterval.length() == 0) {
			isValid = false;
		} else {
			// Only a trailing 's' selects seconds mode; without it the number is read as days.
			isSeconds = updateCheckInterval.endsWith("s"); // specified in seconds?

			if (isSeconds) {
				try {
					// Every 's' in the string is removed, not just the suffix, so "1s0s" parses as
					// 10 seconds; a leading sign is accepted by parseInt, and a negative value is
					// then rejected by the range check.
					intCheckInterval = Integer.parseInt(updateCheckInterval.replace("s", ""));
					IntRangeSetValidator secValidator = new IntRangeSetValidator();
					// Any positive int is accepted as seconds, e.g. "86400s" is one day.
					secValidator.add(1,Integer.MAX_VALUE);
					isValid = secValidator.isValid(intCheckInterval);
				} catch (NumberFormatException e) {
					// A parse failure, including a value above Integer.MAX_VALUE, is logged and
					// treated as invalid rather than thrown.
					logger.warn(e);
					isValid = false;
				}
			} else {
				try {
					intCheckInterval = Integer.parseInt(updateCheckInterval);
					IntRangeSetValidator daysValidator = new IntRangeSetValidator();
					// Days must be 1 to 365; "0" and "366" are rejected.
					daysValidator.add(1,365);
					isValid = daysValidator.isValid(intCheckInterval);
				} catch (NumberFormatException e) {
					logger.warn(e);
					isValid = false;
				}
			}
		}

		return isValid;

	}

}
