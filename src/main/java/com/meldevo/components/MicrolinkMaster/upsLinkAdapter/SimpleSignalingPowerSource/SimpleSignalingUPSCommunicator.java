/*
 * Adapts a simple-signaling UPS to the MicroLink query and write interface by mapping a fixed set
 * of fquid strings to device calls or to values it builds itself. Only the 02:04.0A state query
 * reaches the device. It takes the lock, reads the state as text, parses it into theUpsState and
 * converts it into a bitfield. The runtime-remaining and input-status answers are computed from
 * that cached state, so their results depend on a state query having run first. A
 * turn-off-with-delay write to 02:04.B5 is recorded in turnOffCommandResponse, which the later
 * outlet-command query reads, and it is forwarded to the device only when a share-UPS is reported
 * present. reset must run before any device method, because it supplies the ISimpleSignalingUPS
 * handle.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SimpleSignalingPowerSource;

import com.meldevo.components.MicrolinkMaster.data.AbstractMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.InterruptException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSCommunicator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.PowerSource.ISimpleSignalingUPS;
import com.meldevo.m11.components.PowerSource.SimpleSignalingUPSFactory;
import com.meldevo.util.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * SimpleSignalingUPSCommunicator
 * 
 * establishes communication with the Simple Signaling UPS and translates its states to MicroLink data
 */
public class SimpleSignalingUPSCommunicator implements IUPSCommunicator
{
	private static final Logger theLogger = LogManager.getLogger(SimpleSignalingUPSCommunicator.class);
	
	/**
	 * Passed as-is to ISimpleSignalingUPS.writeToDevice, and only on the share-UPS branch of
	 * writeToDevice.
	 */
	public static final String 	kTurnOffCommand				= "TurnOff";					// Command to turn off the UPS
	
	//MicroLink Data
	private static final int theOnLineState					= 1;
	private static final int theOnBatteryState				= 2;
	private static final int theLowBatteryState				= 5;
	private static final int theBatteryDischargedState		= 6;
	/**
	 * Sentinel for an unparsable state reply and the initial value of theUpsState; processUPSState
	 * turns it into a DeviceClosedException.
	 */
	private static final int theErrorState					= -1;
	/**
	 * Non-null only after an accepted turn-off-with-delay write; writeToDevice nulls it at the
	 * start of every call, so any other write clears it, and processOutletCommand checks only
	 * whether it is null, not its contents.
	 */
	private char [] turnOffCommandResponse 					= null;
	/**
	 * Compared against the integer decoded from the written char array; together with fquid
	 * 02:04.B5 it is the only write this class acts on.
	 */
	private static final int kTurnOffWithDelay				= 16772;					// Turn Off the UPS with a Delay
	/**
	 * Written only by the 02:04.0A query; before the first such query, runtime remaining returns
	 * the default and input status returns null because neither branch matches theErrorState.
	 */
	private int theUpsState 								= theErrorState;			// Most recent UPS state
	/**
	 * Decimal text, logged as seconds, returned by processRuntimeRemaining for every cached state
	 * except low battery.
	 */
	private static final String kDefaultRuntimeRemaining 	= "3781";
	
	//Share-UPS
	private boolean theShareUpsPresent 	   					= false;					// Does the PCBE have a Share UPS connected?
	/**
	 * Set after the first shareUPSPresent call even when the settings data model was missing, so a
	 * failed lookup is never retried and theShareUpsPresent then stays false.
	 */
	private boolean theShareUpsCheckOnce  					= false;					// The Share-UPS status is only checked once
	
	// Power failure condition check flag
	private boolean thePowerFailureConditionCheck 			= false;
	//PowerFailure Condition max count
	private int thePowerFailureConditionMaxCnt				= 5;
	//PowerFailure Condition cnt
	private int thePowerFailureConditionCnt					= 0;

	
	/**
	 * Null until reset runs; every device method dereferences it without a check.
	 */
	private ISimpleSignalingUPS theSimpleSignalingUPS;
	
