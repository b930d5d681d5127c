package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Status of the UPS and of communication with it. The int keys below are state numbers looked up
 * in the state vector. They form fixed codes, so they must not be renumbered.
 * kDeviceStateKeyprefix is joined to a state name to build a lookup key, for example
 * "DeviceState." plus a name.
 */
public interface IUPSStatus
{
    /**
     * Prefix for state vector key prefix
     */
    public static final String kDeviceStateKeyprefix = "DeviceState.";

    /**
     * Key for Overload
     */
    public static final int kOverload = 3;

    /**
     * Key for Replace Battery
     */
    public static final int kReplaceBattery = 4;

    /**
     * Key for Smart Boost
     */
    public static final int kSmartBoost = 7;

    /**
     * Key for Smart Trim
     */
    public static final int kSmartTrim = 8;

    /**
     * Key for No Batteries Attached
     */
    public static final int kNoBatteriesAttached = 15;
    
    /**
     * Key for DC Output fault.
     */
    public static final int kDCOutputFault = 28;

    /**
     * @return top priority status of UPS
     */
    public String getTopPriorityStatus();

    /**
     * @return top priority condition of UPS
     */
    public String getTopPriorityCondition();

    /**
     * @return true if communication between UPS and PC is established
     */
    public boolean isCommunicationEstablished();

    /**
     * @return supported communication type with UPS
     */
    public int getCommunicationType();

    /**
     * @return int value represents current communication status between 
     * UPS and PC
     */
    public int getCommunicationStatus();

    /**
     * @return vector of ups states 
     */
    public Vector<Integer> getStateVector();

    /**
     * @return agent Hsm status
     */
    public String getAgentHsmStatus();

    /**
     * @param stateName : Name of the state which needs to be checked in the
     *            state vector
     * @return : true if state is present else false
     */
    public boolean isInAgentHsmStatus(
        String stateName);

    /**
     * @return vector of ups conditions 
     */
    public ArrayList<Integer> getConditionVector();

    /**
     * @return long Value of the status Bitfield 
     */
    public long getUPSStatusBFValue();
    
    /**
     * @return long Value of the general error Bitfield 
     */
    public long getGeneralErrorBFValue();
    
    
    /**
     * gets bitfield value/key for power system error
     * @return bitfield key
     * @throws DataModelException if error occurs
     */
    public Integer getPowerSystemErrorBFValue() throws DataModelException;
}
