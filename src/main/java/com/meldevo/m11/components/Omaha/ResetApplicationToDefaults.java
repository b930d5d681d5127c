/*
 * Provides a write-only data object that, when set, writes a bundle of default settings into the
 * data source it gets from the container. A value of "update", in any letter case, registers a
 * small set of battery, bypass, turn-off and account events for logging and refreshes two shutdown
 * triggers. Any other value, including null, runs five helpers in this order: shutdown triggers,
 * run-time verification frequency, event logging, notifier rules, then the turn-off-on-shutdown
 * flag. Each default is written through IDataSource.set, with a service object ID as the target
 * and a VariableBinding or RuleObject as the value. Each helper asks the container for the data
 * source again and keeps no state of its own.
 */
package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.components.omaha.IDataObject;
import com.meldevo.m11.components.omaha.IDataSourceContainer;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorOk;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassDisabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ManualBypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.OverloadBypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CannotCommunicate;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CannotCommunicateResolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.InvalidVersion;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.ParallelSilconNotSupported;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityRegained;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.MultipleCriticalEvent;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.MultipleCriticalEventResolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.PowerOff;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.PowerOn;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleOk;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyRegained;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.runTimeVerifier.RunTimeExceeded;
import com.meldevo.m11.ds.events.flexEvents.runTimeVerifier.RunTimeWithinRange;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownCanceled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownOnBattery;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.flexEvents.shutdown.TurnOffUpsStarting;
import com.meldevo.m11.ds.events.flexEvents.webServer.AccountLockOut;
import com.meldevo.m11.ds.powersource.control.TurnOffPowerSourceOnShutdown;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AddRule;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RuleObject;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.runtimeVerificationGroup.VerificationFrequency;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
Implements the IDataObject interface to implement default options for the EM.
*/
public class ResetApplicationToDefaults implements IDataObject{
//////////////////////////////////////////////////////////////////////////////////////////////
//Member Data
//////////////////////////////////////////////////////////////////////////////////////////////
  /**
  The IDataSourceContainer that allows us to get a pointer to the IM.
  */
  private IDataSourceContainer theDataSourceContainer;

  /**
  The value of the group number for this component.
  */
  private int theGroupNumber;

  private static final int kGroupOne = 1;
  /**
   * setTurnOffDefaults looks for these substrings anywhere in the model name with a case-sensitive
   * indexOf, so a name such as "ABC-DP3000" also counts as a match for "DP3".
   */
  private static final String kSmartUPSDP300ModelType = "DP3";
  private static final String kSmartUPSDPClusterModelType = "DP-CLUSTER";

