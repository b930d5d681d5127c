/*
 * Turns an event's ObjectId into a localized, human-readable event name. initParams reads one
 * UTF-8 resource bundle for the JVM default locale and caches each looked-up string in a static
 * field. initMap then stores those strings in a static HashMap keyed by the ObjectIds of
 * power-source, environmental, runtime, shutdown, redundancy and load events. getEventName answers
 * from that map, filling it first if it is empty, except for the REST remote shutdown event, whose
 * name comes from RESTRemoteShutdownEvent per shutdown group. All state is static, so every
 * instance and every caller shares one map and one set of strings.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.webserver.servlets.rest.RESTRemoteShutdownEvent;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.events.flexevents.RESTEvents;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps event ObjectIds to localized display names. The aggregators' rule managers call initMap;
 * where none runs (a single power source), getEventName fills the map at its first use.
 */
public class OIdEventMapping {
  /**
   * Shared by all instances and by the static getEventName, and keyed by ObjectId, so lookups
   * depend on ObjectId's equals and hashCode. It stays empty until initMap runs, and entries are
   * only ever added or replaced, never removed.
   */
  private static Map<ObjectId, String> aOIDEventMap = new HashMap<ObjectId, String>();
  /**
   * Fields come in pairs: each k-prefixed field holds a key into the OmahaEventNames bundle, and
   * the matching the-prefixed field holds the text looked up for it. The the-prefixed fields stay
   * null until initParams runs, and every run of initParams rewrites each of them.
   */
  private static String kOnBattery = "OIdEventMapping.OnBattery";
  private static String theOnBattery;
  private static String kLowBattery = "OIdEventMapping.LowBattery";
  private static String theLowBattery;
  private static String kRuntimeExceeded = "OIdEventMapping.RuntimeExceeded";
  private static String theRuntimeExceeded;
  private static String kRuntimeRemainingBelowThreshold = "OIdEventMapping.RunTimeRemaining";
  private static String theRuntimeRemainingBelowThreshold;
  private static String kRuntimeRemainingCmdFileBelowThreshold =
      "OIdEventMapping.RunTimeRemainingCmdFile";
  private static String theRuntimeRemainingCmdFileBelowThreshold;
  private static String kBatteryDischarged = "OIdEventMapping.BatteryDischarged";
  private static String theBatteryDischarged;
  private static String kBypassDueToaFault = "OIdEventMapping.FaultBypassEnabled";
  private static String theBypassDueToaFault;
  private static String kBypassForMaintenance = "OIdEventMapping.BypassEnabled";
  private static String theBypassForMaintenance;
  private static String kBypassManual = "OIdEventMapping.BypassManualEnabled";
  private static String theBypassManual;
  private static String kCommunicationLostOnBattery =
      "OIdEventMapping.CommunicationLostOnBattery";
  private static String theCommunicationLostOnBattery;
  private static String kCommunicationLost = "OIdEventMapping.CommunicationLost";
  private static String theCommunicationLost;
  private static String kNetCommunicationLost = "OIdEventMapping.NetCommunicationLost";
  private static String theNetCommunicationLost;
  private static String kMaxInternalTempExceeded = "OIdEventMapping.MaxInternalTempExceeded";
  private static String theMaxInternalTempExceeded;
  private static String kOverload = "OIdEventMapping.Overload";
  private static String theOverload;
  private static String kEnvironmentCommunicationLost = "OIdEventMapping.EnvironmentCommunicationLost";
  private static String theEnvironmentCommunicationLost;
  private static String kTempOutOfRangeProbe1 = "OIdEventMapping.TempOutOfRangeProbe1";
  private static String theTempOutOfRangeProbe1;
  private static String kHumidityOutOfRangeProbe1 = "OIdEventMapping.HumidityOutOfRangeProbe1";
  private static String theHumidityOutOfRangeProbe1;
  private static String kTempOutOfRangeProbe2 = "OIdEventMapping.TempOutOfRangeProbe2";
  private static String theTempOutOfRangeProbe2;
  private static String kHumidityOutOfRangeProbe2 = "OIdEventMapping.HumidityOutOfRangeProbe2";
  private static String theHumidityOutOfRangeProbe2;
  private static String kContactFault1 = "OIdEventMapping.ContactFault1";
  private static String theContactFault1;
  private static String kContactFault2 = "OIdEventMapping.ContactFault2";
  private static String theContactFault2;
  private static String kContactFault3 = "OIdEventMapping.ContactFault3";
  private static String theContactFault3;
  private static String kContactFault4 = "OIdEventMapping.ContactFault4";
  private static String theContactFault4;
  private static String kMinRedundancyLost = "OIdEventMapping.MinRedundancyLost";
  private static String theMinRedundancyLost;
  private static String kParallelRedundancyLost = "OIdEventMapping.ParallelRedundancyLost";
  private static String theParallelRedundancyLost;
  private static String kLoadKVAAlarmViolation = "OIdEventMapping.MinLoadCapabilityLost";
  private static String theLoadKVAAlarmViolation;
  private static String kBypassSwitchFailed = "OIdEventMapping.BypassContactorFailed";
  private static String theBypassSwitchFailed;
  private static String kOutletGroupTurnOff = "OIdEventMapping.OutletTurnOffInitiated";
  private static String theOutletGroupTurnOff;
  private static String kMainOutletGroupTurnOff = "OIdEventMapping.MainOutletTurnOffInitiated";
  private static String theMainOutletGroupTurnOff;
  private static String kUPSTurnOffInitiated = "OIdEventMapping.UPSTurnOffInitiated";
  private static String theUPSTurnOffInitiated;
  private static String kMultipleCriticalEvent = "OIdEventMapping.MultipleCriticalEvent";
  private static String theMultipleCriticalEvent;



