/*
 * Turns the high and low temperature violation flags of two probes into in-range or out-of-range
 * environmental events, remembering the last event per probe so each call posts only on a change.
 * execute reads the output state, then checks each probe in turn with
 * isTemperatureProbeOutOfRange. On a change it calls generateEvent, which clears the remembered
 * event before posting the new one as a DetailedEvent. Output state 5 forces both probes to in
 * range. Any data source failure ends the call and is logged at debug level with the device IP
 * address; remembered events stay as they stood at that point.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.environment.Temperature;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TempProbeStateRule looks at the Temperature High/Low Alarms from probe 1 and probe 2 and needs to determine which if
 * any temperatures are out of range by combining the High and Low Alarms
 * 
 */
public class TempProbeStateRule implements IEventRule {

	private final static Logger logger = LogManager.getLogger(TempProbeStateRule.class);
	/**
	 * Message names handed to EventMessageFormatter for the posted DetailedEvent.
	 */
	private static final String kTempInRangeProbe1FlexEvent = "TempInRangeProbe1FlexEvent";
	private static final String kTempOutOfRangeProbe1FlexEvent = "TempOutOfRangeProbe1FlexEvent";
	private static final String kTempInRangeProbe2FlexEvent = "TempInRangeProbe2FlexEvent";
	private static final String kTempOutOfRangeProbe2FlexEvent = "TempOutOfRangeProbe2FlexEvent";

	/* reference to data source */
	private IDataSource theDataSource;

	/* reference to flex event generator */
	private FlexEventGenerator theFlexEventGenerator;

	/* ObjectId of the last event */
	private ObjectId theLastEventProbe1;

	/* ObjectId of the last event */
	private ObjectId theLastEventProbe2;

