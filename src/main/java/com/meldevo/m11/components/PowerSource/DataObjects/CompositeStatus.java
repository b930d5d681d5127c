package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.powersource.device.FaultConditions;

import java.util.Vector;

/*---------------------------------------------------------------------
CompositeStatus
	
  IStateDataObject Methods
	  dataChangeNotify
	  
  IDataObject Methods
	  getData
  
  Helper Methods
	  getStateVector
	  onBattery
	  onLine
	  onTrim
	  onBoost
	  inCalibration
	  inSelftest
	  lowBattery
	  onOverload
	  replaceBattery
	  electronicUnitFan
	  isolationUnitFan
	  bypassSupply
	  noBatteries
	  inverterFault
	  mainRelay
	  batteryCharger
	  bypassRelay
	  bypassFault
	  bypassMaintenance
	  bypassSoftware
	  getLowBatteryState
	
---------------------------------------------------------------------*/
public class CompositeStatus extends BaseDataObject implements IDataObject, IStateDataObject 
{

	//Data Members
	private IPowerSourceDataSource theDataSource;
	
	//Object ID
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.DeviceState.kOid;
	/**
	 * Source registers this object listens for; their values are cached in dataChangeNotify.
	 */
	private static final ObjectId kStatusRegisterId = com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
	private static final ObjectId kTrip1Register = FaultConditions.kOid;
	private static final ObjectId kTripRegister = com.meldevo.m11.ds.powersource.device.TripRegister.kOid;
	private static final ObjectId kStateRegister = com.meldevo.m11.ds.powersource.state.StateRegister.kOid;

	//Bits of interest for the Status Register
	private static final int kInCalibrationMask = 0x0001;
	/**
	 * Status register bit masks: each flag is one bit, tested as (register & mask) == mask. For
	 * example, a register of 0x018 is both on line (0x008) and on battery (0x010).
	 */
	private static final int kOnTrimMask = 0x002;
	private static final int kOnBoostMask = 0x004;
	private static final int kOnLineMask = 0x008;
	private static final int kOnBatteryMask = 0x010;
	private static final int kOnOverloadMask = 0x020;
	private static final int kLowBatteryMask = 0x040;
	private static final int kReplaceBatteryMask = 0x080;
	private static final int kSelftestMask = 0x0100;

	//Bits of interest for the Trip1 Register	
	private static final int kEUFanFaultMask = 0x0001;
	private static final int kIUFanFaultMask = 0x002;
	private static final int kSupplyFaultMask = 0x004;
	private static final int kBatteryDisconnectedMask = 0x020;
	private static final int kInverterFaultMask = 0x080;
	
	//Bits of interest for the Trip Register
	private static final int kMainRelayFaultMask = 0x04;
	private static final int kBatteryChargerFaultMask = 0x20;
	private static final int kBypassRelayFaultMask = 0x40;
	
	//Bits of interest for the State Register
	private static final int kBypassFaultMask = 0x02;
	private static final int kBypassUserMask = 0x08;
	private static final int kBypassSwitchedMask = 0x20;
	
	
	//Constants for low battery status
	private static final int kLowBatteryState = 1;
	private static final int kBatteryDischarged = 2;
	private static final int kBatteryChargeInRange = 3;
	
	//Data Object Name
	private static final String kDataObjectName = "DeviceState";
	
	//Cached values
	private Integer theCachedStatusRegister;
	/**
	 * Null means the register has not been received; each state test checks for null first.
	 */
	private Integer theCachedTrip1Register;
	private Integer theCachedTripRegister;
	private Integer theCachedStateRegister;
	
	public CompositeStatus(IPowerSourceDataSource theDataSource) 
	{
		this.theDataSource = theDataSource;

		setDataObjectName(kDataObjectName);
			
		addSupportedOid(kObjectId);
	}
	