  /**
   * Fills the shared static map even though it is an instance method, so any instance, including
   * the throwaway one built in getEventName, updates the same map. Each put replaces an earlier
   * entry for the same ObjectId, so calling it again refreshes the names with strings loaded for
   * the current default locale.
   */
  public void initMap()
  {
    // Must come before the puts: until initParams has run the name fields are null, and the map
    // would store null values that getEventName returns unchanged.
    initParams();
    // First block: events that raise a condition, each mapped to the name of that condition.
    aOIDEventMap.put(UtilityLineStatus.PowerFailed.getObjectId(), theOnBattery);
    aOIDEventMap.put(Battery.LowBattery.getObjectId(), theLowBattery);
    // The runtime events come from RuntimeVerifierEvents rather than the power-source event
    // classes, but are keyed into the same map.
    aOIDEventMap.put(RuntimeVerifierEvents.RunTimeExceeded.getObjectId(), theRuntimeExceeded);
    aOIDEventMap.put(RuntimeVerifierEvents.RunTimeRemaining.getObjectId(),
        theRuntimeRemainingBelowThreshold);
    aOIDEventMap.put(Battery.BatteryDischarged.getObjectId(), theBatteryDischarged);
    aOIDEventMap.put(Bypass.FaultBypassEnabled.getObjectId(), theBypassDueToaFault);
    aOIDEventMap.put(Bypass.BypassEnabled.getObjectId(), theBypassForMaintenance);
    aOIDEventMap.put(Bypass.BypassManualEnabled.getObjectId(), theBypassManual);
    aOIDEventMap.put(Communication.CommunicationLostOnBattery.getObjectId(), theCommunicationLostOnBattery);
    aOIDEventMap.put(Communication.CommunicationLost.getObjectId(), theCommunicationLost);
    aOIDEventMap.put(Communication.NetCommunicationLost.getObjectId(), theNetCommunicationLost);
    aOIDEventMap.put(Temperature.MaxInternalTempExceeded.getObjectId(),
        theMaxInternalTempExceeded);
    aOIDEventMap.put(UtilityLineStatus.Overload.getObjectId(), theOverload);
    aOIDEventMap.put(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId(),
        theEnvironmentCommunicationLost);
    aOIDEventMap.put(EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId(),
        theTempOutOfRangeProbe1);
    aOIDEventMap.put(EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId(),
        theHumidityOutOfRangeProbe1);
    aOIDEventMap.put(EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId(),
        theTempOutOfRangeProbe2);
    aOIDEventMap.put(EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId(),
        theHumidityOutOfRangeProbe2);
    aOIDEventMap.put(EnvironmentalEvents.ContactFault1.getObjectId(),
        theContactFault1);
    aOIDEventMap.put(EnvironmentalEvents.ContactFault2.getObjectId(),
        theContactFault2);
    aOIDEventMap.put(EnvironmentalEvents.ContactFault3.getObjectId(),
        theContactFault3);
    aOIDEventMap.put(EnvironmentalEvents.ContactFault4.getObjectId(),
        theContactFault4);
    aOIDEventMap.put(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId(),
        theOutletGroupTurnOff);
    aOIDEventMap.put(ShutdownEvents.UPSMainOutletTurnOffInitiated.getObjectId(),
        theMainOutletGroupTurnOff);
    aOIDEventMap.put(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(),
        theUPSTurnOffInitiated);
    aOIDEventMap.put(MultipleEvent.MultipleCriticalEvent.getObjectId(),
        theMultipleCriticalEvent);
    aOIDEventMap.put(Redundancy.MinRedundancyLost.getObjectId(),
        theMinRedundancyLost);
    aOIDEventMap.put(Redundancy.ParallelRedundancyLost.getObjectId(),
        theParallelRedundancyLost);
    aOIDEventMap.put(Bypass.BypassContactorFailed.getObjectId(),
        theBypassSwitchFailed);
    aOIDEventMap.put(LoadCapability.MinLoadCapabilityLost.getObjectId(),
        theLoadKVAAlarmViolation);

    // Second block: events that clear a condition reuse the name of the condition they end, so a
    // raise/clear pair shows the same text; for example, PowerRestored and PowerFailed both give
    // theOnBattery. Any event whose ObjectId is put in neither block looks up as null.
    aOIDEventMap.put(UtilityLineStatus.PowerRestored.getObjectId(), theOnBattery);
    aOIDEventMap.put(Battery.ReturnFromLowBattery.getObjectId(), theLowBattery);
    aOIDEventMap.put(RuntimeVerifierEvents.RunTimeWithinRange.getObjectId(), theRuntimeExceeded);
    aOIDEventMap.put(RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId(),
        theRuntimeRemainingBelowThreshold);
    aOIDEventMap.put(Battery.BatteryChargeInRange.getObjectId(), theBatteryDischarged);
    aOIDEventMap.put(Communication.CommunicationEstablished.getObjectId(), theCommunicationLostOnBattery);
    aOIDEventMap.put(Communication.NetCommunicationEstablished.getObjectId(), theNetCommunicationLost);
    aOIDEventMap.put(Temperature.MaxInternalTempInRange.getObjectId(),
        theMaxInternalTempExceeded);
    aOIDEventMap.put(UtilityLineStatus.OverloadSolved.getObjectId(),
        theOverload);
    aOIDEventMap.put(EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId(),
        theEnvironmentCommunicationLost);
    aOIDEventMap.put(EnvironmentalEvents.TempInRangeProbe1.getObjectId(),
        theTempOutOfRangeProbe1);
    aOIDEventMap.put(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId(),
        theHumidityOutOfRangeProbe1);
    aOIDEventMap.put(EnvironmentalEvents.TempInRangeProbe2.getObjectId(),
        theTempOutOfRangeProbe2);
    aOIDEventMap.put(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId(),
        theHumidityOutOfRangeProbe2);
    aOIDEventMap.put(EnvironmentalEvents.ContactNormal1.getObjectId(),
        theContactFault1);
    aOIDEventMap.put(EnvironmentalEvents.ContactNormal2.getObjectId(),
        theContactFault2);
    aOIDEventMap.put(EnvironmentalEvents.ContactNormal3.getObjectId(),
        theContactFault3);
    aOIDEventMap.put(EnvironmentalEvents.ContactNormal4.getObjectId(),
        theContactFault4);
    // A turn-off cancellation maps to the name of the turn-off it cancels, so
    // PowerSourceTurnOffCancelled shares theUPSTurnOffInitiated with PowerSourceTurnOffInitiated.
    aOIDEventMap.put(ShutdownEvents.PowerSourceTurnOffCancelled.getObjectId(),
        theUPSTurnOffInitiated);
    aOIDEventMap.put(ShutdownEvents.UPSOutletTurnOffInitiatedCancelled.getObjectId(),
        theOutletGroupTurnOff);
    aOIDEventMap.put(MultipleEvent.MultipleCriticalEventResolved.getObjectId(),
        theMultipleCriticalEvent);
  }

