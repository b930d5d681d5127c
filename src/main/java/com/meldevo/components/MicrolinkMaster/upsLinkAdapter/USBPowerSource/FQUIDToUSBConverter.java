/*
 * Builds a lookup table that maps FQUID strings to translator objects. Each translator is
 * configured with one or more usage strings and format settings such as masks, sizes, exponents
 * and locations. The enum's one constant fills the map once from its constructor through init,
 * along with a short list of FQUIDs that init marks as overriding series files. Callers read the
 * live map through getTable and the list through getTranslatorsOverridingSeriesFile.
 * updateForBackUPS edits a few of those shared translators in place, and reset discards the map
 * and runs init again, which undoes those edits.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.AllowedValuesTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.BatteryPackTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.BatterySystemErrorTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.BatteryTemperatureTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.BatteryTestIntervalTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.BitFieldTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.DateTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.DiscoverSupportedEnumTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.DiscoverSupportedFloatTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.FWStringTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.FloatTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.GeneralErrorTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.InputStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.LowRuntimeWarningTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.MinimumReturnCapacityTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.ModelStringTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.OutletCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.OutletNameTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.OutletStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.PowerSystemErrorTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.RuntimeRemainingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.SensitivitySettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.StayOffDelayCountdownTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.StayOffDelaySettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.StringTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.TestCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.TestStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.TestType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.TurnOffCountdownSettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.TurnOnTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.UPSCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.UPSNameTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.UPSStatusChangeCauseTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.UPSStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.UserInterfaceCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.UserInterfaceSettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.UserInterfaceStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.VoltageSettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main helper class containing the FQUIDToUSBTranslation table (Singleton).
 */
