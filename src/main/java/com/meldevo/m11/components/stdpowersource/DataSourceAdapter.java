/*
 * Serves the power source's readings and settings to the framework through one ObjectIdTree. At
 * construction the tree maps each ObjectId to a data object built over the DataStore, the
 * PowerSourceComponent or the ServiceManager, and each get or set finds the node for the requested
 * OID and hands the work to it. Reads turn a data object's CommunicationException into an error
 * flag on the GetResult, while an unknown OID raises InvalidObjectIdException. setOutletGroup can
 * later swap the turn-off nodes between a per-outlet form and a whole-unit form in the same tree
 * that later get and set calls read. getSupportedOids reports three group OIDs, not the single
 * nodes.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.components.stdpowersource.dataobjects.adapter.MaStatusPage;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryCapacity;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryChargeStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryConnectionStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryLastReplacementDate;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryReplacementIndicator;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryRunTimeRemaining;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.NumberOfBadBatteries;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.NumberOfBatteries;
import com.meldevo.m11.components.stdpowersource.dataobjects.bypass.BypassContactorStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.bypass.BypassReason;
import com.meldevo.m11.components.stdpowersource.dataobjects.bypass.BypassState;
import com.meldevo.m11.components.stdpowersource.dataobjects.bypass.ManualBypassState;
import com.meldevo.m11.components.stdpowersource.dataobjects.communication.CommunicationConnect;
import com.meldevo.m11.components.stdpowersource.dataobjects.communication.CommunicationStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.communication.CommunicationStatusLog;
import com.meldevo.m11.components.stdpowersource.dataobjects.communication.CommunicationStatusLogFinished;
import com.meldevo.m11.components.stdpowersource.dataobjects.communication.CommunicationType;
import com.meldevo.m11.components.stdpowersource.dataobjects.communication.UPSConfigurationStatusDataRule;
import com.meldevo.m11.components.stdpowersource.dataobjects.configuration.LowBatteryRuntime;
import com.meldevo.m11.components.stdpowersource.dataobjects.control.TurnOffPowerSourceOnShutdown;
import com.meldevo.m11.components.stdpowersource.dataobjects.control.TurnOffSOGOnShutdown;
import com.meldevo.m11.components.stdpowersource.dataobjects.dependentdevices.ListOfDependentDevices;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.ContactFault1;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.ContactFault2;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.ContactFault3;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.ContactFault4;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.HiHumidityViolationProbe1;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.HiHumidityViolationProbe2;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.HiTempViolationProbe1;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.HiTempViolationProbe2;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.LowHumidityViolationProbe1;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.LowHumidityViolationProbe2;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.LowTempViolationProbe1;
import com.meldevo.m11.components.stdpowersource.dataobjects.environment.LowTempViolationProbe2;
import com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance.CurrentRedundancy;
import com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance.LoadCapabilityStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance.NumberOfBadInverters;
import com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance.NumberOfInverters;
import com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance.PowerModuleStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance.RedundancyStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance.RequireLoadCapability;
import com.meldevo.m11.components.stdpowersource.dataobjects.identification.DateOfManufacture;
import com.meldevo.m11.components.stdpowersource.dataobjects.identification.EventSelector;
import com.meldevo.m11.components.stdpowersource.dataobjects.identification.FirmwareRevision;
import com.meldevo.m11.components.stdpowersource.dataobjects.identification.Model;
import com.meldevo.m11.components.stdpowersource.dataobjects.identification.PowerSourceIdentifier;
import com.meldevo.m11.components.stdpowersource.dataobjects.identification.ReadOnlyOptionalValue;
import com.meldevo.m11.components.stdpowersource.dataobjects.identification.SerialNumber;
import com.meldevo.m11.components.stdpowersource.dataobjects.input.InputLineVoltage;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.FanStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.InternalTempWarningIndicator;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.InternalTemperature;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.OutletName;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.OutletNameForMultipleOutlets;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.OutletState;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.OutletStateForMultipleOutlets;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.ParallelRedundancyStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.ParallelUnitsCount;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.PowerSourceShutdownDelay;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.PowerSourceTurnOffOnBattery;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.PowerSourceTurnOffPending;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.PowerSourceTurnOffPendingForMultipleOutlets;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.PowerSourceTurnOffPendingForNonOutletAwareUPS;
import com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus.PowerSourceTurnOffTime;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.OutputLineLoadPctPhase1;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.OutputLineLoadPctPhase2;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.OutputLineLoadPctPhase3;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.OutputLineVoltage;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.OutputState;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.OverloadState;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.SilconOutputStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.SinglePowerFailedState;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.ESXIConfigurationMode;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.LocalHostAddress;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.MulticastAddress;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourceAuthKey;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourceAuthUsername;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourceDataRequestPort;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourceEventReceiverPort;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourceIpAddress;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourceOutletGroup;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourceOutletGroupList;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourcePasswordPhrase;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourcePollInterval;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.PowerSourceProtocol;
import com.meldevo.m11.components.stdpowersource.dataobjects.tcpip.UnicastAddress;
import com.meldevo.m11.ds.environment.Contacts;
import com.meldevo.m11.ds.environment.Environment;
import com.meldevo.m11.ds.environment.Humidity;
import com.meldevo.m11.ds.environment.Temperature;
import com.meldevo.m11.ds.esxiconfiguration.ESXIConfig;
import com.meldevo.m11.ds.powersource.Adapter;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Bypass;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.m11.ds.powersource.DependentDevices;
import com.meldevo.m11.ds.powersource.FaultTolerance;
import com.meldevo.m11.ds.powersource.Group;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.powersource.Input;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.util.Enumeration;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exposes the power source's data objects through the IDataSource interface by mapping each
 * ObjectId to an IDataObject held in theSupportedObjects. Every get and set is refused with
 * CommunicationException unless the synchronizer reports state 2.
 */