	/**
	 * Class constructor that sets the references
	 * 
	 * @param theDataSource
	 *            IDataSource
	 * @param theFlexEventGenerator
	 *            FlexEventGenerator
	 */
	public TempProbeStateRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator) {
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		// Both probes start as in range, so the first execute posts nothing unless a probe reads
		// out of range.
		theLastEventProbe1 = EnvironmentalEvents.TempInRangeProbe1.getObjectId();
		theLastEventProbe2 = EnvironmentalEvents.TempInRangeProbe2.getObjectId();
	}

	/**
	 * Check if the temperature of a probe is out of range using the alarm thresholds
	 * 
	 * @param hiTempOverThreshold
	 *            ObjectId
	 * @param loTempUnderThreshold
	 *            ObjectId
	 * @return boolean
	 */
	private boolean isTemperatureProbeOutOfRange(ObjectId hiTempOverThreshold, ObjectId loTempUnderThreshold)
			throws CommunicationException, InvalidObjectIdException {
		boolean temperatureProbeOutOfRange = false;
		// The high flag is read first, and the low flag only when the high flag is not true. A
		// value that is false or not a Boolean counts as no violation, so high=false and low=true
		// gives true.
		Object temperatureOverHiAlarmThreshold = theDataSource.get(hiTempOverThreshold).getValue();
		if (temperatureOverHiAlarmThreshold instanceof Boolean && (Boolean) temperatureOverHiAlarmThreshold) {
			temperatureProbeOutOfRange = true;
		}
		if (!temperatureProbeOutOfRange) {
			Object temperatureUnderLowAlarmThreshold = theDataSource.get(loTempUnderThreshold).getValue();
			if (temperatureUnderLowAlarmThreshold instanceof Boolean && (Boolean) temperatureUnderLowAlarmThreshold) {
				temperatureProbeOutOfRange = true;
			}
		}
		return temperatureProbeOutOfRange;
	}

	/**
	 * Shared by the forced in-range path and the per-probe path; callers store the new last event
	 * themselves afterwards.
	 */
	private void generateEvent(ObjectId lastEventProbe, ObjectId currentEventProbe, String flexEventName,
			boolean isRemoteClientIdentifier, String remoteClientIdString) {

		// The previous event is posted with false first, so it is cleared before the new one is
		// raised with true.
		theFlexEventGenerator.postEvent(new Event(lastEventProbe, false));

		theFlexEventGenerator.postEvent(new DetailedEvent(currentEventProbe, true,
				new EventMessageFormatter(flexEventName), isRemoteClientIdentifier, remoteClientIdString));
	}

	/**
	 * @see com.meldevo.m11.components.stdpowersource.IEventRule#execute()
	 */
	@Override
	public void execute() {
		ObjectId eventProbe1 = null;
		String remoteClientIdStringProbe1 = null;
		String flexEventNameProbe1 = null;
		boolean isRemoteClientIdentifierProbe1 = false;

		ObjectId eventProbe2 = null;
		String remoteClientIdStringProbe2 = null;
		String flexEventNameProbe2 = null;
		boolean isRemoteClientIdentifierProbe2 = false;

		ObjectId hiTempOverThresholdProbe1 = Temperature.HiTempViolationProbe1.getObjectId();
		ObjectId loTempUnderThresholdProbe1 = Temperature.LowTempViolationProbe1.getObjectId();
		ObjectId hiTempOverThresholdProbe2 = Temperature.HiTempViolationProbe2.getObjectId();
		ObjectId loTempUnderThresholdProbe2 = Temperature.LowTempViolationProbe2.getObjectId();

		try {
			// A null or non-Integer value throws here and goes to the catch at the end, so neither
			// probe is evaluated on that call.
			int outputState = (Integer) theDataSource.get(Output.OutputState.getObjectId()).getValue();
			// output state 5: both probes are treated as in range
			if (outputState == 5) {
				// A probe that was out of range is cleared and set in range before the last events
				// are reset; both probes then read in range, so no further change is posted.
				if (!theLastEventProbe1.equals(EnvironmentalEvents.TempInRangeProbe1.getObjectId())) {
					this.generateEvent(theLastEventProbe1, EnvironmentalEvents.TempInRangeProbe1.getObjectId(),
							kTempInRangeProbe1FlexEvent, true, EnvironmentalEvents.TempInRangeProbe1.getEventId());
				}
				if (!theLastEventProbe2.equals(EnvironmentalEvents.TempInRangeProbe2.getObjectId())) {
					this.generateEvent(theLastEventProbe2, EnvironmentalEvents.TempInRangeProbe2.getObjectId(),
							kTempInRangeProbe2FlexEvent, true, EnvironmentalEvents.TempInRangeProbe2.getEventId());
				}
				theLastEventProbe1 = EnvironmentalEvents.TempInRangeProbe1.getObjectId();
				theLastEventProbe2 = EnvironmentalEvents.TempInRangeProbe2.getObjectId();
			}
			//Process Environmental Probe 1.
			if (this.isTemperatureProbeOutOfRange(hiTempOverThresholdProbe1, loTempUnderThresholdProbe1)
					&& outputState != 5) {
				eventProbe1 = EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId();
				flexEventNameProbe1 = kTempOutOfRangeProbe1FlexEvent;
				isRemoteClientIdentifierProbe1 = false;
				remoteClientIdStringProbe1 = EnvironmentalEvents.TempOutOfRangeProbe1.getEventId();
			} else {
				eventProbe1 = EnvironmentalEvents.TempInRangeProbe1.getObjectId();
				flexEventNameProbe1 = kTempInRangeProbe1FlexEvent;
				// In-range events are posted with the remote client identifier flag set;
				// out-of-range events are posted without it.
				isRemoteClientIdentifierProbe1 = true;
				remoteClientIdStringProbe1 = EnvironmentalEvents.TempInRangeProbe1.getEventId();
			}

			// Example: with last event TempInRangeProbe1 and the high flag true, the result is
			// TempOutOfRangeProbe1. The in-range event is cleared, out-of-range is posted and
			// remembered, and the next identical reading posts nothing.
			if (eventProbe1 != null && !theLastEventProbe1.equals(eventProbe1)) {
				this.generateEvent(theLastEventProbe1, eventProbe1, flexEventNameProbe1,
						isRemoteClientIdentifierProbe1, remoteClientIdStringProbe1);

				theLastEventProbe1 = eventProbe1;
			}

			//Process Environmental Probe 2.
			if (this.isTemperatureProbeOutOfRange(hiTempOverThresholdProbe2, loTempUnderThresholdProbe2)
					&& outputState != 5) {
				eventProbe2 = EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId();
				flexEventNameProbe2 = kTempOutOfRangeProbe2FlexEvent;
				isRemoteClientIdentifierProbe2 = false;
				remoteClientIdStringProbe2 = EnvironmentalEvents.TempOutOfRangeProbe2.getEventId();
			} else {
				eventProbe2 = EnvironmentalEvents.TempInRangeProbe2.getObjectId();
				flexEventNameProbe2 = kTempInRangeProbe2FlexEvent;
				isRemoteClientIdentifierProbe2 = true;
				remoteClientIdStringProbe2 = EnvironmentalEvents.TempInRangeProbe2.getEventId();
			}

			if (eventProbe2 != null && !theLastEventProbe2.equals(eventProbe2)) {
				this.generateEvent(theLastEventProbe2, eventProbe2, flexEventNameProbe2,
						isRemoteClientIdentifierProbe2, remoteClientIdStringProbe2);

				theLastEventProbe2 = eventProbe2;
			}

		} catch (Exception e) {
			// The address is looked up only for the log line; if that lookup fails, the error is
			// swallowed and the message carries a blank address.
			String ipAddress = "";
			try {
				ipAddress = ((InetAddress) theDataSource.get(TCPIPCommunication.IpAddress.getObjectId()).getValue())
						.getHostAddress();
			} catch (Exception ee1) {
				//nop
			}
			logger.debug(e + " ipaddress of the NMC is :" + ipAddress);
		}
	}
}
