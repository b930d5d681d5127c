/*
 * Turns a two-probe ambient status register into temperature and humidity flex events. execute
 * reads the MeasureUpsAlarmRegister value as two hexadecimal fields separated by a comma. It
 * parses one status word per probe and passes each to generate_probe_events together with that
 * probe's own LastAmbientTemperatureHumidity record. For each probe, temperature and humidity are
 * tracked separately. A bit test picks the current state, and only when that state differs from
 * the stored one is the old event posted as cleared, the new one posted as set, and the record
 * updated.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.AmbientTemperatureHumidityMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexevents.powersource.Group;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.HumidityNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.LowerAmbientTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.LowerHumidityExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.TemperatureNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.UpperAmbientTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.UpperHumidityExceeded;
import com.meldevo.m11.ds.powersource.dependentDevices.MeasureUpsAlarmRegister;

public class AmbientTemperatureHumidityRule implements IEventRule
{

	private static final String kUpperTempExceededMsg = "UpperAmbientTemperatureFlexEvent";

	private static final String kTemperatureNormalMsg = "TemperatureNormalFlexEvent";

	private static final String kLowerTempExceededMsg = "LowerAmbientTemperatureFlexEvent";

	private static final String kUpperHumidityExceededMsg = "UpperAmbientHumidityFlexEvent";

	private static final String kLowerHumidityExceededMsg = "LowerAmbientHumidityFlexEvent";

	private static final String kHumidityNormalMsg = "HumidityNormalFlexEvent";

	private static final String kFieldSeparator = ",";

	/**
	 * Bit positions within a probe's status word, used by isBitSet as powers of two: bit 7 is the
	 * mask 128 (0x80) and bit 4 is 16 (0x10).
	 */
	public static final int kUpperTemperatureExceeded = 7;

	public static final int kLowerTemperatureExceeded = 6;

	public static final int kUpperHumidityExceeded = 5;

	public static final int kLowerHumidityExceeded = 4;

	private IDataSource theDataSource;

	private FlexEventGenerator theFlexEventGenerator;

	private ObjectId theLastEvent;

	/**
	 * One record per probe, so a change on probe two never clears or repeats an event raised for
	 * probe one; both records are created in the constructor and changed only by
	 * generate_probe_events.
	 */
	private AmbientTemperatureHumidityRule.LastAmbientTemperatureHumidity theProbeOneLastEvents;

	private AmbientTemperatureHumidityRule.LastAmbientTemperatureHumidity theProbeTwoLastEvents;

	// Internal class to fit our dual probe needs.
	private class LastAmbientTemperatureHumidity
	{
		/**
		 * Both slots start at Group.kOid, so the first pass posts a clear for Group.kOid and a set
		 * for whatever state the status word selects, unless that state already equals Group.kOid.
		 */
		ObjectId theLastTemperatureEvent = Group.kOid;

		ObjectId theLastHumidityEvent = Group.kOid;
	}

	/**
	 * @isBitSet - This function checks the bitX in variable.
	 */
	private boolean isBitSet(long anInt, long aBit)
	{

		// Builds the mask 2^aBit through a double power and reports true only when every bit of
		// the mask is present; with anInt 0x90 and aBit 7 the mask is 128, and 0x90 & 128 is 128,
		// so the result is true.
		long y = new Double((Math.pow(2, aBit))).longValue();

		if ((anInt & y) == y)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * The four checks below differ only in the bit position they pass to isBitSet; the int status
	 * widens to long for the test.
	 */
	private boolean UpperTemperatureExceeded(int aStatus)
	{
		boolean wasTripped = false;

		if (isBitSet(aStatus, kUpperTemperatureExceeded))
		{
			wasTripped = true;
		}

		return wasTripped;
	}

	private boolean LowerTemperatureExceeded(int aStatus)
	{
		boolean wasTripped = false;

		if (isBitSet(aStatus, kLowerTemperatureExceeded))
		{
			wasTripped = true;
		}

		return wasTripped;
	}

	private boolean UpperHumidityExceeded(int aStatus)
	{
		boolean wasTripped = false;

		if (isBitSet(aStatus, kUpperHumidityExceeded))
		{
			wasTripped = true;
		}

		return wasTripped;
	}

	private boolean LowerHumidityExceeded(int aStatus)
	{
		boolean wasTripped = false;

		if (isBitSet(aStatus, kLowerHumidityExceeded))
		{
			wasTripped = true;
		}

		return wasTripped;
	}

	/**
	 * @generate_probe_events - This function generates events based on the last event of this probe. A probe maintains one event type for temterature one
	 *                        for humidity. This function takes in the last events of the probe by reference so that it can directly update the old events
	 *                        with the new events.
	 */
	public void generate_probe_events(int aStatus, int aProbeId,
			AmbientTemperatureHumidityRule.LastAmbientTemperatureHumidity previousEvents)
	{

		ObjectId currentTemperatureEvent = null;

		ObjectId currentHumidityEvent = null;

		// Upper is tested before lower, so a word with both bits 7 and 6 set (0xC0) counts as
		// upper temperature exceeded and the lower bit is ignored.
		if (UpperTemperatureExceeded(aStatus)) // Test for upper
		{
			currentTemperatureEvent = UpperAmbientTemperatureExceeded.kOid;
			if (!previousEvents.theLastTemperatureEvent
					.equals(currentTemperatureEvent))
			{
				// The previous event is posted as false before the new one is posted as true, so
				// at most one temperature event per probe stays set; the record is updated last so
				// the next call compares against what was just raised.
				theFlexEventGenerator.postEvent(new Event(
						previousEvents.theLastTemperatureEvent, false));
				theFlexEventGenerator.postEvent(new Event(
						currentTemperatureEvent, true,
						new AmbientTemperatureHumidityMessageFormatter(
								kUpperTempExceededMsg, aProbeId)));
				previousEvents.theLastTemperatureEvent = currentTemperatureEvent;
			}

		} else if (LowerTemperatureExceeded(aStatus)) // Test for Lower
		{
			currentTemperatureEvent = LowerAmbientTemperatureExceeded.kOid;

			if (!previousEvents.theLastTemperatureEvent
					.equals(currentTemperatureEvent))
			{
				theFlexEventGenerator.postEvent(new Event(
						previousEvents.theLastTemperatureEvent, false));
				theFlexEventGenerator.postEvent(new Event(
						currentTemperatureEvent, true,
						new AmbientTemperatureHumidityMessageFormatter(
								kLowerTempExceededMsg, aProbeId)));
				previousEvents.theLastTemperatureEvent = currentTemperatureEvent;
			}
		} else
		// Test to see if it was not in one of the exceeded areas. It could put
		// the alarm back to normal here
		{
			// Reached when neither temperature bit is set: a status of 0 moves an exceeded state
			// back to TemperatureNormal, and a probe that is already normal posts nothing.
			if (!previousEvents.theLastTemperatureEvent
					.equals(TemperatureNormal.kOid))
			{
				theFlexEventGenerator.postEvent(new Event(
						previousEvents.theLastTemperatureEvent, false));
				theFlexEventGenerator.postEvent(new Event(
						TemperatureNormal.kOid, true,
						new AmbientTemperatureHumidityMessageFormatter(
								kTemperatureNormalMsg, aProbeId)));
				previousEvents.theLastTemperatureEvent = TemperatureNormal.kOid;
			}
		}

		// Humidity follows the same pattern, independent of the temperature outcome, so one word
		// can move both states; 0x90 sets upper temperature and, through bit 4, lower humidity.
		if (UpperHumidityExceeded(aStatus)) // Test for upper
		{
			currentHumidityEvent = UpperHumidityExceeded.kOid;
			if (!previousEvents.theLastHumidityEvent
					.equals(currentHumidityEvent))
			{
				theFlexEventGenerator.postEvent(new Event(
						previousEvents.theLastHumidityEvent, false));
				theFlexEventGenerator.postEvent(new Event(
						currentHumidityEvent, true,
						new AmbientTemperatureHumidityMessageFormatter(
								kUpperHumidityExceededMsg, aProbeId)));
				previousEvents.theLastHumidityEvent = currentHumidityEvent;
			}

		} else if (LowerHumidityExceeded(aStatus)) // Test for Lower
		{
			currentHumidityEvent = LowerHumidityExceeded.kOid;

			if (!previousEvents.theLastHumidityEvent
					.equals(currentHumidityEvent))
			{
				theFlexEventGenerator.postEvent(new Event(
						previousEvents.theLastHumidityEvent, false));
				theFlexEventGenerator.postEvent(new Event(
						currentHumidityEvent, true,
						new AmbientTemperatureHumidityMessageFormatter(
								kLowerHumidityExceededMsg, aProbeId)));
				previousEvents.theLastHumidityEvent = currentHumidityEvent;
			}
		} else
		// Test to see if it was not in one of the exceeded areas. It could put
		// the alarm back to normal here
		{
			if (!previousEvents.theLastHumidityEvent.equals(HumidityNormal.kOid))
			{
				theFlexEventGenerator.postEvent(new Event(
						previousEvents.theLastHumidityEvent, false));
				theFlexEventGenerator.postEvent(new Event(
						HumidityNormal.kOid, true,
						new AmbientTemperatureHumidityMessageFormatter(
								kHumidityNormalMsg, aProbeId)));
				previousEvents.theLastHumidityEvent = HumidityNormal.kOid;
			}
		}
	}

	public AmbientTemperatureHumidityRule(IDataSource theDataSource,
			FlexEventGenerator theFlexEventGenerator)
	{
		super();
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		this.theProbeOneLastEvents = new LastAmbientTemperatureHumidity();
		this.theProbeTwoLastEvents = new LastAmbientTemperatureHumidity();
		this.theLastEvent = BatteryChargeInRange.kOid;
	}

	public void execute()
	{
		try
		{
			String probeStatuses = (String) theDataSource.get(
					MeasureUpsAlarmRegister.kOid).getValue();

			if (probeStatuses != null)
			{
				// separate out into two numbers for each probe and convert to
				// integer
				int probeOneStatus;
				int probeTwoStatus;
				String probeOneStatusStr = "";
				String probeTwoStatusStr = "";

				// Splits at the first comma, so "80,10" gives "80" and "10". Without a comma,
				// indexOf returns -1, substring(0, -1) throws, and the pass ends in the catch with
				// no events for either probe.
				int fieldSeperatorLocation = probeStatuses
						.indexOf(kFieldSeparator); // Position of the , form
				// probes
				probeOneStatusStr = probeStatuses.substring(0,
						fieldSeperatorLocation);
				probeTwoStatusStr = probeStatuses.substring(
						fieldSeperatorLocation + 1, probeStatuses.length());

				// Probe statuses in decimals
				probeOneStatus = Integer.parseInt(probeOneStatusStr, 16);
				// Both fields are parsed as hexadecimal before any events are generated, so
				// "80,10" yields 128 and 16, and a bad second field also stops probe one's events.
				probeTwoStatus = Integer.parseInt(probeTwoStatusStr, 16);

				// Probe one is handled before probe two, each with its own record, and the probe
				// id is passed to every message formatter.
				generate_probe_events(probeOneStatus, 1,
						theProbeOneLastEvents);
				generate_probe_events(probeTwoStatus, 2,
						theProbeTwoLastEvents);
			}
		} catch (Exception e)
		{
			// A failure in parsing or posting is only logged under the StdPowerSource tag; the
			// per-probe records keep whatever was stored before the exception.
			DEBUG.Log("StdPowerSource", e.toString());
		}
	}
}
