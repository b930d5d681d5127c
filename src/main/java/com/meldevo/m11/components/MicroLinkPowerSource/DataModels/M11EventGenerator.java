/*
 * Turns calls from the power-source and shutdown logic into Event objects, each keyed by an OID
 * constant, and hands them to one event consumer. The constructor wraps the given consumer in an
 * AnalyticsEventConsumerWrapper, so every event reaches the caller's consumer only through that
 * wrapper. It also fetches the outlet system once from DataModelRegistry, and only
 * logOutletGroupCommanded uses it. Events are built in a few shapes: OID with a formatter, OID
 * with a boolean, OID with both, or OID alone. Paired methods often share an OID and differ only
 * in whether they pass a formatter or the boolean false. Most methods hold the instance lock, but
 * the outlet, runtime, monitoring, text and test-mail methods do not.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.AnalyticsEventConsumerWrapper;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.OutletShutdownEventFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TurnOffDelayAdjustmentEventFormatter;
import com.meldevo.m11.components.shutdowner.formatters.ShutdownInProgressFormatter;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownStartingFormatter;
import com.meldevo.m11.components.picard.EventFormatters.AdminShutdownCancelled;
import com.meldevo.m11.components.picard.EventFormatters.AdminShutdownPending;
import com.meldevo.m11.components.picard.EventFormatters.AdminShutdownStarted;
import com.meldevo.m11.components.picard.EventFormatters.TextL10nFormatter;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeExceededAck;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeNearEnd;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeNearEndAck;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryLifeOk;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.config.ConfigFileChanged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.config.ConfigFileInvalid;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.OutletShutdownCommanded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.OutletTurnOffDelayAdjusted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.PCBEOutletTurningOff;
import com.meldevo.m11.ds.events.flexEvents.shutdown.AdministrativeShutdown;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.events.internalEvents.application.AddressLockedOut;
import com.meldevo.m11.ds.events.internalEvents.application.AddressUnlocked;
import com.meldevo.m11.ds.events.internalEvents.application.LogInvalidLogin;
import com.meldevo.m11.ds.events.internalEvents.application.LogUserLoggedIn;
import com.meldevo.m11.ds.events.internalEvents.application.LogUserLoggedOff;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;
import com.meldevo.m11.ds.events.internalEvents.application.SMTPMailTest;
import com.meldevo.m11.ds.events.internalEvents.application.TextEvent;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.m11.ds.events.internalEvents.shutdown.OSShutdownStarted;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.events.internalEvents.shutdownerlets.ExecutionDelayChanged;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M11EventGenerator implements IEventGenerator {

	/**
	 * One static logger for all instances; each method writes a trace or info line before it
	 * publishes its event.
	 */
	private static final Logger theLogger = LogManager.getLogger(M11EventGenerator.class);
	/**
	 * Every method publishes through this consumer. It is set once in the constructor to the
	 * analytics wrapper, never to the raw argument.
	 */
	private IEventConsumer theEventConsumer;
	/**
	 * Used only to find a display name for an outlet group. logOutletGroupCommanded checks it for
	 * null before use and falls back to the group's toString() when it cannot be used.
	 */
	private IOutletSystem theOutletSystem;
	
	/**
	 * The wrapper is created before the registry lookup. If getDataModel throws
	 * DataModelException, the exception leaves the constructor and no instance exists.
	 */
	public M11EventGenerator(IEventConsumer eventConsumer) throws DataModelException {
		theEventConsumer = new AnalyticsEventConsumerWrapper(eventConsumer);
		theOutletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
	}
	

	@Override
	public synchronized void logAddressLockedOut(String message) {
		theLogger.traceEntry();
		// The message argument goes only into the log line; the event carries just the OID and the
		// formatter.
		Event event = new Event(AddressLockedOut.kOid, EventFormatter.getEventFormatter());
		theLogger.info("Address Locked Out: " + message + " OID: " + event.getObjectId());
		theEventConsumer.update(event);		
	}
	
	public synchronized void logInvalidLogin() {
		theLogger.traceEntry();
		Event event = new Event(LogInvalidLogin.kOid, EventFormatter.getEventFormatter());
		theLogger.warn("Invalid Login attempt:  OID: " + event.getObjectId());
		theEventConsumer.update(event);		
		
	}

	public synchronized void logUserLoggedOff() {
		theLogger.traceEntry();
		Event event = new Event(LogUserLoggedOff.kOid, EventFormatter.getEventFormatter());
		theLogger.info("User Logged off  OID: " + event.getObjectId());
		theEventConsumer.update(event);		
		
	}

	public synchronized void logUserLoggedIn() {
		theLogger.traceEntry();
		Event event = new Event(LogUserLoggedIn.kOid, EventFormatter.getEventFormatter());
		theLogger.info("User Logged On  OID: " + event.getObjectId());
		theEventConsumer.update(event);		
		
	}

	@Override
	public synchronized void logAddressUnlocked() {
		theLogger.traceEntry();
		Event event = new Event(AddressUnlocked.kOid, EventFormatter.getEventFormatter());
		theLogger.info("Account Unlocked:  OID: " + event.getObjectId());
		theEventConsumer.update(event);		
		
	}



	@Override
	public synchronized void logBatteryNeedsReplacement(boolean status) {
		theLogger.traceEntry();
		// The status flag is passed as the event's boolean next to the formatter, so callers pick
		// the state per call instead of using separate raise and clear methods.
		Event event = new Event(BatteryNeedsReplacing.kOid, status, EventFormatter.getEventFormatter());
		theLogger.info("sending batteryNeedsReplacingEvent: " + event + " OID: " + event.getObjectId());
		theEventConsumer.update(event);		
	}



	@Override
	public synchronized void logBatteryReplaced(boolean status) {
		theLogger.traceEntry();
		Event event = new Event(BatteryReplaced.kOid, status, EventFormatter.getEventFormatter());
		theLogger.info("sending batteryReplacedEvent: " + event + " OID: " + event.getObjectId());
		theEventConsumer.update(event);		
	}

	@Override
	public synchronized void logAdministrativeShutdown(boolean state) {
		theLogger.info("logAdministrativeShutdown() - called.");
		// Builds the event from the OID and the caller's state only, with no formatter;
		// logAdminShutdownStarted publishes under this same OID with a formatter attached.
		Event event = new Event(AdministrativeShutdown.kOid, state);
		theEventConsumer.update(event);
	}
	@Override
	public synchronized void logAdminShutdownCancelled(long elapsedTime, boolean isCancelled) {
		theLogger.info("M11EventGenerator: logAdminShutdownCancelled(2 param)");

		// Only isCancelled == false is forwarded; true is logged and no event is sent. The forward
		// passes isExpected as false, but the three-argument method reads isExpected only when
		// isCancelled is true, so for example (30, false) always ends as a bare OID event with
		// false.
		if (isCancelled) {
			theLogger.info("logAdminShutdownCancelled(x,false) - unexpected");
		} else {
			logAdminShutdownCancelled(elapsedTime, isCancelled, false);
		}
	}

	@Override
	public synchronized void logAdminShutdownCancelled(long elapsedTime, boolean isCancelled, boolean isExpected) {
		theLogger.info("M11EventGenerator: logAdminShutdownCancelled(3 param)");

		Event event = null;
		// When cancelled, the event gets true plus a formatter holding the elapsed time and
		// isExpected; otherwise it gets only false. The OID class is written fully qualified
		// because the simple name AdminShutdownCancelled is taken by the imported formatter class.
		if (isCancelled) {
			AdminShutdownCancelled adminShutdownCancelled = new AdminShutdownCancelled(elapsedTime, isExpected);
			event = new Event(com.meldevo.m11.ds.events.flexEvents.shutdown.AdminShutdownCancelled.kOid, true, adminShutdownCancelled);
		} else {
			event = new Event(com.meldevo.m11.ds.events.flexEvents.shutdown.AdminShutdownCancelled.kOid, false);
		}
		theLogger.info("sending cancelled_shutdown: " + event + " OID: " + event.getObjectId());
		theEventConsumer.update(event);
	}

	@Override
	public synchronized void logAdminShutdownPending(long remaining, boolean isExpected) {
		theLogger.info("M11EventGenerator: logAdminShutdownPending() - called.");
		// The formatter carries the remaining time and isExpected, and the event is sent with
		// true; logAdminShutdownPendingCancelled later publishes the same OID with false.
		AdminShutdownPending adminShutdownPending = new AdminShutdownPending(remaining, isExpected);
		Event event = new Event(com.meldevo.m11.ds.events.flexEvents.shutdown.AdminShutdownPending.kOid, true, adminShutdownPending);
		theLogger.info("sending admin_shutdown: " + event + " OID: " + event.getObjectId());
		theEventConsumer.update(event);
	}

	@Override
	public synchronized void logAdminShutdownPendingCancelled() {
		theLogger.info("M11EventGenerator: logCancelAdminShutdownPending() - called.");
		// Uses the same OID as logAdminShutdownPending, with false and no formatter, so a consumer
		// tracking that OID sees the pending state end.
		Event event = new Event(com.meldevo.m11.ds.events.flexEvents.shutdown.AdminShutdownPending.kOid, false);
		theLogger.info("sending admin_shutdown: " + event + " OID: " + event.getObjectId());
		theEventConsumer.update(event);
	}

	@Override
	public synchronized void logAdminShutdownStarted(long remainingTime, boolean isExpected) {
		theLogger.info("M11EventGenerator: logAdminShutdownStarted() - called.");
		AdminShutdownStarted adminShutdownStarted = new AdminShutdownStarted(remainingTime, isExpected);
		// Publishes under AdministrativeShutdown.kOid, not a separate started OID, so it shares
		// its event id with logAdministrativeShutdown and adds the remaining-time formatter.
		Event event = new Event(AdministrativeShutdown.kOid, true, adminShutdownStarted);
		theLogger.info("sending admin_shutdown: " + event + " OID: " + event.getObjectId());
		theEventConsumer.update(event);
	}

	@Override
	public synchronized void logDeviceVerifiedShutdown() {
		theLogger.info("logDeviceVerifiedShutdown() - called.");
		Event event = new Event(DeviceVerifiedShutdown.kOid, true);
		theEventConsumer.update(event);
	}

	@Override
	public synchronized void logShutdownInProgress(String declarativeText, String interrogativeText,
			long sdTimeSeconds) {
		theLogger.info("logShutdownInProgress() - called.");
		// Both text forms and the shutdown time in seconds are handed to the formatter unchanged;
		// this method does no checking or conversion.
		ShutdownInProgressFormatter shutdownFormatter = new ShutdownInProgressFormatter(declarativeText, interrogativeText,
				sdTimeSeconds);
		Event event = new Event(ShutdownInProgress.kOid, shutdownFormatter);
		theEventConsumer.update(event);
	}

	@Override
	public synchronized void logShutdownInProgressCancelled() {
		theLogger.info("logShutdownInProgressCancelled() - called.");
		// Same OID as logShutdownInProgress but sent with false and no formatter.
		Event event = new Event(ShutdownInProgress.kOid, false);
		theEventConsumer.update(event);		
	}

	@Override
	public synchronized void logShutdownStarting() {
		theLogger.info("logShutdownStarting() - called.");
		// The formatter gets the bundle name from the static constant at the end of the class. It
		// is static final, so it is set before any instance method can run.
		ShutdownStartingFormatter shutdownStartingformatter = new ShutdownStartingFormatter(kShutdownResourceBundle);
		Event event = new Event(ShutdownStarting.kOid, shutdownStartingformatter);
		theEventConsumer.update(event);
	}

	@Override
	public synchronized void logOSShutdownStarted() {
		theLogger.info("logOSShutdownStarted() - called.");
		// Only the OID is sent, with no state flag and no formatter; logFinalShutdown does the
		// same.
		Event event = new Event(OSShutdownStarted.kOid);
		theEventConsumer.update(event);
	}
	
	public synchronized void logOSPowerSuspend(boolean isSuspend) {
		theLogger.info("logOSPowerSuspend() - called.");
		// The caller's isSuspend flag is the event's boolean, so a single method covers both
		// directions.
		Event event = new Event(OSPowerSuspend.kOid, isSuspend);
		theEventConsumer.update(event);
	}
	

	@Override
	public synchronized void logFinalShutdown() {
		theLogger.info("logFinalShutdown() - called.");
		Event event = new Event(FinalShutdown.kOid);
		theEventConsumer.update(event);
	}
	@Override
	public void logPCBETurningOff() {
		theLogger.info("logPCBETurningOff() - called.");
		Event event = new Event(PCBEOutletTurningOff.kOid, EventFormatter.getEventFormatter());
		theEventConsumer.update(event);
	}

	@Override
	public void logOutletGroupCommanded(ISwitchedOutletGroup.OutletGroupCommand action, ISwitchedOutletGroup.OutletGroup outletGroup) {
		theLogger.info("logOutletGroupCommanded() - called.");
		// A null group or action ends the call after a log line. No event is sent and nothing is
		// thrown.
		if (outletGroup == null || action == null) {
			theLogger.info("logOutletGroupCommanded() - passed in a null not logging command.");
			return;
		}
		// A command that reports isNoAction() is not published at all, so only real commands reach
		// the consumer.
		if (action.isNoAction()) {
			theLogger.info("logOutletGroupCommanded() - action is no_action not logging commandd.");
			return;
		}
		// Default display name is the enum's toString(). It is kept whenever the outlet system is
		// null or has no object for this group.
		String outletName = outletGroup.toString();
		if (theOutletSystem != null) {
			ISwitchedOutletGroup outletGroupObj = null;
			// The lookup is checked for null, then fetched again. If it returns null,
			// outletGroupObj stays null and the toString() name remains.
			if (theOutletSystem.getOutletGroup(outletGroup) != null) {
				outletGroupObj = theOutletSystem.getOutletGroup(outletGroup);
			}
			if (outletGroupObj != null) {
				outletName = outletGroupObj.getOutletName();
				// A null or blank configured name falls back to the label. For example, a name of
				// "  " trims to length 0, so getOutletLabel() is used instead.
				if (outletName == null || outletName.trim().length() == 0) {
					outletName = outletGroupObj.getOutletLabel();
				}
			}
		}
		OutletShutdownEventFormatter shutdownFormatter = new OutletShutdownEventFormatter(outletName, action);
		Event event = new Event(OutletShutdownCommanded.kOid, shutdownFormatter);
		theEventConsumer.update(event);
	}

	@Override
	public void logPcbeOutletGroupToffDelayAdjusted(ISwitchedOutletGroup outletGroup, int oldToff, int newToff) {
		theLogger.info("logPCBEToffDelayAdjusted() - called.");
		// A null group is only logged, and the method returns without publishing an event.
		if (outletGroup == null) {
			theLogger.info("logPcbeOutletGroupToffDelayAdjusted() - null passed in");
		}else {
			// The label is used directly here, unlike logOutletGroupCommanded, which prefers the
			// configured name. The old and new delay values pass through unchecked.
			TurnOffDelayAdjustmentEventFormatter toffDelayAdjustmentFormatter = new TurnOffDelayAdjustmentEventFormatter(outletGroup.getOutletLabel(), oldToff, newToff);
			Event event = new Event(OutletTurnOffDelayAdjusted.kOid, toffDelayAdjustmentFormatter);
			theEventConsumer.update(event);
		}
	}

	public synchronized void batteryLifeOkRaise() {
		// The battery-life methods come in raise and clear pairs: raise sends the OID with a
		// formatter, and clear sends the same OID with false.
		theLogger.info("batteryLifeOkRaise() - called.");
		IFormatter iFormatter = EventFormatter.getEventFormatter();
		Event event = new Event(BatteryLifeOk.kOid, iFormatter);
		theEventConsumer.update(event);
	}

	public synchronized void batteryLifeOkClear() {
		theLogger.info("batteryLifeOkClear() - called.");
		// No formatter is attached for the false form, matching the other clear methods in this
		// group.
		Event event = new Event(BatteryLifeOk.kOid, false);
		theEventConsumer.update(event);
	}

	public synchronized void batteryLifeNearEndRaise() {
		theLogger.info("batteryLifeNearEndRaise() - called.");
		IFormatter iFormatter = EventFormatter.getEventFormatter();
		Event event = new Event(BatteryLifeNearEnd.kOid, iFormatter);
		theEventConsumer.update(event);
	}

	public synchronized void batteryLifeNearEndClear() {
		theLogger.info("batteryLifeNearEndClear() - called.");
		Event event = new Event(BatteryLifeNearEnd.kOid, false);
		theEventConsumer.update(event);		
	}

	public synchronized void batteryLifeExceededRaise() {
		theLogger.info("batteryLifeExceededRaise() - called.");

		IFormatter iFormatter = EventFormatter.getEventFormatter();
		Event event = new Event(BatteryLifeExceeded.kOid, iFormatter);
		theEventConsumer.update(event);
	}
	@Override
	public void logExecutionDelayChangedEvent() {
		// This is the only method that checks the consumer for null before use; the others call
		// update directly.
		if (theEventConsumer == null) {
			theLogger.warn("Event Consumer is null - ExecutionDelayChanged event cannot be thrown");
			return;
		}
		theLogger.warn("ExecutionDelayChanged event thrown");
		// Sent with true and no formatter, and logged at warn level even though this is the normal
		// path.
		Event executionDelayChanged = new Event(ExecutionDelayChanged.kOid, true);
		theEventConsumer.update(executionDelayChanged);
	}


	public synchronized void batteryLifeExceededClear() {
		theLogger.info("batteryLifeExceededClear() - called.");
		Event event = new Event(BatteryLifeExceeded.kOid, false);
		theEventConsumer.update(event);
	}

	public synchronized void batteryLifeNearEndAckRaise() {
		theLogger.info("batteryLifeNearEndAckRaise() - called.");
		IFormatter iFormatter = EventFormatter.getEventFormatter();
		// The acknowledgement OIDs are separate from the battery-life OIDs, so raising an
		// acknowledgement leaves the matching near-end or exceeded event untouched.
		Event event = new Event(BatteryLifeNearEndAck.kOid, iFormatter);
		theEventConsumer.update(event);
	}

	public synchronized void batteryLifeNearEndAckClear() {
		theLogger.info("batteryLifeNearEndAckClear() - called.");
		Event event = new Event(BatteryLifeNearEndAck.kOid, false);
		theEventConsumer.update(event);		
	}

	public synchronized void batteryLifeExceededAckRaise() {
		theLogger.info("batteryLifeExceededAckRaise() - called.");
		IFormatter iFormatter = EventFormatter.getEventFormatter();
		Event event = new Event(BatteryLifeExceededAck.kOid, iFormatter);
		theEventConsumer.update(event);
	}

	public synchronized void batteryLifeExceededAckClear() {
		theLogger.info("batteryLifeExceededAckClear() - called.");
		Event event = new Event(BatteryLifeExceededAck.kOid, false);
		theEventConsumer.update(event);		
	}

	/**
	 * All three runtime events are built before any is sent. The two other states are sent with
	 * false first, and the insufficient event with its formatter comes last, so the consumer sees
	 * the old states end before the new one starts.
	 */
	public void logInsufficientRuntimeEvent() {
		theLogger.info("logInsufficientRuntimeEvent() - called.");
		Event sufficientRuntimeAvailable = new Event(SufficientRuntimeAvailable.kOid, false, EventFormatter.getEventFormatter());
		Event lowRuntimeRemaining = new Event(LowRuntimeRemaining.kOid, false, EventFormatter.getEventFormatter());
		Event insufficientRuntimeAvailable = new Event(InsufficientRuntimeAvailable.kOid, EventFormatter.getEventFormatter());
		theEventConsumer.update(sufficientRuntimeAvailable);
		theEventConsumer.update(lowRuntimeRemaining);
		theEventConsumer.update(insufficientRuntimeAvailable);
	}
	
	/**
	 * Same three-event order as the insufficient case, with sufficient runtime as the one sent
	 * last and without false.
	 */
	public void logSufficientRuntimeEvent() {
		theLogger.info("logSufficientRuntimeEvent() - called.");
		Event insufficientRuntimeAvailable = new Event(InsufficientRuntimeAvailable.kOid, false, EventFormatter.getEventFormatter());
		Event lowRuntimeRemaining = new Event(LowRuntimeRemaining.kOid, false, EventFormatter.getEventFormatter());
		Event sufficientRuntimeAvailable = new Event(SufficientRuntimeAvailable.kOid, EventFormatter.getEventFormatter());
		theEventConsumer.update(insufficientRuntimeAvailable);
		theEventConsumer.update(lowRuntimeRemaining);
		theEventConsumer.update(sufficientRuntimeAvailable);		
	}
	/**
	 * Clears both the insufficient and the sufficient events before raising low runtime, so after
	 * any of the three runtime methods only its own event was last sent without false.
	 */
	public void logLowRuntimeEvent() {
		theLogger.info("logLowRuntimeEvent() - called.");
		Event insufficientRuntimeAvailable = new Event(InsufficientRuntimeAvailable.kOid, false, EventFormatter.getEventFormatter());
		Event sufficientRuntimeAvailable = new Event(SufficientRuntimeAvailable.kOid, false, EventFormatter.getEventFormatter());
		Event lowRuntimeRemaining = new Event(LowRuntimeRemaining.kOid, EventFormatter.getEventFormatter());
		theEventConsumer.update(insufficientRuntimeAvailable);
		theEventConsumer.update(sufficientRuntimeAvailable);
		theEventConsumer.update(lowRuntimeRemaining);
	}
	
	public void logMonitoringStarted() {
		theLogger.info("logMonitoringStarted() - called.");
		// Sent with the formatter and no boolean, like the other one-shot notices here.
		Event event = new Event(MonitoringStarted.kOid, EventFormatter.getEventFormatter());
		theEventConsumer.update(event);
	}
	public void logCommunicationNotEstablished() {
		theLogger.info("logCommunicationNotEstablished() - called.");
		Event event = new Event(CommunicationNotEstablished.kOid, EventFormatter.getEventFormatter());
		theEventConsumer.update(event);
	}
	
	/**
	* This method is called to log a configfilechanged event
	* 
	*/
	public synchronized void configFileChanged() {
		// Like configFileInvalid, this logs only a trace entry, not an info line, and sends the
		// OID with the formatter from EventFormatter.
		theLogger.traceEntry();
		IFormatter iFormatter = EventFormatter.getEventFormatter();
		Event event = new Event(ConfigFileChanged.kOid, iFormatter);
		theEventConsumer.update(event);
	}
	
	/**
	* This method is called to log a configfileinvalid event
	* 
	*/
	public synchronized void configFileInvalid() {
		theLogger.traceEntry();
		IFormatter iFormatter = EventFormatter.getEventFormatter();
		Event event = new Event(ConfigFileInvalid.kOid, iFormatter);
		theEventConsumer.update(event);		
	}

	/**
	* This method is called to log an event with localized text.
	* 
	*/
	@Override
	public void logText(String eventLogText, Object[] eventLogParms) {
		theLogger.info("logText() - called.");
		// The text and parameter array go to the formatter as given; TextEvent.kOid is the only
		// OID that carries caller-supplied text.
		TextL10nFormatter formatter = new TextL10nFormatter(eventLogText, eventLogParms);
		Event event = new Event(TextEvent.kOid, formatter);
		theEventConsumer.update(event);
	}

	public void sendTestEmail() {
		theLogger.info("sendTestEmail() - called");
		// Publishes the mail-test OID through the same consumer path as every other event, so the
		// wrapper sees it as well.
		Event event = new Event(SMTPMailTest.kOid, EventFormatter.getEventFormatter());
		theEventConsumer.update(event);
	}

	/**
	 * Resource bundle name used by logShutdownStarting to build its ShutdownStartingFormatter.
	 */
	private static final String kShutdownResourceBundle  = "com.meldevo.m11.components.Shutdowner.I18N.ShutdownFormatters";

}
