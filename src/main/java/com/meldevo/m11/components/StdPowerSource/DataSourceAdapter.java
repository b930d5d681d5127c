/*
 * Exposes one power source's data through the IDataSource interface by mapping object ids to
 * IDataObject adapters and handing each get or set to the matching adapter. The constructor fills
 * an ObjectIdTree once: each supported oid constant is paired with an adapter built over either
 * the shared DataStore or the PowerSourceComponent. The get and set calls first require the
 * synchronizer to be in its running state, then look the oid up in the tree and delegate to the
 * adapter. Unknown oids become InvalidObjectIdException, and a CommunicationException from a read
 * is folded into an error GetResult instead of being thrown.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryConnectionStatus;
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
import com.meldevo.m11.ds.powersource.battery.BatteryDisconnected;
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
import com.meldevo.m11.ds.powersource.faultTolerance.CurrentRedundancy;
import com.meldevo.m11.ds.powersource.faultTolerance.LoadCapabilityStatus;
import com.meldevo.m11.ds.powersource.faultTolerance.NumberOfBadInverters;
import com.meldevo.m11.ds.powersource.faultTolerance.NumberOfInverters;
import com.meldevo.m11.ds.powersource.faultTolerance.PowerModuleStatus;
import com.meldevo.m11.ds.powersource.faultTolerance.RedundancyStatus;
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
 * Adapter between the generic oid-based data source calls and the component's own data objects; it
 * holds no values itself, only the lookup tree and the objects needed to build and gate it.
 */
