package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.AmbientTemperatureHumidityMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.Group;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.powersource.DependentDevices;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This rule requires the PowerSource Component to generate events when the
 * Ambient Temperature and Humidity values are within range and when they are
 * not. There are four possible events which are in range and out of range for
 * temperature and humidity
 * 
 * The limits for Temperature and Humidity are defined on the UPS
 */
public class AmbientTemperatureHumidityRule implements IEventRule {

	private static final Logger logger = LogManager.getLogger(AmbientTemperatureHumidityRule.class);

	private static final String kUpperTempExceededMsg = "UpperAmbientTemperatureFlexEvent";
	private static final String kTemperatureNormalMsg = "TemperatureNormalFlexEvent";
	private static final String kLowerTempExceededMsg = "LowerAmbientTemperatureFlexEvent";
	private static final String kUpperHumidityExceededMsg = "UpperAmbientHumidityFlexEvent";
	private static final String kLowerHumidityExceededMsg = "LowerAmbientHumidityFlexEvent";
	private static final String kHumidityNormalMsg = "HumidityNormalFlexEvent";
	private static final String kFieldSeparator = ",";

	/**
	 * Bit positions in the probe alarm word, counted from the least significant bit.
	 */
	public static final int kUpperTemperatureExceeded = 7;
	public static final int kLowerTemperatureExceeded = 6;
	public static final int kUpperHumidityExceeded = 5;
	public static final int kLowerHumidityExceeded = 4;

	private IDataSource theDataSource;
	private FlexEventGenerator theFlexEventGenerator;
	private ObjectId theLastEvent;
	private LastAmbientTemperatureHumidity theProbeOneLastEvents;
	private LastAmbientTemperatureHumidity theProbeTwoLastEvents;

	private boolean isBitSet(long bitfield, long index) {
		// returns true if the value at index in bitfield is set
		long bitmask = (long) Math.pow(2, index);
		return (bitfield & bitmask) == bitmask;
	}

	private boolean UpperTemperatureExceeded(int probeBits) {
		boolean result = false;
		if (isBitSet(probeBits, kUpperTemperatureExceeded)) {
			result = true;
		}
		return (result);
	}

	private boolean LowerTemperatureExceeded(int probeBits) {
		boolean result = false;
		if (isBitSet(probeBits, kLowerTemperatureExceeded)) {
			result = true;
		}
		return (result);
	}

	private boolean UpperHumidityExceeded(int probeBits) {
		boolean result = false;
		if (isBitSet(probeBits, kUpperHumidityExceeded)) {
			result = true;
		}
		return (result);
	}

	private boolean LowerHumidityExceeded(int probeBits) {
		boolean result = false;
		if (isBitSet(probeBits, kLowerHumidityExceeded)) {
			result = true;
		}
		return (result);
	}

