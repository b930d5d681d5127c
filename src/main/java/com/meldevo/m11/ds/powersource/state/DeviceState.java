/*
 * Gives the device state its object id, which is Group.kOid followed by ".10". It also names each
 * device state code as an int constant.
 */
package com.meldevo.m11.ds.powersource.state;

import com.meldevo.m11.arch.ObjectId;

public class DeviceState {
static private final String kUniqueOid = "10";

public static final ObjectId 
  kOid= new ObjectId(Group.kOid +"."+ kUniqueOid);

/**
 * The codes run from 0 to 23 with no gaps or repeats, so each constant stands for one distinct
 * int.
 */
public static final int kSleeping = 0;
public static final int kOnLine = 1;
public static final int kOnBattery = 2;
public static final int kOverload = 3;
public static final int kReplaceBattery = 4;
public static final int kLowBattery = 5;
public static final int kBatteryDischarged = 6;
public static final int kSmartBoost = 7;
public static final int kSmartTrim = 8;
public static final int kCalibrating = 9;
public static final int kSelfTest = 10;
public static final int kBypassPowerSupplyFault = 11;
public static final int kInverterFault = 12;
public static final int kIsolationUnitFanFailure = 13;
public static final int kMainRelayFault = 14;
public static final int kNoBatteriesAttached = 15;
public static final int kElectronicUnitFanFailure = 16;
public static final int kBypassRelayFault = 17;
public static final int kBatteryChargerFault = 18;
public static final int kBypassFault = 19;
public static final int kBypassMaintenance = 20;
public static final int kBypassSoftware = 21;
public static final int kInitializing = 22;
/**
 * kUnknown, at 23, is the highest code, so any other int, such as 24 or -1, matches none of these
 * constants.
 */
public static final int kUnknown = 23;
}
