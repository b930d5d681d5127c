/*
 * Reports UPS state and condition codes, built from Agent HSM state names and from bitfield usages
 * read by XPath through the base class. getStateVector turns the HSM state into state codes.
 * getConditionVector combines power-system error bits, input status bits, battery-system data
 * model queries and the discharged state into condition codes. getTopPriorityStatus and
 * getTopPriorityCondition take the first element of those lists and prefix it with "DeviceState.".
 * The HSM reference is fetched from the component manager on first need and cached, while the
 * settings and battery data models are looked up in DataModelRegistry on each call.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.Utils;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UPSStatus extends AbstractXPathDataModel implements IUPSStatus
{
    public static final String kNoCondition = "DeviceState.NoCondition";
    public static final String kKeyDeviceStatus = "DeviceState.";

    public static final String kKeyDeviceStatusUPSCommsLost = "DeviceState.UPSCommsLost";
    public static final String kKeyDeviceStatusUPSOff = "DeviceState.UPSOff";
    public static final String kKeyDeviceStatusHighEfficiency = "DeviceState.HighEfficiency";

    private static Logger logger = LogManager.getLogger(UPSStatus.class);
    
    /**
     * Joined with a numeric code to form a status key, e.g. kUnknown gives "DeviceState.23".
     */
    private static final String kDeviceStateKeyprefix = "DeviceState.";
    private static final int kNoState = 0;
    private static final int kOnLine = 1;
    private static final int kOnBattery = 2;
    public static final int kOverload = 3;
    public static final int kReplaceBattery = 4;
    private static final int kLowBattery = 5;
    private static final int kBatteryDischarged = 6;
    public static final int kSmartBoost = 7;
    public static final int kSmartTrim = 8;
    private static final int kCalibrating = 9;
    private static final int kSelfTest = 10;
    private static final int kBypassPowerSupplyFault = 11;
    private static final int kInverterFault = 12;
    private static final int kIsolationUnitFanFailure = 13;
    private static final int kMainRelayFault = 14;
    public static final int kNoBatteriesAttached = 15;
    private static final int kElectronicUnitFanFailure = 16;
    private static final int kBypassRelayFault = 17;
    private static final int kBatteryChargerFault = 18;
    private static final int kBypassFault = 19;
    private static final int kBypassMaintenance = 20;
    private static final int kBypassSoftware = 21;
    private static final int kInitializing = 22;
    private static final int kUnknown = 23;
    private static final int kInternalFault = 24;
    private static final int kFailureBypass = 25;
    private static final int kGeneralBypass = 26;
    
    private static final int kFanOvertemperature = 27;
    
    /**
     * Stays null until a lookup succeeds; each call retries the lookup while it is null.
     */
    private IAgentHsm theAgentHSM;

    public UPSStatus()
    {
        super(PCBE_M11ComponentManager.getInstance()
            .getMicrolinkSlaveComponent());
        
        if (M11Debug.Development)
        {
            logger.debug("Creating UPSStatus DM");
        }
    }

    public String getAgentHsmStatus()
    {
        // An empty string is returned when no HSM is available, so callers' equals checks match
        // nothing instead of throwing.
        String status = "";
        if (theAgentHSM == null)
        {
            theAgentHSM = PCBE_M11ComponentManager.getInstance().getAgentHsm();
        }
        if (theAgentHSM != null)
        {
            status = theAgentHSM.getHsmState();
        } else
        {
            logger.info("getAgentHsmStatus() - could not retrieve the UPS state.");
        }
        return status;
    }
    
    public boolean isInAgentHsmStatus(String stateName)
    {
        boolean inState = false;
        if (theAgentHSM == null)
        {
            theAgentHSM = PCBE_M11ComponentManager.getInstance().getAgentHsm();
        }
        
        // A null stateName or a missing HSM both yield false and log the same message.
        if (theAgentHSM != null && stateName != null)
        {
            inState = theAgentHSM.isIn(stateName);
        } else
        {
            logger.info("getAgentHsmStatus() - could not retrieve the UPS state.");
        }
        return inState;
    }

    /**
     * Returns the key of the top priority UPS state, based on what the Agent HSM state
     * currently is.
     */
    synchronized public String getTopPriorityStatus()
    {
        logger.debug("Entered getTopPriorityStatus");
        // Default "DeviceState.23", kept if reading the state vector throws.
        String status = kDeviceStateKeyprefix + kUnknown;
        
        // Order sets precedence: lost communication beats UPS off, which beats high efficiency;
        // only then is the state vector consulted. A missing HSM makes isCommunicationEstablished
        // false, so that case reports comms lost.
        if (isCommunicationEstablished() == false)
        {
            status = kKeyDeviceStatusUPSCommsLost;
        } else if (isInAgentHsmStatus("UPS_OFF_STATE"))
        {
            status = kKeyDeviceStatusUPSOff;
        } else if (isInAgentHsmStatus("UPS_HIGH_EFFICIENCY_STATE"))
        {
            status = kKeyDeviceStatusHighEfficiency;
        } else
        {
            try
            {
                // getStateVector never returns an empty vector, so element 0 exists; e.g. the
                // bypass fault state gives 19 and the key "DeviceState.19".
                status = getStateVector().elementAt(0).toString();
                status = kDeviceStateKeyprefix + status;
            } 
            catch (Exception e)
            {
                // value of status already set to unknown
                logger.error("Problem retrieving top priority status from m11 data source" + e);
            }
        }
        return status;
    }
    
    synchronized public String getTopPriorityCondition()
    {
        logger.debug("Entered getTopPriorityCondition");
        // Stays "DeviceState.NoCondition" when the condition list is empty, such as while the HSM
        // is in COMM_LOST_STATE.
        String status = kNoCondition;
        try
        {
            ArrayList<Integer> cv= getConditionVector();
            if (cv.size() > 0)
            {
                // The first condition added wins, so the add order in getConditionVector is the
                // priority order, with overload (3) ahead of all others.
                status = kDeviceStateKeyprefix + (cv.get(0)).toString();
            }
        } 
        catch (Exception e)
        {
            logger.error("Problem retrieving top priority condition from m11 data source" + e);
        }
        return status;
    }
    
    /**
     * Returns whether the Agent HSM is in the communication established state.
     */
    @Override
    synchronized public boolean isCommunicationEstablished()
    {
        boolean inAgentHsmStatus = isInAgentHsmStatus("COMM_EST_STATE");
        
        logger.debug("isCommunicationEstablished() - returns: " + inAgentHsmStatus);
        return inAgentHsmStatus;
    }

    synchronized public int getCommunicationType()
    {
        // Returns 0 when the settings data model cannot be found.
        Integer integer = 0;

        IPCBESettings dataModel =
            DataModelRegistry.getDataModel(IPCBESettings.class);
        if (dataModel != null)
        {
            integer = dataModel.getCommunicationType();
        } else
        {
            logger.info("getCommunicationType() - could not retrieve PCBE settings DM");
        }
        return integer;
    }

    synchronized public int getCommunicationStatus()
    {
        // 1 when communication is established, otherwise 2.
        Integer integer = 2;
        if (isCommunicationEstablished())
        {
            integer = new Integer(1);
        }
        return integer;
    }
    
    /**
     * Returns the UPS states derived from the current Agent HSM state.
     * Falls back to unknown when no state applies.
     */
    @Override
    synchronized public Vector<Integer> getStateVector()
    {
        Vector stateVector = new Vector();

        String state = getAgentHsmStatus();
        
        // The state is one string, so at most one of these exact-name checks matches. The isIn
        // checks below can add further codes: if the HSM also reports UPS_POWER_FAIL_STATE while
        // the state is UPS_LOW_BATTERY_STATE, the vector is [5, 2].
        if (state.equals("UPS_IN_BYPASS_FAULT_STATE"))
        {
            stateVector.addElement(new Integer(kBypassFault));
        }
        if (state.equals("UPS_IN_BYPASS_FAILURE_STATE"))
        {
            stateVector.addElement(new Integer(kFailureBypass));
        }
        if (state.equals("UPS_IN_BYPASS_COMMANDED_STATE"))
        {
            stateVector.addElement(new Integer(kBypassSoftware));
        }
        if (state.equals("UPS_IN_BYPASS_MAINT_STATE"))
        {
            stateVector.addElement(new Integer(kBypassMaintenance));
        }
        if (state.equals("UPS_IN_BYPASS_STATE")) 
        {
            stateVector.addElement(new Integer(kGeneralBypass));
        }
        if (state.equals("UPS_CALIBRATING_STATE")) 
        {
            stateVector.addElement(new Integer(kCalibrating));
        }
        if (state.equals("UPS_SELFTEST_STATE"))
        {
            stateVector.addElement(new Integer(kSelfTest));
        }
        if (state.equals("UPS_LOW_BATTERY_STATE"))
        {
            stateVector.addElement(new Integer(kLowBattery));
        }
        
        if (isInAgentHsmStatus("UPS_POWER_FAIL_STATE"))
        {
            stateVector.addElement(new Integer(kOnBattery));
        }
        if (isInAgentHsmStatus("UPS_ONLINE_STATE"))
        {
            stateVector.addElement(new Integer(kOnLine));
        } else if(state.equals("INIT_COMM_STATE"))
        {
            stateVector.addElement(new Integer(kInitializing));
        }

        // validation and default layer
        if (stateVector.isEmpty() == true)
        {
            stateVector.addElement(new Integer(kUnknown));
        }

        return stateVector;
    }
   
    /**
     * Returns the active UPS conditions; empty while communication is lost.
     */
   @Override
   synchronized public ArrayList<Integer> getConditionVector()
   {
       ArrayList<Integer> conditionVector = new ArrayList<Integer>();
       
       // Returns the empty list early, so no data source is read while communication is lost.
       if(isInAgentHsmStatus("COMM_LOST_STATE") == true)
       {
           return conditionVector;
       }
       
       String state = getAgentHsmStatus();


       IBatterySystem batterySystem =
           DataModelRegistry.getDataModel(IBatterySystem.class);
       // Without the battery data model no condition is gathered at all, including the
       // bitfield-based ones.
       if (batterySystem == null)
       {
           logger.error("Unable to get battery system DM");
       } else
       {
           Integer powerSystemErrorBFValue = null;
           
           // Each source sits in its own try block, so one failing read does not stop the later
           // conditions from being added.
           try
            {
                powerSystemErrorBFValue = getPowerSystemErrorBFValue();
                if(powerSystemErrorBFValue != null)
                {

                    // Masks 1, 16 and 1024 are tested independently; e.g. a value of 1025 adds
                    // overload (3), then electronic unit fan failure (16).
                    if (isBitSet(powerSystemErrorBFValue, 1) == true)
                    {
                        conditionVector.add(new Integer(kOverload));
                    }
                    if (isBitSet(powerSystemErrorBFValue, 16) == true)
                    {
                        conditionVector.add(new Integer(kFanOvertemperature));
                    }
                    if (isBitSet(powerSystemErrorBFValue, 1024) == true)
                    {
                        conditionVector.add(new Integer(kElectronicUnitFanFailure));
                    }
                }// end if(powerSystemErrorBFValue != null)
            } 
           catch (Exception e)
            {
                Utils.logWithThreshold(logger, Level.DEBUG,
                    "getConditionVector() - exception: " + e);
            }

           try
           {
               if (batterySystem.isAllBatteriesDisconnected() == true)
               {
                   conditionVector.add(new Integer(kNoBatteriesAttached));
               }
           } catch (DataModelException e)
           {
               Utils.logWithThreshold(logger, Level.ERROR, "Problem detecting if battery disconnected: " + e);
           }

           try
            {
                String kInputStatusBFkey = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='InputSystem']//usage[@name='InputStatus_BF']/fqun";

                Long InputSystemErrorBFValue =
                    getFirstUsageByXPathAsLong(kInputStatusBFkey);

                if (InputSystemErrorBFValue != null)
                {

                    // Trim is tested first and boost only when the trim bit is clear, so a value
                    // with both 0x40 and 0x20 set (0x60) yields only SmartTrim (8).
                    if ((InputSystemErrorBFValue & 0x40L) == 0x40L)
                    {
                        conditionVector.add(new Integer(kSmartTrim));
                    }
                    else if ((InputSystemErrorBFValue & 0x20L) == 0x20L)
                    {
                        conditionVector.add(new Integer(kSmartBoost));
                    }
                }
            } catch (Exception e)
            {
                Utils.logWithThreshold(logger, Level.DEBUG, "Could not retrieve InputStatus_BF");
            }

           try
           {
               if(batterySystem.isBatteryReplacementRequired() == true)
               {
                   conditionVector.add(new Integer(kReplaceBattery));
               }
           } catch (DataModelException e)
           {
               Utils.logWithThreshold(logger, Level.ERROR, "Problem detecting if battery needs replacement: " + e);
           }
           

           // The constant is the receiver, so a null state simply does not match.
           if ("UPS_BATTERY_DISCHARGED_STATE".equals(state))
           {
               conditionVector.add(new Integer(kBatteryDischarged));
           }
           
       }// end else()
       return conditionVector;
   }

   /**
    * True only when every bit of the mask is set in the value; with a single-bit mask it tests
    * that bit, e.g. isBitSet(5, 4) is true and isBitSet(5, 2) is false.
    */
   private static boolean isBitSet(int valueToTest, int valueToTestAgainst)
   {
       return (valueToTest & valueToTestAgainst) == valueToTestAgainst;
   }
   
   public long getUPSStatusBFValue()
    {
        logger.debug("Called getUPSStatusBFValue");
        Long UPSStatusBFValue = null;

       try
        {
            String kUPSStatusBFkey = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='UPSStatus_BF']/fqun";
            UPSStatusBFValue = getFirstUsageByXPathAsLong(kUPSStatusBFkey);
        } catch (Exception e)
        {
            logger.debug("Could not retrieve UPSStatus_BF");
        }

        // A missing usage or a failed read both return 0, which cannot be told apart from a
        // bitfield with all bits clear.
        return (UPSStatusBFValue == null) ? 0 : UPSStatusBFValue;
    }
   
   public long getGeneralErrorBFValue()
    {
        Long value = null;

       try
        {

            String kGeneralErrorBFkey = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='GeneralError_BF']/fqun";
            value = getFirstUsageByXPathAsLong(kGeneralErrorBFkey);
        } catch (Exception e)
        {
            logger.error("Could not retrieve GeneralErrorBF");
        }

        // As with the UPS status bitfield, a failed read gives 0, but it is logged at error level
        // rather than debug.
        return (value == null) ? 0 : value;        
    }
   
   /**
    * Failures reach the caller as DataModelException; getConditionVector catches them and skips
    * only the three power-system conditions.
    */
   public Integer getPowerSystemErrorBFValue() throws DataModelException
   {
       String kPowerSystemErrorBFKey = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='PowerSystemError_BF']/fqun";
       return getOneUsageByXPathAsInteger(kPowerSystemErrorBFKey, false);
   }
   
}
