/*
 * Serves the SNMP object that moves the UPS output into or out of bypass, acting as its retrieval,
 * update and validation method. Each call looks up its data models from DataModelRegistry afresh.
 * retrieve reports 1 when software bypass commands are unsupported. Otherwise it reports 2 if the
 * UPS status shows UPS_BYPASS and 3 if not. update and validate act only on 2 (into bypass) and 3
 * (out of bypass). validate returns 0 for an accepted value, 3 for null or another integer, 7 for
 * a non-Integer32 and 4 when the command is unsupported.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;

import org.snmp4j.smi.Integer32;

public class DataModelControlByPass implements IRetrievalMethod, IUpdateMethod, IValidationMethod {

    /**
     * Shared instance. The class holds no fields, so one instance can serve every OID lookup.
     */
    public static DataModelControlByPass instance = new DataModelControlByPass();
    
    public DataModelControlByPass() {
    }

    public Object retrieve(ObjectId anOid, Class type) {
        // Starts at 1 and is overwritten only when the bypass command is supported, so an
        // unsupported unit reports 1.
        Integer32 theResultValue = new Integer32(1);
        IBypassSystem theBypassSystem = DataModelRegistry
                .getDataModel(IBypassSystem.class);
        // The assert runs only with assertions enabled. Without them, a missing data model
        // surfaces as a NullPointerException on the next line.
        assert (theBypassSystem != null);
        
        if (theBypassSystem.isSoftwareBypassCommandSupported()) {
            IUPSStatus theUPSStatus = DataModelRegistry
                    .getDataModel(IUPSStatus.class);
            assert (theUPSStatus != null);

            if (theUPSStatus.isInAgentHsmStatus("UPS_BYPASS")) {
                theResultValue.setValue(2);
            } else {
                theResultValue.setValue(3);
            }
        }
        
        return theResultValue;
    }

    /**
     * Returns true only when a bypass command was issued. A null value, an unsupported unit, or
     * any value other than 2 or 3 returns false without touching the bypass system.
     */
    public boolean update(ObjectId anOid, Object aNewValue, Class fromClass) {
        boolean doCommit = false;
        if (aNewValue != null) {
            IBypassSystem theBypassSystem = DataModelRegistry
            .getDataModel(IBypassSystem.class);
            assert (theBypassSystem != null);

            if (theBypassSystem.isSoftwareBypassCommandSupported()) {
                // The cast throws ClassCastException for a value that is not an Integer32.
                // validate reports such values as 7.
                Integer32 theChangeValue = (Integer32) aNewValue;
                if (theChangeValue.toInt() == 2) {
                    theBypassSystem.setOutputIntoBypass();
                    doCommit = true;
                } else if (theChangeValue.toInt() == 3) {
                    theBypassSystem.setOutputOutOfBypass();
                    doCommit = true;
                }
            }
        }
        
        return doCommit;
    }
    
  /**
   * Always reports the OID as available, whatever the bypass support. Support is checked inside
   * retrieve, update and validate instead.
   */
  public boolean oidAvailable() {
      return true;
  }
    
    public int validate(Object aNewValue) {
        // A null value skips every branch and returns this default of 3.
        int theValidate = 3;
        if (aNewValue != null) {
            IBypassSystem theBypassSystem = DataModelRegistry
            .getDataModel(IBypassSystem.class);
            assert (theBypassSystem != null);

            if (theBypassSystem.isSoftwareBypassCommandSupported()) {
                if (aNewValue instanceof Integer32) {
                    Integer32 theNewInt = (Integer32) aNewValue;
                    if ((theNewInt.toInt() == 2) || (theNewInt.toInt() == 3)){
                        theValidate = 0;
                    } else {
                        theValidate = 3;
                    }
                    
                } else {
                    theValidate = 7;
                }
            } else {
                theValidate = 4;
            }
            
        }
        
        return theValidate;
    }
}