	/**
	 * Default Constructor
	 *
	 */
	public SimpleSignalingUPSCommunicator()
	{
		theLogger.traceEntry();
		theLogger.traceExit();
	}
	/**
	 * Reset the UPS Communicator
	 */
	public void reset()
	{
		theLogger.traceEntry();
		
		// The null check keeps the first handle from the factory, so repeated resets from the
		// detector reuse it instead of fetching a new one.
		if(theSimpleSignalingUPS == null)
		{
			theLogger.debug("Getting SimpleSignalingUPS instance from SimpleSignalingUPSFactory");
			theSimpleSignalingUPS = SimpleSignalingUPSFactory.INSTANCE.getSimpleSignalingUPS();
		}

		theLogger.traceExit();
	}
	
	/**
	 * Open device for communication
	 *
	 */
	@Override
	public void openDevice() throws DeviceOpenException
	{
		theLogger.traceEntry();		
		
		theSimpleSignalingUPS.openDevice();
		
		theLogger.traceExit();
	}

	/**
	 * Close Device
	 *
	 */
	@Override
	public void closeDevice()
	{
		theLogger.traceEntry();
		
		theSimpleSignalingUPS.closeDevice();
		
		theLogger.traceExit();
	}
	/**
	 * Force Device offLine
	 *
	 */
	@Override
	public void forceDeviceClosed()
	{
		theLogger.traceEntry();
		
		// A forced close does the same as a normal close here.
		closeDevice();
		
		theLogger.traceExit();
	}
	/**
	 * Is Device open...
	 *
	 */
	@Override
	public boolean isDeviceOpen()
	{
		theLogger.traceEntry();
		
		boolean isDevOpen = theSimpleSignalingUPS.isDeviceOpen();
		
		theLogger.debug("Is Device Open: " + isDevOpen);
		
		return theLogger.traceExit(isDevOpen);
	}
	/**
	 * Lock the device...
	 *
	 */
	@Override
	public void lockDevice() throws DeviceClosedException, InterruptException 
	{
		theLogger.traceEntry();
		
		// Callers in this class release the lock with unlockDevice in a finally block, but only
		// after this call has returned without throwing.
		theSimpleSignalingUPS.lockDevice();
		
		theLogger.traceExit();
	}
	/**
	 * unLock the device...
	 *
	 */
	@Override
	public void unlockDevice()
	{
		theLogger.traceEntry();
		
		theSimpleSignalingUPS.unlockDevice();
		
		theLogger.traceExit();
	}	
	
