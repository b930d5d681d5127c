/*
 * Maps internal event object ids to numbered SNMP trap definitions, whose attached variables sit
 * under the enterprise number noted below. The static trap_map table is the only state; it is
 * built once when the class loads and no method here writes to it. Two lookups read the table.
 * getMatchingEntry picks the entry for an event id plus its active flag. getAllEventOIDs lists
 * every distinct event id the table covers. Each TrapMapEntry carries a trap number, a severity on
 * the TrapMapEntry scale, the OIDs of the variables to attach, and a generator that builds their
 * values from an event, so callers take everything for a trap from one looked-up entry.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpOID;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryInstalled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryRemoved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.CheckSmartCellSignal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SmartCellSignalReturned;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassInternalFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassMaintenance;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassUserInitiated;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BatteryChargerFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationComplete;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestPassed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.IsolationUnitFanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;

import java.util.Vector;

/**
 * Every member is static, so the class is used only through its two static methods and needs no
 * setup before either is called. Row order in trap_map matters in two ways. getMatchingEntry
 * returns the earliest row that fits. getAllEventOIDs lists ids in the order they first appear.
 * Moving rows around can therefore change both results.
 */
public class TrapMap
	{
    // Magic numbers:
    //    .1.3.6.1.4.1.318 is the vendor's assigned enterprise number.
	private static final SnmpOID[] k1StringArgument = {new SnmpOID(".1.3.6.1.4.1.318.2.3.3.0")};  // The MessageText.
	/**
	 * Two-variable layout used by the contact rows and by the temperature and humidity
	 * out-of-range rows. The second OID is the same message text OID that k1StringArgument holds
	 * alone; the first is the contact number variable. getArgumentOID(0) and getArgumentOID(1)
	 * return them in this order. Like k1StringArgument, this one array instance is handed to many
	 * entries by reference rather than copied.
	 */
	private static final SnmpOID[] k2ContactArguments = {new SnmpOID(".1.3.6.1.4.1.318.2.3.1.0"), // theContactNumber.
														 new SnmpOID(".1.3.6.1.4.1.318.2.3.3.0")}; // The MessageText.

    /**
     * Each row keeps its argumentCount equal to the length of the OID array it passes: 1 with
     * k1StringArgument and 2 with k2ContactArguments. getArgumentOID indexes that array directly,
     * so a count larger than the array would lead to an out-of-bounds index. Trap numbers are not
     * contiguous and need not be unique. The four contact fault rows all use 18 and the four
     * resolved rows all use 19; only the ContactArguments value (1 to 4) and the event id tell
     * them apart.
     */
    private static TrapMapEntry[] trap_map= {new TrapMapEntry("communicationLost", 
                                                              CommunicationLost.kOid,
                                                              true, // active
                                                              1, // trap_number
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("upsOverload",
                                                              Overload.kOid,
                                                              true,
                                                              2,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("upsDiagnosticsFailed",
                                                              SelfTestFailed.kOid,
                                                              true,
                                                              3,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("upsDischarged",
                                                              BatteryDischarged.kOid,
                                                              true,
                                                              4,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("upsOnBattery",
                                                              PowerFailed.kOid,
                                                              true,
                                                              5,
                                                              TrapMapEntry.kMajor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("smartBoostOn",
                                                              SmartBoostEnabled.kOid,
                                                              true,
                                                              6,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("lowBattery",
                                                              LowBattery.kOid,
                                                              true,
                                                              7,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("communicationEstablished",
                                                              CommunicationEstablished.kOid,
                                                              true,
                                                              8,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("powerRestored",
                                                              PowerRestored.kOid,
                                                              true,
                                                              9,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("upsDiagnosticsPassed",
                                                              SelfTestPassed.kOid,
                                                              true,
                                                              10,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("returnFromLowBattery",
                                                              BatteryChargeInRange.kOid,
                                                              true,
                                                              11,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("upsBatteryNeedsReplacement",
                                                              BatteryNeedsReplacing.kOid,
                                                              true,
                                                              17,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("contactFault1",
                                                              ContactFault1.kOid,
                                                              true,
                                                              18,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new ContactArguments(1)),
													
                                             new TrapMapEntry("contactFault2",
                                                              ContactFault2.kOid,
                                                              true,
                                                              18,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new ContactArguments(2)),
													
                                             new TrapMapEntry("contactFault3",
                                                              ContactFault3.kOid,
                                                              true,
                                                              18,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new ContactArguments(3)),
													
                                             new TrapMapEntry("contactFault4",
                                                              ContactFault4.kOid, 
                                                              true,
                                                              18,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new ContactArguments(4)),
													
                                             new TrapMapEntry("contactFaultResolved1",
                                                              ContactNormal1.kOid, 
                                                              true,
                                                              19,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new ContactArguments(1)),
													
                                             new TrapMapEntry("contactFaultResolved2",
                                                              ContactNormal2.kOid, 
                                                              true,
                                                              19,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new ContactArguments(2)),
													
                                             new TrapMapEntry("contactFaultResolved3",
                                                              ContactNormal3.kOid,
                                                              true,
                                                              19,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new ContactArguments(3)),
													
                                             new TrapMapEntry("contactFaultResolved4",
                                                              ContactNormal4.kOid,
                                                              true,
                                                              19,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new ContactArguments(4)),

                                             new TrapMapEntry("hardwareFailureBypass",
                                                              BypassInternalFault.kOid,
                                                              true,
                                                              20,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
			
                                             new TrapMapEntry("softwareBypass",
                                                              BypassUserInitiated.kOid,
                                                              true,
                                                              21,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("switchedBypass",
                                                              BypassMaintenance.kOid,
                                                              true,
                                                              22,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("returnFromBypass",
                                                              BypassEnded.kOid,
                                                              true,
                                                              23,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
								
                                             new TrapMapEntry("isolationUnitFanFailure",
                                                              IsolationUnitFanFailure.kOid,
                                                              true,
                                                              25,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
			
                                             new TrapMapEntry("batteryPackCommLost",
                                                              CheckSmartCellSignal.kOid,
                                                              true,
                                                              26,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("batteryPackCommEstablished",
                                                              SmartCellSignalReturned.kOid,
                                                              true,
                                                              27,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("calibrationStart",
                                                              CalibrationStarted.kOid,
                                                              true,
                                                              28,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
													
                                             new TrapMapEntry("smartAvrReducing",
                                                              SmartTrimEnabled.kOid,
                                                              true,
                                                              31,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
						
                                             new TrapMapEntry("upsOverloadCleared",
                                                              OverloadSolved.kOid,
                                                              true,
                                                              33,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
									
                                             new TrapMapEntry("smartBoostOff",
                                                              SmartBoostEnabled.kOid,
                                                              false, // active
                                                              34,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
									
                                             new TrapMapEntry("smartAvrReducingOff",
                                                              SmartTrimEnabled.kOid,
                                                              false, // active
                                                              35,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
									
                                             new TrapMapEntry("upsBatteryReplaced",
                                                              BatteryReplaced.kOid,
                                                              true,
                                                              36,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
							 
                                             new TrapMapEntry("calibrationEnd",
                                                              CalibrationComplete.kOid,
                                                              true,
                                                              37,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
									
                                             new TrapMapEntry("dischargeCleared",
                                                              BatteryDischarged.kOid,
                                                              false, // active
                                                              38,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("gracefulShutdown",
                                                              ShutdownStarting.kOid,
                                                              true,
                                                              39,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("chargerFailure",
                                                              BatteryChargerFailure.kOid,
                                                              true,
                                                              51,
                                                              TrapMapEntry.kWarning, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("chargerFailureCleared",
                                                              BatteryChargerFailure.kOid,
                                                              false, // active
                                                              52,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("batteryOverTemperature",
                                                              InternalTemperatureExceeded.kOid,
                                                              true,
                                                              53,
                                                              TrapMapEntry.kWarning, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("batteryOverTemperatureCleared",
                                                              InternalTemperatureInRange.kOid,
                                                              true,
                                                              54,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             // Flex port stuff
                                             new TrapMapEntry("humidityThresholdViolation1", 
                                                              HumidityOutOfRangeProbe1.kOid, 
                                                              true, // active
                                                              57, // theTrapNumber
                                                              TrapMapEntry.kWarning, // theEventSeverity
                                                              2, //theTrapArgumentCount
                                                              k2ContactArguments, // theTrapArgumentOIDs
                                                              new IntegralGetGenerator(HumidityProbe1.kOid)),
									
                                             new TrapMapEntry("humidityThresholdViolationCleared1", 
                                                              HumidityInRangeProbe1.kOid, 
                                                              true,
                                                              58,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
							 
                                             new TrapMapEntry("temperatureThresholdViolation1", 
                                                              TempOutOfRangeProbe1.kOid,
                                                              true,
                                                              59,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new IntegralGetGenerator(TempProbe1.kOid)),
									
                                             new TrapMapEntry("temperatureThresholdViolationCleared1", 
                                                              TempInRangeProbe1.kOid,
                                                              true,
                                                              60,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
                                    		
                                             new TrapMapEntry("humidityThresholdViolation2", 
                                                              HumidityOutOfRangeProbe2.kOid, 
                                                              true, // active
                                                              61, // theTrapNumber
                                                              TrapMapEntry.kWarning, // theEventSeverity
                                                              2, //theTrapArgumentCount
                                                              k2ContactArguments, // theTrapArgumentOIDs
                                                              new IntegralGetGenerator(HumidityProbe2.kOid)),
									
                                             new TrapMapEntry("humidityThresholdViolationCleared2", 
                                                              HumidityInRangeProbe2.kOid, 
                                                              true,
                                                              62,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
							 
                                             new TrapMapEntry("temperatureThresholdViolation2", 
                                                              TempOutOfRangeProbe2.kOid,
                                                              true,
                                                              63,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              2, // argumentCount
                                                              k2ContactArguments, // argumentOIDs
                                                              new IntegralGetGenerator(TempProbe2.kOid)),
									
                                             new TrapMapEntry("temperatureThresholdViolationCleared2", 
                                                              TempInRangeProbe2.kOid,
                                                              true,
                                                              64,
                                                              TrapMapEntry.kMinor, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("mupsCommEstablished", 
                                                              EnvironmentCommunicationEstablished.kOid,
                                                              true,
                                                              65,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("mupsCommLost", 
                                                              EnvironmentCommunicationLost.kOid,
                                                              true,
                                                              66,
                                                              TrapMapEntry.kSevere, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
                                             new TrapMapEntry("batteryIncrease", 
                                                              BatteryInstalled.kOid,
                                                              true,
                                                              67,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),
                                             new TrapMapEntry("batteryDecrease", 
                                                              BatteryRemoved.kOid,
                                                              true,
                                                              68,
                                                              TrapMapEntry.kInformational, // eventSeverity
                                                              1, // argumentCount
                                                              k1StringArgument, // argumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("noBatteries", 
                                                              BatteryDisconnected.kOid,
                                                              true, // active
                                                              80, // theTrapNumber
                                                              TrapMapEntry.kWarning, // theEventSeverity
                                                              1, //theTrapArgumentCount
                                                              k1StringArgument, // theTrapArgumentOIDs
                                                              MessageText.generator),

                                             new TrapMapEntry("noBatteriesCleared", 
                                                              BatteryDisconnected.kOid,
                                                              false, // active
                                                              81, // theTrapNumber
                                                              TrapMapEntry.kInformational, // theEventSeverity
                                                              1, //theTrapArgumentCount
                                                              k1StringArgument, // theTrapArgumentOIDs
                                                              MessageText.generator),
										};
    /**
     * Looks up the row keyed by both the event id and the active flag, so one event id can lead to
     * two different traps. For example, SmartBoostEnabled.kOid with active true gives
     * smartBoostOn, trap 6. The same id with active false gives smartBoostOff, trap 34.
     * BatteryDisconnected.kOid likewise gives trap 80 (warning) when true and trap 81
     * (informational) when false. Rows for BatteryDischarged and BatteryChargerFailure are paired
     * the same way.
     */
    public static TrapMapEntry getMatchingEntry(ObjectId id,boolean active) {
		// A plain linear scan over the whole table. Cost grows with the row count, and rows are
		// checked in declaration order.
		for (int i = 0; i < trap_map.length; i++) {
			// Both the id and the flag must agree, because matching on the id alone would return
			// the first row of a true/false pair whatever state was asked for. The id test uses
			// the stored ObjectId's equals with the caller's id as the argument, so it relies on
			// that class's notion of equality.
			if (trap_map[i].getOID().equals(id) 
				&& trap_map[i].getActive() == active) {
				// Returns on the first hit. If two rows ever shared both the same id and the same
				// flag, the later row could never be returned.
				return trap_map[i];
                }
        }
		// Reached when no row fits, which includes a known id paired with a flag that has no row.
		// For example, InternalTemperatureInRange.kOid with active false has no row and yields
		// null. Callers must handle a null result.
		return null;
    }
    
	/**
	 * Builds the list of event ids the table covers, one element per distinct id, in the order
	 * each id first appears in trap_map. Ids used by both an active and an inactive row are listed
	 * once. The ids of rows whose active flag is false are still listed.
	 */
	public static Vector getAllEventOIDs() {
		// A new raw Vector is created on every call, so changes the caller makes to the result do
		// not affect later calls or the table.
		Vector vector = new Vector();
		// Walks rows in declaration order, which fixes the order of the returned ids.
		for (int i = 0; i < trap_map.length; i++) {
			// Vector.contains compares with equals, which drops repeats of the same id. For
			// example, BatteryChargerFailure.kOid is added at the chargerFailure row (trap 51) and
			// skipped at chargerFailureCleared (trap 52). Each check scans the vector built so
			// far, so the loop costs roughly the square of the row count.
			if (!vector.contains(trap_map[i].getOID())) {
				// Only the first occurrence of each id is stored.
				vector.add(trap_map[i].getOID());
                }
            }
		// Never null. The vector is empty only when the table has no rows.
		return vector;
        }
}