public class DataSourceAdapter implements IDataSource {
   /**
    * Used only by setOutletGroup, to log a RegistrationException at debug level.
    */
   private static final Logger logger = LogManager.getLogger(DataSourceAdapter.class);
   /**
    * Handed to the data objects that act on the component and not only on the store: the connect
    * and log objects, the TCP/IP and ESXi settings, the shutdown controls and the turn-off
    * objects.
    */
   private PowerSourceComponent thePowerSourceComponent;
   /**
    * One shared instance, passed to most of the data objects in the tree, so they all read from
    * the same store.
    */
   private DataStore theDataStore;
   /**
    * Its state is read again on every get and set, so the adapter starts or stops answering as
    * soon as the synchronizer's state changes.
    */
   private M11ComponentSynchronizer theSynchronizer;
   /**
    * Maps ObjectId to data object. buildObjectTree fills it and setOutletGroup edits it later. get
    * and set cast every node they find to IDataObject, so only IDataObject instances may be added.
    */
   private ObjectIdTree theSupportedObjects;
   /**
    * Passed only to PowerSourceIpAddress and to the turn-off-time and turn-off-on-battery objects.
    */
   private ServiceManager services;

   /**
    * The tree is filled first, and then setOutletGroup(null) runs its no-outlet branch, so a new
    * adapter starts with the whole-unit turn-off, shutdown-delay and turn-off-on-battery objects
    * and with no OutletName or OutletState node.
    */
   public DataSourceAdapter(PowerSourceComponent thePowerSourceComponent, DataStore theDataStore, M11ComponentSynchronizer theSynchronizer, @NonNull ServiceManager sm) {
      // Every field is assigned before buildObjectTree runs, because each data object receives
      // these references, and some receive the adapter itself, at the moment it is built.
      this.services = sm;
      this.thePowerSourceComponent = thePowerSourceComponent;
      this.theDataStore = theDataStore;
      this.theSynchronizer = theSynchronizer;
      this.theSupportedObjects = new ObjectIdTree();
      this.buildObjectTree();
      this.setOutletGroup((Integer)null);
   }