	/**
	 * Perform a possibly lengthy query to the specific device in question
	 * 
	 * @param fquid String value that identifies device and method
	 * @return The MicroLinkDataType that is the result of the query 
	 */
	@Override
	public IMicroLinkDataType queryDevice(String fquid) throws DeviceClosedException, DeviceLockException,
	InvalidValueException, InvalidObjectIdException, CommunicationException
	{
		// Stays null for any fquid not matched below, so unsupported queries return null rather
		// than throwing.
		AbstractMicroLinkDataType theValue = null;
		theLogger.traceEntry(fquid);
		
		//TODO: Will have to add if else blocks if supporting more... i.e. else if (fquid.equals("02:04.0B"))
		if(fquid.equals("02:04.0A")) 
		{
			//UPS State...
			theUpsState = getUPSState(fquid);
			
			// The freshly stored state is converted; an unparsable reply arrives here as
			// theErrorState and ends the query with a DeviceClosedException.
			theValue = processUPSState(theUpsState);	

		}
		else if (fquid.equals("02:04.05.31")) 
		{	
			//LowRuntimeWarning...
			theValue = processLowRuntimeWarning(fquid);
			
		}
		else if (fquid.equals("02:04.05.9F")) 
		{	
			//RuntimeRemaining...
			theValue = processRuntimeRemaining(fquid);
			
		}
		else if (fquid.equals("02:04.B5")) 
		{

			// Answered from the value recorded by writeToDevice, without contacting the device.
			theValue = processOutletCommand();

		}
		else if (fquid.equals("02:04.06.16"))
		{
			// Answered from the cached theUpsState, without contacting the device.
			theValue = processInputStatus();
		}
		else
		{
			theLogger.debug("FQUID: " + fquid + " - Not Supported [ Returning MicroLinkDataType = " + theValue + " ]");

		}
		
	    return theLogger.traceExit(theValue);
	}
	/**
	 * This method will get the UPS state
	 * 
	 * -------------------------------------------------------------------------
	 * 		"1" - OnLine
	 * 		"2" - OnBattery
	 * 		"5" - LowBattery
	 * 		"6" - Battery Discharged
	 * -------------------------------------------------------------------------
	 */
	private int getUPSState(String fquid) throws DeviceClosedException, DeviceLockException, 
	InvalidValueException, InvalidObjectIdException, CommunicationException
	{
		theLogger.traceEntry(fquid);
		
		String theUPSState = "-1";
		int theUPSStateInt = theErrorState;
		try 
		{
			// The lock is taken outside the try/finally below, so a failed lock is never followed
			// by an unlock; InterruptException is rethrown as DeviceLockException to keep to the
			// declared exception types.
			lockDevice();
		} 
		catch (InterruptException ex) 
		{
			theLogger.warn("Unable to Query Device for (" + fquid + ") - Interrupt Exception: " + ex.getMessage());
			throw new DeviceLockException(ex.getMessage());

		} 
		catch (DeviceClosedException ex) 
		{
			theLogger.warn("Unable to Query Device for (" + fquid + ") - Device Closed Exception: " + ex.getMessage());
			throw ex;
		}
		
		try 
		{				
			// The device returns the state as text; the default "-1" is replaced only when this
			// call succeeds.
			theUPSState = theSimpleSignalingUPS.queryDevice(fquid);
			theLogger.debug("UPS State = " + theUPSState);

		} 
		catch (TimeoutException ex) 
		{
			theLogger.warn("Unable to Query UPS for (" + fquid + ") - lockDevice interrupted");
			// A device timeout is reported to callers as a lock failure.
			throw new DeviceLockException(ex.getMessage());
		} 
		catch (DeviceLockException | DeviceClosedException ex) 
		{			
			theLogger.warn("Unable to Query UPS for (" + fquid + ") - Device Exception" + ex.getMessage());
			throw ex;
		}
		finally
		{
			// unlockDevice runs whether the query returned or threw, releasing the lock taken
			// above.
			unlockDevice();
		}
		
		//Cast our UPS State string to int...
		try {
			// Example: a reply of "2" gives 2, on battery; any reply that is not a whole number
			// gives theErrorState instead of an exception.
			theUPSStateInt = Integer.parseInt(theUPSState);
		}
		catch (NumberFormatException e) {
			theLogger.error("Error occurred parsing UPS State: " + e.getMessage());
			theUPSStateInt = theErrorState;
		}

		return theLogger.traceExit(theUPSStateInt);
	}
	
