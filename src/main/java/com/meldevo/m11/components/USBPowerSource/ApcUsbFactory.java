package com.meldevo.m11.components.USBPowerSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton Factory instance for IApcUsb. Provides an override allowing tests to replace
 * which implementation is used.
 */
public enum ApcUsbFactory
{

    INSTANCE;
    /**
     * Use of F/W logger API.
     */
    private final Logger theLogger = LogManager.getLogger( ApcUsbFactory.class );

    IApcUsb theApcUsb;

    /**
     * Returns the IApcUsb set with setApcUsb(IApcUsb anApcUsb), or a new
     * default ApcUsb if none was set.
     */

    public IApcUsb getApcUsb(){
    	theLogger.debug("getApcUsb()");
    	// With no override set, each call returns a new ApcUsb whose device list starts empty.
    	if(theApcUsb == null){   		
    		return new ApcUsb();
    	}
    	else{
    		return theApcUsb;
    	}    	
    }

    /**
     * Set the ApcUsb to a concrete IApcUsb implementation. Putting null into
     * this function sets it back to the default implementation.
     * @param anApcUsb The IApcUsb to use for interactions. 
     */

    public void setApcUsb(IApcUsb anApcUsb){
    	
    	theLogger.debug( "setApcUsb() - Overwriting ApcUsb: " +theApcUsb);
    	// Null restores the default, since getApcUsb treats null as unset.
    	theApcUsb = anApcUsb;		    	
    }
}