   /**
   * Delay time.
   */
   private final int kShutdownDelayTime10Sec = 10;

//////////////////////////////////////////////////////////////////////////////////////////////
//Construction
//////////////////////////////////////////////////////////////////////////////////////////////
  /**
    Constructor - saves the IDataSourceContainer reference which allows searching the
    database from the IM.
  */
  ResetApplicationToDefaults(IDataSourceContainer container){
     // theGroupNumber is not set here, so it keeps the int default of 0.
     theDataSourceContainer = container;
  }
  /**
    Constructor - saves the IDataSourceContainer reference which allows searching the
    database from the IM. Also saves the group number.
    @param container - the IDataSourceContainer used for call backs to the IM
    @param groupNumber - the group number for this component
  */
  ResetApplicationToDefaults(IDataSourceContainer container, int groupNumber){
     // Keeps the group number as given, with no range check.
     theDataSourceContainer = container;
     theGroupNumber = groupNumber;
  }
//////////////////////////////////////////////////////////////////////////////////////////////
//Methods
//////////////////////////////////////////////////////////////////////////////////////////////
  /**
  This object has no readable value.
  @return Object - null
  */
  public Object getValue() throws CommunicationException{

     // Reads give no value; the object acts only through setValue.
     return null;
  }
  /**
  Resets the application defaults. The value "update" applies only the update-install
  defaults; any other value applies the full set of defaults.
  @param val - the Object holding the value
  */
  public void setValue(Object val, SetResult result) throws InvalidValueException,
                                                             CommunicationException{
     // The null check sends a null value to the full-defaults branch instead of throwing. A
     // non-String value throws ClassCastException from the cast, before any defaults are written.
     // "UPDATE" and "Update" both match, because equalsIgnoreCase ignores letter case.
     if (val != null && ((String)val).equalsIgnoreCase("update")) {
       setUpdateInstallDefaults();
     } else {
       // The five helpers run one after another. Each catches the exceptions raised inside its own
       // try block, so a failure in one does not stop the ones after it. setNotifierDefaults and
       // setTurnOffDefaults call getDataSource outside their try, so a failure there does reach
       // the caller.
       setShutdownDefaults();
       setRunTimeVerifierDefaults();
       enableLoggingForAllEvents();
       setNotifierDefaults();
       setTurnOffDefaults();
     }
     // Success is reported once the branch returns. The SetResult values returned by the
     // individual writes are never combined into this result.
     result.setSuccessful(true);
  }
  /**
  getAvailability
  */
  public IAvailability getAvailability(){
     // A new Availability object is built on each call, always marked true.
     return new Availability(true);
  }
  /**
  getAllowedValues
  */
  public IAllowedValues getAllowedValues(){
     // With no allowed-values object, there is no value list to offer for this object.
     return null;
  }
  /**
  getFormatter
  */
  public IFormatter getFormatter(){
     // No formatter is supplied, which matches getValue always returning null.
     return null;
  }
  /**
    This method is used to set the shutdown triggers to their default values.
  */
  private void setShutdownDefaults() {
       // Everything sits inside one try, so the first exception skips every trigger after it, and
       // the empty catch hides it. Failed SetResults do not stop the sequence; they are only
       // logged, and only in development builds.
       try {
             IDataSource ds = theDataSourceContainer.getDataSource();
             // The Integer in each binding is the trigger's delay value. It is 0 here and for
             // LowBattery and PowerOff; only MultipleCriticalEvent gets kShutdownDelayTime10Sec,
             // which is 10.
             VariableBinding vb = new VariableBinding(PowerSourceTurnOffInitiated.kOid,new Integer(0));
             SetResult result = ds.set(AddShutdownTrigger.kOid, vb);
             // There are no braces, so the nested if is the whole body: logging needs both a
             // failed result and M11Debug.Development being true.
             if(!result.wasSuccessful())
                if(M11Debug.Development == true)
                    M11Debug.log("Unable to add ShutdownTrigger for " +
                                        "PowerSourceTurnOffInitiated Event");
             vb = new VariableBinding(LowBattery.kOid,new Integer(0));
             result = ds.set(AddShutdownTrigger.kOid, vb);
             if(!result.wasSuccessful())
                if(M11Debug.Development == true)
                    M11Debug.log("Unable to add ShutdownTrigger for LowBattery Event");
             vb = new VariableBinding(MultipleCriticalEvent.kOid,
                         new Integer(kShutdownDelayTime10Sec));
             result = ds.set(AddShutdownTrigger.kOid, vb);
             if(!result.wasSuccessful())
                if(M11Debug.Development == true)
                    M11Debug.log("Unable to add ShutdownTrigger for Multiple Critical Event");
             // PowerOff here is the imported multipleEvent.PowerOff, not the utilityLineStatus
             // class of the same name.
             vb = new VariableBinding(PowerOff.kOid,new Integer(0));
             result = ds.set(AddShutdownTrigger.kOid, vb);
             if(!result.wasSuccessful())
                 if(M11Debug.Development == true)
                    M11Debug.log("Unable to add ShutdownTrigger for " +
                                                            "Multiple PowerOff Event");
       }
       catch (Exception e) {        
       }
  }
  /**
    This method is used to set the runTime Verifier Default
  */
  private void setRunTimeVerifierDefaults() {

        try {
            IDataSource ds = theDataSourceContainer.getDataSource();
            // Writes 300 straight to VerificationFrequency and ignores the returned SetResult.
            // Only a thrown exception reaches the log below.
            ds.set(VerificationFrequency.kOid, new Integer(300));
        }
        catch(Exception e) {
            if(M11Debug.Critical == true) {
               M11Debug.log("[setRunTimeVerifierDefaults] " + e.toString());
            }
        }

  }
  /**
    Enables logging on all flex events, as well as a fixed set of power, shutdown,
    communication and account events.
  */
  private void enableLoggingForAllEvents(){
        // The table loop and the fixed list share one try, so an exception in the loop, such as a
        // value that is not an IFlexEventDescriptor, skips the whole fixed list.
        try{
            IDataSource ds = theDataSourceContainer.getDataSource();
            // FlexEventList is written with its full name, so no import is needed for it. get(...)
            // must return a non-null result here, or getValue throws and the catch takes over.
            Object o = ds.get(com.meldevo.m11.ds.services.omaha.FlexEventList.kOid).getValue();
            // When the value is not a Hashtable, the loop is skipped and only the fixed list below
            // is registered.
            if (o instanceof Hashtable) {
                Hashtable table = (Hashtable)o;
                VariableBinding vb = null;
                ObjectId oid = null;
                // Only the Hashtable's values are used; each key serves just to look up its
                // descriptor.
                Enumeration e = table.keys();
                while(e.hasMoreElements())
                {
                    // The cast assumes every value is an IFlexEventDescriptor. A null value makes
                    // getObjectId throw, which ends the whole method.
                    IFlexEventDescriptor flexEventDescriptor =
                      (IFlexEventDescriptor)table.get(e.nextElement());
                    oid = flexEventDescriptor.getObjectId();
                    vb = new VariableBinding(oid,new Integer(0));
                    // Each registration uses a binding of the event's object ID with 0. The
                    // SetResult is held but never checked.
                    SetResult result = ds.set(RegisterEventToLog.kOid, vb);
                }

            }
            // These events are registered whether or not the table above held them, so an event
            // may be sent to RegisterEventToLog twice.
            VariableBinding ptsToZeroVb = new VariableBinding(
                PowerSourceTurnOffInitiated.kOid,new Integer(0));
            SetResult result = ds.set(RegisterEventToLog.kOid, ptsToZeroVb);
            VariableBinding lowBatteryVb = new VariableBinding(LowBattery.kOid,new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, lowBatteryVb);
            VariableBinding multiCritEventVb = new VariableBinding
                                        (MultipleCriticalEvent.kOid, new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, multiCritEventVb);
            VariableBinding multiCritEventResolvedVb = new VariableBinding(
                MultipleCriticalEventResolved.kOid, new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, multiCritEventResolvedVb);
            // The full class name tells this utilityLineStatus PowerOff apart from the imported
            // multipleEvent PowerOff, which is registered on the next line.
            VariableBinding pwrOffFromUtilityVb = new VariableBinding(
                       com.meldevo.m11.ds.events.flexEvents.powerSource.
                           utilityLineStatus.PowerOff.kOid, new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, pwrOffFromUtilityVb);
            VariableBinding pwrOffVb = new VariableBinding(PowerOff.kOid, new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, pwrOffVb);
            VariableBinding pwrOnVb = new VariableBinding(PowerOn.kOid, new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, pwrOnVb);

            VariableBinding shutdownStartingVb = new VariableBinding(
                ShutdownStarting.kOid,new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, shutdownStartingVb);

            VariableBinding shutdownOnBatteryVb = new VariableBinding(
                ShutdownOnBattery.kOid,new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, shutdownOnBatteryVb);

            VariableBinding turnOffUpsStartingVb = new VariableBinding(
                TurnOffUpsStarting.kOid,new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, turnOffUpsStartingVb);

            // Log InvalidVersion, MonitoringStarted, CannotCommunicate,
            // CannotCommunicateResolved, ParallelSilconNotSupported and AccountLockOut events.
            VariableBinding invalidVersionVb = new VariableBinding(
                InvalidVersion.kOid,new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, invalidVersionVb);

            VariableBinding monitoringStartedVb = new VariableBinding(
                MonitoringStarted.kOid,new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, monitoringStartedVb);

            VariableBinding cannotCommunicateVb = new VariableBinding(
                CannotCommunicate.kOid,new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, cannotCommunicateVb);

            VariableBinding cannotCommunicateResolvedVb = new VariableBinding(
                CannotCommunicateResolved.kOid,new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, cannotCommunicateResolvedVb);

            VariableBinding parallelSilconVb = new VariableBinding(
                ParallelSilconNotSupported.kOid, new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, parallelSilconVb);

            VariableBinding accountLockOutVb = new VariableBinding(
                AccountLockOut.kOid, new Integer(0));
            result = ds.set(RegisterEventToLog.kOid, accountLockOutVb);
        }
        catch(Exception e){
           if(M11Debug.Critical == true)
              M11Debug.log("[enableLogginForAllEvents] " + e.toString());
        }
  }
  /**
   This method sets up the notifier to have rules to enable those events that are commonly
   used.
  */
  private void setNotifierDefaults(){
   // Called before the try, so a failure to get the data source goes up to setValue rather than to
   // the log below.
   IDataSource ds = theDataSourceContainer.getDataSource();
   try{
        //rule to enable the power restored event
        RuleObject ruleObj =
            new RuleObject(PowerRestored.kOid, PowerFailed.kOid);
        // Each RuleObject pairs two event IDs. Going by the comments here, the first is the event
        // being enabled and the second is the event it is paired against. Every ds.set result is
        // ignored, and an exception stops any rules after it.
        ds.set(AddRule.kOid, ruleObj);
        //rule to enable internal temperature within range event
        ruleObj = new RuleObject(InternalTemperatureInRange.kOid,
                                InternalTemperatureExceeded.kOid);
        ds.set(AddRule.kOid, ruleObj);
        //rules to enable the battery charge in range event
        ruleObj = new RuleObject(BatteryChargeInRange.kOid,
                                        BatteryDischarged.kOid);
        ds.set(AddRule.kOid, ruleObj);

        // BatteryChargeInRange is paired against three different events, so it is added under
        // three separate rules, not one.
        ruleObj = new RuleObject(BatteryChargeInRange.kOid,
                                        BatteryDisconnected.kOid);
        ds.set(AddRule.kOid, ruleObj);

        ruleObj = new RuleObject(BatteryChargeInRange.kOid,
                                        BatteryReconnected.kOid);
        ds.set(AddRule.kOid, ruleObj);

        // PowerRestored gets rules against PowerFailed, SmartBoostEnabled and SmartTrimEnabled,
        // three in all.
        ruleObj = new RuleObject(PowerRestored.kOid,
                SmartBoostEnabled.kOid);
        ds.set(AddRule.kOid, ruleObj);

        ruleObj = new RuleObject(PowerRestored.kOid,
                                        SmartTrimEnabled.kOid);
        ds.set(AddRule.kOid, ruleObj);

        ruleObj = new RuleObject(OverloadSolved.kOid,
                                    Overload.kOid);
        ds.set(AddRule.kOid, ruleObj);

        // Bypass events
        ruleObj = new RuleObject(BypassContactorOk.kOid, BypassContactorFailed.kOid);
        ds.set(AddRule.kOid, ruleObj);

        // Hardware status events
        ruleObj = new RuleObject(FanNormal.kOid, FanFailure.kOid);
        ds.set(AddRule.kOid, ruleObj);

        ruleObj = new RuleObject(MinimumRedundancyRegained.kOid,
                                 MinimumRedundancyLost.kOid);
        ds.set(AddRule.kOid, ruleObj);

        ruleObj = new RuleObject(MinimumLoadCapabilityRegained.kOid,
                                 MinimumLoadCapabilityLost.kOid);
        ds.set(AddRule.kOid, ruleObj);

        ruleObj = new RuleObject(PowerModuleOk.kOid, PowerModuleFailed.kOid);
        ds.set(AddRule.kOid, ruleObj);

        // RunTimeVerifier events
        ruleObj = new RuleObject(RunTimeWithinRange.kOid, RunTimeExceeded.kOid);
        ds.set(AddRule.kOid, ruleObj);

        // ShutdownStarting
        ruleObj = new RuleObject(ShutdownCanceled.kOid, ShutdownStarting.kOid);
        // The last rule pairs ShutdownCanceled with ShutdownStarting, unlike the hardware rules
        // above, which pair recovery events with failure events.
        ds.set(AddRule.kOid, ruleObj);

  }catch(Exception e){
      if(M11Debug.Critical == true)
        M11Debug.log("[enableLogginForAllEvents] " + e.toString());
  }
  }
  /**
   The method is used to set the 'TurnOffPowerSourceOnShutdown' object to true, except for
   DP3 and DP-CLUSTER models, where it is set to false.
  */
  private void setTurnOffDefaults(){
      // As in setNotifierDefaults, getDataSource is called outside the try block.
      IDataSource ds = theDataSourceContainer.getDataSource();
      try{
          // A null ModelName value makes indexOf throw a NullPointerException. The catch logs it,
          // and TurnOffPowerSourceOnShutdown is then left unwritten.
          String modelName = (String)ds.get(ModelName.kOid).getValue();
          // The flag is true only when neither substring appears. For example, "XYZ DP-CLUSTER"
          // contains "DP-CLUSTER" and gets false, while "XYZ 1500" gets true.
          if ((modelName.indexOf(kSmartUPSDP300ModelType)) < 0 &&
                (modelName.indexOf(kSmartUPSDPClusterModelType)) < 0) {
              // A Boolean object is passed, not a primitive, because set takes the value as an
              // Object.
              ds.set(TurnOffPowerSourceOnShutdown.kOid, new Boolean(true));
          } else {
              ds.set(TurnOffPowerSourceOnShutdown.kOid, new Boolean(false));
          }
      }catch(Exception e){
          if(M11Debug.Critical == true)
              M11Debug.log("[setTurnOffDefaults] " + e.toString());
      }
  }
  /**
   * This method is used to set the default values for an update install.
  */
  private void setUpdateInstallDefaults(){
   // Every write sits in one try, so the first exception skips the rest and is logged only when
   // M11Debug.Critical is true.
   try{
     IDataSource ds = theDataSourceContainer.getDataSource();
        VariableBinding varBind = new VariableBinding(
            BatteryDisconnected.kOid, new Integer(0));
        // The SetResult values are reassigned and never checked, so a failed registration does not
        // stop the later ones.
        SetResult result = ds.set(RegisterEventToLog.kOid, varBind);
        varBind = new VariableBinding(
            BatteryReconnected.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        varBind = new VariableBinding(
            BypassEnabled.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        varBind = new VariableBinding(
            BypassDisabled.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        varBind = new VariableBinding(
            BypassContactorFailed.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        varBind = new VariableBinding(
            BypassContactorOk.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        varBind = new VariableBinding(
            ManualBypassEnabled.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        varBind = new VariableBinding(
            OverloadBypassEnabled.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        varBind = new VariableBinding(
            PowerSourceTurnOffInitiated.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        // The same binding of PowerSourceTurnOffInitiated with 0 is reused: first it is registered
        // for logging, then it is added as a shutdown trigger with a delay of 0.
        result = ds.set(AddShutdownTrigger.kOid, varBind);
        varBind = new VariableBinding(
            AccountLockOut.kOid, new Integer(0));
        result = ds.set(RegisterEventToLog.kOid, varBind);
        // This binding carries the 10-second delay and is used for both the remove and the add
        // below.
        varBind = new VariableBinding(MultipleCriticalEvent.kOid,
                new Integer(kShutdownDelayTime10Sec));
        // The remove must come before the add. With the order reversed, the last step would remove
        // the MultipleCriticalEvent trigger instead of leaving it in place.
        result = ds.set(RemoveShutdownTrigger.kOid, varBind);
        result = ds.set(AddShutdownTrigger.kOid, varBind);

      }catch(Exception e){
            if(M11Debug.Critical == true)
              M11Debug.log(e.toString());
      }
  }

}
