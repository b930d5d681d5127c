/*
 * Serves the shutdown object IDs of a MicroLink power source: it reads and writes the turn-on,
 * shutdown and sleep delays on the PCBE outlet group, and sends turn-off, shutdown-on-battery and
 * sleep commands to the target outlets of the registered outlet system. Device callbacks set the
 * ready flag and ask for an adapter refresh. Each get or set first calls refreshAdapters, which
 * picks a Lynx or Cadillac adapter from the slave unless setAdapter installed one. delegateSet
 * checks the OID and the value before dispatch writes anything, and both paths throw
 * CommunicationException while no device is marked ready.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.IMicroLinkOutletSupport;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.CadillacAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.IAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.LynxAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDetectCallback;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;
import com.meldevo.m11.ds.powersource.configuration.TurnOnDelay;
import com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.control.TurnOff;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.ArrayList;
import java.util.Vector;

public class ShutdownModule implements IModule, IDetectCallback {
   /**
    * The OIDs are kept as strings so that incoming oid strings can be matched with equals and
    * Vector.contains.
    */
   private static final String kTurnOnDelay = TurnOnDelay.kOid.toString();
   private static final String kShutdownDelay = ShutdownDelay.kOid.toString();
   private static final String kSleepTime = SleepTime.kOid.toString();
   private static final String kTurnOff = TurnOff.kOid.toString();
   private static final String kShutdownUPSOnBattery = ShutdownUPSOnBattery.kOid.toString();
   private static final String kSleep = Sleep.kOid.toString();

   /**
    * Holds the six OIDs added in the constructor; getSupportedOids returns this same Vector, so
    * callers share it.
    */
   private Vector<String> theSupportedOids = new Vector<String>(4);

   /**
    * Set by refreshAdapters or setAdapter; this class only asks it whether delays are written
    * along with turn-off commands.
    */
   private IAdapter theShutdownAdapter;

   private IMicroLinkSlave theMicroLinkSlave;
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentID;

   /**
    * Starts false, so every read and write throws CommunicationException until deviceDetected
    * runs.
    */
   private boolean deviceReady = false;

   /**
    * Starts true so that the constructor's refreshAdapters call picks an adapter; deviceDetected
    * sets it again so the adapter can be chosen again for a newly detected device.
    */
   private boolean refreshNeeded = true;
   
   /**
    * Once set, refreshAdapters never replaces the adapter for the life of this instance.
    */
   private boolean customAdapter = false;
   
   private IOutletSystem theOutletSystem;
   
   public ShutdownModule(
      IMicroLinkSlave theMicroLinkSlave, 
      IPermanentStorage thePermanentStorage, 
      ComponentID theComponentID) 
   {
      this.theMicroLinkSlave = theMicroLinkSlave;      //Hold on to the MicroLink driver
      this.thePermanentStorage = thePermanentStorage; //Hold on to the permanent storage
      this.theComponentID = theComponentID;              //Hold on to the component ID

      this.theSupportedOids.add(kTurnOnDelay);
      this.theSupportedOids.add(kShutdownDelay);
      this.theSupportedOids.add(kSleepTime);
      this.theSupportedOids.add(kTurnOff);
      this.theSupportedOids.add(kShutdownUPSOnBattery);
      this.theSupportedOids.add(kSleep);
      
      // Looked up once from the registry; every delay access and every command goes through this
      // outlet system.
      theOutletSystem = (IOutletSystem) DataModelRegistry.getDataModel(IOutletSystem.class);
      
      // refreshNeeded is still true here, so an adapter is created now unless its constructor
      // throws.
      refreshAdapters();  //Validate the current adapter and if necessary get the correct one
   }

   /**
    * Also turns off automatic adapter selection for good, even after a device is detected again.
    */
   public void setAdapter(IAdapter theShutdownAdapter) {
      this.theShutdownAdapter = theShutdownAdapter;
      customAdapter = true;
   }
   
   public IUsageData delegateGetData(String oid) 
      throws CommunicationException, InvalidObjectIdException 
   {
      refreshAdapters();  //Validate the current adapter and if necessary get the correct one

      Object value = null;
      IUsageData usageData;
      // Cast because the delay getters sit on IMicroLinkOutletSupport; the group is fetched before
      // the ready check.
      IMicroLinkOutletSupport pcbeOutletGroup = (IMicroLinkOutletSupport) theOutletSystem.getPCBEOutletGroup();
      
      // Only the three delay OIDs can be read. The command OIDs fall through to
      // InvalidObjectIdException, although isSupported reports them as supported.
      if (deviceReady) {
         if (M11Debug.Development)
            M11Debug.log("delegateGetData() called!  Reading from pcbe outlet");
            
         if (oid.equals(kTurnOnDelay)) {
            usageData = pcbeOutletGroup.getTurnOnDelay();
         } else if (oid.equals(kShutdownDelay)) {
            usageData = pcbeOutletGroup.getTurnOffDelay();
         } else if (oid.equals(kSleepTime)) {
           // SleepTime is read from the stay-off delay.
           usageData = pcbeOutletGroup.getStayOffDelay();
         } else {
            throw new InvalidObjectIdException("Unsupported ObjectId delegated.");
         }
      } else {
         throw new CommunicationException("Cannot communicate with the device.");
      }
      
      return usageData;
   }

   public IUsageDescriptor delegateGetDescriptor(String oid) 
      throws DelegationNotSupportedException 
   {
      // Always throws; descriptors for these OIDs are never served here.
      throw new DelegationNotSupportedException("The ShutdownModule does not support descriptor delegation.");
   }

   public void delegateSet(String oid, Object value) 
      throws InvalidObjectIdException, InvalidValueException, MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException
   {
      refreshAdapters();

      // The OID is checked first, so an unknown OID reports InvalidObjectIdException even when its
      // value is also bad.
      if (theSupportedOids.contains(oid)) {
         // Accepted values are null, a non-negative Integer, or a Long whose int truncation is
         // non-negative; Long 5 passes, while Long -1 and any String fail.
         if (isValidInteger(value)) {
            dispatch(oid, value); //Send the command
         } else {
            throw new InvalidValueException("The supplied value is not acceptable.");
         }
      } else {
         throw new InvalidObjectIdException("Unsupported ObjectId delegated.");
      }
   }

   public Vector<String> getSupportedOids() {
      return theSupportedOids;
   }

   public boolean isSupported(String oid) {
      return theSupportedOids.contains(oid);
   }
   
   private void dispatch(String oid, Object value) 
      throws InvalidObjectIdException, InvalidValueException, MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException
   {
      if (deviceReady) {
         // A null value becomes 0, and a Long is truncated: 4294967301L (2^32 + 5) gives 5.
         int integer = getInteger(value);
         ISwitchedOutletGroup pcbeOutletGroup = theOutletSystem.getPCBEOutletGroup();
         
         if (oid.equals(kTurnOnDelay)) {
            M11Debug.log("kTurnOnDelay command issued!  Writing to pcbe outlet");
            
            // The delay OIDs need a value; null passes isValidInteger but is rejected here.
            if (value != null) {
               if (OEMDebug.OEM)
                  OEMDebug.log("TurnOnDelay " + integer);               
               pcbeOutletGroup.setTurnOnCountdownSetting(integer);
            } else {
               throw new InvalidValueException();
            }
         } else if (oid.equals(kShutdownDelay)) {
            M11Debug.log("kShutdownDelay command issued!  Writing to pcbe outlet");
         
            if (value != null) {
               if (OEMDebug.OEM)
                  OEMDebug.log("ShutdownDelay " + integer);               
               pcbeOutletGroup.setTurnOffCountdownSetting(integer);
            } else {
               throw new InvalidValueException();
            }
         } else if (oid.equals(kSleepTime)) {
            M11Debug.log("kSleepTime command issued!  Writing to pcbe outlet");
         
            if (value != null) {
               if (OEMDebug.OEM)
                  OEMDebug.log("SleepTime " + integer);               
               pcbeOutletGroup.setStayOffCountdownSetting(integer);
            } else {
               throw new InvalidValueException();
            }
         } else if (oid.equals(kTurnOff)) {
            M11Debug.log("kTurnOff command issued!");
         
            if (OEMDebug.OEM) 
               OEMDebug.log("TurnOff command");

            try {
               // When commands cannot be overridden, the turn-off is skipped without any
               // exception, so the caller sees success.
               if (theOutletSystem.isCommandOverridable()) {
                  M11Debug.log("Cancelling any pending commands");
                  
                  // Pending commands are cancelled before any new delay is written, so the new
                  // delay applies to this command alone.
                  theOutletSystem.cancelPendingCommandsOnTargetedOutlets();
                  
                  // A null value sends the command with the delays already set; a value is written
                  // only when the adapter reports that delays go with the command.
                  if ((value != null) && (theShutdownAdapter.writesDelaysWithCommand())) {
                     M11Debug.log("kTurnOff writing delay to target outlets!");
                     
                     // A raw cast lets the list be iterated as ISwitchedOutletGroup; an element of
                     // any other type would throw ClassCastException inside the loop.
                     for (ISwitchedOutletGroup outletGroup: (ArrayList<ISwitchedOutletGroup>) (ArrayList) theOutletSystem.getTargetOutletGroups()) {
                        if (OEMDebug.OEM) 
                           OEMDebug.log("TurnOff to target " + integer);
                           
                        outletGroup.setTurnOffCountdownSetting(integer);
                     }
                  }
               
                  theOutletSystem.turnOffTargetOutlets(true);
                  
                  if (OEMDebug.OEM)
                     OEMDebug.log("TurnOff true");
               }
            } catch (DataModelException e) {
               if (OEMDebug.OEM)
                  OEMDebug.log("TurnOff " + e.toString());
                  
               // Data model failures reach the caller as InvalidValueException, which wraps the
               // original exception.
               throw new InvalidValueException(e);
            }
         } else if (oid.equals(kShutdownUPSOnBattery)) {
            M11Debug.log("kShutdownUPSOnBattery command issued!");
         
            if (OEMDebug.OEM) 
               OEMDebug.log("SDonBatt command");

            try {
               if (theOutletSystem.isCommandOverridable()) {
                  M11Debug.log("Cancelling any pending commands");
               
                  theOutletSystem.cancelPendingCommandsOnTargetedOutlets();
               
                  // Same rule as turn-off: a delay is written only when a value is given and the
                  // adapter writes delays with commands.
                  if ((value != null) && (theShutdownAdapter.writesDelaysWithCommand())) {
                     M11Debug.log("kShutdownUPSOnBattery writing delay to target outlets!");
                     
                     for (ISwitchedOutletGroup outletGroup: (ArrayList<ISwitchedOutletGroup>) (ArrayList) theOutletSystem.getTargetOutletGroups()) {
                        if (OEMDebug.OEM) 
                           OEMDebug.log("SDonBatt to target " + integer);
                        
                        outletGroup.setTurnOffCountdownSetting(integer);
                     }
                  }
               
                  // Unlike turn-off, this command ends with shutdownTargetOutlets rather than
                  // turnOffTargetOutlets.
                  theOutletSystem.shutdownTargetOutlets(true, true);
                  
                  if (OEMDebug.OEM)
                     OEMDebug.log("SDonBatt true");
               }
            } catch (DataModelException e) {
               if (OEMDebug.OEM)
                  OEMDebug.log("SDonBatt " + e.toString());
                  
               // Wrapped the same way as in the turn-off branch.
               throw new InvalidValueException(e);
            }
         } else if (oid.equals(kSleep)) {
            M11Debug.log(" kSleep command issued!");
         
            if (OEMDebug.OEM)
               OEMDebug.log("Sleep command");
            
            try {
               if (theOutletSystem.isCommandOverridable()) {
                  M11Debug.log("Cancelling any pending commands");
                  
                  theOutletSystem.cancelPendingCommandsOnTargetedOutlets();
                  
                  // Unlike the other two commands, sleep writes its delay whatever the adapter
                  // reports.
                  if (value != null) {
                     // The stay-off delay has a floor of 8: a value of 3 or 0 becomes 8, and 20
                     // stays 20.
                     int adjustedDelay = 8;
                     
                     if (integer > adjustedDelay)
                        adjustedDelay = integer;
                        
                     M11Debug.log(" kSleep writing delay to target outlets! Original: " + integer +" adjusted: "+adjustedDelay);

                     // Only target outlets that are currently on get the delay, and it is written
                     // to the live stay-off countdown rather than to the countdown setting.
                     for (ISwitchedOutletGroup outletGroup: (ArrayList<ISwitchedOutletGroup>) (ArrayList) theOutletSystem.getTargetOutletGroupsInOnState()) {
                        if (OEMDebug.OEM) 
                           OEMDebug.log("Sleep to target " + integer);
                           
                        outletGroup.setStayOffCountdown(adjustedDelay);
                     }
                  }

                  // The sleep is carried out as a reboot of the target outlets, so they come back
                  // on after the stay-off countdown just written.
                  theOutletSystem.rebootTargetOutlets(true, true, false);
                  
                  if (OEMDebug.OEM)
                     OEMDebug.log("Sleep true");
               }
            } catch (DataModelException e) {
               if (OEMDebug.OEM)
                  OEMDebug.log("Sleep " + e.toString());

               // Wrapped the same way as the other command branches.
               throw new InvalidValueException(e);
            }
         }
      } else {
         if (OEMDebug.OEM)
            OEMDebug.log("Cannot communicate");
            
         // Thrown for every OID while the device is not ready, before any value is converted or
         // written.
         throw new CommunicationException("Cannot communicate with the device.");
      }
   }

   /**
    * A Long is narrowed to int and checked again; the boxed int takes the Integer branch. Any type
    * other than Long, Integer or null is rejected.
    */
   private boolean isValidInteger(Object value) {
      boolean returnValue = false;
      
      if (value instanceof Long) {
         returnValue = isValidInteger(((Long) value).intValue());
      } else if (value instanceof Integer) {
         if (((Integer) value).intValue() >= 0)
            returnValue = true;
      } else if (value == null) {
         returnValue = true;
      }
         
      return returnValue;
   }

   /**
    * Mirrors isValidInteger: a Long is narrowed and passed through the Integer branch, and any
    * other input, null included, gives 0.
    */
   private int getInteger(Object value) {
      int returnValue = 0;
      
      if (value instanceof Long) {
         returnValue = getInteger(((Long) value).intValue());
      } else if (value instanceof Integer) {
         returnValue = ((Integer) value).intValue();         
      }
         
      return returnValue;
   }

   private void refreshAdapters() {
      // If adapter creation throws, the exception is only logged and the previous adapter, if any,
      // stays in place.
      if (refreshNeeded && !customAdapter) {  //Only refresh if we need to
         try {
            if (theMicroLinkSlave.isLynxDSP()) {
               theShutdownAdapter = new LynxAdapter(theMicroLinkSlave, thePermanentStorage, theComponentID);
            } else {
            
               theShutdownAdapter = new CadillacAdapter(theMicroLinkSlave, thePermanentStorage, theComponentID);
            }
         } catch (Exception e) {
         	if (M11Debug.Development)
         		M11Debug.log("Error while refreshing the adapters: "+e.getMessage());
         }
      }
      
      // Cleared even after a failure or with a custom adapter, so a failed creation is not retried
      // until the next deviceDetected.
      refreshNeeded = false;
   }
      
   /**
    * Both arguments are ignored; detection only marks the device ready and schedules an adapter
    * refresh on the next get or set.
    */
   public void deviceDetected(String deviceId, String deviceInfo) {
      deviceReady = true;
      refreshNeeded = true;       
   }

   public void deviceCommsLost(String deviceId, String deviceInfo) {
      // refreshNeeded is left unchanged, so the current adapter stays in use until a device is
      // detected again.
      deviceReady = false; //Mark the device as unavailable
   }
}
