/*
 * Accepts a string only when it matches a regular expression that is compiled once, at
 * construction, and can also carry a default value.
 */
package com.meldevo.pcns.configservice.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegexValidator extends AbstractConfigurationEntryValidator<String> {
	private final static Logger logger = LogManager.getLogger(RegexValidator.class);
	private Pattern p;
	public RegexValidator(String validString) {
		p = Pattern.compile(validString);
	}
	public
	RegexValidator(String defaultValue, String validString) {
		super(defaultValue);
		p = Pattern.compile(validString);
	}
	@Override
	public boolean isValid(String value) {
		boolean retval = false;
		// Null is rejected here, because Pattern.matcher would throw on null.
		if (value == null) {
			return retval;
		}
		Matcher m = p.matcher(value);
		// matches() needs the whole string to fit, so the pattern \d+ rejects "12a".
		retval = m.matches();
		return retval;
	}
}