  /**
   * Returns the display name for pEvent, or null when its ObjectId has no entry. Neither pEvent
   * nor its ObjectId may be null, because equals is called on the ObjectId before any lookup.
   */
  public static String getEventName(Event pEvent)
  {
    // The REST remote shutdown event is never looked up in the map; its name depends on which
    // shutdown group it targets.
    if (pEvent.getObjectId().equals(RESTEvents.RemoteShutdownEvent.getObjectId()))
      {
        // Group 0 is used for any remote shutdown event that is not an AdvancedGroupEvent; an
        // AdvancedGroupEvent supplies its own group number instead.
        int group = 0;
        if (pEvent instanceof AdvancedGroupEvent)
          group = ((AdvancedGroupEvent) pEvent).getGroup();
        return RESTRemoteShutdownEvent.getActiveEventName(group);
      }
    else {
      // Lazy fill for callers that never ran initMap themselves. The check tests only for
      // emptiness, so once any caller has filled the map, later calls reuse it, and the names keep
      // the locale that was the default when it was filled.
      if (aOIDEventMap.isEmpty())
        new OIdEventMapping().initMap();
      // HashMap.get returns null for an ObjectId that initMap never put, so callers must handle a
      // missing name.
      return aOIDEventMap.get(pEvent.getObjectId());
    }
  }

