package com.meldevo.m11.components.SNMPAgent.Util;

import com.meldevo.m11.components.SNMPAgent.Translators.ISNMPTranslator;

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
 * This class provides a set of scalar values that will be supported by the
 * SNMP interface.
 * 
 * NOTE: The value of this Scalar is obtained, validated and set through the
 * translator that is provided.
 * 
 * @param <T> The AbstractVariable date type for the actual variable data.
 *            (e.g. UnsignedInteger32 etc)
 */

public class ApcSNMPScalar<T extends AbstractVariable>
        extends MOScalar<T>
        implements MOValueValidationListener

{
    /**
     * This allows us to provide log entries
     */
    private static final Logger logger = LogManager.getLogger(ApcSNMPScalar.class);
    /**
     * The name of the user who is requesting the set on the MIB value
     */
    private String user = "";
    /**
     * The IP address that is requesting for the set on the MIB value  
     */
    private Address sourceOfSet = null;
    /**
     * Points to the translator used by this MIB entry.
     */
    private ISNMPTranslator translator = null;
 
    /**
     * This creates the Scalar. It registers itself for callbacks from the SNMP
     * engine whenever a set value needs to be validated.
     * 
     * @param oidName the OID for this particular scalar entry. 
     * @param subRequest the access rights for this particular Scalar 
     * @param hdlr The translator class that is used by this Scalar  
     */
    
    public ApcSNMPScalar(OID oidName, MOAccess subRequest, ISNMPTranslator hdlr) {
        // The initial UnsignedInteger32 value is only a placeholder. Reads and writes all go
        // through the translator.
        super(oidName, subRequest, (T) new UnsignedInteger32(0) );
        this.addMOValueValidationListener(this);
        this.translator = hdlr;
        
        // With a null translator, reads return null and writes are dropped.
        if( null != translator ) {
            this.translator.setOid(oidName);
		    if (subRequest.isAccessibleForRead()) {
		        this.translator.setReadSupported(true);
           }
           if  (subRequest.isAccessibleForWrite()) {
		    this.translator.setWriteSupported(true);
           }

        }
    }
	
     @Override
     public int isValueOK(SubRequest subRequest) {
        int retVal =  super.isValueOK(subRequest);
	if (retVal!=0){
            logger.debug("Value is not ok: {}", retVal);
        }
	return retVal;
     }

     
    @Override
    /**
     * Invoked when the set-request has been successfully validated.
     * This saves who caused the set request so that when we finally apply
     * the update we can log all relevant details.
     */
    
   public void commit(SubRequest subRequest) {
      // The requester is saved here, before super.commit calls setValue, so the update can be
      // logged with who made it. The state lives in the instance, so overlapping sets may
      // overwrite each other.
      logger.debug("commit:{}", subRequest);

      /**************************************************************
       * record who setup the tranaction
       **************************************************************
       */
      user = new String(subRequest.getRequest().getSecurityName()
              .getValue(), StandardCharsets.UTF_8);
      // When the source is not a command responder event, the previous sourceOfSet is kept.
      if (subRequest.getRequest().getSource() instanceof CommandResponderEvent) {
          sourceOfSet = ((CommandResponderEvent) subRequest.getRequest().getSource())
                  .getPeerAddress();
      } else {
          logger.error("commit: different sort of source {}", 
                  subRequest.getRequest().getSource().getClass());
      }
      super.commit(subRequest);
	
   }

    
    /**
     * Basic getter method for the actual value.
     * @return the current value for this scalar. However it is obtained
     * through the translator that allows it to be reported via SNMP 
     */
    @Override
    public T getValue() {
       logger.trace("getValue: {}", getID());
        AbstractVariable av = null;
        if( null != this.translator ) {
            av = translator.getValueTemplateMethod();
        }

        logger.trace("result: {}", av);
        return (T) av;
    }


    /**
     * Set the value for this scalar. The SNMP engine has validated that
     * we can successfully update the value. So we forward the actual update
     * strategy to the translator code. The return code is always 
     * one, whatever the translator does with the value.
     * 
     * @param newValue - The MIB value which is to be changed
     * @return - always 1
     */
    
    
    @Override
    public int setValue( T newValue ) {
       logger.debug("setValue" );
    	int nRet = 1;
    	String source = "";
       if( sourceOfSet != null ) {
          logger.debug("set request from: {} from {}", user, sourceOfSet);
          source = sourceOfSet.toString();
          // Only the IP part of the address, before the slash, is passed on, the same way as in
          // the authentication failure log.
          int slash = this.sourceOfSet.toString().indexOf("/");
          if(-1 != slash) {
             source = sourceOfSet.toString().substring(0, slash);
          }          	
       }
        
       if( null != this.translator ) {
          translator.setValueTemplateMethod(newValue, getID(), user, source);
       }
       return(nRet);
    }

    /**
     * Validates a new value through the translator and reports a non-zero
     * status back to the SNMP engine.
     * 
     * @param moValueValidationEvent the event carrying the new value
     */
    

  @Override
  public void validate(MOValueValidationEvent moValueValidationEvent) {
     logger.debug( "validate" );
     int status = SnmpConstants.SNMP_ERROR_SUCCESS;

     if( null != this.translator ) {
         status = translator.validateValueTemplateMethod(moValueValidationEvent.getNewValue());
	  }
	  // Only a non-zero status from the translator is recorded, so success leaves any earlier
	  // status unchanged.
	  if( status != 0 ) {
		moValueValidationEvent.setValidationStatus(status);
	  }
    }
}