	/**
	 * Process the UPS State...
	 * 
	 * @param upsState
	 * @return
	 * @throws DeviceClosedException
	 */
	private MicroLinkBitfield processUPSState(int upsState) throws DeviceClosedException
	{
		theLogger.traceEntry("Parameters: {}", upsState);
		
		MicroLinkBitfield theMLBitfield = null;
		
		try	{
			// A two-byte bitfield under mask FFFF; each known state sets at most one bit.
			theMLBitfield = new MicroLinkBitfield(2, true);
			theMLBitfield.setMaskHex("FFFF");
	
			// Low battery sets the same bit as on battery, and battery discharged the same bit as
			// on line; an unlisted code such as 3 sets no bit and returns the empty bitfield.
			switch (upsState) 
			{
			case theErrorState:
					theLogger.debug("Simple Signal UPS State: Error State - Unable to Query Device");
		            // Thrown inside the try but rethrown unchanged by the first catch, so the
		            // generic handler below does not turn it into a null result.
		            throw new DeviceClosedException("Error Getting UPS State from UPS.");
					
				case theOnLineState:
					theLogger.debug("Simple Signal - UPS State: On Line [" + theUpsState + "]");
					theMLBitfield.setBit(1);
					break;
					
				case theOnBatteryState:
					theLogger.debug("Simple Signal - UPS State: On Battery [" + theUpsState + "]");
					//On Battery: Status Flags - On Battery
					theMLBitfield.setBit(2);
					break;
					
				case theLowBatteryState:
					theLogger.warn("Received Low Battery warning from Simple Signaling UPS.");
					theLogger.debug("Simple Signal - UPS State: Low Battery [" + theUpsState + "]");
					theMLBitfield.setBit(2);
					break;
					
				case theBatteryDischargedState:
					theLogger.debug("Simple Signal - UPS State: Battery Discharged [" + theUpsState + "]");	
		            //TODO: This needs to be checked on DESKTOP (Not Battery Discharged, Status flag checked for No Charge instead)
					theMLBitfield.setBit(1);
					break;

				default:
					break;
			}
		}
		catch (DeviceClosedException dbex)
		{
			throw dbex;
		}
        catch (Exception e)
        {
        	// Any other failure while building the bitfield yields null rather than an exception.
        	theLogger.error("UPS STATUS: MicroLinkBitfield manipulation occurred: " + e.getMessage());
        	theMLBitfield = null;
        }
		
		return theLogger.traceExit(theMLBitfield);
	}
	
	/**
	 * processLowRuntimeWarning - fake query of LowRuntimeWarning
	 * 
	 * @param 	fquid
	 * @return	MicroLinkBinaryPointInteger
	 */
	private MicroLinkBinaryPointInteger processLowRuntimeWarning(String fquid)
	{
		theLogger.traceEntry();
		
		MicroLinkBinaryPointInteger theMLBPInt = null;

		try 
		{
			// When no shutdown data model is registered, no value is built and null is returned.
			IOSShutdown ioss = DataModelRegistry.getDataModel(IOSShutdown.class);
			if(ioss != null)
			{
				//Application and OS shutdown duration plus 10 seconds
				Integer runTimeRemaining =	ioss.getTotalAppAndOSShutdownDuration()+10;	
				
				// Example: a combined application and OS shutdown duration of 120 gives 130,
				// written as the decimal string "130" into a two-byte value with binary-point
				// information 0, 0.
				theMLBPInt = new MicroLinkBinaryPointInteger(2, false);
				theMLBPInt.setBinaryPointInformation(0, 0);
				theMLBPInt.setBPIFromDecimalString(runTimeRemaining.toString());
				//TODO: Return power failure condition TimeStamp as well
				theLogger.debug("Fake Query for FQUID.LOW_RUNTIME_WARNING: FQUID = " + fquid + ". Returning " + runTimeRemaining + " Seconds.");
			}

		}
        catch (Exception e)
        {
        	theLogger.error("LOW RUNTIME WARNING: MicroLinkBinaryPointInteger manipulation occurred: " + e.getMessage());
        	theMLBPInt = null;
        }

		return theLogger.traceExit(theMLBPInt);
	}
	