  /**
   * Loads every name string from one bundle; it must finish before initMap's puts, which read
   * these fields.
   */
  public void initParams()
  {
    ResourceBundleWrapper resBundle;
    // The bundle is chosen by Locale.getDefault() at the moment of the call, so a later change of
    // the default locale takes effect only when this method runs again.
    resBundle = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.omaha.i18n.OmahaEventNames",
        Locale.getDefault());

    // Each key is looked up in turn through Utils.getResourceString, and the result is cached in
    // its paired field for initMap to read.
    theOnBattery = Utils.getResourceString(resBundle, kOnBattery);
    theLowBattery = Utils.getResourceString(resBundle, kLowBattery);
    theRuntimeExceeded = Utils.getResourceString(resBundle, kRuntimeExceeded);
    theRuntimeRemainingBelowThreshold = Utils.getResourceString(resBundle,
        kRuntimeRemainingBelowThreshold);
    theRuntimeRemainingCmdFileBelowThreshold = Utils.getResourceString(resBundle,
        kRuntimeRemainingCmdFileBelowThreshold);
    theBatteryDischarged = Utils.getResourceString(resBundle, kBatteryDischarged);
    theBypassDueToaFault = Utils.getResourceString(resBundle, kBypassDueToaFault);
    theBypassForMaintenance = Utils.getResourceString(resBundle, kBypassForMaintenance);
    theBypassManual = Utils.getResourceString(resBundle, kBypassManual);
    theCommunicationLostOnBattery = Utils.getResourceString(resBundle,
        kCommunicationLostOnBattery);
    theCommunicationLost = Utils.getResourceString(resBundle, kCommunicationLost);
    theNetCommunicationLost = Utils.getResourceString(resBundle, kNetCommunicationLost);
    theMaxInternalTempExceeded = Utils.getResourceString(resBundle, kMaxInternalTempExceeded);
    theOverload = Utils.getResourceString(resBundle, kOverload);
    theEnvironmentCommunicationLost = Utils.getResourceString(resBundle, kEnvironmentCommunicationLost);
    theTempOutOfRangeProbe1 = Utils.getResourceString(resBundle, kTempOutOfRangeProbe1);
    theHumidityOutOfRangeProbe1 = Utils.getResourceString(resBundle, kHumidityOutOfRangeProbe1);
    theTempOutOfRangeProbe2 = Utils.getResourceString(resBundle, kTempOutOfRangeProbe2);
    theHumidityOutOfRangeProbe2 = Utils.getResourceString(resBundle, kHumidityOutOfRangeProbe2);
    theContactFault1 = Utils.getResourceString(resBundle, kContactFault1);
    theContactFault2 = Utils.getResourceString(resBundle, kContactFault2);
    theContactFault3 = Utils.getResourceString(resBundle, kContactFault3);
    theContactFault4 = Utils.getResourceString(resBundle, kContactFault4);
    theMinRedundancyLost = Utils.getResourceString(resBundle, kMinRedundancyLost);
    theParallelRedundancyLost = Utils.getResourceString(resBundle, kParallelRedundancyLost);
    theLoadKVAAlarmViolation = Utils.getResourceString(resBundle, kLoadKVAAlarmViolation);
    theBypassSwitchFailed = Utils.getResourceString(resBundle, kBypassSwitchFailed);
    theOutletGroupTurnOff = Utils.getResourceString(resBundle, kOutletGroupTurnOff);
    theMainOutletGroupTurnOff = Utils.getResourceString(resBundle, kMainOutletGroupTurnOff);
    theUPSTurnOffInitiated = Utils.getResourceString(resBundle, kUPSTurnOffInitiated);
    // This one string serves both MultipleCriticalEvent and MultipleCriticalEventResolved in the
    // map.
    theMultipleCriticalEvent = Utils.getResourceString(resBundle, kMultipleCriticalEvent);
  }
}