   /**
    * Reads only the value attribute. The checks run in a fixed order. A synchronizer that is not
    * in kRunningState throws CommunicationException before any lookup, so an unknown OID also gets
    * CommunicationException then. Next, a missing node throws InvalidObjectIdException.
    */
   @Override
   public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
      GetResult result = new GetResult();
      if (this.theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {
         IDataObject object = (IDataObject)this.theSupportedObjects.findNode(oid);
         if (object == null) {
            throw new InvalidObjectIdException();
         }

         try {
            result.setValue(object.getValue());
         } catch (CommunicationException e) {
            // A failed read from the object is reported inside the result, so callers must check
            // the error flag and not only catch exceptions.
            result.setError();
         } catch (InvalidValueException e) {
            // An InvalidValueException from getValue is reported as an unknown OID, so from the
            // exception type alone a caller cannot tell a bad value from a missing node.
            throw new InvalidObjectIdException();
         }

         return result;
      } else {
         // A read that fails while the adapter is running only flags the result, but a
         // synchronizer that is not running is always reported by this exception.
         throw new CommunicationException();
      }
   }

   /**
    * Reads one attribute of the node, chosen by attr: 0 is the value, 1 the availability, 2 the
    * allowed values and 3 the formatter. For example, get(oid, 3) returns object.getFormatter()
    * inside the result. The state check, the node lookup and the exception mapping are the same as
    * in get(ObjectId).
    */
   @Override
   public GetResult get(ObjectId oid, int attr) throws InvalidObjectIdException, CommunicationException {
      GetResult result = new GetResult();
      if (this.theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {
         IDataObject object = (IDataObject)this.theSupportedObjects.findNode(oid);
         if (object == null) {
            throw new InvalidObjectIdException();
         }

         try {
            Object value = null;
            switch (attr) {
               case 0:
                  value = object.getValue();
                  break;
               case 1:
                  value = object.getAvailability();
                  break;
               case 2:
                  value = object.getAllowedValues();
                  break;
               case 3:
                  value = object.getFormatter();
                  break;
               default:
                  // For an unknown attr the error flag is set, and the code still reaches setValue
                  // below with value left at null.
                  result.setError();
            }

            result.setValue(value);
         } catch (CommunicationException e) {
            result.setError();
         } catch (InvalidValueException e) {
            // As in get(ObjectId), a bad value inside the data object reaches the caller as an
            // unknown-OID error.
            throw new InvalidObjectIdException();
         }

         return result;
      } else {
         throw new CommunicationException();
      }
   }

   /**
    * Keyed reads are not offered. This always throws InvalidObjectIdException, whatever the OID,
    * the key or the synchronizer state, so the declared InvalidValueException and
    * CommunicationException never come from here.
    */
   @Override
   public GetResult get(ObjectId oid, Object key) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
      throw new InvalidObjectIdException("This component does not support this method.");
   }

   /**
    * Writes are left entirely to the data object. Unlike in get, no exception from the data object
    * is caught here, so an InvalidValueException or CommunicationException thrown by setValue
    * reaches the caller unchanged. A synchronizer that is not running and an unknown OID both end
    * in an exception and not in a returned result.
    */
   @Override
   public SetResult set(ObjectId oid, Object value) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
      SetResult result = new SetResult();
      if (this.theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {
         IDataObject object = (IDataObject)this.theSupportedObjects.findNode(oid);
         if (object == null) {
            result.setSuccessful(false);
            throw new InvalidObjectIdException();
         } else {
            // The adapter creates the SetResult and the data object fills it, so that object's
            // setValue alone decides whether the write succeeded. The adapter returns the result
            // without looking at it.
            object.setValue(value, result);
            return result;
         }
      } else {
         result.setSuccessful(false);
         throw new CommunicationException();
      }
   }

