/*
 * Keeps one process-wide table that maps FQUID strings to translator objects, which turn a FQUID's
 * value into the serial form the UPS uses and back. init fills the table: each translator gets its
 * command string and, for numeric values, exponent and position settings through chained setters.
 * lookup and getTable then serve the table to callers by exact key, so nothing is found until init
 * has run. init takes the SerialPowerSource because some translators need its device lock or the
 * source itself. A separate list, exposed through getTranslatorsOverridingSeriesFile, collects the
 * FQUIDs flagged during init.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.BatterySystemErrorTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.BatteryTemperatureTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.BatteryTestIntervalSettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.DateTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.DynamicUsageFloatTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.ExternalBatteryPackTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.FloatTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.GeneralErrorTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.HighTransferVoltageTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.InputStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.LowRuntimeWarningTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.LowTransferVoltageTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.MinimumReturnCapacityTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.OutletCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.OutletNameTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.OutletStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.PowerSystemErrorTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.RuntimeCalibrationCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.RuntimeCalibrationStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.RuntimeRemainingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.SelfTestCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.SelfTestStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.SensitivitySettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.StayOffDelayCountdownTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.StayOffDelayTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.StringTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.SupportedCommandsTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.TurnOffCountdownSettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.TurnOnCountdownSettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.UPSCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.UPSStatusChangeCauseEnumTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.UPSStatusTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.UserInterfaceCommandTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.UserInterfaceSettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.VoltageACSettingTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The enum FQUIDToSerialConverter is used for the
 * conversion from FQUID to Serial Strings.
 *
 * This enum uses different FQUIDDataTranslators to parse and convert the
 * FQUID's from their smart/string format to the dumb format useable by the UPS.
 */

public enum FQUIDToSerialConverter {
    /**
     * The enum's single constant makes the table one shared instance for the whole process, so
     * every SerialPowerSource reads and rebuilds the same map.
     */
    INSTANCE;

    private static final Logger Logger = LogManager.getLogger(FQUIDToSerialConverter.class);
    /**
     * Keys are compared as exact strings, so a FQUID must match its key character for character,
     * including dots, colons and bracketed indexes. init never clears the map, so a repeated init
     * replaces each entry with a fresh translator.
     */
    Map<String, IFQUIDDataTranslator> translations = new HashMap<>();
    /**
     * init appends to this list without clearing it, so each further init call adds 02:04.07.2C
     * again.
     */
    private ArrayList<String> translatorFQUIDsToOverrideSeries = new ArrayList<>();


    /**
     * Gets translators overriding series file.
     *
     * @return the translators overriding series file
     */
    public ArrayList<String> getTranslatorsOverridingSeriesFile() {
        // Returns the list object itself, so callers see later additions, and any change they make
        // shows up here as well.
        return this.translatorFQUIDsToOverrideSeries;
    }

