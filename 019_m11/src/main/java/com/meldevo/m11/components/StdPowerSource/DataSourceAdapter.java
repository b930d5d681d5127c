/*
 * Exposes a power source's data objects through the IDataSource interface. The constructor fills
 * an ObjectIdTree that maps each object id to a data object, and get and set look the id up in
 * that tree and hand the work to that object. Most objects read through the shared DataStore. The
 * address, credential, poll interval and port objects and the shutdown switch instead take the
 * PowerSourceComponent, and three objects also receive this adapter. The value-reading get methods
 * and set first check that the synchronizer reports state 2 and throw CommunicationException
 * otherwise. Failures inside a data object are either flagged on the returned result or reported
 * as InvalidObjectIdException.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryLastReplacementDate;
import com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryRunTimeRemaining;
import com.meldevo.m11.components.StdPowerSource.DataObjects.DateOfManufacture;
import com.meldevo.m11.components.StdPowerSource.DataObjects.InternalTempWarningIndicator;
import com.meldevo.m11.components.StdPowerSource.DataObjects.ListOfDependentDevices;
import com.meldevo.m11.components.StdPowerSource.DataObjects.Model;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceAuthKey;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceAuthUsername;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceDataRequestPort;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceEventReceiverPort;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceIdentifier;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceIpAddress;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourcePasswordPhrase;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourcePollInterval;
import com.meldevo.m11.components.StdPowerSource.DataObjects.RequireLoadCapability;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.contacts.ContactFault1;
import com.meldevo.m11.ds.environment.contacts.ContactFault2;
import com.meldevo.m11.ds.environment.contacts.ContactFault3;
import com.meldevo.m11.ds.environment.contacts.ContactFault4;
import com.meldevo.m11.ds.environment.humidity.HiHumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.HiHumidityViolationProbe2;
import com.meldevo.m11.ds.environment.humidity.LowHumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.LowHumidityViolationProbe2;
import com.meldevo.m11.ds.environment.temperature.HiTempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.HiTempViolationProbe2;
import com.meldevo.m11.ds.environment.temperature.LowTempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.LowTempViolationProbe2;
import com.meldevo.m11.ds.powersource.Group;
import com.meldevo.m11.ds.powersource.adapter.MaStatusPage;
import com.meldevo.m11.ds.powersource.battery.BatteryCapacity;
import com.meldevo.m11.ds.powersource.battery.BatteryChargeStatus;
import com.meldevo.m11.ds.powersource.battery.BatteryReplacementIndicator;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.battery.NumberOfBadBatteries;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteries;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.bypass.BypassContactorStatus;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthKey;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthUserName;
import com.meldevo.m11.ds.powersource.communication.tcpip.DataRequestPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.EventReceiverPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;
import com.meldevo.m11.ds.powersource.communication.tcpip.PasswordPhrase;
import com.meldevo.m11.ds.powersource.communication.tcpip.PollInterval;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;
import com.meldevo.m11.ds.powersource.control.TurnOffPowerSourceOnShutdown;
import com.meldevo.m11.ds.powersource.dependentDevices.ListOfDevices;
import com.meldevo.m11.ds.powersource.faultTolerance.CurrentLoadCapability;
import com.meldevo.m11.ds.powersource.faultTolerance.CurrentRedundancy;
import com.meldevo.m11.ds.powersource.faultTolerance.NumberOfBadInverters;
import com.meldevo.m11.ds.powersource.faultTolerance.NumberOfInverters;
import com.meldevo.m11.ds.powersource.faultTolerance.RequiredLoadCapability;
import com.meldevo.m11.ds.powersource.faultTolerance.RequiredRedundancy;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.PowerSourceID;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.operatingStatus.FanStatus;
import com.meldevo.m11.ds.powersource.operatingStatus.InternalTemperature;
import com.meldevo.m11.ds.powersource.operatingStatus.InternalTemperatureWarningIndicator;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceShutdownDelay;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffOnBattery;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffPending;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffTime;
import com.meldevo.m11.ds.powersource.output.OutputLineLoadPctPhase1;
import com.meldevo.m11.ds.powersource.output.OutputLineLoadPctPhase2;
import com.meldevo.m11.ds.powersource.output.OutputLineLoadPctPhase3;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputState;
import com.meldevo.m11.ds.powersource.output.SilconOutputStatus;
import com.meldevo.m11.ds.powersource.output.SinglePowerFailedState;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The adapter holds no values of its own. In the shown code, addNode is called only from
 * buildObjectTree, so the set of supported ids is fixed once construction ends.
 */
