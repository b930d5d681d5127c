package com.meldevo.m11.components.SNMPAgent.Util;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOValueValidationEvent;
import org.snmp4j.agent.mo.MOValueValidationListener;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UnsignedInteger32;

/**
 * Typed scalar data the Appliance specific kind.
 * These operations use a gateway ApcSNMPData object to
 * actually interact with the appliance
 */
public class ApcSNMPScalar<T extends AbstractVariable> extends MOScalar<T> implements MOValueValidationListener
{
    /**
     * Scalar whose value lives in the gateway; this object only forwards gets, sets and
     * validation.
     */
    private static final Logger logger = LogManager.getLogger(ApcSNMPScalar.class);

    /**
     * Local copy of the reference back to the gateway where we do the actual interlocking for gets/sets
     */
    private ApcSNMPData gateway = null;
    
    /**
     * String to hold the user during pending set/commit.
     */
    private String user = "";
    
    /**
     * Location (ip address) of where this set is doing from
     */
    private Address sourceOfSet = null;
    
    /**
     * Normal MO constructor: OID, permissions, and default value (which never gets used here)
     * @param oid_arg
     * @param moAccess_arg
     * @param data_arg
     */
    public ApcSNMPScalar(OID oid_arg,MOAccess moAccess_arg,ApcSNMPData data_arg)
    {
        // The placeholder value is never read because getValue is overridden to query the gateway.
        super(oid_arg, moAccess_arg, (T) new UnsignedInteger32(0));
        gateway = data_arg;
        // Registering itself routes set validation through the gateway's validateValue.
        addMOValueValidationListener(this);
    }

    /**
     * Validates the values according to access defined, and the default attributes: not null, not long etc.
     * 
     * NB: This must be the default behaviour.
     */
    @Override
    public int isValueOK(SubRequest request)
    {
        // Base access and type checks run first; this override only adds logging.
        int status = super.isValueOK(request);
        
        if ( status != SnmpConstants.SNMP_ERROR_SUCCESS )
        {
            
            logger.debug("Value is not ok:"+status);
        }
        return status;
    }
    
    /**
     * Do the commit logically.
     */
    @Override
    public void commit(SubRequest request) 
    {
    	// User and source are recorded before super.commit, which calls setValue, so they are in
    	// place when the gateway is called.
    	logger.debug("commit:"+request);
    	// Save the user name away in a buffer
        user = new String(request.getRequest().getSecurityName().getValue(), StandardCharsets.UTF_8);
        
        // Link to the actual CommandResponderEvent if we can
        if ( request.getRequest().getSource() instanceof CommandResponderEvent )
        {
            // Only a CommandResponderEvent yields a peer address; otherwise the previous source is
            // kept.
            sourceOfSet =( (CommandResponderEvent)request.getRequest().getSource()).getPeerAddress(); 
        }
        else
        {
            logger.error("commit: different sort of source "+request.getRequest().getSource().getClass());
        }
        super.commit(request);
    }

    /**
     * Get the current value from the Gateway.
     */
    @SuppressWarnings("unchecked")
    public T getValue()
    {
        logger.trace("getValue:"+this.getID());
        // Unchecked cast: the gateway must return the variable type this scalar was declared with.
        return (T)gateway.getValue(this.getID());
    }

    /**
     * Set the new value if the gateway accepts it. The gateway will do the actual thing according to its own status: OK,
     * commitFailed, resourceUnavailable.
     */
    public int setValue(T newValue) 
    {
    	logger.debug("setValue");
    	
        // Stays empty if no commit has supplied a source address.
        String prettySource = "";
        if ( sourceOfSet != null )
        {
            logger.debug("set request from:"+user+"from "+sourceOfSet);
            prettySource = sourceOfSet.toString();
            // Drops the port so the gateway receives only the host part.
            int index = prettySource.indexOf("/");
            if ( index != -1 ) // Search for the slash that comes before port
            {
                prettySource = prettySource.substring(0,index);
            }
        }
        
        // accept and get the response
        int result = gateway.setValue(this.getID(), newValue,user,prettySource);
        
        // Go upstream with the answer
        return result;
    }
    
    /**
     * Do the validation of this value according to its type.
     */
    public void validate(MOValueValidationEvent event) {
    	logger.debug("validate");
        // Only a failure status is written; success leaves any earlier status untouched.
        int result = gateway.validateValue(this.getID(), event.getNewValue());
        if ( result!=SnmpConstants.SNMP_ERROR_SUCCESS )
        {
            event.setValidationStatus( result );
        }
    }

}