	/**
	 * Applies the flex event generation rules for the data readings from this probe
	 * 
	 * @param probeReadings
	 */
	public void generate_probe_events(int probeReadings, int probe, LastAmbientTemperatureHumidity lastValues) {

		/* First Temperature */
		ObjectId temperatureEvent = null;
		if (UpperTemperatureExceeded(probeReadings)) {
			temperatureEvent = Temperature.UpperAmbientTemperatureExceeded.getObjectId();
			/* If there was a change in the event from last time, send a new event */
			if (!lastValues.theLastTemperatureEvent.equals(temperatureEvent)) {
				// On the first change the previous event is Group.kOid, so the first clear is
				// posted for that id.
				theFlexEventGenerator.postEvent(new Event(lastValues.theLastTemperatureEvent, false));
				theFlexEventGenerator.postEvent(new Event(temperatureEvent, true,
						new AmbientTemperatureHumidityMessageFormatter(kUpperTempExceededMsg, probe)));
				lastValues.theLastTemperatureEvent = temperatureEvent;
			}

		} else if (LowerTemperatureExceeded(probeReadings)) {
			temperatureEvent = Temperature.LowerAmbientTemperatureExceeded.getObjectId();
			/* If there was a change in the event from last time, send a new event */
			if (!lastValues.theLastTemperatureEvent.equals(temperatureEvent)) {
				theFlexEventGenerator.postEvent(new Event(lastValues.theLastTemperatureEvent, false));
				theFlexEventGenerator.postEvent(new Event(temperatureEvent, true,
						new AmbientTemperatureHumidityMessageFormatter(kLowerTempExceededMsg, probe)));
				lastValues.theLastTemperatureEvent = temperatureEvent;
			}
		} else {
			if (!lastValues.theLastTemperatureEvent.equals(Temperature.TemperatureNormal.getObjectId())) {
				theFlexEventGenerator.postEvent(new Event(lastValues.theLastTemperatureEvent, false));
				theFlexEventGenerator.postEvent(new Event(Temperature.TemperatureNormal.getObjectId(), true,
						new AmbientTemperatureHumidityMessageFormatter(kTemperatureNormalMsg, probe)));
				lastValues.theLastTemperatureEvent = Temperature.TemperatureNormal.getObjectId();
			}
		}

		/* Now humidity */
		if (UpperHumidityExceeded(probeReadings)) {
			ObjectId newEvent = Temperature.UpperHumidityExceeded.getObjectId();
			/* If there was a change in the event from last time, send a new event */
			if (!lastValues.theLastHumidityEvent.equals(newEvent)) {
				theFlexEventGenerator.postEvent(new Event(lastValues.theLastHumidityEvent, false));
				theFlexEventGenerator.postEvent(new Event(newEvent, true,
						new AmbientTemperatureHumidityMessageFormatter(kUpperHumidityExceededMsg, probe)));
				lastValues.theLastHumidityEvent = newEvent;
			}
		} else if (LowerHumidityExceeded(probeReadings)) {
			ObjectId newEvent = Temperature.LowerHumidityExceeded.getObjectId();
			/* If there was a change in the event from last time, send a new event */
			if (!lastValues.theLastHumidityEvent.equals(newEvent)) {
				theFlexEventGenerator.postEvent(new Event(lastValues.theLastHumidityEvent, false));
				theFlexEventGenerator.postEvent(new Event(newEvent, true,
						new AmbientTemperatureHumidityMessageFormatter(kLowerHumidityExceededMsg, probe)));
				lastValues.theLastHumidityEvent = newEvent;
			}
		} else {
			if (!lastValues.theLastHumidityEvent.equals(Temperature.HumidityNormal.getObjectId())) {
				theFlexEventGenerator.postEvent(new Event(lastValues.theLastHumidityEvent, false));
				theFlexEventGenerator.postEvent(new Event(Temperature.HumidityNormal.getObjectId(), true,
						new AmbientTemperatureHumidityMessageFormatter(kHumidityNormalMsg, probe)));
				lastValues.theLastHumidityEvent = Temperature.HumidityNormal.getObjectId();
			}
		}
	}

	/**
	 * This object provides event management for the power source component. It
	 * receives information from the Power Source Data Source and uses that
	 * information to transmit Flex Events to the clients of the Power Source
	 * Component.
	 * 
	 * @param aDataSource         An object representing the data source from which
	 *                            MeasureUps can get information about the running
	 *                            UPS (IUPSDataSource)
	 * @param aFlexEventGenerator An object to which the class will send events. The
	 *                            component uses this to send PowerSource FE Events
	 *                            to the system
	 */
	public AmbientTemperatureHumidityRule(IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator) {

		this.theDataSource = aDataSource;
		this.theFlexEventGenerator = aFlexEventGenerator;
		this.theProbeOneLastEvents = new LastAmbientTemperatureHumidity();
		this.theProbeTwoLastEvents = new LastAmbientTemperatureHumidity();
		// Assigned here but never read by this rule.
		theLastEvent = Battery.BatteryChargeInRange.getObjectId();
	}

	@Override
	public synchronized void execute() {

		try {
			Object AlarmRegisterAsObject = theDataSource.get(DependentDevices.MeasureUpsAlarmRegister.getObjectId())
					.getValue();
			String alarms = (String) AlarmRegisterAsObject;
			if (alarms != null) {
				/* split into the two probe readings */
				int split = alarms.indexOf(kFieldSeparator);
				// The probe one text stops just before the comma. With no comma, split is -1 and substring
				// throws, which is caught below, so no events are sent.
				String probeOne = alarms.substring(0, split);
				String probeTwo = alarms.substring(split + 1, alarms.length());

				/*
				 * Convert the hex strings into an integer for computing whether each reading is
				 * above or below normal
				 */
				int probeOneBits = Integer.parseInt(probeOne, 16);
				int probeTwoBits = Integer.parseInt(probeTwo, 16);

				/*
				 * Work out the correct flex events for this set of installed probes and send
				 * out the flex events
				 */
				generate_probe_events(probeOneBits, 1, theProbeOneLastEvents);
				generate_probe_events(probeTwoBits, 2, theProbeTwoLastEvents);
			}

		} catch (Exception anException) {
			logger.error(anException);
		}
	}

	/*
	 * This class holds the last event for Temperature and Humidity for a particular
	 * probe
	 */
	private static class LastAmbientTemperatureHumidity {
		/* Initial values before any event has been sent for this probe */
		ObjectId theLastTemperatureEvent = Group.kOid;
		ObjectId theLastHumidityEvent = Group.kOid;
	}

}