public class DataSourceAdapter implements IDataSource
	{

	/**
	 * Backing object for the adapters that read or write connection settings, such as IP address,
	 * credentials, ports and poll interval, rather than polled data.
	 */
	private PowerSourceComponent thePowerSourceComponent;
	/**
	 * Store handed to most adapters; the adapters read their values from it, so this class never
	 * touches the stored values directly.
	 */
	private DataStore theDataStore;
	/**
	 * Its state gates every get and set: anything other than kRunningState makes those calls throw
	 * CommunicationException before any lookup happens.
	 */
	private M11ComponentSynchronizer theSynchronizer;
	/**
	 * Maps each supported ObjectId to its IDataObject adapter; filled once by buildObjectTree and
	 * only read afterwards by the get and set methods.
	 */
	private ObjectIdTree theSupportedObjects;

	/**
	 * Package-private, so only code in this package can create the adapter; all three
	 * collaborators are stored before the tree is built because buildObjectTree reads the
	 * DataStore and component fields when constructing each adapter.
	 */
	DataSourceAdapter(PowerSourceComponent thePowerSourceComponent, DataStore theDataStore, M11ComponentSynchronizer theSynchronizer)
		{
		this.thePowerSourceComponent = thePowerSourceComponent;
		this.theDataStore = theDataStore;
		this.theSynchronizer = theSynchronizer;
		// The tree must exist before buildObjectTree runs, since that method only calls addNode on
		// it.
		theSupportedObjects = new ObjectIdTree();
		buildObjectTree();//build the tree to find objects based on the OID given.
		}

	public GetResult get(ObjectId theOid) throws InvalidObjectIdException, CommunicationException
		{
		//Here we get our IDataObject, which is an adapter representing the value retrieved. but then we want to return a GetResult which has the value in it. so we need to translate back from
		//the IDataObject to the regular value.
		DEBUG.Break();
		// A fresh result per call, so no state leaks between requests.
		GetResult toReturn = new GetResult();
		// Only a running component answers reads; in any other state the method throws
		// CommunicationException instead of returning a result.
		if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState)
			{
			// findNode returns the adapter registered for this exact oid, or null when the oid was
			// never added in buildObjectTree; the cast relies on every node added there being an
			// IDataObject.
			IDataObject myDataObject = (IDataObject) theSupportedObjects.findNode(theOid);
			if (myDataObject == null)
				throw new InvalidObjectIdException();

			try
				{
				// Plain value read, the same as type 0 in the two-argument get.
				toReturn.setValue(myDataObject.getValue());
				} catch (CommunicationException e)
				{
				// A communication failure inside the adapter is reported in-band: the caller gets
				// a GetResult flagged as an error rather than an exception, unlike the non-running
				// case above, which throws.
				toReturn.setError();
				} catch (InvalidValueException e)
				{
				// An adapter rejecting its own value is surfaced to the caller as an invalid oid,
				// because the get signature does not declare InvalidValueException.
				throw new InvalidObjectIdException();
				}
			}
		else
			throw new CommunicationException();
		// Reached only when the component was running and the oid was found; the result holds
		// either the value or the error flag.
		return toReturn;
		}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, int)
	 */
	public GetResult get(ObjectId theOid, int type) throws InvalidObjectIdException, CommunicationException
		{
		//Here we get our IDataObject, which is an adapter representing the value retrieved. but then we want to return a GetResult which has the value in it. so we need to translate back from
		//the IDataObject to the regular value.
		GetResult toReturn = new GetResult();
		// Same running-state gate as the one-argument get: a stopped or starting component throws
		// CommunicationException.
		if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState)
			{
			// Lookup identical to the one-argument get; a null here means the oid was never
			// registered in the tree.
			IDataObject myDataObject = (IDataObject) theSupportedObjects.findNode(theOid);
			if (myDataObject == null)
				throw new InvalidObjectIdException();

			//The switch will make sure we return the correct portion of data for the get.
			try
				{

				// Stays null for an unrecognised type code, so the later setValue stores null
				// alongside the error flag.
				Object theValueToReturn = null;

				// The type code selects which facet of the adapter is returned, not a different
				// object; the same oid serves all four.
				switch (type)
					{
					// Type 0 gives the current value, exactly what the one-argument get returns.
					case 0:
						theValueToReturn = myDataObject.getValue();
						break;
                    // Type 1 asks the adapter whether the value is currently available.
                    case 1:
						theValueToReturn = myDataObject.getAvailability();
						break;
                    // Type 2 returns the adapter's set of permitted values.
                    case 2:
						theValueToReturn = myDataObject.getAllowedValues();
						break;
                    // Type 3 returns the adapter's formatter object for presenting the value.
                    case 3:
						theValueToReturn = myDataObject.getFormatter();
						break;
					// For any other code, for example type 7, no adapter method is called; the
					// result is flagged as an error and then receives a null value at the setValue
					// below.
					default:
						toReturn.setError();
					}
				// Runs for every type code, including the default branch, so an error result can
				// still carry a value field set to null.
				toReturn.setValue(theValueToReturn);
				} catch (CommunicationException e)
				{
				// As in the one-argument get, a communication failure becomes an error flag on the
				// returned result.
				toReturn.setError();
				} catch (InvalidValueException e)
				{
				// Adapter value rejection is again mapped to InvalidObjectIdException.
				throw new InvalidObjectIdException();
				}
			}
		else
			throw new CommunicationException();
		// Returned only on the running path, after a successful lookup.
		return toReturn;
		}

	/**
	 * Indexed reads are not offered by this data source; every call fails immediately, whatever
	 * the oid or index, and does not check the synchronizer state.
	 */
	public GetResult get(ObjectId theOid, Object theIndex) throws InvalidObjectIdException, CommunicationException, InvalidValueException
		{
		// The message distinguishes this case from an oid that is simply unknown.
		throw new InvalidObjectIdException("This component does not support this method.");
		}

	/**
	 * Unlike get, a communication or value failure during the write is not converted into a result
	 * flag; whatever the adapter throws goes straight to the caller.
	 */
	public SetResult set(ObjectId theOid, Object theNewValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException
		{
		//here we retrieve the IDataObject which should be adapting the value in question, then we set its value. We will base the return on whether it throws an exception or not.
		SetResult toReturn = new SetResult();
		// Writes are also refused unless the component is running.
		if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState)
			{
			// Same tree lookup as get; read-only adapters are stored in the same tree, so whether
			// a write is accepted is decided by the adapter's own setValue.
			IDataObject myDataObject = (IDataObject) theSupportedObjects.findNode(theOid);
			if (myDataObject == null)
				{
				// The result is marked unsuccessful before the throw, but the caller receives only
				// the exception.
				toReturn.setSuccessful(false);
				throw new InvalidObjectIdException();
				}
			// The adapter records the outcome in the SetResult passed in, so success or failure
			// comes from the adapter rather than from this method.
			myDataObject.setValue(theNewValue, toReturn);
			}
		else
			{
			// Marked unsuccessful for the same reason as the lookup miss, though the exception is
			// what the caller sees.
			toReturn.setSuccessful(false);
			throw new CommunicationException();
			}
		// Returned with whatever success state the adapter's setValue left in it.
		return toReturn;
		}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.meldevo.m11.arch.datasource.IDataSource#getSupportedOids()
	 * @return An enumeration of the supported group oids.
	 */
	public Enumeration getSupportedOids()
		{
		//List of oids should go here.
		Vector outVector = new Vector();
		// Power source group oid from the ds.powersource package; the environment group below
		// needs a fully qualified name because both classes are called Group.
		outVector.addElement(Group.kOid);
		// The environment group is listed because buildObjectTree also registers environment probe
		// and contact oids.
		outVector.addElement(com.meldevo.m11.ds.environment.Group.kOid);
		// A new Vector is built on every call, so callers get a fresh enumeration each time.
		return outVector.elements();
		}

	/**
	 * Each entry pairs an oid constant from the interface packages with an adapter from the
	 * DataObjects package; many share a simple name, so the adapter side is fully qualified. Every
	 * adapter receives the DataStore except those built on the component and CommunicationType,
	 * which takes no argument.
	 */
	private void buildObjectTree()
		{
		//Identification Objects
		theSupportedObjects.addNode(ModelName.kOid, new Model(theDataStore));
		// Identification adapters read from the DataStore; several have different simple names
		// from their oid class, for example ManufactureDate served by DateOfManufacture.
		theSupportedObjects.addNode(PowerSourceID.kOid, new PowerSourceIdentifier(theDataStore));
		// Fully qualified because SerialNumber is also the imported oid class.
		theSupportedObjects.addNode(SerialNumber.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.SerialNumber(theDataStore));
		theSupportedObjects.addNode(ManufactureDate.kOid, new DateOfManufacture(theDataStore));
		theSupportedObjects.addNode(FirmwareRevision.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.FirmwareRevision(theDataStore));

		//Communications objects
		theSupportedObjects.addNode(CommunicationStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.CommunicationStatus(theDataStore));
		// CommunicationType gets no DataStore or component, so its value cannot come from either.
		theSupportedObjects.addNode(CommunicationType.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.CommunicationType());
		// From here to the data request port, the adapters wrap the PowerSourceComponent, so these
		// oids read and write connection settings instead of polled data.
		theSupportedObjects.addNode(IpAddress.kOid, new PowerSourceIpAddress(thePowerSourceComponent));
		theSupportedObjects.addNode(AuthUserName.kOid, new PowerSourceAuthUsername(thePowerSourceComponent));
		theSupportedObjects.addNode(PasswordPhrase.kOid, new PowerSourcePasswordPhrase(thePowerSourceComponent));
		theSupportedObjects.addNode(AuthKey.kOid, new PowerSourceAuthKey(thePowerSourceComponent));
		theSupportedObjects.addNode(PollInterval.kOid, new PowerSourcePollInterval(thePowerSourceComponent));
		theSupportedObjects.addNode(EventReceiverPort.kOid, new PowerSourceEventReceiverPort(thePowerSourceComponent));
		theSupportedObjects.addNode(DataRequestPort.kOid, new PowerSourceDataRequestPort(thePowerSourceComponent));

		// Operating Status Objects                     
		theSupportedObjects.addNode(InternalTemperature.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.InternalTemperature(theDataStore));
		// The adapter class name differs from the oid class name, so a search by oid name alone
		// will not find it.
		theSupportedObjects.addNode(InternalTemperatureWarningIndicator.kOid, new InternalTempWarningIndicator(theDataStore));
		theSupportedObjects.addNode(FanStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.FanStatus(theDataStore));
		theSupportedObjects.addNode(PowerSourceTurnOffPending.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceTurnOffPending(theDataStore));
		// This adapter and the ones at the turn-off-on-battery and single-power-failed entries
		// also receive this DataSourceAdapter, giving them a reference back to the data source
		// besides the DataStore.
		theSupportedObjects.addNode(PowerSourceTurnOffTime.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceTurnOffTime(theDataStore, this));
		theSupportedObjects.addNode(PowerSourceShutdownDelay.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceShutdownDelay(theDataStore));
		theSupportedObjects.addNode(PowerSourceTurnOffOnBattery.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceTurnOffOnBattery(theDataStore, this));

		//Input objects
		theSupportedObjects.addNode(InputLineVoltage.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.InputLineVoltage(theDataStore));

		//Ouput objects
		theSupportedObjects.addNode(OutputState.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputState(theDataStore));
		// Each output oid maps to the DataObjects class of the same simple name, hence the full
		// package path.
		theSupportedObjects.addNode(SilconOutputStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.SilconOutputStatus(theDataStore));
		theSupportedObjects.addNode(OutputLineVoltage.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputLineVoltage(theDataStore));
		theSupportedObjects.addNode(OutputLineLoadPctPhase1.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputLineLoadPctPhase1(theDataStore));
		theSupportedObjects.addNode(OutputLineLoadPctPhase2.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputLineLoadPctPhase2(theDataStore));
		theSupportedObjects.addNode(OutputLineLoadPctPhase3.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.OutputLineLoadPctPhase3(theDataStore));
		// Second output-area adapter that is given this data source as well as the DataStore.
		theSupportedObjects.addNode(SinglePowerFailedState.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.SinglePowerFailedState(theDataStore, this));

		//Bypass State objects
		theSupportedObjects.addNode(BypassState.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BypassState(theDataStore));
		// Bypass adapters all share the DataStore; only their oid decides which value they serve.
		theSupportedObjects.addNode(BypassReason.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BypassReason(theDataStore));
		theSupportedObjects.addNode(BypassContactorStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BypassContactorStatus(theDataStore));

		//Power Module Objects
		theSupportedObjects.addNode(NumberOfInverters.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.NumberOfInverters(theDataStore));
		// Power module adapters follow the same one-oid-one-adapter pattern, except the required
		// redundancy entry below.
		theSupportedObjects.addNode(NumberOfBadInverters.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.NumberOfBadInverters(theDataStore));
		theSupportedObjects.addNode(CurrentRedundancy.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.CurrentRedundancy(theDataStore));
		theSupportedObjects.addNode(RequiredRedundancy.kOid, new RequireLoadCapability(theDataStore));//RequiredRedundancy is served by the RequireLoadCapability DataObject.
		theSupportedObjects.addNode(RedundancyStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.RedundancyStatus(theDataStore));
		theSupportedObjects.addNode(LoadCapabilityStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.LoadCapabilityStatus(theDataStore));
		theSupportedObjects.addNode(PowerModuleStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.PowerModuleStatus(theDataStore));

		//Battery Objects
		theSupportedObjects.addNode(BatteryChargeStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryChargeStatus(theDataStore));
		// Battery oid classes and adapters differ in name for several entries, such as
		// LastBatteryReplacementDate served by BatteryLastReplacementDate.
		theSupportedObjects.addNode(LastBatteryReplacementDate.kOid, new BatteryLastReplacementDate(theDataStore));
		theSupportedObjects.addNode(BatteryCapacity.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryCapacity(theDataStore));
		// RuntimeRemaining oid is served by the BatteryRunTimeRemaining adapter.
		theSupportedObjects.addNode(RuntimeRemaining.kOid, new BatteryRunTimeRemaining(theDataStore));
		theSupportedObjects.addNode(BatteryReplacementIndicator.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.BatteryReplacementIndicator(theDataStore));
		theSupportedObjects.addNode(NumberOfBatteries.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.NumberOfBatteries(theDataStore));
		theSupportedObjects.addNode(NumberOfBadBatteries.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.NumberOfBadBatteries(theDataStore));
		// The BatteryDisconnected oid is served by the BatteryConnectionStatus adapter.
		theSupportedObjects.addNode(BatteryDisconnected.kOid, new BatteryConnectionStatus(theDataStore));

		//PowerSource Configuration objects
		theSupportedObjects.addNode(LowBatteryRuntime.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.LowBatteryRuntime(theDataStore));

		//PowerSource Control Objects
		theSupportedObjects.addNode(TurnOffPowerSourceOnShutdown.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.TurnOffPowerSourceOnShutdown(thePowerSourceComponent));

		//Environment Objects
		theSupportedObjects.addNode(EnvironmentCommunicationStatus.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.EnvironmentCommunicationStatus(theDataStore));

		// Probe violation adapters and the four contact fault adapters each read one environment
		// value from the DataStore; their oids sit under the environment group reported by
		// getSupportedOids.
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

		//Dependent Device Objects
		theSupportedObjects.addNode(ListOfDevices.kOid, new ListOfDependentDevices(theDataStore));

		// Last entry; like the others it reads from the DataStore, and its oid comes from the
		// powersource adapter package.
		theSupportedObjects.addNode(MaStatusPage.kOid, new com.meldevo.m11.components.StdPowerSource.DataObjects.MaStatusPage(theDataStore)); 
		}
	}
