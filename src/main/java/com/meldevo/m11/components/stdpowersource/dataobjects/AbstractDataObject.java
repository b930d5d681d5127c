package com.meldevo.m11.components.stdpowersource.dataobjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.IDataObject;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;

import org.apache.log4j.Logger;

/**
 * Base for data objects that read values from a shared DataStore. Subclasses rely on the link
 * checks here before reading UPS values.
 */
public abstract class AbstractDataObject implements IDataObject {
    
    private static Logger logger = Logger.getLogger( AbstractDataObject.class );
    private DataStore dataStore;

    public AbstractDataObject( DataStore store ) {
        dataStore = store;
    }
    
    /**
     * A null store is ignored, so once set the store can be replaced but never cleared through
     * this method.
     */
    public void setDataStore( DataStore store ){
        if( null != store )
            dataStore = store;
    }
    
    public DataStore getDataStore(){
        return dataStore;
    }
    
    /**
     * Determines if the communications link between the data store and the UPS is established.
     * 
     * @return  Returns true if the UPS link is established.
     */
    protected boolean isCommEstablished() {
        boolean retVal = false;
        try {
            // Only the exact text "1", ignoring case, counts as an established link; null or any
            // other value reads as down.
            String commStatus = dataStore.readValue( UPSLink.kUpsCommStatus );
            if( commStatus != null && commStatus.equalsIgnoreCase( "1" ) ) {
                retVal = true;
            }
        }
        catch (CommunicationException e) {
            logger.error(e);
            retVal = false;
        }
        catch (InvalidDataIdentifierException e) {
            logger.error(e);
            retVal = false;
        }

        return retVal;
    }
    
    /**
     * Determines if the environmental communications link is established.
     * Requires the network link to be up as well.
     * 
     * @return  Return true if the environmental comms link is established.
     */
    protected boolean isEnvironmentalCommEstablished() {
        boolean retVal = false;
        try {
            // The network link is checked first, so the environment status is never read while the
            // network is down.
            if( dataStore.isNetworkCommEstablished() ) {
                String sensorCommStatus = getDataStore().readValue( UPSLink.kEnvironmentCommunicationStatus );
                // A status that is not a number throws NumberFormatException, which is not caught
                // here and reaches the caller.
                if( sensorCommStatus != null && Integer.valueOf( sensorCommStatus ) == 1 ) {
                    retVal = true;
                }
            }
        }
        catch( CommunicationException e ) {
            retVal = false;
        }
        catch( InvalidDataIdentifierException e ) {
            retVal = false;
        }
        
        return retVal;
    }
    
    /**
     * Determines if the network communications link is established.
     * 
     * @return  Returns true if the network comm link is established.
     */
    protected boolean isNetworkCommEstablished() {
        boolean retVal = false;
        
        // This is the only link check here that guards against a null store; the other two would
        // throw NullPointerException.
        if( getDataStore() != null ) {
            retVal = getDataStore().isNetworkCommEstablished();
        }
        
        return retVal;
    }

}
