package com.meldevo.pcns.snmp;

import com.meldevo.pcns.configservice.validation.UserFilePathValidator;

import org.apache.commons.lang3.StringUtils;
import org.snmp4j.agent.mo.MOValueValidationEvent;
import org.snmp4j.agent.mo.MOValueValidationListener;
import org.snmp4j.smi.OctetString;

/**
 * The Class FilenameValidator.
 */
class FilenameValidator implements MOValueValidationListener {
    
	/**
	 * Rejects blank or invalid file paths.
	 *
	 * @param event
	 *            the validation event
	 */
	public void validate(MOValueValidationEvent event) {
		// The new value is assumed to be an OctetString; any other type throws ClassCastException
		// here.
		String path = ((OctetString) event.getNewValue()).toString();
		UserFilePathValidator pathValidator = new UserFilePathValidator();
		// Blank paths are rejected before the validator runs; the second argument is passed as
		// true.
		if (StringUtils.isBlank(path) || !pathValidator.isValid(path, true)) {
			// 3 = badValue
			event.setValidationStatus(3);
		}
	}
}
