/*
 * Accepts a configuration value as valid only when java.net.URL can parse it.
 */
package com.meldevo.pcns.configservice.validation;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validator for url specification.
 */
public class URLValidator extends AbstractConfigurationEntryValidator<String> {
	
	private static final Logger logger = LogManager.getLogger(URLValidator.class);

    public URLValidator() {
        super();
    }

    public URLValidator(String defaultValue) {
        super(defaultValue);
    }

    @Override
    public boolean isValid(String value) {
    	
        boolean valid = false;
        try {
			new URL(value);
			valid = true;
		} catch (MalformedURLException e) {
			valid = false;
		}
        
        return valid;
    }

}