    /**
     * This is where the translation rules are defined.
     *
     * If you want to add new translations, they are best implemented
     * by adding a useable translator to the package FQUNDataTranslator
     * that implements the IFQUIDDataTranslator interface.
     *
     * You can use the data retrieval methods in com.meldevo.components.MicrolinkMaster.data
     * to parse the data or write it.
     *
     * Then add its instance here, along with the FQUID of the command it
     * should react to.
     */
    public void init(SerialPowerSource serialPowerSource) {

        //************************
        // UN-AMBIGUOUS TRANSLATION
        //************************
        //Always use this translator to translate 01:01:02 on writing commands
        translations.put("01:01:02", new SupportedCommandsTranslator());

        translations.put("02:04.82", new StringTranslator("c", 8));       // Management Card Serial Number
        // \001 is a Java octal escape, so this command string is the single character with code 1,
        // not four characters.
        translations.put("02:04.09.44", new StringTranslator("\001", 32));   // Management Card Hardware Version
        translations.put("02:04.09.40", new StringTranslator("n", 14));       // Management Card Model
        // getSeries queries this same FQUID as the newer firmware revision, so the output of this
        // translator feeds series detection.
        translations.put("02:04.09.03:10[00].02:4A", new StringTranslator("b", 24));  // Management Card Firmware Revision
        translations.put("02:04.3E.82", new OutletNameTranslator());      // Outlet name
        // getSeries queries 01:01:01 as the older firmware revision and pairs it with
        // 02:04.09.03:10[00].02:4A.
        translations.put("01:01:01", new StringTranslator("V", 8));

        //*****************************
        //AMBIGUOUS TRANSLATIONS
        //*****************************
        //Low runtime time warning
        translations.put("02:04.05.31", new LowRuntimeWarningTranslator("q"));

        //Runtime remaining
        FloatTranslator rt = new RuntimeRemainingTranslator("j");
        // setSize is called through the FloatTranslator type, and the RuntimeRemainingTranslator
        // instance gets it by inheritance.
        rt.setSize(4); // sets small block size
        translations.put("02:04.05.9F", rt);

        //Battery temperature “Temperature|C|r|0}1”
        BatteryTemperatureTranslator sensTrans = new BatteryTemperatureTranslator("C");
        // Each setter returns the translator, so the three settings chain in one statement; they
        // change this object, which is the same one stored in the map below.
        sensTrans.setExponent(-1).
                setBPLocation(7).
                setDDPlocation(1);
        translations.put("02:04.05.22", sensTrans);

        //battery voltage “Battery Voltage|B|s|4}5”
        FloatTranslator bv5x05 = new FloatTranslator("B");
        bv5x05.setExponent(-2).
                setBPLocation(5).
                setDDPlocation(5);
        translations.put("02:04.05.21", bv5x05);

        //Input frequency
        FloatTranslator ief = new FloatTranslator("F");
        ief.setExponent(-2).
                setBPLocation(7).
                setDDPlocation(1);
        // Input frequency here and output frequency (02:04.07.27) use the same command F and the
        // same settings, but each FQUID gets its own instance.
        translations.put("02:04.06.27", ief);

        //Input line voltage (light)
        FloatTranslator ilv = new FloatTranslator("L");
        ilv.setExponent(-1).
                setBPLocation(6).
                setDDPlocation(1);
        translations.put("02:04.06.25", ilv);

        //“High Transfer Voltage|u|i”
        HighTransferVoltageTranslator high = new HighTransferVoltageTranslator("u");
        translations.put("02:04.07.0D", high);

        //“Low transfer Voltage|u|i”
        LowTransferVoltageTranslator low = new LowTransferVoltageTranslator("l");
        translations.put("02:04.07.0E", low);

        //“High Transfer Voltage|u|i”
        HighTransferVoltageTranslator high9dp = new HighTransferVoltageTranslator("u");
        // 02:04.0A.0D and 02:04.0A.0E reuse commands u and l from 02:04.07.0D and 02:04.07.0E,
        // each with a separate instance, so two FQUIDs lead to each serial command.
        translations.put("02:04.0A.0D", high9dp);

        //“Low transfer Voltage|u|i”
        LowTransferVoltageTranslator low9dp = new LowTransferVoltageTranslator("l");
        translations.put("02:04.0A.0E", low9dp);

        //“Output frequency|F|s|2}1”
        FloatTranslator oef = new FloatTranslator("F");
        oef.setExponent(-2).
                setBPLocation(7).
                setDDPlocation(1);
        translations.put("02:04.07.27", oef);

        //“Output voltage|O|c|1}1”
        FloatTranslator ov = new FloatTranslator("O");
        ov.setExponent(-1).
                setBPLocation(6).
                setDDPlocation(1);
        translations.put("02:04.07.25", ov);

        //Energy Usage
        DynamicUsageFloatTranslator eu = new DynamicUsageFloatTranslator("\\");
        // In Java source "\\" is one backslash, so the energy usage command string is a single
        // backslash character.
        eu.setExponent(-1).
                setBPLocation(8).
                setDDPlocation(2);
        translations.put("02:04.07.49", eu);

        // “Peak Line Voltage|P|c|1}1”
        FloatTranslator peak = new FloatTranslator("P");
        peak.setExponent(-1).
                setBPLocation(8).
                setDDPlocation(1);
        translations.put("02:04.07.28", peak);

        //“Load Usage|/|s|1}1”
        DynamicUsageFloatTranslator load = new DynamicUsageFloatTranslator("/");
        load.setExponent(-1).
                setBPLocation(5).
                setDDPlocation(1);
        // Load usage uses the same DynamicUsageFloatTranslator class as energy usage but a
        // different command, exponent position and DDP setting.
        translations.put("02:04.07.26", load);

        MinimumReturnCapacityTranslator minRetCap = new MinimumReturnCapacityTranslator("e");
        translations.put("02:04.3E.30", minRetCap);

        // The lock comes from serialPowerSource.getLock(), which asks the source's communicator.
        // This line is outside the guarded block, so a failure here ends init and reaches the
        // caller.
        ExternalBatteryPackTranslator extBatPack = new ExternalBatteryPackTranslator(">", serialPowerSource.getLock());
        translations.put("02:04.05.2A.03:33", extBatPack);

        //“Battery Capacity|f|sl|9}0”
        FloatTranslator bat = new FloatTranslator("f");
        bat.setExponent(-1).
                setBPLocation(9).
                setDDPlocation(0);
        translations.put("02:04.05.20", bat);

        //For stay off delay
        StayOffDelayTranslator stayOffDelTran = new StayOffDelayTranslator("r");
        // Command r is also given to the TurnOnCountdownSettingTranslator for 02:04.3E.B9 below;
        // the two FQUIDs have separate translators.
        translations.put("02:04.3E.B7", stayOffDelTran);

        DateTranslator date0919 = new DateTranslator("m");
        translations.put("02:04.09.19", date0919);

        DateTranslator date0548 = new DateTranslator("x");
        translations.put("02:04.05.48", date0548);

        TurnOffCountdownSettingTranslator daysTimeNoDayRow = new TurnOffCountdownSettingTranslator("p");
        translations.put("02:04.3E.B8", daysTimeNoDayRow);

        // The bounds passed are the full short range, -32768 to 32767.
        UPSStatusChangeCauseEnumTranslator upsStatus0b = new UPSStatusChangeCauseEnumTranslator("G", Short.MIN_VALUE, Short.MAX_VALUE);
        translations.put("02:04.0B", upsStatus0b);

        TurnOnCountdownSettingTranslator daysTimeOnDayRow = new TurnOnCountdownSettingTranslator("r");
        translations.put("02:04.3E.B9", daysTimeOnDayRow);

        // upper limit is 14 days in seconds
        StayOffDelayCountdownTranslator countdown3e2e = new StayOffDelayCountdownTranslator("@", -1, 14 * 24 * 60 * 60);
        // The upper bound 14 * 24 * 60 * 60 works out to 1,209,600, and the lower bound is -1.
        translations.put("02:04.3E.2E", countdown3e2e);

        // Only the constructors from here on are guarded. If one throws, the entries already put
        // stay, the rest of this block is skipped and the error is only logged.
        try {
            translations.put("02:04.34", new BatterySystemErrorTranslator());
            translations.put("02:04.05.18", new BatteryTestIntervalSettingTranslator());
            translations.put("02:04.06.16", new InputStatusTranslator());

            translations.put("02:04.36", new PowerSystemErrorTranslator());

            SelfTestStatusTranslator testStaTrans2 = new SelfTestStatusTranslator();
            // Self-test status (02:04.05.11) and the self-test command (02:04.05.10) use different
            // translator classes; runtime calibration status and command are split the same way.
            translations.put("02:04.05.11", testStaTrans2);

            RuntimeCalibrationStatusTranslator runCalStatTrans = new RuntimeCalibrationStatusTranslator();
            translations.put("02:04.05.13", runCalStatTrans);

            translations.put("02:04.07.03:25", new SensitivitySettingTranslator());
            translations.put("02:04.14", new UPSCommandTranslator());
            translations.put("02:04.0A", new UPSStatusTranslator());
            translations.put("02:04.0B.3B", new UserInterfaceCommandTranslator());

            translations.put("02:04.07.2C", new VoltageACSettingTranslator());
            // Besides its table entry, this FQUID goes into the list returned by
            // getTranslatorsOverridingSeriesFile, and it is the only one init adds there.
            translatorFQUIDsToOverrideSeries.add("02:04.07.2C");
            translations.put("02:04.3E.B6", new OutletStatusTranslator());

            //Used for writing
            SelfTestCommandTranslator testStaTrans = new SelfTestCommandTranslator();
            translations.put("02:04.05.10", testStaTrans);

            RuntimeCalibrationCommandTranslator runCalTrans = new RuntimeCalibrationCommandTranslator();
            translations.put("02:04.05.12", runCalTrans);
            /// **** LAN CARD TO UPS THINGS
            OutletCommandTranslator outletCommandTran = new OutletCommandTranslator(serialPowerSource);
            // This translator is handed the SerialPowerSource itself rather than only its lock.
            translations.put("02:04.B5", outletCommandTran);

            GeneralErrorTranslator genErrTran = new GeneralErrorTranslator();
            translations.put("02:04.38", genErrTran);

            UserInterfaceSettingTranslator userInterSetTran = new UserInterfaceSettingTranslator();
            translations.put("02:04.0B.3A", userInterSetTran);
        } catch (Exception e) {
            // Only the exception message is logged; the stack trace and which translator failed
            // are not.
            Logger.error("Exception creating Translator: " + e.getMessage());
        }
    }


    /**
     * This method is used to retrieve the complete lookup table for translation
     *
     * @return the full lookup table
     */
    public Map<String, IFQUIDDataTranslator> getTable() {
        // Returns the live map, not a copy, so changes made through it affect every later lookup.
        return translations;
    }

    /**
     * This method is used to find specific translation information
     *
     * @param fqid pass in the Fully Qualified ID for the element you wish to convert
     * @return the IFQUIDDataTranslator with all information necessary to convert the FQUID to Serial
     */
    public IFQUIDDataTranslator lookup(String fqid) {
        // Gives null for a FQUID with no entry, and for every FQUID before init has run.
        return this.getTable().get(fqid);
    }
}