	/**
	 * Caches Integer values for the four known registers and ignores every other OID or value
	 * type. A value that is not an Integer fails the cast and is dropped. Always returns null.
	 */
	public Vector dataChangeNotify(ObjectId theDataSourceOid, Object theDataSourceValue)
	{
		//only Integer register values are cached
		Integer temp = null;
		
		try
		{
			// The cast throws ClassCastException for non-Integer values; the catch turns that into
			// null.
			temp = (Integer)theDataSourceValue;
		}
		catch (Exception e)
		{
			temp = null;
		}
		if ((temp != null) && (theDataSourceOid != null))
		{
			if (theDataSourceOid.equals(kStatusRegisterId))
			{
				theCachedStatusRegister = temp;
			}
			else if (theDataSourceOid.equals(kTrip1Register))
			{
				theCachedTrip1Register = temp;
			}
			else if (theDataSourceOid.equals(kTripRegister))
			{
				theCachedTripRegister = temp;
			}
			else if (theDataSourceOid.equals(kStateRegister))
			{
				theCachedStateRegister = temp;
			}
		}
		return null;
	}
	/******************************************************************
	Name: getData
	Type: Public
	Description: Returns the state vector, its validity or the formatter
	******************************************************************/
	public GetResult getData(ObjectId vid, int property)
		throws InvalidObjectIdException, NotInitializedException
	{
		// Any non-null id is accepted here; only the formatter case checks for kObjectId.
		if (vid == null)
		{
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		
		switch(property)
		{	
			case 0: //Value
			{
				result.setValue(getStateVector());
				break;
			}//end value
			case 1: //validData
			{
				// Validity depends only on the status register; the other registers can still be
				// missing.
				result.setValue(new Boolean((theCachedStatusRegister != null)));
				break;
			}//end validData
			/************************************************************
            Returns the translating formatter for the device state
            *************************************************************/
            case 3: // Formatter
			{
				// If vid is not kObjectId this case falls through to default and returns an error
				// result.
				if (vid.equals(kObjectId))
				{
					result.setValue(new TranslatingFormatter(kDataObjectName));
					break;
				}
			}//end get formatter section
			default: //handle others here
		    {
		    	result.setError();
		    	break;
		    }
		}//end switch
		
		return result;
	}
	/******************************************************************
	Name: getStateVector
	Type: Private
	******************************************************************/
	private Vector getStateVector()
	{
		// Codes are appended in a fixed order: faults first, then on battery or low battery, then
		// modes. Several codes can appear at once.
		Vector result = new Vector();
		
		/************************************************************
		Fault and alarm states, each added independently
		A1) - bypass supply
		A2) - inverter fault
		A3) - isolation unit fan
		A4) - main relay
		A5) - on low battery and on battery
		A6) - on overload
		A7) - no batteries
		A8) - electronic unit fan
		A9) - bypass relay
		A10) - battery charger
		A11) - bypassFault
		A12) - bypassMaintenance
		A13) - bypassSoftware
		*************************************************************/
		if ((theCachedTrip1Register != null)&&(bypassSupply(theCachedTrip1Register)))
		{
			result.addElement( new Integer(11) );
		}
		if ((theCachedTrip1Register != null)&&(inverterFault(theCachedTrip1Register)))
		{
			result.addElement( new Integer(12) );
		}
		if ((theCachedTrip1Register != null)&&(isolationUnitFan(theCachedTrip1Register)))
		{
			result.addElement( new Integer(13) );
		}
		if ((theCachedTripRegister != null)&&(mainRelay(theCachedTripRegister)))
		{
			result.addElement( new Integer(14) );
		}
		// Low battery while on battery adds 5; low battery without on battery adds 6 further down.
		// At most one of the two is added.
		if ((theCachedStatusRegister != null)&&(lowBattery(theCachedStatusRegister)) && 
		         (onBattery(theCachedStatusRegister)))
		{
			result.addElement( new Integer(5) );
		}
		if ((theCachedStatusRegister != null)&&(onOverload(theCachedStatusRegister)))
		{
			result.addElement( new Integer(3) );
		}
		if ((theCachedTrip1Register != null)&&(noBatteries(theCachedTrip1Register)))
		{
			result.addElement( new Integer(15) );
		}
		if ((theCachedTrip1Register != null)&&(electronicUnitFan(theCachedTrip1Register)))
		{
			result.addElement( new Integer(16) );
		}
		if ((theCachedTripRegister != null)&&(bypassRelay(theCachedTripRegister)))
		{
			result.addElement( new Integer(17) );
		}
		if ((theCachedTripRegister != null)&&(batteryCharger(theCachedTripRegister)))
		{
			result.addElement( new Integer(18) );
		}
		if ((theCachedStateRegister != null)&&(bypassFault(theCachedStateRegister)))
		{
			result.addElement( new Integer(19) );
		}
		if ((theCachedStateRegister != null)&&(bypassMaintenance(theCachedStateRegister)))
		{
			result.addElement( new Integer(20) );
		}
		if ((theCachedStateRegister != null)&&(bypassSoftware(theCachedStateRegister)))
		{
			result.addElement( new Integer(21) );
		}
		/************************************************************
		On battery state:
		A1) - on battery present 
		A2) - not in any of selftest, calibration modes  
		*************************************************************/
		if ((theCachedStatusRegister != null)&&(onBattery(theCachedStatusRegister)) && 
		    !inCalibration(theCachedStatusRegister) && !inSelftest(theCachedStatusRegister))
		{
			result.addElement( new Integer(2) );
		}
		/************************************************************
		Low battery state:
		A1) - low battery present 
		A2) - on battery not present
		*************************************************************/
		else if ((theCachedStatusRegister != null)&&(lowBattery(theCachedStatusRegister)) && 
		         (!onBattery(theCachedStatusRegister)))
		{
			result.addElement( new Integer(6) );
		}
		/************************************************************
		Mode states:
		A1) - in calibration
		A2) - replace battery
		A3) - on trim mode
		A4) - on boost mode
		A5) - in selftest
		A6) - on line
		*************************************************************/
		if ((theCachedStatusRegister != null)&&(inCalibration(theCachedStatusRegister)))
		{
			result.addElement( new Integer(9));
		}
		if ((theCachedStatusRegister != null)&&(replaceBattery(theCachedStatusRegister)))
		{
			result.addElement( new Integer(4));
		}
		if ((theCachedStatusRegister != null)&&(onTrim(theCachedStatusRegister)))
		{
			result.addElement( new Integer(8));
		}
		if ((theCachedStatusRegister != null)&&(onBoost(theCachedStatusRegister)))
		{
			result.addElement( new Integer(7));
		}
		if ((theCachedStatusRegister != null)&&(inSelftest(theCachedStatusRegister)))
		{
			result.addElement( new Integer(10));
		}
		if ((theCachedStatusRegister != null)&&(onLine(theCachedStatusRegister)))
		{
			result.addElement( new Integer(1));
		}
		/************************************************************
		if no state applies, the state is unknown
		*************************************************************/
		if (result.isEmpty())
		{
			result.addElement( new Integer(0) );
		}
		return result;
	}
	
	/************************************************************
	Name: CompositeStatus::onBattery Section
	This method takes an integer variable statusRegister and
   	gives a boolean value indicating that whether the UPS is
   	on Battery or not.
	This function uses the bit mask kOnBatteryMask for an 
	AND operation with the statusRegister variable. Here  
	kOnBatteryMask stands for the = 0x10.
	*************************************************************/
	private static boolean onBattery(Integer statusRegister)
	{
		// All bit tests below need a non-null register; callers check for null first.
		boolean result = false;
		result = ((statusRegister.intValue() & kOnBatteryMask) == kOnBatteryMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::onLine Section
	This method takes an integer variable statusRegister and
	gives a boolean value indicating that whether the UPS is
	OnLine or not.
	This function uses the bit mask kOnLineMask for an AND
	operation with the statusRegister variable. Here
	kOnLineMask stands for the = 0x08.
	*************************************************************/
	private static boolean onLine(Integer statusRegister)
	{
		boolean result = false;
		result = ((statusRegister.intValue() & kOnLineMask) == kOnLineMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::onTrim Section
	This method takes an integer variable statusRegister and
	gives a boolean value indicating that whether the UPS is
	OnTrim or not.
	This function uses the bit mask kOnTrimMask for an AND
	operation with the statusRegister variable. Here
	kOnTrimMask stand for the = 0x02.
	*************************************************************/
	private static boolean onTrim(Integer statusRegister)
	{
		boolean result = false;
		result = ((statusRegister.intValue() & kOnTrimMask) == kOnTrimMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::onBoost Section
	This method takes an integer variable statusRegister and
	gives a boolean value indicating that whether the UPS is
	OnBoost or not.
	This function uses the bit mask kOnBoostMask for an AND
	operation with the statusRegister variable. Here
	kOnBoostMask stand for the = 0x04.
	*************************************************************/
	private static boolean onBoost(Integer statusRegister)
	{
		boolean result = false;
		result = ((statusRegister.intValue() & kOnBoostMask) == kOnBoostMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::inCalibration Section
	This method takes an integer variable statusRegister and
	gives a boolean value indicating that whether the UPS is
	in calibration mode or not.
	This function uses the bit mask kInCalibrationMask for an 
	AND operation with the statusRegister variable. Here 
	kInCalibrationMask stands for the = 0x01.
	*************************************************************/
	private static boolean inCalibration(Integer statusRegister)
	{
		boolean result = false;
		result = ((statusRegister.intValue() & kInCalibrationMask) == kInCalibrationMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::inSelfTest Section
	This method takes an integer variable statusRegister and
	gives a boolean value indicating that whether the UPS is
	in selftest mode or not.
	This function uses the bit mask kSelftestMask for an AND
	operation with the statusRegister variable. Here
	kSelftestMask stands for the = 0x0100.
	*************************************************************/
	private static boolean inSelftest(Integer statusRegister)
	{
		boolean result = false;
		result = ((statusRegister.intValue() & kSelftestMask) == kSelftestMask);
		return result;
	}
	
	/************************************************************
	Name: CompositeStatus::lowBattery Section
	This method takes an integer variable statusRegister and
	gives a boolean value indicating that whether the UPS has
	a low battery or not.
	This function uses the bit mask kLowBatteryMask for an AND
	operation with the statusRegister variable. Here
	kLowBatteryMask stands for the = 0x40.
	*************************************************************/
	private boolean lowBattery(Integer statusRegister)
	{
		boolean result = false;
		result = ((statusRegister.intValue() & kLowBatteryMask) == kLowBatteryMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::onOverload Section
	This method takes an integer variable statusRegister and
	gives a boolean value indicating that whether the UPS is
	on Overload or not.
	This function uses the bit mask kOnOverloadMask for an AND 
	operation with the statusRegister variable. Here 
	kOnOverloadMask stands for the = 0x20.
	*************************************************************/
	private boolean onOverload(Integer statusRegister)
	{
		boolean result = false;
		result = ((statusRegister.intValue() & kOnOverloadMask) == kOnOverloadMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::replaceBattery Section
	This method takes an integer variable statusRegister and
	gives a boolean value indicating that whether the UPS has
	a dead battery and needs the replacement.
	This function uses the bit mask kReplaceBatteryMask for an 
	AND operation with the statusRegister variable. Here 
	kReplaceBatteryMask stands for the = 0x080.
	*************************************************************/
	private boolean replaceBattery(Integer statusRegister)
	{
		boolean result = false;
		
		// For example, a status register of 0x0C0 gives true here and for lowBattery.
		result = ((statusRegister.intValue() & kReplaceBatteryMask) == kReplaceBatteryMask);
		
		return result;
	}
	/************************************************************
	Name: CompositeStatus::electronicUnitFan Section
	This method takes an integer variable trip1Register and
	gives a boolean value indicating that whether the eu fan is
	faulty or not.
	This function uses the bit mask kEUFanFaultMask for an AND 
	operation with the trip1Register variable. Here
	kEUFanFaultMask stands for the = 0x0001.
	*************************************************************/
	private boolean electronicUnitFan(Integer trip1Register)
	{
		boolean result = false;
		result = ((trip1Register.intValue() & kEUFanFaultMask) == kEUFanFaultMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::isolationUnitFan Section
	This method takes an integer variable trip1Register and
	gives a boolean value indicating that whether the iu fan is
	faulty or not.
	This function uses the bit mask kIUFanFaultMask for an AND 
	operation with the trip1Register variable. Here
	kIUFanFaultMask stands for the = 0x002.
	*************************************************************/
	private boolean isolationUnitFan(Integer trip1Register)
	{
		boolean result = false;
		result = ((trip1Register.intValue() & kIUFanFaultMask) == kIUFanFaultMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::bypassSupply Section
	This method takes an integer variable trip1Register and
	gives a boolean value indicating that whether the bypass supply is
	present or not.
	This function uses the bit mask kSupplyFaultMask for an AND 
	operation with the trip1Register variable. Here
	kSupplyFaultMask stands for the = 0x004.
	*************************************************************/
	private boolean bypassSupply(Integer trip1Register)
	{
		boolean result = false;
		result = ((trip1Register.intValue() & kSupplyFaultMask) == kSupplyFaultMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::noBatteries Section
	This method takes an integer variable trip1Register and
	gives a boolean value indicating that whether any battary
	is disconnected or not.
	This function uses the bit mask kBatteryDisconnectedMask for an AND 
	operation with the trip1Register variable. Here
	kBatteryDisconnectedMask stands for the = 0x020.
	*************************************************************/
	private boolean noBatteries(Integer trip1Register)
	{
		boolean result = false;
		result = ((trip1Register.intValue() & kBatteryDisconnectedMask) ==
			kBatteryDisconnectedMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::inverterFault Section
	This method takes an integer variable trip1Register and
	gives a boolean value indicating that whether the inverter is
	faulty or not.
	This function uses the bit mask kInverterFaultMask for an AND 
	operation with the trip1Register variable. Here
	kInverterFaultMask stands for the = 0x080.
	*************************************************************/
	private boolean inverterFault(Integer trip1Register)
	{
		boolean result = false;
		result = ((trip1Register.intValue() & kInverterFaultMask) ==
			kInverterFaultMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::mainRelay Section
	This method takes an integer variable tripRegister and
	gives a boolean value indicating that whether the main relay
	is faulty or not.
	This function uses the bit mask kMainRelayFaultMask for an 
	AND operation with the tripRegister variable. Here 
	kMainRelayFaultMask stands for the = 0x04.
	*************************************************************/
	private boolean mainRelay(Integer tripRegister)
	{
		boolean result = false;
		result = ((tripRegister.intValue() & kMainRelayFaultMask) ==
			kMainRelayFaultMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::batteryCharger Section
	This method takes an integer variable tripRegister and
	gives a boolean value indicating that whether the battary charger
	faulty or not.
	This function uses the bit mask kBatteryChargerFaultMask 
	for an AND operation with the tripRegister variable. Here 
	kBatteryChargerFaultMask stands for the = 0x020.
	*************************************************************/
	private boolean batteryCharger(Integer tripRegister)
	{
		boolean result = false;
		result = ((tripRegister.intValue() & kBatteryChargerFaultMask) ==
			kBatteryChargerFaultMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::bypassRelay Section
	This method takes an integer variable tripRegister and
	gives a boolean value indicating that whether the bypass relay
	is faulty or not.
	This function uses the bit mask kBypassRelayFaultMask for 
	an AND operation with the tripRegister variable. Here
	kBypassRelayFaultMask stands for the = 0x040.
	*************************************************************/
	private boolean bypassRelay(Integer tripRegister)
	{
		boolean result = false;
		result = ((tripRegister.intValue() & kBypassRelayFaultMask) ==
			kBypassRelayFaultMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::bypassFault Section
	This method takes an integer variable stateRegister and
	gives a boolean value indicating that whether the bypass fault
	present or not.
	This function uses the bit mask kBypassFaultMask for an AND 
	operation with the stateRegister variable. Here
	kBypassFaultMask stands for the = 0x02.
	*************************************************************/
	private boolean bypassFault(Integer stateRegister)
	{
		boolean result = false;
		result = ((stateRegister.intValue() & kBypassFaultMask) == kBypassFaultMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::bypassMaintenance Section
	This method takes an integer variable stateRegister and
	gives a boolean value indicating that whether the bypass maintenance
	present or not.
	This function uses the bit mask kBypassSwitchedMask for an 
	AND operation with the stateRegister variable. Here 
	kBypassSwitchedMask stands for the = 0x020.
	*************************************************************/
	private boolean bypassMaintenance(Integer stateRegister)
	{
		boolean result = false;
		result = ((stateRegister.intValue() & kBypassSwitchedMask) == kBypassSwitchedMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::bypassSoftware Section
	This method takes an integer variable stateRegister and
	gives a boolean value indicating that whether the bypass software
	present or not.
	This function uses the bit mask kBypassUserMask for an AND 
	operation with the stateRegister variable. Here
	kBypassUserMask stands for the = 0x08.
	*************************************************************/
	private boolean bypassSoftware(Integer stateRegister)
	{
		boolean result = false;
		result = ((stateRegister.intValue() & kBypassUserMask) == kBypassUserMask);
		return result;
	}
	/************************************************************
	Name: CompositeStatus::getLowBatteryState Section
	This method takes an integer variable statusRegister and batteryState and
	gives a constant value indicating the low battery state.
	This function checks
	1. low battery state with help of lowBattery method
	2. This function uses battery state parameter with a constant value and
	   decides whether battery is discharged / battery charge is in range
	*************************************************************/
	private int getLowBatteryState(Integer statusRegister, Integer batteryState)
	{
		// Returns 3 when the low battery bit is clear. When it is set, returns 2 if batteryState
		// equals kLowBatteryState and 1 otherwise. Both arguments must be non-null.
		int lowBatteryStatus = kBatteryChargeInRange;
		
		if (lowBattery(statusRegister) == true)
		{
			if (batteryState.intValue() == kLowBatteryState)
			{
				lowBatteryStatus = kBatteryDischarged;
			} 
			else
			{
				lowBatteryStatus = kLowBatteryState;
			}
		}
				 		
		return lowBatteryStatus;
	}
}//end class