public class DataSourceAdapter implements	IDataSource
{

	/*******************************************************************************
	 * Constructor:
	 */

	DataSourceAdapter( PowerSourceComponent powerSourceComponent,
					   DataStore dataStore,
					   M11ComponentSynchronizer synchronizer )
	{
		thePowerSourceComponent = powerSourceComponent;
		theDataStore = dataStore;
		theSynchronizer = synchronizer;
		theSupportedObjects = new ObjectIdTree();

		// The three collaborators must be stored before the tree is built, because the data
		// objects are constructed from theDataStore and thePowerSourceComponent. Building the tree
		// first would hand them null.
		buildObjectTree();
	}

	/*******************************************************************************
	 * Get:
	 */

	public GetResult get(ObjectId objectid)
		throws InvalidObjectIdException, CommunicationException
	{
		// This debug hook runs on every call, before the state check.
		DEBUG.Break();
		GetResult result = new GetResult();
		// Only synchronizer state 2 lets the lookup proceed. Any other state throws
		// CommunicationException before the tree is touched, so the caller gets an exception
		// rather than a result with its error flag set.
		if (theSynchronizer.getState() == 2)
		{
			// findNode yields null for any id that buildObjectTree did not register, and that case
			// is reported as InvalidObjectIdException.
			IDataObject obj = (IDataObject)theSupportedObjects.findNode(objectid);
			if (obj == null) throw new InvalidObjectIdException();

			try
			{
				// A CommunicationException from the data object is not rethrown; the result comes
				// back with setError, so a failed reading is reported inside the result. An
				// InvalidValueException is reported to the caller as an unknown id instead.
				result.setValue(obj.getValue());
			} catch (CommunicationException ce) {
				result.setError();
			} catch (InvalidValueException ive) {
				throw new InvalidObjectIdException();
			}
		} else throw new CommunicationException();
		return result;
	}

	/*******************************************************************************
	 * Get:
	 */

	public GetResult get(ObjectId objectid, int attributeID)
		throws InvalidObjectIdException, CommunicationException
	{
		// This has the same state check and lookup as get(ObjectId), but it can return one of four
		// facets of the object rather than only its value.
		GetResult result = new GetResult();
		if (theSynchronizer.getState() == 2)
		{
			IDataObject obj = (IDataObject)theSupportedObjects.findNode(objectid);
			if (obj == null) throw new InvalidObjectIdException();

			try
			{
				Object value = null;

				// attributeID selects the facet using the constants at the end of the class. For
				// example, 2 (GET_ATTRIBUTE_ALLOWEDVALUES) calls getAllowedValues, and 1 calls
				// getAvailability. Any other number sets the error flag and leaves value at null.
				switch (attributeID)
				{
					case GET_ATTRIBUTE_VALUE:		value = obj.getValue(); break;
					case GET_ATTRIBUTE_ALLOWEDVALUES:	value = obj.getAllowedValues(); break;
					case GET_ATTRIBUTE_AVAILABILITY:	value = obj.getAvailability(); break;
					case GET_ATTRIBUTE_FORMATTER:		value = obj.getFormatter(); break;
					default:							result.setError(); break;
				}
				// This runs after every branch of the switch, so for an unknown attribute it
				// receives null after setError has been called.
				result.setValue(value);
			} catch (CommunicationException ce) {
				// As in the single-argument get, a communication failure goes into the result
				// rather than propagating, while a bad value is reported as an unknown id.
				result.setError();
			} catch (InvalidValueException ive) {
				throw new InvalidObjectIdException();
			}
		} else throw new CommunicationException();
		return result;
	}


