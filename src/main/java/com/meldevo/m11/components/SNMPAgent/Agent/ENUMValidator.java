/*
 * Rejects an SNMP set when the new Integer32 value lies outside the inclusive min to max range by
 * marking the event with a bad-value error; values in range pass untouched.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import org.snmp4j.agent.mo.MOValueValidationEvent;
import org.snmp4j.agent.mo.MOValueValidationListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;

class ENUMValidator implements MOValueValidationListener {

	int min;
	int max;
	
	public ENUMValidator(int min, int max) {
		this.min = min;
		this.max = max;
	}
	
	@Override
	public void validate(MOValueValidationEvent event) {
		Integer currVal = ((Integer32)event.getNewValue()).getValue();

		if (currVal < min || currVal > max) {
			event.setValidationStatus(SnmpConstants.SNMP_ERROR_BAD_VALUE);
		}
	}

}