   /**
    * Names three groups: the power-source Group.kOid, Environment.getGroup() and
    * ESXIConfig.getGroup(). It lists no single node, so a node added or removed by setOutletGroup
    * does not change this list.
    */
   @Override
   public Enumeration<ObjectId> getSupportedOids() {
      Vector<ObjectId> oids = new Vector<>();
      oids.addElement(Group.kOid);
      oids.addElement(Environment.getGroup());
      oids.addElement(ESXIConfig.getGroup());
      // A new Vector is built on each call, so every caller gets its own enumeration of the same
      // three entries in this order.
      return oids.elements();
   }

   /**
    * Every object is registered under its own ObjectId. Several list OIDs, such as ModelNameList,
    * RuntimeRemainingList, LowBatteryRuntimeList and GroupListOfDevices, get a separate instance
    * of the same class as their single-value counterpart. OutletName and OutletState are not
    * registered here; only setOutletGroup adds them.
    */
   private void buildObjectTree() {
      // Identification objects take only the data store.
      this.theSupportedObjects.addNode(Identification.ModelName.getObjectId(), new Model(this.theDataStore));
      this.theSupportedObjects.addNode(Identification.ModelNameList.getObjectId(), new Model(this.theDataStore));
      this.theSupportedObjects.addNode(Identification.PowerSourceID.getObjectId(), new PowerSourceIdentifier(this.theDataStore));
      this.theSupportedObjects.addNode(Identification.SerialNumber.getObjectId(), new SerialNumber(this.theDataStore));
      this.theSupportedObjects.addNode(Identification.ManufactureDate.getObjectId(), new DateOfManufacture(this.theDataStore));
      this.theSupportedObjects.addNode(Identification.FirmwareRevision.getObjectId(), new FirmwareRevision(this.theDataStore));
      this.theSupportedObjects.addNode(Identification.EventSelector.getObjectId(), new EventSelector(this.theDataStore));
      // UPS_SKU, NMC_SKU and NMC_FW use one class, and the name string passed in is the only thing
      // that tells the three nodes apart.
      this.theSupportedObjects.addNode(Identification.UPS_SKU.getObjectId(), new ReadOnlyOptionalValue(this.theDataStore, "UPS_SKU"));
      this.theSupportedObjects.addNode(Identification.NMC_SKU.getObjectId(), new ReadOnlyOptionalValue(this.theDataStore, "NMC_SKU"));
      this.theSupportedObjects.addNode(Identification.NMC_FW.getObjectId(), new ReadOnlyOptionalValue(this.theDataStore, "NMC_FW"));
      // CommunicationStatus reads the store and CommunicationType takes no argument. The connect
      // object and the two log objects below are built on the component instead.
      this.theSupportedObjects.addNode(Communication.CommunicationStatus.getObjectId(), new CommunicationStatus(this.theDataStore));
      this.theSupportedObjects.addNode(Communication.CommunicationType.getObjectId(), new CommunicationType());
      this.theSupportedObjects.addNode(Communication.CommunicationConnectLog.getObjectId(), new CommunicationStatusLog(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(Communication.CommunicationConnect.getObjectId(), new CommunicationConnect(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(Communication.CommunicationConnectLogStatus.getObjectId(), new CommunicationStatusLogFinished(this.thePowerSourceComponent));
      // This data object receives the adapter itself, not the data store or the component.
      this.theSupportedObjects.addNode(Communication.UPSConfigurationStatus.getObjectId(), new UPSConfigurationStatusDataRule(this));
      // Among the TCP/IP settings, only the IP address object also takes the service manager. The
      // outlet group and outlet group list take both the component and the store, and the others
      // take only the component.
      this.theSupportedObjects.addNode(TCPIPCommunication.IpAddress.getObjectId(), new PowerSourceIpAddress(this.thePowerSourceComponent, this.services));
      this.theSupportedObjects.addNode(TCPIPCommunication.OutletGroup.getObjectId(), new PowerSourceOutletGroup(this.thePowerSourceComponent, this.theDataStore));
      this.theSupportedObjects.addNode(TCPIPCommunication.OutletGroupList.getObjectId(), new PowerSourceOutletGroupList(this.thePowerSourceComponent, this.theDataStore));
      this.theSupportedObjects.addNode(TCPIPCommunication.AuthUserName.getObjectId(), new PowerSourceAuthUsername(this.thePowerSourceComponent));
      // This node is registered under an ESXIConfig OID although it sits among the TCP/IP entries,
      // and getSupportedOids names the ESXIConfig group as a separate group.
      this.theSupportedObjects.addNode(ESXIConfig.ChangeMode.getObjectId(), new ESXIConfigurationMode(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.PasswordPhrase.getObjectId(), new PowerSourcePasswordPhrase(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.AuthKey.getObjectId(), new PowerSourceAuthKey(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.PollInterval.getObjectId(), new PowerSourcePollInterval(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.EventReceiverPort.getObjectId(), new PowerSourceEventReceiverPort(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.DataRequestPort.getObjectId(), new PowerSourceDataRequestPort(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.LocalhostAddress.getObjectId(), new LocalHostAddress(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.Protocol.getObjectId(), new PowerSourceProtocol(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.MulticastAddress.getObjectId(), new MulticastAddress(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(TCPIPCommunication.UnicastAddress.getObjectId(), new UnicastAddress(this.thePowerSourceComponent));
      // Operating status values. Those up to ParallelUnitsCount read the store, except the
      // turn-off time, shutdown delay and turn-off-on-battery objects, which also take the
      // component.
      this.theSupportedObjects.addNode(OperatingStatus.InternalTemperature.getObjectId(), new InternalTemperature(this.theDataStore));
      this.theSupportedObjects.addNode(OperatingStatus.InternalTemperatureWarningIndicator.getObjectId(), new InternalTempWarningIndicator(this.theDataStore));
      this.theSupportedObjects.addNode(OperatingStatus.FanStatus.getObjectId(), new FanStatus(this.theDataStore));
      // This OID is registered here and again in both branches of setOutletGroup, and every time
      // it is built with the store alone.
      this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffPending.getObjectId(), new PowerSourceTurnOffPending(this.theDataStore));
      // setOutletGroup never touches the multiple-outlet variants or the IsUPSOutletAware node, so
      // they stay in the tree whatever outlet count is set.
      this.theSupportedObjects.addNode(OperatingStatus.OutletTurnOffPendingForMultipleOutlets.getObjectId(), new PowerSourceTurnOffPendingForMultipleOutlets(this.theDataStore));
      // The IsUPSOutletAware OID is served by PowerSourceTurnOffPendingForNonOutletAwareUPS.
      this.theSupportedObjects.addNode(OperatingStatus.IsUPSOutletAware.getObjectId(), new PowerSourceTurnOffPendingForNonOutletAwareUPS(this.theDataStore));
      this.theSupportedObjects.addNode(OperatingStatus.OutletNameForMultipleOutlets.getObjectId(), new OutletNameForMultipleOutlets(this.theDataStore));
      this.theSupportedObjects.addNode(OperatingStatus.OutletStateForMultipleOutlets.getObjectId(), new OutletStateForMultipleOutlets(this.theDataStore));
      // Passing null as the outlet argument registers the whole-unit variant. setOutletGroup
      // registers this OID again, with an outlet count or with null.
      this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffTime.getObjectId(), new PowerSourceTurnOffTime(this.thePowerSourceComponent, this.theDataStore, this, null, this.services));
      this.theSupportedObjects.addNode(OperatingStatus.PowerSourceShutdownDelay.getObjectId(), new PowerSourceShutdownDelay(this.thePowerSourceComponent, this.theDataStore, (Integer)null));
      // Like the turn-off time object, this one receives the adapter, the service manager and a
      // null outlet, and setOutletGroup rebuilds it the same way with its own outlet value.
      this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffOnBattery.getObjectId(), new PowerSourceTurnOffOnBattery(this.thePowerSourceComponent, this.theDataStore, this, null, this.services));
      this.theSupportedObjects.addNode(OperatingStatus.ParallelUnitsCount.getObjectId(), new ParallelUnitsCount(this.theDataStore));
      // Input and output readings all come from the store. Each of the three load phases has its
      // own class and takes no phase index.
      this.theSupportedObjects.addNode(Input.InputLineVoltage.getObjectId(), new InputLineVoltage(this.theDataStore));
      this.theSupportedObjects.addNode(Output.OutputState.getObjectId(), new OutputState(this.theDataStore));
      this.theSupportedObjects.addNode(Output.OverloadState.getObjectId(), new OverloadState(this.theDataStore));
      this.theSupportedObjects.addNode(Output.SilconOutputStatus.getObjectId(), new SilconOutputStatus(this.theDataStore));
      this.theSupportedObjects.addNode(Output.OutputLineVoltage.getObjectId(), new OutputLineVoltage(this.theDataStore));
      this.theSupportedObjects.addNode(Output.OutputLineLoadPctPhase1.getObjectId(), new OutputLineLoadPctPhase1(this.theDataStore));
      this.theSupportedObjects.addNode(Output.OutputLineLoadPctPhase2.getObjectId(), new OutputLineLoadPctPhase2(this.theDataStore));
      this.theSupportedObjects.addNode(Output.OutputLineLoadPctPhase3.getObjectId(), new OutputLineLoadPctPhase3(this.theDataStore));
      // SinglePowerFailedState is also given the adapter, besides the data store.
      this.theSupportedObjects.addNode(Output.SinglePowerFailedState.getObjectId(), new SinglePowerFailedState(this.theDataStore, this));
      // The four bypass values are plain readers of the store.
      this.theSupportedObjects.addNode(Bypass.ManualBypassState.getObjectId(), new ManualBypassState(this.theDataStore));
      this.theSupportedObjects.addNode(Bypass.BypassState.getObjectId(), new BypassState(this.theDataStore));
      this.theSupportedObjects.addNode(Bypass.BypassReason.getObjectId(), new BypassReason(this.theDataStore));
      this.theSupportedObjects.addNode(Bypass.BypassContactorStatus.getObjectId(), new BypassContactorStatus(this.theDataStore));
      // Fault tolerance values. The RequiredRedundancy OID is served by a RequireLoadCapability
      // object, so a change to that OID's behaviour goes through that class.
      this.theSupportedObjects.addNode(FaultTolerance.NumberOfInverters.getObjectId(), new NumberOfInverters(this.theDataStore));
      this.theSupportedObjects.addNode(FaultTolerance.NumberOfBadInverters.getObjectId(), new NumberOfBadInverters(this.theDataStore));
      this.theSupportedObjects.addNode(FaultTolerance.CurrentRedundancy.getObjectId(), new CurrentRedundancy(this.theDataStore));
      this.theSupportedObjects.addNode(FaultTolerance.RequiredRedundancy.getObjectId(), new RequireLoadCapability(this.theDataStore));
      this.theSupportedObjects.addNode(FaultTolerance.RedundancyStatus.getObjectId(), new RedundancyStatus(this.theDataStore));
      this.theSupportedObjects.addNode(FaultTolerance.ParallelRedundancyStatus.getObjectId(), new ParallelRedundancyStatus(this.theDataStore));
      this.theSupportedObjects.addNode(FaultTolerance.LoadCapabilityStatus.getObjectId(), new LoadCapabilityStatus(this.theDataStore));
      this.theSupportedObjects.addNode(FaultTolerance.PowerModuleStatus.getObjectId(), new PowerModuleStatus(this.theDataStore));
      // Battery values read from the store. The BatteryDisconnected OID is served by
      // BatteryConnectionStatus.
      this.theSupportedObjects.addNode(Battery.BatteryChargeStatus.getObjectId(), new BatteryChargeStatus(this.theDataStore));
      this.theSupportedObjects.addNode(Battery.LastBatteryReplacementDate.getObjectId(), new BatteryLastReplacementDate(this.theDataStore));
      this.theSupportedObjects.addNode(Battery.BatteryCapacity.getObjectId(), new BatteryCapacity(this.theDataStore));
      this.theSupportedObjects.addNode(Battery.RuntimeRemaining.getObjectId(), new BatteryRunTimeRemaining(this.theDataStore));
      this.theSupportedObjects.addNode(Battery.RuntimeRemainingList.getObjectId(), new BatteryRunTimeRemaining(this.theDataStore));
      this.theSupportedObjects.addNode(Battery.BatteryReplacementIndicator.getObjectId(), new BatteryReplacementIndicator(this.theDataStore));
      this.theSupportedObjects.addNode(Battery.NumberOfBatteries.getObjectId(), new NumberOfBatteries(this.theDataStore));
      this.theSupportedObjects.addNode(Battery.NumberOfBadBatteries.getObjectId(), new NumberOfBadBatteries(this.theDataStore));
      this.theSupportedObjects.addNode(Battery.BatteryDisconnected.getObjectId(), new BatteryConnectionStatus(this.theDataStore));
      this.theSupportedObjects.addNode(Configuration.LowBatteryRuntime.getObjectId(), new LowBatteryRuntime(this.theDataStore));
      this.theSupportedObjects.addNode(Configuration.LowBatteryRuntimeList.getObjectId(), new LowBatteryRuntime(this.theDataStore));
      // Both shutdown-control switches are built on the component and not on the store.
      this.theSupportedObjects.addNode(Control.TurnOffPowerSourceOnShutdown.getObjectId(), new TurnOffPowerSourceOnShutdown(this.thePowerSourceComponent));
      this.theSupportedObjects.addNode(Control.TurnOffSOGOnShutdown.getObjectId(), new TurnOffSOGOnShutdown(this.thePowerSourceComponent));
      // These OIDs come from the environment classes: a communication status, two probes each for
      // high and low temperature and humidity, and four contact faults, all read from the store.
      this.theSupportedObjects.addNode(Environment.EnvironmentCommunicationStatus.getObjectId(), new EnvironmentCommunicationStatus(this.theDataStore));
      this.theSupportedObjects.addNode(Temperature.HiTempViolationProbe1.getObjectId(), new HiTempViolationProbe1(this.theDataStore));
      this.theSupportedObjects.addNode(Temperature.HiTempViolationProbe2.getObjectId(), new HiTempViolationProbe2(this.theDataStore));
      this.theSupportedObjects.addNode(Temperature.LowTempViolationProbe1.getObjectId(), new LowTempViolationProbe1(this.theDataStore));
      this.theSupportedObjects.addNode(Temperature.LowTempViolationProbe2.getObjectId(), new LowTempViolationProbe2(this.theDataStore));
      this.theSupportedObjects.addNode(Humidity.HiHumidityViolationProbe1.getObjectId(), new HiHumidityViolationProbe1(this.theDataStore));
      this.theSupportedObjects.addNode(Humidity.HiHumidityViolationProbe2.getObjectId(), new HiHumidityViolationProbe2(this.theDataStore));
      this.theSupportedObjects.addNode(Humidity.LowHumidityViolationProbe1.getObjectId(), new LowHumidityViolationProbe1(this.theDataStore));
      this.theSupportedObjects.addNode(Humidity.LowHumidityViolationProbe2.getObjectId(), new LowHumidityViolationProbe2(this.theDataStore));
      this.theSupportedObjects.addNode(Contacts.ContactFault1.getObjectId(), new ContactFault1(this.theDataStore));
      this.theSupportedObjects.addNode(Contacts.ContactFault2.getObjectId(), new ContactFault2(this.theDataStore));
      this.theSupportedObjects.addNode(Contacts.ContactFault3.getObjectId(), new ContactFault3(this.theDataStore));
      this.theSupportedObjects.addNode(Contacts.ContactFault4.getObjectId(), new ContactFault4(this.theDataStore));
      this.theSupportedObjects.addNode(DependentDevices.ListOfDevices.getObjectId(), new ListOfDependentDevices(this.theDataStore));
      this.theSupportedObjects.addNode(DependentDevices.GroupListOfDevices.getObjectId(), new ListOfDependentDevices(this.theDataStore));
      // MaStatusPage is the only node registered under the Adapter group.
      this.theSupportedObjects.addNode(Adapter.MaStatusPage.getObjectId(), new MaStatusPage(this.theDataStore));
   }

   /**
    * Switches the turn-off related objects between a per-outlet form and a whole-unit form. Any
    * count of 0 or more counts as an outlet group, so 0 takes the per-outlet branch. Null or a
    * negative value, for example -1, takes the whole-unit branch.
    */
   public void setOutletGroup(Integer outletCount) {
      // Example: setOutletGroup(4) registers OutletName and OutletState built with 4, and rebuilds
      // the turn-off time, shutdown delay and turn-off-on-battery objects with 4. A later
      // setOutletGroup(null) or setOutletGroup(-1) removes both outlet nodes and rebuilds those
      // objects with null.
      if (outletCount != null && outletCount >= 0) {
         // These addNode calls sit outside the try block, so they are not covered by the debug
         // logging of RegistrationException used in the other branch.
         this.theSupportedObjects.addNode(OperatingStatus.OutletName.getObjectId(), new OutletName(this.theDataStore, outletCount));
         this.theSupportedObjects.addNode(OperatingStatus.OutletState.getObjectId(), new OutletState(this.theDataStore, outletCount));
         // Turn-off pending takes no outlet count in either branch, so here it is only rebuilt
         // with the store.
         this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffPending.getObjectId(), new PowerSourceTurnOffPending(this.theDataStore));
         // As in buildObjectTree, the turn-off time and turn-off-on-battery objects also receive
         // the adapter and the service manager, and the outlet count is passed on as given.
         this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffTime.getObjectId(), new PowerSourceTurnOffTime(this.thePowerSourceComponent, this.theDataStore, this, outletCount, this.services));
         this.theSupportedObjects.addNode(OperatingStatus.PowerSourceShutdownDelay.getObjectId(), new PowerSourceShutdownDelay(this.thePowerSourceComponent, this.theDataStore, outletCount));
         this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffOnBattery.getObjectId(), new PowerSourceTurnOffOnBattery(this.thePowerSourceComponent, this.theDataStore, this, outletCount, this.services));
      } else {
         // No valid outlet group: drop the per-outlet objects and register the whole-unit variants
         try {
            // Each node is looked up before deletion, so a call made when no outlet group was ever
            // set, such as the one in the constructor, deletes nothing.
            if (this.theSupportedObjects.findNode(OperatingStatus.OutletName.getObjectId()) != null) {
               // Once OutletName and OutletState are deleted, get and set on those OIDs throw
               // InvalidObjectIdException until a count of 0 or more is set again.
               this.theSupportedObjects.deleteNode(OperatingStatus.OutletName.getObjectId());
            }

            if (this.theSupportedObjects.findNode(OperatingStatus.OutletState.getObjectId()) != null) {
               this.theSupportedObjects.deleteNode(OperatingStatus.OutletState.getObjectId());
            }

            // Re-registers the four turn-off objects with a null outlet so that they stop carrying
            // the outlet count given in an earlier call.
            this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffPending.getObjectId(), new PowerSourceTurnOffPending(this.theDataStore));
            this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffTime.getObjectId(), new PowerSourceTurnOffTime(this.thePowerSourceComponent, this.theDataStore, this, (Integer)null, this.services));
            this.theSupportedObjects.addNode(OperatingStatus.PowerSourceShutdownDelay.getObjectId(), new PowerSourceShutdownDelay(this.thePowerSourceComponent, this.theDataStore, (Integer)null));
            this.theSupportedObjects.addNode(OperatingStatus.PowerSourceTurnOffOnBattery.getObjectId(), new PowerSourceTurnOffOnBattery(this.thePowerSourceComponent, this.theDataStore, this, (Integer)null, this.services));
         } catch (RegistrationException e) {
            // A RegistrationException is only logged at debug level and the method returns
            // normally, so a partial switch between the two forms goes unnoticed by the caller.
            logger.debug(e);
         }

      }
   }
}