public enum FQUIDToUSBConverter
	{
		/**
		 * The only instance builds its table once, on first use of the enum, and every caller
		 * shares that one mutable table.
		 */
		INSTANCE;

		/**
		 * Keys are compared as plain strings, so a key such as 02:04.09.03:10[00].02:4A matches
		 * only when given with its brackets and inner colons exactly as init wrote it. reset
		 * replaces this field with a fresh map.
		 */
		private HashMap<String, IFQUIDDataTranslator> translations;
        /**
         * Holds FQUIDs in the order init appended them. After construction it holds 02:04.06.16
         * then 02:04.07.2C. Nothing in this enum removes entries or checks for repeats.
         */
        private ArrayList<String> translatorFQUIDsToOverrideSeries;
        
		/**
		 * Runs once, when the enum class is initialized. The JVM's class initialization runs it at
		 * most once, even when several threads touch INSTANCE first.
		 */
		private FQUIDToUSBConverter()
		{
		    // Both collections must exist before init runs, because init puts into the map and
		    // appends to the list. Moving the init call above either assignment would make it
		    // throw a NullPointerException.
		    this.translations = new HashMap<String, IFQUIDDataTranslator>();
		    this.translatorFQUIDsToOverrideSeries = new ArrayList<String>();
		    init();
		}
		
		/**
		 * This returns the live map, not a copy, so changes made through it, such as those in
		 * updateForBackUPS, are seen by all users until reset.
		 */
		public HashMap<String, IFQUIDDataTranslator> getTable()
		{
			return translations;
		}
		
		/**
		 * Only the map is rebuilt. init appends to the override list again each time, so after a
		 * reset that list holds duplicate FQUIDs.
		 */
		public void reset()
		{
			// A new map is assigned rather than the old one cleared. A map obtained earlier from
			// getTable therefore keeps its old contents, including any updateForBackUPS changes.
			// Only a fresh getTable call after reset returns the rebuilt table.
			translations = new HashMap<String, IFQUIDDataTranslator>();
			init();
		}
		
		/**
		 * Returns the live list, so every reset's appends show up here. Worked count: after
		 * construction it holds 2 entries. After one reset it holds 4: 02:04.06.16, 02:04.07.2C,
		 * 02:04.06.16, 02:04.07.2C.
		 */
		public ArrayList<String> getTranslatorsOverridingSeriesFile()
		{
		    return translatorFQUIDsToOverrideSeries;
		}
		
		/**
		 * This changes the shared translators in place, and every entry looked up must exist and
		 * be of the cast type, or a NullPointerException or ClassCastException follows. Calling it
		 * twice has the same effect as calling it once. A later reset undoes it.
		 */
		public void updateForBackUPS()
		{
			// Worked values: 02:04.07.25 goes from the exponent -1 set in init to 0 on every call.
			// When isYari2 is false, 02:04.07.28, 02:04.05.20 and 02:04.06.25 also go from -1 to
			// 0. The five setSupported(false) calls run whatever isYari2 returns. Other settings,
			// such as locations, masks and sizes, are left as init set them.
			Logger logger = LogManager.getLogger(FQUIDToUSBConverter.class);
			logger.info("Updating translators for BackUPS");
			((FloatTranslator)translations.get("02:04.07.25")).setExponent(0);
			// These three exponents are zeroed only when isYari2 is false. Otherwise they keep the
			// values set in init.
			if(!TranslatorUtils.isYari2())
			{
			    ((FloatTranslator)translations.get("02:04.07.28")).setExponent(0);
			    ((FloatTranslator)translations.get("02:04.05.20")).setExponent(0);
			    ((FloatTranslator)translations.get("02:04.06.25")).setExponent(0);
			}
			((BatteryTemperatureTranslator)translations.get("02:04.05.22")).setSupported(false);
	        ((UPSNameTranslator)translations.get("02:04.82")).setSupported(false);
	        ((BatteryTestIntervalTranslator)translations.get("02:04.05.18")).setSupported(false);
	        ((FloatTranslator)translations.get("02:04.07.27")).setSupported(false);
	        ((VoltageSettingTranslator)translations.get("02:04.07.2C")).setSupported(false);
		}
		
		/**
		 * Entries are keyed by the same FQUID string passed as the translator's first argument. A
		 * second put with an equal key replaces the earlier translator.
		 */
		private void init()
		{
			Logger logger = LogManager.getLogger(FQUIDToUSBConverter.class);
		    // init runs once from the constructor and again on each reset, so this debug line
		    // appears once per table build.
		    logger.debug("init()");
		    
		    // String-like translators here take the FQUID, one usage argument and a trailing int.
		    // The values used are 8 for this entry, and 24, 14 and 32 for the firmware, version
		    // and model entries below.
		    UPSNameTranslator upsName = 
		            new UPSNameTranslator("02:04.82", "0x84:0x04:0x84:0x01", 8);
		    translations.put("02:04.82", upsName);
		    
		    // The second constructor argument is usually four colon-separated hex fields, but some
		    // entries pass the literal word multipleUsages or configFile instead. All the
		    // multipleUsages entries (02:04.B5, 02:04.34, 02:04.0A, 02:04.3E.B6) are bit-field
		    // translators that also call setExclusive(false).
		    BitFieldTranslator outletCommand = 
		            new OutletCommandTranslator("02:04.B5","multipleUsages").setMask("51CC").setExclusive(false);
		    translations.put("02:04.B5", outletCommand);
		    
	        BitFieldTranslator batterySystemError = 
	                new BatterySystemErrorTranslator("02:04.34","multipleUsages").setMask("0005").setExclusive(false);   
	        translations.put("02:04.34", batterySystemError);
	        
	        BitFieldTranslator generalError = 
	                new GeneralErrorTranslator("02:04.38", "0x84:0x02:0xFF86:0x80").setMask("0001").setExclusive(false);
	        translations.put("02:04.38", generalError);
	        
	        BitFieldTranslator powerSystemError = 
	                new PowerSystemErrorTranslator("02:04.36", "0x84:0x02:0x84:0x65").setMask("0001").setExclusive(false);
	        translations.put("02:04.36", powerSystemError);
	        
	        // Unlike the error and status entries around it, this one does not call
	        // setExclusive(false), so it keeps whatever exclusivity the class itself sets.
	        BitFieldTranslator upsCommand = 
	                new UPSCommandTranslator("02:04.14","0x84:0x1C:0xFF86:0x84").setMask("0030");
	        translations.put("02:04.14", upsCommand);
	        
	        BitFieldTranslator upsStatus = new UPSStatusTranslator("02:04.0A","multipleUsages").setMask("04AE").setExclusive(false);
	        translations.put("02:04.0A", upsStatus);
	        
	        UPSStatusChangeCauseTranslator causeTranslator = new UPSStatusChangeCauseTranslator("02:04.0B","0x84:0x1A:0xFF86:0x52");
	        translations.put("02:04.0B", causeTranslator);
	        
	        // The map key must be the same long FQUID string as the first argument, inner segment
	        // and [00] included, or a lookup for this translator will miss.
	        FWStringTranslator fwString = 
	                new FWStringTranslator("02:04.09.03:10[00].02:4A","0x84:0x04:0xFF86:0x42", 24);
	        translations.put("02:04.09.03:10[00].02:4A", fwString);
	        
	        StringTranslator fwVersion = new StringTranslator("02:04.09.40", "0x84:0x04:0x84:0xFF", 14);
	        translations.put("02:04.09.40", fwVersion);
	        
	        ModelStringTranslator modelString = 
	                new ModelStringTranslator("02:04.09.44", "0x84:0x04:0x84:0xFE", 32);
	        translations.put("02:04.09.44", modelString);
	        
	        // Two DateTranslators are registered: this one and 02:04.05.48 further down. Their
	        // usage strings share the last two fields and differ only in the second, 0x04 here
	        // against 0x12 there.
	        DateTranslator manufacturingDate = new DateTranslator("02:04.09.19", "0x84:0x04:0x85:0x85");
            translations.put("02:04.09.19", manufacturingDate);
            
	        // The exponent -1 set here is one of the three that updateForBackUPS sets to 0 only
	        // when isYari2 is false. BPLocation and DDPlocation stay at 9 and 1 in either case.
	        FloatTranslator runtimeRemaining = new FloatTranslator("02:04.05.20",
					"0x84:0x12:0x85:0x66").setExponent(-1).setBPLocation(9).setDDPlocation(1);
            translations.put("02:04.05.20", runtimeRemaining);
            LowRuntimeWarningTranslator lowRuntime = 
                    new LowRuntimeWarningTranslator("02:04.05.31", "0x84:0x12:0x85:0x2A");
            translations.put("02:04.05.31", lowRuntime);
            
            // setSize(4) is called on this entry, on 02:04.3E.2E and on 02:04.07.2C. Every other
            // entry leaves size as its class sets it.
            IFQUIDDataTranslator runtimeRemainingTLows = 
                    new RuntimeRemainingTranslator("02:04.05.9F", "0x84:0x12:0x85:0x68")
                    .setSize(4);
            translations.put("02:04.05.9F", runtimeRemainingTLows);
 
	        // updateForBackUPS casts this entry back to BatteryTemperatureTranslator and marks it
	        // unsupported, but it leaves the exponent -1 and locations 7 and 1 untouched.
	        FloatTranslator batteryTemperature = new BatteryTemperatureTranslator("02:04.05.22",
	                "0x84:0x12:0x84:0x36").setExponent(-1).setBPLocation(7).setDDPlocation(1);
	        translations.put("02:04.05.22", batteryTemperature);
	        
	        // This is the only float entry whose BPLocation and DDPlocation are equal, both 5.
	        // updateForBackUPS does not touch it, so its exponent stays -2.
	        FloatTranslator timeOnBattery = new FloatTranslator("02:04.05.21",
	                "0x84:0x12:0x84:0x30").setExponent(-2).setBPLocation(5).setDDPlocation(5);
            translations.put("02:04.05.21", timeOnBattery);
	        //Extended container translators
            DateTranslator date = new DateTranslator("02:04.05.48", "0x84:0x12:0x85:0x85");
            translations.put("02:04.05.48", date);
            
            // updateForBackUPS later casts this to BatteryTestIntervalTranslator and marks it
            // unsupported. The mask 000F set here remains.
            BitFieldTranslator batteryTestInterval = new BatteryTestIntervalTranslator("02:04.05.18",
                    "0x84:0x12:0xFF86:0x1A").setMask("000F");
            translations.put("02:04.05.18", batteryTestInterval);
            
            // These four translators share one usage string and differ only in TestType and mask,
            // so RTC and self-test data come from the same source.
            BitFieldTranslator testCommand = 
                    new TestCommandTranslator("02:04.05.12", "0x84:0x12:0x84:0x58",
                    TestType.RTC).setMask("0003");
            translations.put("02:04.05.12", testCommand);
            
            BitFieldTranslator testStatus = 
                    new TestStatusTranslator("02:04.05.13", "0x84:0x12:0x84:0x58",
                    TestType.RTC).setMask("002E");
            translations.put("02:04.05.13", testStatus);
            
            BitFieldTranslator testCommandSelfTest = 
                    new TestCommandTranslator("02:04.05.10", "0x84:0x12:0x84:0x58",
                    TestType.SELFTEST).setMask("0001");
            translations.put("02:04.05.10", testCommandSelfTest);
            
            BitFieldTranslator testStatusSelfTest = 
                    new TestStatusTranslator("02:04.05.11", "0x84:0x12:0x84:0x58",
                    TestType.SELFTEST).setMask("003E");
            translations.put("02:04.05.11", testStatusSelfTest);
            
            BatteryPackTranslator batteryPack = 
                    new BatteryPackTranslator("02:04.05.2A.03:33","0x84:0x12:0xFF86:0x1B");
	        translations.put("02:04.05.2A.03:33", batteryPack);
	        
	        // This takes an array of usage strings. Where there are several, as for 02:04.07.0D,
	        // they are the candidates this translator works from.
	        FloatTranslator userInputNominalBatteryVoltage = new DiscoverSupportedFloatTranslator("02:04.06.27",new String[]{"0x84:0x1A:0x84:0x32"}).setExponent(-2).setBPLocation(7).setDDPlocation(1);
            translations.put("02:04.06.27", userInputNominalBatteryVoltage);
	        // 02:04.06.25 keeps this exponent -1 unless updateForBackUPS runs while isYari2 is
	        // false, which drops it to 0. It has a single candidate, whose last two fields match
	        // the first candidate of 02:04.07.25.
	        FloatTranslator userInputAutoShutdownTime = new DiscoverSupportedFloatTranslator("02:04.06.25",new String[]{"0x84:0x1A:0x84:0x30"}).setExponent(-1).setBPLocation(6).setDDPlocation(1);
            translations.put("02:04.06.25", userInputAutoShutdownTime);
            // Marking a translator as overriding takes two steps: the put into the map and the
            // append to the override list on the following lines. The map alone does not record
            // it.
            BitFieldTranslator inputStatus = 
                    new InputStatusTranslator("02:04.06.16", "0x84:0x02:0x85:0xD0").setMask("0071").setExclusive(false);   
            translations.put("02:04.06.16", inputStatus);
            //this translator overrides any translator defined in one of the series files
            translatorFQUIDsToOverrideSeries.add("02:04.06.16");

            //Translators from setting container.
            FloatTranslator inputVoltageUpperLimit = new DiscoverSupportedFloatTranslator("02:04.07.0D", new String[]{"0x84:0x1C:0x84:0x54","0x84:0x1A:0x84:0x54"});
            // No exponent or locations are set here, so this one and 02:04.07.0E use the
            // translator's defaults.
            translations.put("02:04.07.0D", inputVoltageUpperLimit);
            // The second candidate here, 0x84:0x1A:0x84:0x53, is also the only usage of the
            // allowed-values entry 02:04.0A.0E. In the same way, 02:04.07.0D shares
            // 0x84:0x1A:0x84:0x54 with 02:04.0A.0D.
            FloatTranslator inputVoltageLowerLimit = new DiscoverSupportedFloatTranslator("02:04.07.0E", new String[]{"0x84:0x1C:0x84:0x53","0x84:0x1A:0x84:0x53"});
            translations.put("02:04.07.0E", inputVoltageLowerLimit);
            // updateForBackUPS marks 02:04.07.27 unsupported through a FloatTranslator cast but
            // keeps its exponent -2 and locations 7 and 1.
            FloatTranslator voltageSettingSmallBattery = new DiscoverSupportedFloatTranslator("02:04.07.27", new String[]{"0x84:0x1C:0x84:0x32"}).setExponent(-2).setBPLocation(7).setDDPlocation(1);
            translations.put("02:04.07.27", voltageSettingSmallBattery);
            // 02:04.07.25 is the one exponent updateForBackUPS sets to 0 regardless of isYari2,
            // changing -1 to 0. Its two candidates differ in the second field, 0x1C against 0x04,
            // and in the last two.
            FloatTranslator autoshutdownDelaySetting = new DiscoverSupportedFloatTranslator("02:04.07.25", new String[]{"0x84:0x1C:0x84:0x30", "0x84:0x04:0xFF86:0x87"}).setExponent(-1).setBPLocation(6).setDDPlocation(1);
            translations.put("02:04.07.25", autoshutdownDelaySetting);
            FloatTranslator batteryExtVoltageUpperLimit = new DiscoverSupportedFloatTranslator("02:04.07.49", new String[]{"0x84:0x1C:0xFF86:0x30"}).setExponent(-1).setBPLocation(8).setDDPlocation(2);
            translations.put("02:04.07.49", batteryExtVoltageUpperLimit);
            // This exponent -1 becomes 0 only through updateForBackUPS with isYari2 false. The two
            // candidates share every field except the second, 0x1C against 0x16.
            FloatTranslator nominalBatteryVoltageUpperLimit = new DiscoverSupportedFloatTranslator("02:04.07.28", new String[]{"0x84:0x1C:0x84:0x35", "0x84:0x16:0x84:0x35"}).setExponent(-1).setBPLocation(8).setDDPlocation(1);
            translations.put("02:04.07.28", nominalBatteryVoltageUpperLimit);
            FloatTranslator nominalBatteryVoltageLowerLimit = new DiscoverSupportedFloatTranslator("02:04.07.26", new String[]{"0x84:0x1C:0x84:0x31"}).setExponent(-1).setBPLocation(5).setDDPlocation(1);
            translations.put("02:04.07.26", nominalBatteryVoltageLowerLimit);
            BitFieldTranslator sensitivity = new SensitivitySettingTranslator("02:04.07.03:25", "0x84:0x1A:0xFF86:0x61").setMask("0007");
            translations.put("02:04.07.03:25", sensitivity);
            
            // setSize(4) goes with the eight-digit mask. The other bit-field translators use
            // four-digit masks.
            BitFieldTranslator nominalVoltage = new VoltageSettingTranslator("02:04.07.2C", "0x84:0x1C:0x84:0x40").setSize(4).setMask("00C0087F");
            // Like 02:04.06.16, this FQUID is both stored in the map and appended to the override
            // list. updateForBackUPS later casts it to VoltageSettingTranslator and marks it
            // unsupported, while its size 4 and eight-digit mask stay as set.
            translations.put("02:04.07.2C", nominalVoltage);
            //these translators override any translator defined in one of the series files
            translatorFQUIDsToOverrideSeries.add("02:04.07.2C");

            // Each allowed-values entry takes one plain usage string rather than a candidate
            // array. Its key sits under 02:04.0A, matching the last field of the 02:04.07.0D and
            // 02:04.07.0E settings above.
            AllowedValuesTranslator inputVoltageUpperAllowedValues = new AllowedValuesTranslator("02:04.0A.0D", "0x84:0x1A:0x84:0x54");
            translations.put("02:04.0A.0D", inputVoltageUpperAllowedValues);
            AllowedValuesTranslator inputVoltageLowerAllowedValues = new AllowedValuesTranslator("02:04.0A.0E", "0x84:0x1A:0x84:0x53");
            translations.put("02:04.0A.0E", inputVoltageLowerAllowedValues);
            
            //outlet control container translators
            
            OutletNameTranslator outletPortName = 
                    new OutletNameTranslator("02:04.3E.82", "configFile");
            translations.put("02:04.3E.82", outletPortName);
            
            MinimumReturnCapacityTranslator minimumReturnCapacity =
                    new MinimumReturnCapacityTranslator("02:04.3E.30", "0x84:0x12:0xFF86:0x19");
            translations.put("02:04.3E.30", minimumReturnCapacity);
            
            TurnOffCountdownSettingTranslator turnOnFuture = 
                    new TurnOffCountdownSettingTranslator("02:04.3E.B8","0x84:0x1C:0xFF86:0x76");
            translations.put("02:04.3E.B8", turnOnFuture);
            
            // Like the float variant, this enum translator takes an array of candidate usage
            // strings, here holding just one.
            DiscoverSupportedEnumTranslator dischargeComplete = 
                    new DiscoverSupportedEnumTranslator("02:04.3E.2D", new String[]{"0x84:0x1C:0x84:0x57"} );
            translations.put("02:04.3E.2D", dischargeComplete);
            
            StayOffDelaySettingTranslator stayOffDelaySetting = 
                    new StayOffDelaySettingTranslator("02:04.3E.B7", "configFile");
            translations.put("02:04.3E.B7", stayOffDelaySetting);
            
            IFQUIDDataTranslator turnOnDelay = 
                    new StayOffDelayCountdownTranslator("02:04.3E.2E", "0x84:0x1C:0x84:0x55").setSize(4);
            translations.put("02:04.3E.2E", turnOnDelay);
            
            TurnOnTranslator turnOn       = new TurnOnTranslator("02:04.3E.B9","0x84:0x1C:0xFF86:0x7E", 0);
            translations.put("02:04.3E.B9", turnOn);
            
            // This pairs with 02:04.3E.B9 and differs only in usage string and the last argument,
            // -1 here against 0 there.
            TurnOnTranslator turnOnFutureValue = new TurnOnTranslator("02:04.3E.AD", "0x84:0x1C:0x84:0x56", -1);
            translations.put("02:04.3E.AD", turnOnFutureValue);
            
            BitFieldTranslator outletStatus = new OutletStatusTranslator("02:04.3E.B6", "multipleUsages").setMask("0709").setExclusive(false);
            translations.put("02:04.3E.B6", outletStatus);
            
            //User Interface
            BitFieldTranslator audibleAlarmCommand = 
                    new UserInterfaceCommandTranslator("02:04.0B.3B", "0x84:0x04:0xFF86:0x72").setMask("0001");
            translations.put("02:04.0B.3B", audibleAlarmCommand);
            
            // 02:04.0B.3A and 02:04.0B.3F share the usage 0x84:0x04:0x84:0x5A but use masks 0003
            // and 0007. Only this setting entry is made non-exclusive.
            BitFieldTranslator audibleAlarmSetting = 
                    new UserInterfaceSettingTranslator("02:04.0B.3A", "0x84:0x04:0x84:0x5A").setMask("0003").setExclusive(false);
            translations.put("02:04.0B.3A", audibleAlarmSetting);
            
            BitFieldTranslator audibleAlarmStatus = 
                    new UserInterfaceStatusTranslator("02:04.0B.3F", "0x84:0x04:0x84:0x5A").setMask("0007");
            translations.put("02:04.0B.3F", audibleAlarmStatus);
            
            // Every other key starts with 02:04, but here the FQUID, the map key and the usage
            // argument are all the same hex string. A lookup must use that exact string to reach
            // this translator.
            StringTranslator nvConsistentCheck = 
                    new StringTranslator("0x84:0x04:0x84:0xFD", "0x84:0x04:0x84:0xFD", 32);
            translations.put("0x84:0x04:0x84:0xFD", nvConsistentCheck);
		}
	}