        /*******************************************************************************
         * get (Enumerated):
         *
         *  Not supported by this component; always throws InvalidObjectIdException.
         *
         */

	public GetResult get(ObjectId targetObject, Object qualifier)
		throws InvalidObjectIdException, CommunicationException,
			   InvalidValueException
	{
            // No state check or lookup happens first, so this exception is thrown whether or not
            // the id is registered and whatever state the synchronizer is in.
            throw new InvalidObjectIdException("This component does not support this method.");
        }


	/*******************************************************************************
	 * Set:
	 */

	public SetResult set(ObjectId objectid, Object value)
		throws InvalidValueException, InvalidObjectIdException, CommunicationException
	{
		SetResult result = new SetResult();
		// set uses the same state 2 gate as get. A successful set returns the result that the data
		// object filled in.
		if (theSynchronizer.getState() == 2)
		{
			// Any InvalidValueException or CommunicationException thrown by obj.setValue is not
			// caught here and reaches the caller unchanged. get, by contrast, converts both of
			// these.
			IDataObject obj = (IDataObject)theSupportedObjects.findNode(objectid);
			// An unregistered id marks the result unsuccessful and then throws, so the caller
			// receives the exception, not the result.
			if (obj == null)
			{
				result.setSuccessful(false);
				throw new InvalidObjectIdException();
			} else obj.setValue(value, result);
		} else {
			// The same unsuccessful-then-throw sequence applies when the synchronizer is not in
			// state 2.
			result.setSuccessful(false);
			throw new CommunicationException();
		}
		return result;
	}

	/*******************************************************************************
	 * getSupportedOids:
	 */

	/*
		Two top-level 'group' objects are reported:
		Group and com.meldevo.m11.ds.environment.Group.
	 */

	public Enumeration getSupportedOids()
	{
		// Only the two group roots are listed, not each id registered in buildObjectTree. A new
		// Vector is built on every call, so each caller gets its own enumeration.
		Vector supportedOidEnumerators = new Vector();
		supportedOidEnumerators.addElement(Group.kOid);
		supportedOidEnumerators.addElement(com.meldevo.m11.ds.environment.Group.kOid);
		return supportedOidEnumerators.elements();
	}

