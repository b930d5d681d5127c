package com.meldevo.pcns.snmp.utils;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOValueValidationEvent;
import org.snmp4j.agent.mo.MOValueValidationListener;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UnsignedInteger32;

/**
 * Class represents an SNMP scalar object managed by the ApcSNMPData gateway
 */
public class ApcSNMPScalar<T extends Variable> extends MOScalar<T> implements MOValueValidationListener {

	private static final Logger logger = LogManager.getLogger(ApcSNMPScalar.class);
	
	private ApcSNMPData gateway;
	
	private String user = ""; // username of last user to set this variable 
	private Address sourceOfSet = null;
	
	/**
	 * @param oid
	 * @param access
	 * @param gateway
	 */
	public ApcSNMPScalar(OID oid, MOAccess access, ApcSNMPData gateway) {
		// The initial value is only a placeholder, since getValue always reads the current value
		// from the gateway.
		super(oid, access,  (T) new UnsignedInteger32(0));
		this.gateway = gateway;
		
		// Registers itself so every SET is checked by the gateway through validate before commit.
		addMOValueValidationListener(this);
	}
		
	@Override
	public int isValueOK(SubRequest request){
		int rc = super.isValueOK(request);
		if (rc != 0){
			logger.info("Value is not ok:" + rc);
		}
		return rc;
	}

	@Override
	public void commit(SubRequest request) {
		logger.debug("commit:" + request);
		// Records who made the SET so setValue can pass the user name on to the gateway; commit
		// runs before super.commit, which calls setValue.
		this.user = new String(request.getRequest().getSecurityName().getValue(), StandardCharsets.UTF_8);
		if (request.getRequest().getSource() instanceof CommandResponderEvent){
			// Only a CommandResponderEvent carries the peer address; for other sources sourceOfSet
			// keeps its previous value.
			this.sourceOfSet = ((CommandResponderEvent)(request.getRequest().getSource())).getPeerAddress();
		}
		else
			logger.error("commit: different sort of source " + request.getRequest().getSource().getClass());

		super.commit(request);
	}
	
	/* return the current value for this object ID as provided by the gateway */
	@SuppressWarnings("unchecked")
	@Override
	public T getValue() {
		logger.trace("getValue:"+this.getID());
		return (T) gateway.getValue(this.getID());
	}

	/* set the value of a variable and communicate this back to the gateway */
	@Override
	public int setValue(T value){
		logger.debug("setValue");
		// The ip stays empty when no peer address has been recorded yet.
		String ip = "";
		if (sourceOfSet != null){
			logger.info("set request from:"+ user +"from "+ sourceOfSet);
			ip = sourceOfSet.toString();
			int position = ip.indexOf("/");
			if (position != -1){
				ip = ip.substring(0, position);
			}
		}
		return gateway.setValue(this.getID(), (AbstractVariable) value, user, ip);
	}

	/* Assigned as a wrapper around the gateway validateValue method */
	public void validate(MOValueValidationEvent event) {
		logger.debug("validate");
		int validate = gateway.validateValue(this.getID(), event.getNewValue());
		// A zero result leaves the validation status unchanged, so only gateway errors are
		// reported.
		if (validate != 0)
			event.setValidationStatus(validate);
	}
}
