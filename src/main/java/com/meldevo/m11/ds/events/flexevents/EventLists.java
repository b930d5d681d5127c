/*
 * Declares default and range constants for shutdown, notification and command-file delays, and
 * builds lazily cached registries of event ObjectIds from the power-source, runtime, shutdown,
 * web-server, REST and environmental enums. getEvents and getEnvironmentalEvents fill two
 * ObjectId-to-name maps on first call; getNonShutdownEvents fills a set and
 * getConfigurableShutdownEvents an insertion-ordered map. The is...Enabled checks call createMaps
 * first, so the caches they read exist before any lookup. Each cache is filled in a local variable
 * and assigned to its field only once complete. No locking is used, so concurrent first calls may
 * each build their own copy.
 */
package com.meldevo.m11.ds.events.flexevents;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventLists {

	 
	/**
	 * getDefaultShutdownDelay starts from its own literal 0, not from this constant, so changing
	 * this value does not change what that method returns.
	 */
	public static final int DEFAULT_EVENT_SHUTDOWN_DELAY = 0;
	
	/**
	 * Returned by getDefaultShutdownDelay when the event name matches PowerFailed, ignoring case.
	 */
	public static final int DEFAULT_ON_BATTERY_SHUTDOWN_DELAY = 120;
	
    /**
     * The MIN/MAX pairs below are only declared here; no method in this class checks a value
     * against them.
     */
    public static final int MIN_EVENT_SHUTDOWN_DELAY = 0 ;
    
    public static final int MAX_EVENT_SHUTDOWN_DELAY = 172800;
    
    public static final int MIN_NOTIFICATION_DELAY = 0;
    
    public static final int MAX_NOTIFICATION_DELAY = 7200;
    
    public static final int DEFAULT_NOTIFICATION_DELAY = 0;
    
    public static final int MIN_NOTIFICATION_REPEAT_INTERVAL = 0;
    
    public static final int MAX_NOTIFICATION_REPEAT_INTERVAL = 7200;
    
    public static final int DEFAULT_NOTIFICATION_REPEAT_INTERVAL = 0;
    
    public static final int MIN_COMMAND_FILE_DELAY = 0;
    
    public static final int MAX_COMMAND_FILE_DELAY = 172800;

    public static final int DEFAULT_COMMAND_FILE_DELAY =0;
    
    public static final int MIN_COMMAND_FILE_DURATION = 0;
    
    public static final int MAX_COMMAND_FILE_DURATION = 7200;

    public static final int DEFAULT_COMMAND_FILE_DURATION =0;
    
	
	/**
	 * Lazy caches that stay null until their getter first runs. eventMap maps each
	 * non-environmental event's ObjectId to its enum constant name.
	 */
	private static Map<ObjectId,String> eventMap = null;
	/**
	 * Maps each EnvironmentalEvents ObjectId to the constant's name.
	 */
	private static Map<ObjectId,String> environmentalMap = null;
	/**
	 * ObjectIds that isShutdownEnabled excludes even when they are known events.
	 */
	private static Set<ObjectId> nonShutdownEvents = null;
	/**
	 * Held in a LinkedHashMap, so iteration follows the order of the puts in
	 * getConfigurableShutdownEvents.
	 */
	private static Map<ObjectId, String> configurableShutdownEvents = null;
	
	/**
	 * Builds the map from every EnvironmentalEvents constant on first call. Each call returns a
	 * new mutable list of the keys, so callers can add to it without touching the cache. HashMap
	 * key order is unspecified, so the list need not follow declaration order.
	 */
	public static List<ObjectId> getEnvironmentalEvents() {

		if (environmentalMap == null) {
			Map<ObjectId,String> temp = new HashMap<>( );

			for (EnvironmentalEvents e : EnvironmentalEvents.values()) {
				temp.put(e.getObjectId(),e.name() );
			} 
			environmentalMap = temp;
		}

		List<ObjectId> toReturn = new ArrayList<>( );
		toReturn.addAll( environmentalMap.keySet() );
		return toReturn;
	}

	/**
	 * True only for a case-insensitive match with PowerFailed's name; for example "powerfailed"
	 * gives true. Null gives false instead of throwing.
	 */
	public static boolean isOnBatteryEvent(final String eventName) {
		boolean result = false;
		
		if (eventName != null) {
			result = UtilityLineStatus.PowerFailed.name().equalsIgnoreCase(eventName);
		}
		
		return result;
	}
	
	/**
	 * Builds the fixed non-environmental registry on first call; later calls reuse it. Every call
	 * returns a fresh list, and getAllEvents relies on this when it appends to the result.
	 */
	public static List<ObjectId> getEvents() {
		
		if (eventMap == null) {
			Map<ObjectId,String> temp  = new HashMap<>( );
			// Values are the enum constant names, which getEventNameForObjectId returns and
			// getAllEventsMap exposes.
			temp.put(UtilityLineStatus.PowerFailed.getObjectId(), UtilityLineStatus.PowerFailed.name() );
			temp.put(UtilityLineStatus.PowerRestored.getObjectId(), UtilityLineStatus.PowerRestored.name() );
			temp.put(UtilityLineStatus.Overload.getObjectId(), UtilityLineStatus.Overload.name() );
			temp.put(UtilityLineStatus.OverloadSolved.getObjectId(), UtilityLineStatus.OverloadSolved.name() );
			temp.put(UtilityLineStatus.PowerOff.getObjectId(), UtilityLineStatus.PowerOff.name() );
			temp.put(UtilityLineStatus.OutletOff.getObjectId(), UtilityLineStatus.OutletOff.name() );
			temp.put(UtilityLineStatus.OutletOn.getObjectId(), UtilityLineStatus.OutletOn.name() );
			temp.put(RuntimeVerifierEvents.RunTimeExceeded.getObjectId(), RuntimeVerifierEvents.RunTimeExceeded.name() );
			temp.put(RuntimeVerifierEvents.RunTimeWithinRange.getObjectId(), RuntimeVerifierEvents.RunTimeWithinRange.name() );
			temp.put(RuntimeVerifierEvents.RunTimeRemaining.getObjectId(), RuntimeVerifierEvents.RunTimeRemaining.name() );
			temp.put(RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId(), RuntimeVerifierEvents.RunTimeRemainingCleared.name() );
			temp.put(RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId(), RuntimeVerifierEvents.RunTimeRemainingCmdFile.name() );
			temp.put(RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.getObjectId(), RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.name() );
			temp.put(Battery.LowBattery.getObjectId(), Battery.LowBattery.name() );
			temp.put(Battery.ReturnFromLowBattery.getObjectId(), Battery.ReturnFromLowBattery.name() );
			temp.put(Battery.BatteryDischarged.getObjectId(), Battery.BatteryDischarged.name() );
			temp.put(Battery.BatteryChargeInRange.getObjectId(), Battery.BatteryChargeInRange.name() );
			temp.put(Bypass.FaultBypassEnabled.getObjectId(), Bypass.FaultBypassEnabled.name() );
			temp.put(Bypass.BypassEnabled.getObjectId(), Bypass.BypassEnabled.name() );
			temp.put(Bypass.BypassManualEnabled.getObjectId(), Bypass.BypassManualEnabled.name() );
			temp.put(Bypass.BypassDisabled.getObjectId(), Bypass.BypassDisabled.name() );
			temp.put(Bypass.BypassContactorFailed.getObjectId(), Bypass.BypassContactorFailed.name() );
			temp.put(Bypass.BypassContactorOk.getObjectId(), Bypass.BypassContactorOk.name() );
			temp.put(Communication.CommunicationLostOnBattery.getObjectId(), Communication.CommunicationLostOnBattery.name() );
			temp.put(Communication.CommunicationLost.getObjectId(), Communication.CommunicationLost.name() );
			temp.put(Communication.NetCommunicationLost.getObjectId(), Communication.NetCommunicationLost.name() );
			temp.put(Communication.CommunicationEstablished.getObjectId(), Communication.CommunicationEstablished.name() );
			temp.put(Communication.MonitoringStarted.getObjectId(), Communication.MonitoringStarted.name() );
			temp.put(Communication.CannotCommunicate.getObjectId(), Communication.CannotCommunicate.name() );
			temp.put(Communication.CannotCommunicateResolved.getObjectId(), Communication.CannotCommunicateResolved.name() );
			temp.put(Redundancy.MinRedundancyLost.getObjectId(), Redundancy.MinRedundancyLost.name() );
			temp.put(Redundancy.MinRedundancyRegained.getObjectId(), Redundancy.MinRedundancyRegained.name() );
			temp.put(Redundancy.ParallelRedundancyLost.getObjectId(), Redundancy.ParallelRedundancyLost.name() );
			temp.put(Redundancy.ParallelRedundancyRegained.getObjectId(), Redundancy.ParallelRedundancyRegained.name() );
			temp.put(Temperature.MaxInternalTempExceeded.getObjectId(), Temperature.MaxInternalTempExceeded.name() );
			temp.put(Temperature.MaxInternalTempInRange.getObjectId(), Temperature.MaxInternalTempInRange.name() );
			temp.put(LoadCapability.MinLoadCapabilityLost.getObjectId(), LoadCapability.MinLoadCapabilityLost.name() );
			temp.put(LoadCapability.MinLoadCapabilityRegained.getObjectId(), LoadCapability.MinLoadCapabilityRegained.name() );
			temp.put(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(), ShutdownEvents.PowerSourceTurnOffInitiated.name() );
			temp.put(ShutdownEvents.PowerSourceTurnOffCancelled.getObjectId(), ShutdownEvents.PowerSourceTurnOffCancelled.name() );
			temp.put(ShutdownEvents.ShutdownStarting.getObjectId(), ShutdownEvents.ShutdownStarting.name() );
			temp.put(ShutdownEvents.ShutdownOnBattery.getObjectId(), ShutdownEvents.ShutdownOnBattery.name() );
			temp.put(ShutdownEvents.TurnOffUpsStarting.getObjectId(), ShutdownEvents.TurnOffUpsStarting.name() );
			temp.put(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId(), ShutdownEvents.UPSOutletTurnOffInitiated.name() );
			temp.put(ShutdownEvents.UPSMainOutletTurnOffInitiated.getObjectId(), ShutdownEvents.UPSMainOutletTurnOffInitiated.name() );
			temp.put(ShutdownEvents.UPSOutletTurnOffInitiatedCancelled.getObjectId(), ShutdownEvents.UPSOutletTurnOffInitiatedCancelled.name() );
			temp.put(MultipleEvent.MultipleCriticalEvent.getObjectId(), MultipleEvent.MultipleCriticalEvent.name() );
			temp.put(MultipleEvent.MultipleCriticalEventResolved.getObjectId(), MultipleEvent.MultipleCriticalEventResolved.name() );
			temp.put(MultipleEvent.SinglePowerFailed.getObjectId(), MultipleEvent.SinglePowerFailed.name() );
			temp.put(MultipleEvent.SinglePowerRestored.getObjectId(), MultipleEvent.SinglePowerRestored.name() );
			temp.put(MultipleEvent.SingleOutletOff.getObjectId(), MultipleEvent.SingleOutletOff.name() );
			temp.put(MultipleEvent.SingleOutletRestored.getObjectId(), MultipleEvent.SingleOutletRestored.name() );
			temp.put(MultipleEvent.CriticalEvent.getObjectId(), MultipleEvent.CriticalEvent.name() );
			temp.put(MultipleEvent.CriticalEventResolved.getObjectId(), MultipleEvent.CriticalEventResolved.name() );
			temp.put(Communication.ParallelSilconNotSupported.getObjectId(), Communication.ParallelSilconNotSupported.name() );
			temp.put(Communication.ParallelSilconSupported.getObjectId(), Communication.ParallelSilconSupported.name() );
			temp.put(WebServerEvents.AccountLockOut.getObjectId(), WebServerEvents.AccountLockOut.name() );
			temp.put(RESTEvents.RemoteShutdownEvent.getObjectId(), RESTEvents.RemoteShutdownEvent.name() );
			temp.put(RESTEvents.RemoteShutdownEventResolved.getObjectId(), RESTEvents.RemoteShutdownEventResolved.name() );
			
			eventMap = temp;
		}
		
		List<ObjectId> toReturn = new ArrayList<>( );
		toReturn.addAll( eventMap.keySet() );
		return toReturn;
	}

	/**
	 * Appends the environmental ids to the fresh list from getEvents, leaving the cached maps
	 * unchanged. Other methods also call it just to make sure both maps are built.
	 */
	public static List<ObjectId> getAllEvents() {
		List<ObjectId> toReturn = EventLists.getEvents();
		toReturn.addAll( EventLists.getEnvironmentalEvents() );
		return toReturn;
	}
	
	/**
	 * Returns a new merged map, so changes a caller makes to it do not reach the caches.
	 */
	public static Map<ObjectId,String> getAllEventsMap() {
		
		Map<ObjectId,String> temp = new HashMap<>( );
		
		// Builds whichever cache is missing; the returned list is discarded.
		if (eventMap==null  || environmentalMap==null) {
			EventLists.getAllEvents();
		}
		
		temp.putAll( environmentalMap);
		// Added second, so if an ObjectId were in both maps its eventMap name would replace the
		// environmental one.
		temp.putAll( eventMap);
		
		return temp;
	}

	/**
	 * Checks eventMap first, then environmentalMap, and falls back to objectId.toString() when the
	 * id is in neither. A null objectId throws NullPointerException at the toString call.
	 */
	public static String getEventNameForObjectId(final ObjectId objectId) {

		String eventName = objectId.toString();

		// Called only so that both maps are built before they are read; the list it allocates is
		// dropped.
		EventLists.getAllEvents();
		if (eventMap.containsKey(objectId)) {
			eventName = eventMap.get(objectId);
		} else if (environmentalMap.containsKey(objectId)) {
			eventName = environmentalMap.get(objectId);
		}

		return eventName;
	}

	/**
	 * Builds the set once and returns the cached set itself, not a copy, so a caller that changes
	 * it also changes what isShutdownEnabled sees. Restore and cleared ids sit here next to a few
	 * others, such as CannotCommunicate and EnvironmentCommunicationLost.
	 */
	public static Set<ObjectId> getNonShutdownEvents() {

		if (nonShutdownEvents == null) {
			Set<ObjectId> temp  = new HashSet<>( );
			temp.add(UtilityLineStatus.PowerRestored.getObjectId() );
			temp.add(UtilityLineStatus.OverloadSolved.getObjectId() );
			temp.add(RuntimeVerifierEvents.RunTimeWithinRange.getObjectId() );
            temp.add(RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId() );
            temp.add(RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.getObjectId() );
			temp.add(Battery.BatteryChargeInRange.getObjectId() );
			temp.add(Bypass.BypassContactorOk.getObjectId() );
			temp.add(Bypass.BypassDisabled.getObjectId() );
			temp.add(Communication.CommunicationEstablished.getObjectId() );
			temp.add(Communication.CannotCommunicateResolved.getObjectId() );
			temp.add(Communication.MonitoringStarted.getObjectId() );
			temp.add(Communication.CannotCommunicate.getObjectId() );
			temp.add(ShutdownEvents.ShutdownStarting.getObjectId() );
			temp.add(ShutdownEvents.TurnOffUpsStarting.getObjectId() );
			temp.add(ShutdownEvents.ShutdownOnBattery.getObjectId() );
			temp.add(ShutdownEvents.ShutdownCanceled.getObjectId() );
			temp.add(Redundancy.MinRedundancyRegained.getObjectId() );
			temp.add(Redundancy.ParallelRedundancyRegained.getObjectId() );
			temp.add(Temperature.MaxInternalTempInRange.getObjectId() );
            temp.add(Temperature.HumidityNormal.getObjectId() );
            temp.add(Temperature.TemperatureNormal.getObjectId() );
			temp.add(LoadCapability.MinLoadCapabilityRegained.getObjectId() );
			temp.add(MultipleEvent.SinglePowerRestored.getObjectId() );
			temp.add(MultipleEvent.SingleOutletRestored.getObjectId() );
			temp.add(MultipleEvent.MultipleCriticalEventResolved.getObjectId() );
			temp.add(MultipleEvent.CriticalEventResolved.getObjectId() );
			temp.add(WebServerEvents.AccountLockOut.getObjectId() );
			temp.add(Communication.ParallelSilconNotSupported.getObjectId() );	
			temp.add(Communication.ParallelSilconSupported.getObjectId() );
			temp.add(EnvironmentalEvents.ContactNormal1.getObjectId());
			temp.add(EnvironmentalEvents.ContactNormal2.getObjectId());
			temp.add(EnvironmentalEvents.ContactNormal3.getObjectId());
			temp.add(EnvironmentalEvents.ContactNormal4.getObjectId());
			temp.add(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId());
			temp.add(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId());
			temp.add(EnvironmentalEvents.TempInRangeProbe1.getObjectId());
			temp.add(EnvironmentalEvents.TempInRangeProbe2.getObjectId());
			temp.add( EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId() );
			temp.add(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId() );
			temp.add(EnvironmentalEvents.EnvironmentNoCommunicationSinceLastReboot.getObjectId() );
			temp.add(EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId() );
			temp.add(RESTEvents.RemoteShutdownEventResolved.getObjectId());
			// Assigned only after every id has been added.
			nonShutdownEvents = temp;
		}

		return nonShutdownEvents;
	}

	/**
	 * Builds once, in the order of the puts below starting with PowerFailed, and returns the
	 * cached LinkedHashMap itself. Callers that iterate it get that fixed order.
	 */
	public static Map<ObjectId, String> getConfigurableShutdownEvents() {

		if (configurableShutdownEvents == null) {
			Map<ObjectId, String> temp  = new LinkedHashMap<>( );
			temp.put(UtilityLineStatus.PowerFailed.getObjectId(), UtilityLineStatus.PowerFailed.name() );
			temp.put(RuntimeVerifierEvents.RunTimeExceeded.getObjectId(), RuntimeVerifierEvents.RunTimeExceeded.name() );
			temp.put(RuntimeVerifierEvents.RunTimeRemaining.getObjectId(), RuntimeVerifierEvents.RunTimeRemaining.name() );
			temp.put(Battery.BatteryDischarged.getObjectId(), Battery.BatteryDischarged.name() );
			temp.put(Bypass.FaultBypassEnabled.getObjectId(), Bypass.FaultBypassEnabled.name() );
			temp.put(Bypass.BypassEnabled.getObjectId(), Bypass.BypassEnabled.name() );
			temp.put(Bypass.BypassManualEnabled.getObjectId(), Bypass.BypassManualEnabled.name() );
			temp.put(Bypass.BypassContactorFailed.getObjectId(), Bypass.BypassContactorFailed.name() );
			temp.put(Communication.CommunicationLostOnBattery.getObjectId(), Communication.CommunicationLostOnBattery.name() );
			temp.put(Communication.CommunicationLost.getObjectId(), Communication.CommunicationLost.name() );
			temp.put(Communication.NetCommunicationLost.getObjectId(), Communication.NetCommunicationLost.name() );
			temp.put(Redundancy.MinRedundancyLost.getObjectId(), Redundancy.MinRedundancyLost.name() );
			temp.put(LoadCapability.MinLoadCapabilityLost.getObjectId(), LoadCapability.MinLoadCapabilityLost.name() );
			temp.put(Temperature.MaxInternalTempExceeded.getObjectId(), Temperature.MaxInternalTempExceeded.name() );
			temp.put(UtilityLineStatus.Overload.getObjectId(), UtilityLineStatus.Overload.name() );
			temp.put(Redundancy.ParallelRedundancyLost.getObjectId(), Redundancy.ParallelRedundancyLost.name() );
			temp.put(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId(), EnvironmentalEvents.EnvironmentCommunicationLost.name() );
		    temp.put(EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId(), EnvironmentalEvents.TempOutOfRangeProbe1.name() );
		    temp.put(EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId(), EnvironmentalEvents.TempOutOfRangeProbe2.name() );
		    temp.put(EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId(), EnvironmentalEvents.HumidityOutOfRangeProbe1.name() );
		    temp.put(EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId(), EnvironmentalEvents.HumidityOutOfRangeProbe2.name() );
		    temp.put(EnvironmentalEvents.ContactFault1.getObjectId(), EnvironmentalEvents.ContactFault1.name());
		    temp.put(EnvironmentalEvents.ContactFault2.getObjectId(), EnvironmentalEvents.ContactFault2.name());
		    temp.put(EnvironmentalEvents.ContactFault3.getObjectId(), EnvironmentalEvents.ContactFault3.name());
		    temp.put(EnvironmentalEvents.ContactFault4.getObjectId(), EnvironmentalEvents.ContactFault4.name());
		    configurableShutdownEvents = temp;
		}

		return configurableShutdownEvents;
	}
	
	/**
	 * True for any id in either registry. isLoggingEnabled and isNotificationEnabled apply the
	 * identical test.
	 */
	public static boolean isCommandFileEnabled(ObjectId eventId) {
		// Without this, a first call would dereference a null map.
		createMaps();
		return eventMap.containsKey( eventId) || environmentalMap.containsKey( eventId);
	}
	
	public static boolean isLoggingEnabled(ObjectId eventId) {
		createMaps();
		return eventMap.containsKey( eventId) || environmentalMap.containsKey( eventId);
	}	
	
	/**
	 * Known id and not listed in nonShutdownEvents. For example, PowerFailed gives true, and
	 * PowerRestored gives false because it is in both eventMap and nonShutdownEvents. An id absent
	 * from both maps gives false whether or not the set holds it, so adding an id only to
	 * nonShutdownEvents has no effect.
	 */
	public static boolean isShutdownEnabled(ObjectId eventId) {
		createMaps();
		return  (eventMap.containsKey( eventId) || environmentalMap.containsKey( eventId)) && !nonShutdownEvents.contains( eventId );
	}
	
	public static boolean isNotificationEnabled(ObjectId eventId) {
		createMaps();
		return eventMap.containsKey( eventId) || environmentalMap.containsKey( eventId);
	}

	/**
	 * The three calls build independent caches, so their order does not matter; the values they
	 * return are discarded.
	 */
	private static void createMaps( ) {
		EventLists.getEvents(); // Creates list if not created
		EventLists.getEnvironmentalEvents(); // Creates list if not created
		EventLists.getNonShutdownEvents();
	}
	
	/**
	 * Returns DEFAULT_ON_BATTERY_SHUTDOWN_DELAY (120) for PowerFailed in any letter case,
	 * otherwise 0. For example, "POWERFAILED" gives 120, while null or "Overload" gives 0.
	 */
	public static int getDefaultShutdownDelay(final String eventName) {
		int defaultDelay = 0;
		
		if (isOnBatteryEvent(eventName)) {
			defaultDelay = EventLists.DEFAULT_ON_BATTERY_SHUTDOWN_DELAY;
		} 
		
		return defaultDelay;
	}
}
