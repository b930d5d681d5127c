/*
 * Validates new high transfer voltage settings. retrieve and update do nothing, returning null and
 * false. validate returns 0 only when three conditions hold: the value is an Integer32,
 * enable-bypass is unsupported, and the value's string form equals one of the allowed settings.
 * Every other case returns 3. A UPS that is neither serial-only nor a medium offer takes its
 * allowed settings from M11AvailableValues under HighTransferVoltage's OID. Any other UPS uses the
 * output system's supported high voltage names.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;
import com.meldevo.m11.components.SNMPAgent.MIBMap;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;

import java.util.ArrayList;
import java.util.Vector;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

public class DataModelHighTransferVolt implements IRetrievalMethod, IUpdateMethod {
	
	public static DataModelHighTransferVolt instance = new DataModelHighTransferVolt();
    
    public DataModelHighTransferVolt() {

    }
    
    public Object retrieve(ObjectId anOid, Class fromClass) {
        return null;
    }
  
    public boolean update(ObjectId anOid, Object aNewValue, Class fromClass){
    	return false;
   
    }
    
    public int validate(Object aNewValue) {
        int theValidate = 3;
        
        IOutputSystem theOutputSystem = DataModelRegistry
        .getDataModel(IOutputSystem.class);
        assert (theOutputSystem != null);
        IBypassSystem theBypassSystem = DataModelRegistry
        .getDataModel(IBypassSystem.class);
        assert (theBypassSystem != null);
        IUPSCapabilities theUPSCapabilities = DataModelRegistry
		.getDataModel(IUPSCapabilities.class);
		assert (theUPSCapabilities != null);
        
		//if bypass enabled the new value is invalid
        try {
		    // Every call blocks for five seconds before any check, whatever the value. An
		    // interrupt only ends the wait early.
		    Thread.sleep(5000);
	    } catch (InterruptedException e) {
		
        }
	    
        boolean isEnableByPassCommandSupported = MIBMap.isEnableBypassSupported();
        OctetString theDataModelValue = null;
        // The list is fetched on every call, but only the last branch reads it.
        ArrayList<String> theHighVoltageValues = (ArrayList) theOutputSystem.getSupportedHighVoltageSettingsValueNames();
        if (aNewValue instanceof Integer32) {
        	// When enable-bypass is supported, every Integer32 is rejected with 3 before any list
        	// is consulted.
        	if (isEnableByPassCommandSupported){
        		theValidate = 3;
        	}else if ((!theUPSCapabilities.isUPSLinkUPSSerialOnly() && (!theUPSCapabilities.isMediumOffer()))){
        		// Checks against each of the values retrieved for the HighTransferVoltage OID.
        		String theNewValue = aNewValue.toString();
        		// The OID is turned into text and then into an ObjectId, which is the key used to
        		// look up the available settings.
        		String theObjectID = String.valueOf(HighTransferVoltage.kOid);
        		ObjectId objectId = new ObjectId(String.valueOf(theObjectID));
	            Object theRetrievedValue = M11AvailableValues.retriever.retrieve(
	                    objectId, Vector.class);
	            theDataModelValue = new OctetString(String.valueOf(theRetrievedValue));
	            // Values are compared by their string form, so an Integer32 of 130 matches an
	            // element whose String.valueOf is "130". A result that is not a Vector, including
	            // null, leaves the value rejected.
	            boolean ifValueExists = theRetrievedValue instanceof Vector && ((Vector<?>) theRetrievedValue).stream()
	            		.anyMatch(aValue -> String.valueOf(aValue).equals(theNewValue));
	            if (ifValueExists){
	            	theValidate = 0;
	            }
	            
        	}else if (((ArrayList<?>) theHighVoltageValues).stream().anyMatch(aValue -> String.valueOf(aValue).equals(aNewValue.toString()))) {
                theValidate = 0;
            } 
      
        }
        return theValidate;
    }
}