	/**
	 * Each addNode pairs an id constant from the ds packages with the data object that serves it.
	 * Many data objects share a simple name with their id class, which is why they are written
	 * with full package names. A new supported value needs a line here; an id missing from this
	 * list fails with InvalidObjectIdException in get and set.
	 */
	private void buildObjectTree()
	{
		// The identification objects read through theDataStore, so their values depend on what the
		// store currently holds.
		theSupportedObjects.addNode(ModelName.kOid, new Model(theDataStore));

		theSupportedObjects.addNode(PowerSourceID.kOid, new PowerSourceIdentifier(theDataStore));

		theSupportedObjects.addNode(SerialNumber.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.SerialNumber(theDataStore));

		theSupportedObjects.addNode(ManufactureDate.kOid, new DateOfManufacture(theDataStore));

		theSupportedObjects.addNode(FirmwareRevision.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.FirmwareRevision(theDataStore));

		theSupportedObjects.addNode(CommunicationStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.CommunicationStatus(theDataStore) );

		// CommunicationType is built with no collaborator. The address, credential, poll interval
		// and port objects that follow take thePowerSourceComponent rather than the data store.
		theSupportedObjects.addNode(CommunicationType.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.CommunicationType());
		theSupportedObjects.addNode(IpAddress.kOid, new PowerSourceIpAddress(thePowerSourceComponent));
		theSupportedObjects.addNode(AuthUserName.kOid, new PowerSourceAuthUsername(thePowerSourceComponent));
		theSupportedObjects.addNode(PasswordPhrase.kOid, new PowerSourcePasswordPhrase(thePowerSourceComponent));
		theSupportedObjects.addNode(AuthKey.kOid, new PowerSourceAuthKey(thePowerSourceComponent));
		theSupportedObjects.addNode(PollInterval.kOid, new PowerSourcePollInterval(thePowerSourceComponent));
		theSupportedObjects.addNode(EventReceiverPort.kOid, new PowerSourceEventReceiverPort(thePowerSourceComponent));
		theSupportedObjects.addNode(DataRequestPort.kOid, new PowerSourceDataRequestPort(thePowerSourceComponent));

		// The internal temperature, warning indicator and fan objects all read through the shared
		// store.
		theSupportedObjects.addNode(InternalTemperature.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.InternalTemperature(theDataStore));
		theSupportedObjects.addNode(InternalTemperatureWarningIndicator.kOid, new InternalTempWarningIndicator(theDataStore));
		theSupportedObjects.addNode(FanStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.FanStatus(theDataStore));

		theSupportedObjects.addNode(PowerSourceTurnOffPending.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceTurnOffPending(theDataStore));
		// This turn-off time object, the turn-off-on-battery object and SinglePowerFailedState
		// below also receive this adapter, so they hold a reference back to the tree's owner.
		theSupportedObjects.addNode(PowerSourceTurnOffTime.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceTurnOffTime(theDataStore, this));
		theSupportedObjects.addNode(PowerSourceShutdownDelay.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceShutdownDelay(theDataStore));
		theSupportedObjects.addNode(PowerSourceTurnOffOnBattery.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceTurnOffOnBattery(theDataStore, this));

		theSupportedObjects.addNode(InputLineVoltage.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.InputLineVoltage(theDataStore));

		// The output and bypass objects each take only the data store, except
		// SinglePowerFailedState.
		theSupportedObjects.addNode(OutputState.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputState(theDataStore));
		theSupportedObjects.addNode(SilconOutputStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.SilconOutputStatus(theDataStore));
		theSupportedObjects.addNode(OutputLineVoltage.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputLineVoltage(theDataStore));
		theSupportedObjects.addNode(OutputLineLoadPctPhase1.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputLineLoadPctPhase1(theDataStore));
		theSupportedObjects.addNode(OutputLineLoadPctPhase2.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputLineLoadPctPhase2(theDataStore));
		theSupportedObjects.addNode(OutputLineLoadPctPhase3.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputLineLoadPctPhase3(theDataStore));
		theSupportedObjects.addNode(SinglePowerFailedState.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.SinglePowerFailedState(theDataStore, this));
		theSupportedObjects.addNode(BypassState.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BypassState(theDataStore));
		theSupportedObjects.addNode(BypassReason.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BypassReason(theDataStore));
		theSupportedObjects.addNode(BypassContactorStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BypassContactorStatus(theDataStore));

		// The inverter counts and redundancy are served by objects of the same simple name.
		theSupportedObjects.addNode(NumberOfInverters.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.NumberOfInverters(theDataStore));
		theSupportedObjects.addNode(NumberOfBadInverters.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.NumberOfBadInverters(theDataStore));
		theSupportedObjects.addNode(CurrentRedundancy.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.CurrentRedundancy(theDataStore));

		theSupportedObjects.addNode(RequiredRedundancy.kOid, new RequireLoadCapability(theDataStore));
		theSupportedObjects.addNode(CurrentLoadCapability.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.CurrentLoadCapability(theDataStore));
		theSupportedObjects.addNode(RequiredLoadCapability.kOid, new RequireLoadCapability(theDataStore));

		// In the battery group, LastBatteryReplacementDate and RuntimeRemaining are served by
		// classes with different names, BatteryLastReplacementDate and BatteryRunTimeRemaining;
		// the other ids map to same-named classes.
		theSupportedObjects.addNode(BatteryChargeStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryChargeStatus(theDataStore));
		theSupportedObjects.addNode(LastBatteryReplacementDate.kOid, new BatteryLastReplacementDate(theDataStore));
		theSupportedObjects.addNode(BatteryCapacity.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryCapacity(theDataStore));
		theSupportedObjects.addNode(RuntimeRemaining.kOid, new BatteryRunTimeRemaining(theDataStore));
		theSupportedObjects.addNode(BatteryReplacementIndicator.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryReplacementIndicator(theDataStore));
		theSupportedObjects.addNode(NumberOfBatteries.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.NumberOfBatteries(theDataStore));
		theSupportedObjects.addNode(NumberOfBadBatteries.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.NumberOfBadBatteries(theDataStore));

		theSupportedObjects.addNode(LowBatteryRuntime.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.LowBatteryRuntime(theDataStore));

		// Apart from the communication settings above, this is the only object built from
		// thePowerSourceComponent.
		theSupportedObjects.addNode(TurnOffPowerSourceOnShutdown.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.TurnOffPowerSourceOnShutdown(thePowerSourceComponent));
                // Environmentals
                theSupportedObjects.addNode(EnvironmentCommunicationStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.EnvironmentCommunicationStatus(theDataStore));
                // The environmental ids come from com.meldevo.m11.ds.environment, which is the
                // second group reported by getSupportedOids. Their data objects still read through
                // the same DataStore as the power source values.
                theSupportedObjects.addNode(HiTempViolationProbe1.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.HiTempViolationProbe1(theDataStore));
                theSupportedObjects.addNode(HiTempViolationProbe2.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.HiTempViolationProbe2(theDataStore));
                theSupportedObjects.addNode(LowTempViolationProbe1.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.LowTempViolationProbe1(theDataStore));
                theSupportedObjects.addNode(LowTempViolationProbe2.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.LowTempViolationProbe2(theDataStore));

                theSupportedObjects.addNode(HiHumidityViolationProbe1.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.HiHumidityViolationProbe1(theDataStore));
                theSupportedObjects.addNode(HiHumidityViolationProbe2.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.HiHumidityViolationProbe2(theDataStore));

                theSupportedObjects.addNode(LowHumidityViolationProbe1.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.LowHumidityViolationProbe1(theDataStore));
                theSupportedObjects.addNode(LowHumidityViolationProbe2.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.LowHumidityViolationProbe2(theDataStore));

                theSupportedObjects.addNode(ContactFault1.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.ContactFault1(theDataStore));
                theSupportedObjects.addNode(ContactFault2.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.ContactFault2(theDataStore));
                theSupportedObjects.addNode(ContactFault3.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.ContactFault3(theDataStore));
                theSupportedObjects.addNode(ContactFault4.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.ContactFault4(theDataStore));

                // The dependent-device list is served by ListOfDependentDevices. The id for the
                // status page object comes from the powersource adapter package.
                theSupportedObjects.addNode(ListOfDevices.kOid, new ListOfDependentDevices(theDataStore));
                theSupportedObjects.addNode(MaStatusPage.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.MaStatusPage(theDataStore));
	}

	/**
	 * This is the owner component, passed to the objects that read or write its settings.
	 */
	private PowerSourceComponent	thePowerSourceComponent;
	/**
	 * This is the shared store that most data objects read from.
	 */
	private DataStore				theDataStore;
	/**
	 * Its getState value gates set and the two value-reading get methods.
	 */
	private M11ComponentSynchronizer			theSynchronizer;
	/**
	 * This maps object ids to data objects. buildObjectTree fills it once, and get and set only
	 * look ids up in it.
	 */
	private ObjectIdTree			theSupportedObjects;

	/**
	 * These are the attribute selectors for get(ObjectId, int). The constants are private, so
	 * callers pass the raw numbers, and renumbering them changes what existing calls return.
	 */
	private static final int GET_ATTRIBUTE_VALUE = 0;
	private static final int GET_ATTRIBUTE_AVAILABILITY = 1;
	private static final int GET_ATTRIBUTE_ALLOWEDVALUES = 2;
	private static final int GET_ATTRIBUTE_FORMATTER = 3;
	
}