	/**
	 * processRuntimeRemaining - fake query of RuntimeRemaining
	 * 
	 * @param 	fquid
	 * @return	MicroLinkBinaryPointInteger
	 */
	private MicroLinkBinaryPointInteger processRuntimeRemaining(String fquid)
	{
		theLogger.traceEntry();
		
		MicroLinkBinaryPointInteger theMLBPInt = null;
		// Starts as kDefaultRuntimeRemaining; only a cached low-battery state, with the shutdown
		// data model present, replaces it.
		String runTimeRemaining = kDefaultRuntimeRemaining;
		
		//Is UPS on low battery?
		if (theUpsState == theLowBatteryState)
		{
			// Example: a shutdown duration of 120 gives "125"; if the data model is absent, the
			// default stays.
			IOSShutdown ioss = DataModelRegistry.getDataModel(IOSShutdown.class);
			if(ioss != null)
			{
				//Get the Application and OS shutdown duration
				Integer shutDownDuration =	ioss.getTotalAppAndOSShutdownDuration()+5;	
				
				//RunTimeRemaining = AppAndOSShutDownDuration + 5
				runTimeRemaining = shutDownDuration.toString();

				//TODO: Return power failure condition TimeStamp as well

			}
		}

        try 
		{
			// Four bytes here, against two bytes for the low-runtime warning.
			theMLBPInt = new MicroLinkBinaryPointInteger(4, false);
			theMLBPInt.setBinaryPointInformation(0, 0);
			theMLBPInt.setBPIFromDecimalString(runTimeRemaining);
			theLogger.debug("Fake Query for FQUID.RUNTIME_REMAINING: FQUID = " + fquid + ". Returning " + runTimeRemaining + " Seconds [ theUpsState = " + theUpsState + " ].");

		} catch (Exception e) {
        	theLogger.error("RUNTIME REMAINING: MicroLinkBinaryPointInteger manipulation occurred: " + e.getMessage());
        	theMLBPInt = null;

		}

		return theLogger.traceExit(theMLBPInt);
	}
	
	/**
	 * processOutletCommand 
	 * 
	 * @return	MicroLinkBitfield
	 */
	private MicroLinkBitfield processOutletCommand()
	{
		theLogger.traceEntry();
		
		MicroLinkBitfield theMLBitfield = null;
		//If the Turn Off Command was sent to device, provide proper response...
		if(turnOffCommandResponse != null)
		{
			try	{
				// Fixed response with bits 2, 7, 8 and 14 set under mask F1FF, the same whatever
				// value was recorded.
				theMLBitfield = new MicroLinkBitfield(2, false);
				theMLBitfield.setMaskHex("F1FF");
				theMLBitfield.setBit(2);
				theMLBitfield.setBit(7);
				theMLBitfield.setBit(8);
				theMLBitfield.setBit(14);

				theLogger.debug("Generated OutletCommand Response: Turn Off with Delay [ " + kTurnOffWithDelay + " ].");
			}
			catch (Exception e)
			{
				theLogger.error("OUTLET COMMAND: MicroLinkBitfield manipulation occurred: " + e.getMessage());
				theMLBitfield = null;
			}
		}

		return theLogger.traceExit(theMLBitfield);
	}
	
	private MicroLinkBitfield processInputStatus()
	{
		theLogger.traceEntry();
		
		MicroLinkBitfield theMLBitfield = null;

		try	{
			// On line and battery discharged both report bit 0 set; on battery and low battery
			// report it cleared; any other cached state, including theErrorState, returns null.
			if (theUpsState == theOnLineState || theUpsState == theBatteryDischargedState )
			{
				theMLBitfield = new MicroLinkBitfield(2, true);
				theMLBitfield.setMaskHex("03FF");
				theLogger.debug("Convert UPS Status to Input Status: A/C Power Present [ On Line ]");
				theMLBitfield.setBit(0);
			}
			else if (theUpsState == theOnBatteryState || theUpsState == theLowBatteryState)
			{
				theMLBitfield = new MicroLinkBitfield(2, true);
				theMLBitfield.setMaskHex("03FF");
				theLogger.debug("Convert UPS Status to Input Status: A/C Power NOT Present [ On Battery ]");
				theMLBitfield.clearBit(0);

			}
		}
        catch (Exception e)
        {
        	theLogger.error("Input STATUS: MicroLinkBitfield manipulation occurred: " + e.getMessage());
        	theMLBitfield = null;
        }

		return theLogger.traceExit(theMLBitfield);
	}

