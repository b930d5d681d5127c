package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpString;
import Snmp.SnmpVar;

import com.meldevo.m11.arch.event.Event;

/**
*	Generates text for variable in a trap PDU
*/
class MessageText implements ITrapArgumentGenerator{
	public static MessageText generator = new MessageText();
	
	/**
	 * Always returns exactly one variable; any failure while formatting yields an empty string
	 * rather than an exception.
	 */
	public SnmpVar[] generate(Event anEvent){
		SnmpVar[] results = new SnmpVar[1];
		try{
			results[0] = new SnmpString(anEvent.getFormatter().format(anEvent));
		}catch(Exception e){
			// Fall back to an empty message text
			results[0] = new SnmpString("");
		}
		return results;
	}
}
