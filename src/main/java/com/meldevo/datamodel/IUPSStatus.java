package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.Vector;

/*
 * The interface that holds the UPS status and conditions in the Data model
 */
public interface IUPSStatus
{
    /**
    *
    * @return top priority status reported by UPS
    */
    public String getTopPriorityStatus();
    
    /**
    *
    * @return top priority condition reported by UPS
    */
    public String getTopPriorityCondition();
    
    /**
     * 
     * @return true if communication is established between PCBE and UPS
     */
    public boolean isCommunicationEstablished();
    
    
    /**
    *
    * @return the communication type of the ups
    */    
    public int getCommunicationType();

    /**
     * @return the communication status of the ups
     */
    public int getCommunicationStatus();
    
    /**
     * Gets the current state vector of the UPS
     * 
     * @return A Vector of Integers representing the Status of the UPS
     */
    public Vector<Integer> getStateVector();
    
    /**
     *
     * @return ups status
     */
    public String getAgentHsmStatus();

    /**
     * @param status to compare with the current status
     * @return true if the current status is matching with the given status
     */
    public boolean isInAgentHsmStatus(String status);


    /**
     * Gets the current conditions of the UPS
     * 
     * @return A list of Integers representing the potential conditions reported by the UPS
     */
    public ArrayList<Integer> getConditionVector();
    
    
    /**
     * 
     * @return the current bitField condition of the UPS
     */
    public long getUPSStatusBFValue();


    /**
     * @return the generalerror bitfield
     */
    public long getGeneralErrorBFValue();


    /**
     * @return the PowerSystemError bit field
     */
    public Integer getPowerSystemErrorBFValue() throws DataModelException;
    
}