	/**
	 * Write To Device
	 * 
	 * @param fquid
	 * @param theValue
	 * @throws DeviceClosedException 
	 * @throws DeviceLockException
	 * @throws InvalidValueException
	 * @throws InvalidObjectIdException
	 * @throws CommunicationException
	 * 
	 */
	@Override
	public void writeToDevice(String fquid, char [] theValue) throws DeviceClosedException,
	DeviceLockException, InvalidValueException, InvalidObjectIdException,
	CommunicationException 
	{
		theLogger.traceEntry(fquid, theValue);
		// Cleared first, so an unsupported write or a failed device write leaves the outlet query
		// returning null.
		turnOffCommandResponse = null;
		
		// The decoded value is compared by value with kTurnOffWithDelay below.
		Integer fquidOutletCommandValue = Utils.convertCharArrayToInteger(theValue);
		
		if (fquid.equals("02:04.B5") && fquidOutletCommandValue == kTurnOffWithDelay)
		{
			// The command reaches the device only when a share-UPS is present; otherwise the value
			// is only recorded, so the outlet query still reports the turn-off.
			if(shareUPSPresent())
			{
				theLogger.info("Simple Signaling Share-UPS mode - UPS will be Commanded Off.");
				//Need to send the kTurnOffCommand to the device
				try
				{				
					//Start with a lockDevice...
					theLogger.debug("Attempting to acquire lock for Simple Signaling UPS.");
					// Same locking pattern as getUPSState: a failed lock throws before the
					// try/finally, so no unlock follows it.
					lockDevice();
				}
				catch (InterruptException ex)
				{		
					theLogger.warn("DeviceTranslator.writeToDevice(" + fquid + ") - Interrupt Exception");
					throw new DeviceLockException(ex.getMessage());
				}
				catch (DeviceClosedException ex) 
				{			
					theLogger.warn("Unable to Write To Device for (" + fquid + ") - Device Closed Exception");
					throw ex;
				}

				try 
				{
					theLogger.info("Sending 'Turn Off' command to UPS ...");
					theSimpleSignalingUPS.writeToDevice(kTurnOffCommand);
					// Recorded only after the device write returns, so a thrown exception leaves
					// turnOffCommandResponse null.
					turnOffCommandResponse = theValue.clone();
					theLogger.info("Sending 'Turn Off' command to UPS ... Success: UPS Commanded to 'Turn Off'");
				} 
				catch ( DeviceLockException | DeviceClosedException ex) 
				{			
					theLogger.warn("Error Occurred writing to UPS: " + ex.getMessage());
					throw ex;
				}
				finally
				{
					theLogger.debug("Releasing lock for Simple Signaling UPS.");
					unlockDevice();
				}
			}
			else
			{
				theLogger.info("Simple Signaling mode (Share-UPS NOT Connected) - UPS will NOT be 'Turned Off'.");
				// Stores the caller's array reference directly, with no clone.
				this.turnOffCommandResponse = theValue;
			}
			
		}
		else
		{
			theLogger.debug("FQUID: '" + fquid + "', Microlink Value: " + fquidOutletCommandValue + "' - Not Supported");
		}
		
		theLogger.traceExit();
		
	}

	/**
	 * Check to see if Share-UPS is present in the PCBE
	 * @return
	 */
	private boolean shareUPSPresent()
	{
		// The settings are read at most once per instance; later calls return the cached flag.
		if (!theShareUpsCheckOnce)
		{
			//Get the PCBESettings DM
			IPCBESettings pcbesdm = DataModelRegistry.getDataModel(IPCBESettings.class);	
			if(pcbesdm != null)
			{
				theShareUpsPresent = pcbesdm.isShareUPSPresent();
				theLogger.info("Connected to a Share-UPS or Interface Expander Card: " + theShareUpsPresent);				
			}
			else
			{
				theLogger.error("Could not retrieve PCBESettings DM, unable to retrieve PCBESettings.isShareUPSPresent() value. ");	
			}
			
			theShareUpsCheckOnce = true;
		}
		
		return theShareUpsPresent;
	}
	
	/**
	 * Query a range - not supported, returns null
	 */
	@Override
	public Integer [] queryRange(String fquid) throws DeviceClosedException, DeviceLockException 
	{
		theLogger.traceEntry(fquid);
		
        // Not Supported...
		theLogger.debug("Simple Signaling: queryRange(" + fquid + ")" + " - Not Supported - Returning null");

        // Returns null for every fquid.
        return theLogger.traceExit("{}", null);
	}

}
