/*
 * Accepts a string when its upper-cased form is in the set of allowed values, so matching ignores
 * case. Null is accepted only when the constructor's default was null.
 */
package com.meldevo.pcns.configservice.validation;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class wraps the validation logic for a String value.
 */
public class StringSetValidator extends AbstractConfigurationEntryValidator<String> {

    private static final Logger logger = LogManager.getLogger(StringSetValidator.class);

    /** Set of acceptable values */
    private Set<String> validValues;

    public StringSetValidator() {
        super();
        validValues = new HashSet<>();
    }

    public StringSetValidator(String defaultValue) {
        super(defaultValue);
        logger.debug("New StringSetValidator with default: " + defaultValue);
        this.validValues = new HashSet<>();
        if (defaultValue != null) {
            // Stored upper-cased so that a default of "yes" also matches "Yes" or "YES".
            this.validValues.add(defaultValue.toUpperCase());
        } else {
            // HashSet allows a null element, so isValid(null) returns true for this validator.
            this.validValues.add(null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValid(String input) {
        boolean valid = false;

        if (input == null) {
            valid = validValues.contains(null);
        } else {
            valid = validValues.contains(input.toUpperCase());
        }
        return valid;
    }

    /** Adds a valid value, compared case-insensitively. */
    public boolean add(String option) {
        logger.debug("Adding valid value: " + option);
        // Returns false if the upper-cased form is already present, for example "on" after "ON". A
        // null option throws here.
        return this.validValues.add(option.toUpperCase());
    }
}
