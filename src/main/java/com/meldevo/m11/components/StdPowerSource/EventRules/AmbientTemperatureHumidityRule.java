/*
 * Reads the alarm register through MeasureUpsAlarmRegister and turns its bits into ambient
 * temperature and humidity flex events for two probes. execute splits the register text into two
 * comma-separated hex fields, parses both, then calls generate_probe_events once per probe with
 * that probe's own LastAmbientTemperatureHumidity record. Temperature and humidity are tracked
 * separately for each probe: when a track's condition differs from the one last posted, the old
 * event is posted cleared and the new one raised, with a formatter carrying the message key and
 * probe number. Steady readings post nothing, so only changes between calls produce events.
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

public class AmbientTemperatureHumidityRule implements IEventRule {

    /**
     * Message keys handed to AmbientTemperatureHumidityMessageFormatter together with the probe
     * number; each raised event uses one of them.
     */
    private static final String kUpperTempExceededMsg     = "UpperAmbientTemperatureFlexEvent";
    private static final String kTemperatureNormalMsg     = "TemperatureNormalFlexEvent";
    private static final String kLowerTempExceededMsg     = "LowerAmbientTemperatureFlexEvent";
    private static final String kUpperHumidityExceededMsg = "UpperAmbientHumidityFlexEvent";
    private static final String kLowerHumidityExceededMsg = "LowerAmbientHumidityFlexEvent";
    private static final String kHumidityNormalMsg        = "HumidityNormalFlexEvent";
    
    private static final String kFieldSeparator = ",";

    /**
     * Bit offsets within one probe's register value; isBitSet turns offset n into mask 2^n, so 7
     * gives 0x80 and 4 gives 0x10. Only bits 4 to 7 are examined.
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

    private boolean isBitSet(long flags, long bitOffset) {
        // The int flags widen to long, and the double from Math.pow converts exactly for these
        // small offsets, e.g. offset 5 gives 32; the masked value equals the mask only when that
        // bit is set.
        long bitMask = new Double(Math.pow(2, bitOffset)).longValue();
        return ((flags & bitMask) == bitMask);
    }

    private boolean UpperTemperatureExceeded(int bitfield) {
        boolean bit = false;
        if (isBitSet(bitfield, kUpperTemperatureExceeded)) {
            bit = true;
        }
        return (bit);   
    }

    private boolean LowerTemperatureExceeded(int bitfield) {
        boolean bit = false;
        if (isBitSet(bitfield, kLowerTemperatureExceeded)) {
            bit = true;
        }
        return (bit);   
    }

    private boolean UpperHumidityExceeded(int bitfield) {
        boolean bit = false;
        if (isBitSet(bitfield, kUpperHumidityExceeded)) {
            bit = true;
        }
        return (bit);   
    }

    private boolean LowerHumidityExceeded(int bitfield) {
        boolean bit = false;
        if (isBitSet(bitfield, kLowerHumidityExceeded)) {
            bit = true;
        }
        return (bit);   
    }

    /** 
     * This method contains the logic that generates flex events based upon
     * the parameter passed in.
     */
    public void generate_probe_events(int ambientRegVal, int probeNumber, LastAmbientTemperatureHumidity probe) {
        ObjectId newEvent = null;
        Object flexEventMessageFormatter = null;
        
        // If both temperature bits are set, the upper test wins because it is checked first: 0xC0
        // (bits 7 and 6) yields only UpperAmbientTemperatureExceeded.
        if (UpperTemperatureExceeded(ambientRegVal)) {
            newEvent = UpperAmbientTemperatureExceeded.kOid;
            // Posting happens only on a change, so the same bits on the next call post nothing;
            // the previous event is cleared before the new one is raised, and the record is
            // updated last.
            if (!probe.theLastTemperatureEvent.equals(newEvent)) {
                theFlexEventGenerator.postEvent(new Event(probe.theLastTemperatureEvent, false));
                theFlexEventGenerator.postEvent(new Event(newEvent, true, new AmbientTemperatureHumidityMessageFormatter(kUpperTempExceededMsg, probeNumber)));
                probe.theLastTemperatureEvent = newEvent;
            }
        } else if (LowerTemperatureExceeded(ambientRegVal)) {
            newEvent = LowerAmbientTemperatureExceeded.kOid;
            if (!probe.theLastTemperatureEvent.equals(newEvent)) {
                theFlexEventGenerator.postEvent(new Event(probe.theLastTemperatureEvent, false));
                theFlexEventGenerator.postEvent(new Event(newEvent, true, new AmbientTemperatureHumidityMessageFormatter(kLowerTempExceededMsg, probeNumber)));
                probe.theLastTemperatureEvent = newEvent;
            }
        } else {
            // Only post the normal event once
            if (!probe.theLastTemperatureEvent.equals(TemperatureNormal.kOid)) {
                // Returning to normal uses the same clear-then-raise steps, which is how an
                // exceeded event gets cleared once its bit is off.
                theFlexEventGenerator.postEvent(new Event(probe.theLastTemperatureEvent, false));
                theFlexEventGenerator.postEvent(new Event(TemperatureNormal.kOid, true, new AmbientTemperatureHumidityMessageFormatter(kTemperatureNormalMsg, probeNumber)));
                probe.theLastTemperatureEvent = TemperatureNormal.kOid;
            }
        }

        // Humidity is decided independently from bits 5 and 4 with the same precedence and change
        // test; e.g. 0x20 sets only bit 5 and raises UpperHumidityExceeded while temperature stays
        // normal.
        if (UpperHumidityExceeded(ambientRegVal)) {
            newEvent = UpperHumidityExceeded.kOid;
            if (!probe.theLastHumidityEvent.equals(newEvent)) {
                theFlexEventGenerator.postEvent(new Event(probe.theLastHumidityEvent, false));
                theFlexEventGenerator.postEvent(new Event(newEvent, true, new AmbientTemperatureHumidityMessageFormatter(kUpperHumidityExceededMsg, probeNumber)));
                probe.theLastHumidityEvent = newEvent;
            }
        } else if (LowerHumidityExceeded(ambientRegVal)) {
            newEvent = LowerHumidityExceeded.kOid;
            if (!probe.theLastHumidityEvent.equals(newEvent)) {
                theFlexEventGenerator.postEvent(new Event(probe.theLastHumidityEvent, false));
                theFlexEventGenerator.postEvent(new Event(newEvent, true, new AmbientTemperatureHumidityMessageFormatter(kLowerHumidityExceededMsg, probeNumber)));
                probe.theLastHumidityEvent = newEvent;
            }
        } else {
            // Only post the normal event once
            if (!probe.theLastHumidityEvent.equals(HumidityNormal.kOid)) {
                theFlexEventGenerator.postEvent(new Event(probe.theLastHumidityEvent, false));
                theFlexEventGenerator.postEvent(new Event(HumidityNormal.kOid, true, new AmbientTemperatureHumidityMessageFormatter(kHumidityNormalMsg, probeNumber)));
                probe.theLastHumidityEvent = HumidityNormal.kOid;
            }
        }
    }
    
    public AmbientTemperatureHumidityRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator) {
        
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        // Both probe records start at Group.kOid, so each track's first change posts a cleared
        // event for Group.kOid before its first real event.
        this.theProbeOneLastEvents = new LastAmbientTemperatureHumidity();
        this.theProbeTwoLastEvents = new LastAmbientTemperatureHumidity();
        this.theLastEvent = BatteryChargeInRange.kOid;
    }

    /**
     * Reads the alarm register of both probes and generates their events.
     */
    public void execute() {
        Object getVal = null;
        try { 
            // A null value skips both probes and leaves their records unchanged; a value that is
            // not a String fails the cast below and is caught.
            getVal = theDataSource.get(MeasureUpsAlarmRegister.kOid).getValue();

            if (getVal != null) {
                String registerValue = (String)getVal;
                int commaIndex = registerValue.indexOf(kFieldSeparator);
                // For example, "A0F,20" gives "A0F" for probe one and "20" for probe two. A
                // missing comma gives a negative index, which throws and is caught below.
                int arraySize = commaIndex;
                // The second field is everything after the first comma, so "1,2,3" gives "2,3" for
                // probe two, which fails to parse as hex.
                String probeOneRegString = registerValue.substring(0, arraySize);
                int commaPos = commaIndex + 1;
                int stringLen = registerValue.length();
                String probeTwoRegString = registerValue.substring(commaPos, stringLen);
                // Both fields are parsed before either probe is handled, so one empty or malformed
                // field, as in "A0F,", suppresses events for both probes; 0xA0F itself has bits 4
                // to 7 clear, so probe one reads as normal.
                int probeOneReg = Integer.parseInt(probeOneRegString, 16);
                int probeTwoReg = Integer.parseInt(probeTwoRegString, 16);
                generate_probe_events(probeOneReg, 1, theProbeOneLastEvents);
                generate_probe_events(probeTwoReg, 2, theProbeTwoLastEvents);
            }

        } catch (Exception e) {
            // Any exception from reading, parsing or posting ends this call after logging; records
            // keep whatever was updated before it, and the next call compares against those.
            DEBUG.Log("StdPowerSource", e.toString());
        }
    }

    /**
     * Last temperature and humidity event ids posted for one probe; generate_probe_events reads
     * and overwrites these fields directly.
     */
    private class LastAmbientTemperatureHumidity {
        ObjectId theLastTemperatureEvent = Group.kOid;
        ObjectId theLastHumidityEvent = Group.kOid;
    }
}
