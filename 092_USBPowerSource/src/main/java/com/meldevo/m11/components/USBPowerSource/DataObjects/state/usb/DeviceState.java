/*
 * Turns raw status register values into UPS state readings and power-source events.
 * dataChangeNotify passes each status register Integer to processStatusRegister. That method runs
 * six per-condition checks, each comparing the new register with theCachedStatusRegister and
 * appending events to one shared result Vector, and only then replaces the cache and
 * theCachedMode. getData answers queries for the five oids registered in the constructor by
 * reading that same cache through getStateValue, so nothing is available until a register has been
 * processed. The theLast...Event fields keep the event each condition raised last, so it can be
 * handed to undoLastEvent when that condition raises a new one.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostNotEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimNotEnabled;
import com.meldevo.m11.ds.powersource.device.UPSInternalFaultStatus;
import com.meldevo.m11.ds.powersource.state.LowBattery;
import com.meldevo.m11.ds.powersource.state.OnBattery;
import com.meldevo.m11.ds.powersource.state.OnLine;
import com.meldevo.m11.ds.powersource.state.Overload;
import com.meldevo.m11.ds.powersource.state.ReplaceBatteryStatus;
import com.meldevo.m11.ds.powersource.state.SmartBoostActivated;
import com.meldevo.m11.ds.powersource.state.SmartTrimActivated;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

public class DeviceState
 extends BaseStateDataObject
 implements IReadableDataObject, IStateDataObject
{
    private IPowerSourceDataSource thePowerSource;
    /**
     * Last register processed, replaced at the end of processStatusRegister; the checks of its
     * getRegisterData() against null are how the methods tell a first report from a later one.
     */
    private StatusRegisterData theCachedStatusRegister = new StatusRegisterData();
    /**
     * Previous event raised for each tracked condition, passed to undoLastEvent when the condition
     * raises its next event; overload and bad battery keep no such field and build a fresh event
     * to undo instead.
     */
    private Event theLastOnLineEvent = null;
    private Event theLastTrimEvent;
    private Event theLastBoostEvent;
    private Event theLastLowBatteryEvent;

    private static final String kDataObjectName = "DeviceState";
        
    private static final ObjectId kSmartTrimId = SmartTrimActivated.kOid;
    private static final ObjectId kSmartBoostId = SmartBoostActivated.kOid;
    private static final ObjectId kOnBatteryId = OnBattery.kOid;
    private static final ObjectId kOnLineId = OnLine.kOid;
    private static final ObjectId kOverloadId = Overload.kOid;
    private static final ObjectId kLowBatteryId = LowBattery.kOid;
    private static final ObjectId kBadBatteryId = ReplaceBatteryStatus.kOid;
    private static final ObjectId kInternalFaultId = UPSInternalFaultStatus.kOid;

    private static final ObjectId kStatusRegisterId = StatusRegister.kOid;
    
    private static final ObjectId kPowerRestoredEventId = PowerRestored.kOid;
    private static final ObjectId kPowerFailedEventId = PowerFailed.kOid;
    private static final ObjectId kSmartTrimEventId = SmartTrimEnabled.kOid;
    private static final ObjectId kSmartBoostEventId = SmartBoostEnabled.kOid;
    private static final ObjectId kSmartTrimOffEventId = SmartTrimNotEnabled.kOid;
    private static final ObjectId kSmartBoostOffEventId = SmartBoostNotEnabled.kOid;
    private static final ObjectId kReplaceBatteryEventId = BatteryNeedsReplacing.kOid;
    private static final ObjectId kBatteryReplacedEventId = BatteryReplaced.kOid;
    private static final ObjectId kOverloadEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload.kOid;
    private static final ObjectId kOverloadSolvedEventId = OverloadSolved.kOid;
    private static final ObjectId kLowBatteryEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid;
    private static final ObjectId kBatteryDischargedEventId = BatteryDischarged.kOid;
    private static final ObjectId kBatteryChargeInRangeEventId = BatteryChargeInRange.kOid;
    

    /**
     * Values that getLowBatteryCondition returns for the low-battery oid: 1 low, 2 discharged, 3
     * in range.
     */
    private static final Integer kLowBattery = new Integer(1);
    private static final Integer kBatteryDischarged = new Integer(2);
    private static final Integer kBatteryChargeInRange = new Integer(3);
    /**
     * Codes used by getStateVector; they share numbers with the low-battery values above (3 is
     * both overload and charge-in-range, 1 both on line and low battery), so the two sets must not
     * be mixed.
     */
    private static final Integer kOverloadState = new Integer(3);
    private static final Integer kOnLineState = new Integer(1);
    private static final Integer kSmartTrimState = new Integer(8);
    private static final Integer kSmartBoostState = new Integer(7);
    private static final Integer kBadBatteryState = new Integer(4);
    private static final Integer kBatteryDischargedState = new Integer(6);
    private static final Integer kCalibratingState = new Integer(9);
    private static final Integer kOnBatteryState = new Integer(2);
    private static final Integer kLowBatteryState = new Integer(5);
    private static final Integer kNoState = new Integer(0);
    private static final Integer kUnknownState = new Integer(23);
    private static final Integer kInitializingState = new Integer(22);

    /**
     * UPS mode of the cached register, 1 on line and 2 on battery; it stays 0 until the first
     * register is processed and is compared with the new mode to detect on-line changes.
     */
    private int theCachedMode;

    /**
     * Only these five oids pass supportsOid in getData, and each has a branch in getStateValue.
     */
    public DeviceState(IPowerSourceDataSource thePowerSource)
    {
        this.thePowerSource = thePowerSource;
        setDataObjectName(kDataObjectName);
        addSupportedOid(kOnBatteryId);
        addSupportedOid(kOnLineId);
        addSupportedOid(kOverloadId);
        addSupportedOid(kLowBatteryId);
        addSupportedOid(kBadBatteryId);
    }
    
    /**
     * Formats 1 and 0 both go through getStateValue, so both depend on a cached register:
     * availability reports kNotAvailable and cached data throws NotInitializedException until one
     * exists. Format 3 gives a formatter only for the low-battery oid; other oids and unknown
     * formats get an error result rather than an exception.
     */
    public GetResult getData(ObjectId anId, int aFormat)
     throws InvalidObjectIdException, NotInitializedException
    {
        if (!supportsOid(anId))
        {
			DEBUG.Trace("DeviceState invalid oid exception");
            throw new InvalidObjectIdException();
        }
        
        GetResult theResult = new GetResult();
        Object obj = null;
        Object theValue = null;
    
        switch (aFormat)
        {
            case 1: // availability
                
                theValue = getStateValue(anId);
                if (theValue == null) {
                	theResult.setValue(BaseDataObject.kNotAvailable);
                }
                else {
                	theResult.setValue(BaseDataObject.kAvailable);
                }
                
                break;
                
            case 0: // cached data
                
                theValue = getStateValue(anId);
                if (theValue == null){
					throw new NotInitializedException();
                }
    			
    			theResult.setValue(theValue);
                
                break;
    		
    		case 3: // formatted
    			
    			if( kLowBatteryId.equals(anId) )
    			    theResult.setValue(new TranslatingFormatter(this, "LowBatteryState"));
    			else
        			theResult.setError();
    			
    			break;
                
            default:
				theResult.setError();
                break;
        }

        return theResult;
    }

    /**
     * Reacts only to status register notifications carrying an Integer and returns null for any
     * other oid, null data or other data type; for a register it returns a Vector, which is empty
     * when no change raised an event.
     */
    public Vector dataChangeNotify(ObjectId anOid, Object theData)
    {
        Vector theResult = null;
        
        if (theData != null)
        {
            if (kStatusRegisterId.equals(anOid))
            {
                if (theData instanceof Integer)
                {
                    theResult = new Vector();
                    processStatusRegister((Integer)theData, theResult);
                }
            }
        }
        
        return theResult;
    }
    
    private void processStatusRegister(Integer aData, Vector theResult)
    {
        // The mode is read once here and passed on, because processOnLineState compares it with
        // theCachedMode before the cache is replaced.
        StatusRegisterData theNewReg = new StatusRegisterData(aData);
        int theMode = theNewReg.getUpsMode();

        // Every process method compares against theCachedStatusRegister, so all must run before
        // the cache is replaced below; updating it first would make each comparison see the new
        // register against itself and raise nothing.
        processOnLineState(theNewReg, theResult, theMode);
        processSmartTrimState(theNewReg, theResult);
        processSmartBoostState(theNewReg, theResult);
        processOverloadState(theNewReg, theResult);
        processLowBatteryState(theNewReg, theResult);
        processBadBatteryState(theNewReg, theResult);

        // Remember what we cached
        theCachedStatusRegister = theNewReg;
        theCachedMode = theMode;
    }
    
    /**
     * Raises PowerFailed whenever the new mode is 2 and differs from theCachedMode, which starts
     * at 0, so a first report of mode 2 raises it; PowerRestored needs mode 1, a changed mode and
     * a cached register whose getRegisterData() is non-null. Any other mode raises nothing and
     * keeps theLastOnLineEvent. Example: cached mode 1 and new mode 2 gives PowerFailed, a
     * repeated mode 2 gives nothing, then mode 1 gives PowerRestored.
     */
    private void processOnLineState(
                    StatusRegisterData aNewReg,
                    Vector theResult,
                    int theMode)
    {
        ObjectId theOnLineEvent = null;
        
        // mode 1 = on line, mode 2 = on battery
        if (theMode == 1) 
        {
            if ((theCachedStatusRegister.getRegisterData() != null)
                && (theCachedMode != theMode))
            {
                theOnLineEvent = kPowerRestoredEventId;
            }
        } 
        else 
        {
            if (theMode == 2)
            {
                if ((theCachedStatusRegister.getRegisterData() == null)
                    || (theCachedMode != theMode))
                {
                    theOnLineEvent = kPowerFailedEventId;
                }
            }
        }
            
        if (theOnLineEvent != null)
        {
            undoLastEvent(theResult, theLastOnLineEvent);
            theLastOnLineEvent = makeEvent(theOnLineEvent);
            theResult.addElement(theLastOnLineEvent);
        }
    }

    /**
     * Watches mask 2 of the register. The on case raises SmartTrimEnabled without checking for a
     * cached register, while the off case requires one, so SmartTrimNotEnabled cannot come from a
     * first report.
     */
    private void processSmartTrimState(
                    StatusRegisterData aNewReg,
                    Vector theResult)
    {
        Event theNewEvent;
    
        // 1 = bit went on, 2 = bit went off
        switch (theCachedStatusRegister.isValueChanged(aNewReg, 2)) 
        {
            case 1:
                
                undoLastEvent(theResult, theLastTrimEvent);
                theNewEvent = makeEvent(kSmartTrimEventId);
                theResult.addElement(theNewEvent);
                theLastTrimEvent = theNewEvent;
                
                break;

    	    case 2:

                if (theCachedStatusRegister.getRegisterData() != null)
                {
                    undoLastEvent(theResult, theLastTrimEvent);
                    theNewEvent = makeEvent(kSmartTrimOffEventId);
                    theResult.addElement(theNewEvent);
                    theLastTrimEvent = theNewEvent;
                }
                
                break;
                
            default:
                
                break;
    	}
    }

    /**
     * Same scheme as processSmartTrimState on mask 4, with its own theLastBoostEvent so trim and
     * boost events are undone independently.
     */
    private void processSmartBoostState(
                    StatusRegisterData aNewReg,
                    Vector theResult)
    {
        Event theNewEvent;
        
        switch (theCachedStatusRegister.isValueChanged(aNewReg, 4)) 
        {
            case 1:
                
                undoLastEvent(theResult, theLastBoostEvent);
                theNewEvent = makeEvent(kSmartBoostEventId);
                theResult.addElement(theNewEvent);
                theLastBoostEvent = theNewEvent;
                
                break;            

    	    case 2:

                if (theCachedStatusRegister.getRegisterData() != null)
                {
                    undoLastEvent(theResult, theLastBoostEvent);
                    theNewEvent = makeEvent(kSmartBoostOffEventId);
                    theResult.addElement(theNewEvent);
                    theLastBoostEvent = theNewEvent;
                }
                
                break;
                
            default:
                
                break;
    	}

    }

    /**
     * Uses mask 32, the bit getStateValue reads for the overload oid. No previous event is stored:
     * the opposite event is built fresh with makeEvent and passed to undoLastEvent, so overload
     * going on undoes an overload-solved event and the reverse.
     */
    private void processOverloadState(
                    StatusRegisterData aNewReg,
                    Vector theResult)
    {
        switch (theCachedStatusRegister.isValueChanged(aNewReg, 32)) 
        {
            case 1:
                
                undoLastEvent(theResult, makeEvent(kOverloadSolvedEventId));
                theResult.addElement(makeEvent(kOverloadEventId));
                break;
                
            case 2:
                
                if (theCachedStatusRegister.getRegisterData() != null)
                {
                    undoLastEvent(theResult, makeEvent(kOverloadEventId));
                    theResult.addElement(makeEvent(kOverloadSolvedEventId));
                }
                
                break;
                
            default:
                
                break;
        }

    }

    /**
     * Same pattern as processOverloadState on mask 128, the bit getStateValue reads for the
     * bad-battery oid: on raises BatteryNeedsReplacing after undoing a BatteryReplaced event, off
     * raises BatteryReplaced after undoing the other.
     */
    private void processBadBatteryState(
                    StatusRegisterData aNewReg,
                    Vector theResult)
    {
        switch (theCachedStatusRegister.isValueChanged(aNewReg, 128)) 
        {
            case 1:
                
                undoLastEvent(theResult, makeEvent(kBatteryReplacedEventId));
                theResult.addElement(makeEvent(kReplaceBatteryEventId));
                break;
                
            case 2:
                
                if (theCachedStatusRegister.getRegisterData() != null)
                {
                    undoLastEvent(theResult, makeEvent(kReplaceBatteryEventId));
                    theResult.addElement(makeEvent(kBatteryReplacedEventId));
                }
                
                break;
                
            default:
                
                break;
        }

    }

    /**
     * Mask 64 going on raises LowBattery when mask 8 is also set in the new register and
     * BatteryDischarged when it is not; going off raises BatteryChargeInRange, but only once a
     * cached register exists. All three share theLastLowBatteryEvent, so whichever was raised last
     * is the one undone.
     */
    private void processLowBatteryState(StatusRegisterData aNewReg,
                                        Vector theResult)
    {
        Event theNewEvent;
        
        switch (theCachedStatusRegister.isValueChanged(aNewReg, 64))
        {
            case 1:
                if (aNewReg.isBitSet(8)){
                    undoLastEvent(theResult, theLastLowBatteryEvent);
                    theNewEvent = makeEvent(kLowBatteryEventId);
                    theResult.addElement(theNewEvent);
                    theLastLowBatteryEvent = theNewEvent;
                } 
                else 
                {
                    undoLastEvent(theResult, theLastLowBatteryEvent);
                    theNewEvent = makeEvent(kBatteryDischargedEventId);
                    theResult.addElement(theNewEvent);
                    theLastLowBatteryEvent = theNewEvent;
                }
                break;
            
    	    case 2:
    	        if (theCachedStatusRegister.getRegisterData() != null)
    	        {
    		        undoLastEvent(theResult, theLastLowBatteryEvent);
    		        theNewEvent = makeEvent(kBatteryChargeInRangeEventId);
    		        theResult.addElement(theNewEvent);
    		        theLastLowBatteryEvent = theNewEvent;
    	        }
    		    break;
                
            default:
                
                break;
        }
    }

    /**
     * Returns null when no register is cached, which getData turns into not-available or
     * NotInitializedException. On battery and on line come from the cached mode alone, overload
     * and bad battery from masks 32 and 128, and the low-battery oid from getLowBatteryCondition;
     * an oid matching none leaves theBit at 0 and yields null.
     */
    private Object getStateValue(ObjectId anOid)
    {
        Object theValue = null;
        int theBit = 0;
        
        if (theCachedStatusRegister.getRegisterData() == null)
        {
            return null;
        }
        
        if (kLowBatteryId.equals(anOid))
        {
            theValue = getLowBatteryCondition(theCachedStatusRegister, theCachedMode);
        }
        else
        if (kOnBatteryId.equals(anOid))
        {
            if (theCachedMode == 2)
                theValue = Boolean.TRUE;
            else
                theValue = Boolean.FALSE;
        }
        else
        if (kOnLineId.equals(anOid))
        {
            if (theCachedMode == 1)
                theValue = Boolean.TRUE;
            else
                theValue = Boolean.FALSE;
        }
        else
        {
            if (kOverloadId.equals(anOid))
            {
                theBit = 32;
            }
            else
            if (kBadBatteryId.equals(anOid))
            {
                theBit = 128;
            }
            
            if (theBit != 0)
            {
                theValue = new Boolean( theCachedStatusRegister.isBitSet(theBit));
            }
        }
        
        return theValue;
    }

    /**
     * Lists the state codes of the cached register, or returns null when none is cached. Mask 1
     * forces the on-battery branch even when the mode is not 2 and adds the calibrating code; in
     * the on-line branch trim wins over boost when both masks are set. Modes 0 and 3 give one code
     * each, any other mode the unknown code. Example: mode 1 with masks 32 and 64 set and mask 1
     * clear gives [3, 6, 1].
     */
    private Vector getStateVector()
    {
        if (theCachedStatusRegister.getRegisterData() == null)
            return null;
        
        Vector theVector = new Vector();
        // Multi state 
        if (theCachedStatusRegister.getUpsMode() == 2
            || theCachedStatusRegister.isBitSet(1))
        {
	        // On Battery
	        
	        if (theCachedStatusRegister.isBitSet(1))
	        {
	            theVector.addElement(kCalibratingState);
	        }
	        if (theCachedStatusRegister.isBitSet(64))
	        {
	            theVector.addElement(kLowBatteryState);
	        }
	        theVector.addElement(kOnBatteryState);
        }
        else
        if (theCachedStatusRegister.getUpsMode() == 1)
        {
            // On Line
            
        	if (theCachedStatusRegister.isBitSet(32))
            {
                theVector.addElement(kOverloadState);
            }
            
            if (theCachedStatusRegister.isBitSet(2))
            {
                theVector.addElement(kSmartTrimState);
            }
            else
            if (theCachedStatusRegister.isBitSet(4))
            {
                theVector.addElement(kSmartBoostState);
            }
        	
            if (theCachedStatusRegister.isBitSet(128))
            {
                theVector.addElement(kBadBatteryState);
            }

            if (theCachedStatusRegister.isBitSet(64))
            {
                theVector.addElement(kBatteryDischargedState);
            }
            
            theVector.addElement(kOnLineState);
        }
        else
        if (theCachedStatusRegister.getUpsMode() == 0)
        {
            theVector.addElement(kNoState);
        }
        else
        if (theCachedStatusRegister.getUpsMode() == 3)
        {
            theVector.addElement(kInitializingState);
        }
        else
        {
            theVector.addElement(kUnknownState);
        }
        
        return theVector;
    }

    /**
     * Mask 64 clear gives 3, in range; set gives 2, discharged, when the mode is 1 and 1, low
     * battery, in any other mode. This choice rests on the mode, whereas processLowBatteryState
     * chooses its event by mask 8.
     */
    private Integer getLowBatteryCondition(StatusRegisterData reg, int mode)
    {
        Integer theResult = kBatteryChargeInRange;
        
        if (reg.isBitSet(64))
        {
            theResult= (mode == 1 )
                ? kBatteryDischarged
                : kLowBattery;
        }
        
        return theResult;
    }
}
