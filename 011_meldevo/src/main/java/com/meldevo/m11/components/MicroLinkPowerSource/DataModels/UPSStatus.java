/*
 * Builds the UPS status and condition reports from the agent HSM state and from bit fields read
 * from the device descriptor. Status and condition keys are the "DeviceState." prefix followed by
 * a numeric code, for example "DeviceState.23" for kUnknown. getTopPriorityStatus checks, in
 * order, lost communication, the off state and the high-efficiency state, and otherwise uses the
 * first entry of getStateVector. getTopPriorityCondition uses the first entry of
 * getConditionVector, whose add order (overload, no batteries, trim or boost, replace battery,
 * discharged) sets the priority. The HSM reference is fetched lazily from the component manager
 * singleton and then reused.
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

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

public class UPSStatus extends AbstractXPathDataModel implements IUPSStatus
{
	public static final String kNoCondition = "DeviceState.NoCondition";
	public static final String kKeyDeviceStatus = "DeviceState.";
	public static final String kKeyDeviceStatusUPSCommsLost = "DeviceState.UPSCommsLost";
	public static final String kKeyDeviceStatusUPSOff = "DeviceState.UPSOff";
	public static final String kKeyDeviceStatusHighEfficiency = "DeviceState.HighEfficiency";

	private static Logger logger = Logger.getLogger( UPSStatus.class );

	private static final String kDeviceStateKeyprefix = "DeviceState.";
	/**
	 * Numeric codes appended to the "DeviceState." prefix to form status and condition keys.
	 * kNoState is not used in the code shown.
	 */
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

	/**
	 * Fetched on first use and kept once found. While it stays null, each call asks the component
	 * manager again.
	 */
	private IAgentHsm theAgentHSM;

	/**
	 * Default Constructor
	 */
	public UPSStatus()
	{
		// Takes the microlink slave from the PCBE_M11ComponentManager singleton, so that manager
		// must already be set up when this data model is built.
		super(PCBE_M11ComponentManager.getInstance().getMicrolinkSlaveComponent() );
		if(M11Debug.Development)logger.debug("Creating UPSStatus DM");
	}

	public String getAgentHsmStatus()
	{
		// An empty string is returned when no HSM is available, and that matches none of the state
		// names tested in getStateVector.
		String upsStatus = "";

		if(theAgentHSM == null)
			theAgentHSM = PCBE_M11ComponentManager.getInstance().getAgentHsm();

		if( null != theAgentHSM )
		{
			upsStatus = theAgentHSM.getHsmState();
		}
		else
		{
			logger.info( "getAgentHsmStatus() - could not retrieve the UPS state." );
		}

		return upsStatus;
	}

	public boolean isInAgentHsmStatus( String state )
	{
		boolean result = false;

		if(theAgentHSM == null)
			theAgentHSM = PCBE_M11ComponentManager.getInstance().getAgentHsm();

		//if successful, get the information from it
		if( null != theAgentHSM && state != null)
		{
			// A null state name gives false without consulting the HSM, and the same info message
			// is logged as for a missing HSM.
			result = theAgentHSM.isIn( state );
		}
		else
		{
			logger.info( "getAgentHsmStatus() - could not retrieve the UPS state." );
		}

		return result;
	}

	public synchronized String getTopPriorityStatus()
	{
		logger.debug("Entered getTopPriorityStatus");

	  // Starts as "DeviceState.23" (kUnknown) and stays so if reading the state vector throws.
	  String result = kKeyDeviceStatus+kUnknown;

	  if( !isCommunicationEstablished() )
	  {
	    result = kKeyDeviceStatusUPSCommsLost;
	  }
	  else if (isInAgentHsmStatus("UPS_OFF_STATE"))
	  {
	    result = kKeyDeviceStatusUPSOff;
	  }
	  else if (isInAgentHsmStatus("UPS_HIGH_EFFICIENCY_STATE"))
	  {
	    result = kKeyDeviceStatusHighEfficiency;
	  }
	  else
	  {
	  	try
		  {
  	  	// getStateVector always holds at least one element, so elementAt(0) is safe. Its check
  	  	// order decides which state wins. For example, a plain "UPS_IN_BYPASS_STATE" with neither
  	  	// the power-fail nor the online state active gives [26], so the result is
  	  	// "DeviceState.26".
  	  	result = ((Integer)getStateVector().elementAt(0)).toString();
  	  	result = kKeyDeviceStatus + result;
		  }
		  catch(Exception e)
		  {
		  	logger.error("Problem retrieving top priority status from m11 data source" + e);
		  }
	  }

		return result;
	}


  public synchronized String getTopPriorityCondition()
  {

	logger.debug("Entered getTopPriorityCondition");

	// Returned unchanged when the condition list is empty, for example after communication is
	// lost.
	String result = kNoCondition;

	try
	{

	  ArrayList conditionVector = getConditionVector();

	  if(conditionVector.size()>0)
	  {
	    // The first element has the highest priority. For example, [3, 15] (overload, no
	    // batteries) yields "DeviceState.3".
	    result = ((Integer)conditionVector.get(0)).toString();
	    result = kKeyDeviceStatus + result;
	  }

	}
	catch (Exception e)
	{

	  logger.error("Problem retrieving top priority condition from m11 data source" + e);

	}

	return result;

  }

	public synchronized boolean isCommunicationEstablished()
	{
		boolean result = this.isInAgentHsmStatus( "COMM_EST_STATE" );

		logger.debug( "isCommunicationEstablished() - returns: " + result );
		return result;
	}

	public synchronized int getCommunicationType()
	{
		// Reports 0 when the PCBE settings data model is not registered.
		Integer result = 0;

		//get the PCBE Settings DM for signaling
		IPCBESettings pcbe = (IPCBESettings) DataModelRegistry.getDataModel( IPCBESettings.class );

		//if successful, get the information from it
		if( null != pcbe )
		{
			result = pcbe.getCommunicationType();
		}
		else
		{
			logger.info( "getCommunicationType() - could not retrieve PCBE settings DM" );
		}

		return result;
	}

	public boolean isSimpleSignalling()
	{
		// Always false.
		boolean result = false;
		return result;
	}

	public synchronized int getCommunicationStatus()
	{
		Integer result = 0;

		// Reports 2 when communication is lost and 1 when it is established. There is no other
		// value.
		if( !isCommunicationEstablished() )
		{
			result = 2; // we have lost communication
		}
		else
		{
			// communication established
			result = 1;
		}

		return result;
	}

	public synchronized Vector<Integer> getStateVector()
	{

	    Vector<Integer> result = new Vector<Integer>();

	    // The checks below compare by value, so any string equal to the state name matches.
	    String upsstate = getAgentHsmStatus();

    if ( "UPS_IN_BYPASS_FAULT_STATE".equals( upsstate ) )
	    result.addElement( kBypassFault);

	  if ( "UPS_IN_BYPASS_FAILURE_STATE".equals( upsstate ) )
	    result.addElement( kFailureBypass );

	  if ( "UPS_IN_BYPASS_COMMANDED_STATE".equals( upsstate ) )
	    result.addElement( kBypassSoftware );

	  if ( "UPS_IN_BYPASS_MAINT_STATE".equals( upsstate ) )
	    result.addElement( kBypassMaintenance );

	  if ( "UPS_IN_BYPASS_STATE".equals( upsstate ) )
	    result.addElement( kGeneralBypass );

		if ( "UPS_CALIBRATING_STATE".equals( upsstate ) )
	    result.addElement( kCalibrating );

	  if ( "UPS_SELFTEST_STATE".equals( upsstate ) )
	    result.addElement( kSelfTest );

	  if ( "UPS_LOW_BATTERY_STATE".equals( upsstate ) )
	    result.addElement( kLowBattery );

	  if ( isInAgentHsmStatus( "UPS_POWER_FAIL_STATE" ) )
	    result.addElement( kOnBattery );

	  // kInitializing is added only when the online test fails and the snapshot equals
	  // INIT_COMM_STATE.
	  if ( isInAgentHsmStatus( "UPS_ONLINE_STATE" ) )
	    result.addElement( kOnLine );
	  else if ( "INIT_COMM_STATE".equals( upsstate ) )
	    result.addElement( kInitializing );

		// The kUnknown fallback keeps the vector non-empty, which getTopPriorityStatus relies on.
		if ( result.isEmpty() )
	    result.addElement( kUnknown );

		return result;

	}

	public synchronized ArrayList<Integer> getConditionVector()
	{
		ArrayList<Integer> result = new ArrayList<Integer>();

		//If communication has been lost return empty result vector.
		if( isInAgentHsmStatus( "COMM_LOST_STATE" ) )
		{
			// An empty list here makes getTopPriorityCondition report kNoCondition.
			return result;
		}

		//collect the information required for the method
		String upsstate = this.getAgentHsmStatus();
		// May be null. When it is, the no-batteries and replace-battery checks are skipped and the
		// other checks still run.
		IBatterySystem bats = (IBatterySystem) DataModelRegistry.getDataModel( IBatterySystem.class );

		if( null == bats )
		{
			logger.error( "Unable to get battery system DM" );
		}

		try
		{
			Integer ndx = this.getPowerSystemErrorBFValue();

			//check the overload condition
			if( null != ndx )
			{
				// Overload is bit 0x1 of PowerSystemError_BF. A null value or any exception,
				// including DataModelException, skips the overload check.
				if( isBitSet( ndx, 1 ) )
				{
					result.add( kOverload );
				}
			}
		}
		catch( Exception e )
		{
			logger.debug( "getConditionVector() - exception: ", e );
		}

		//check the no batteries condition
		if( null != bats && bats.isBatteryDisconnected() )
		{
			result.add( kNoBatteriesAttached );
		}

		//check the smart trim/boost conditions from input status.
		try
		{
			Long ndx = this.getFirstUsageByXPathAsLong( "//collection[@name='InputSystem']//usage[@name='InputStatus_BF']/fqun" );

			if( (null != ndx) )
			{
				//if the smart trim bit (0x40) is set:
				if( (ndx & 0x40) == 0x40 )
				{
					result.add( kSmartTrim );
				}
				//else if the smart boost bit (0x20) is set:
				else if( (ndx & 0x20) == 0x20 )
				{
					result.add( kSmartBoost );
				}
			}
		}
		catch( Exception e )
		{
			logger.debug( "Could not retrieve InputStatus_BF" );
		}

		//check to see if the battery needs replacing, if
		//that is supported:
		if( null != bats && bats.isBatteryReplacementRequired() )
		{
			result.add( kReplaceBattery );
		}

		//if it is discharged we might be in Power off state, so send this anyway
		if( "UPS_BATTERY_DISCHARGED_STATE".equals( upsstate ) )
		{
			result.add( kBatteryDischarged );
		}
		return result;
	}

	private boolean isBitSet( int ndx, int mask )
	{
		boolean result = false;

		// Every bit of the mask must be set. For example, isBitSet(3, 1) is true and isBitSet(2,
		// 3) is false.
		if( (ndx & mask) == mask )
		{
			result = true;
		}

		return result;
	}


	public long getUPSStatusBFValue()
	{
		logger.debug( "Called getUPSStatusBFValue" );
		long result = 0;

		//attempt to retrieve the usage for the usage in question
		try
		{
			// Any failure, including a missing value that cannot be unboxed, is caught and leaves
			// the result at 0.
			result = this.getFirstUsageByXPathAsLong( "//usage[@name='UPSStatus_BF']/fqun" );
		}
		catch( Exception e )
		{
			logger.debug( "Could not retrieve UPSStatus_BF" );
		}

		return result;
	}

	public long getGeneralErrorBFValue()
	{
		long result = 0;

		//attempt to retrieve the usage for the usage in question
		try
		{
			// Works like getUPSStatusBFValue, but a failure is logged at error level and 0 is
			// returned.
			result = this.getFirstUsageByXPathAsLong( "//usage[@name='GeneralError_BF']/fqun" );

		}
		catch( Exception e )
		{
			logger.error( "Could not retrieve GeneralErrorBF" );
		}

		return result;
	}

	public Integer getPowerSystemErrorBFValue() throws DataModelException
	{
		// May return null when the usage has no value, and callers check for that. Lookup failures
		// surface as DataModelException.
		return this.getFirstUsageByXPathAsInteger( "//usage[@name='PowerSystemError_BF']/fqun" );
	}
}
