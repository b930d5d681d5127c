/*
 * Builds the lists of data objects that the USB power source component exposes: persistent
 * objects, transient UPS objects and transient environment-monitor objects. The constructor keeps
 * a configuration manager and a device translator. Configuration objects are built from the
 * configuration manager, most device objects from the translator, and state objects and some
 * device objects from the datasource passed to each call. Persistent objects are created once and
 * cached in fields, so each call returns the same instances in a fresh Vector. Transient UPS
 * objects are chosen by a feature mask derived from model and hardware version, with groups of
 * bits gating optional objects; environment objects are all or nothing, depending on whether an
 * environment monitor id is given.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.components.USBPowerSource.DataObjects.config.CalibrationDate;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.CalibrationResult;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ConnectedDevices;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactLocation;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactName1;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactName2;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactName3;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactName4;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactPerson;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactViolationEnable1;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactViolationEnable2;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactViolationEnable3;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.ContactViolationEnable4;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.DeviceURL;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.HiHumidityThresholdProbe1;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.HiHumidityThresholdProbe2;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.HiInternalTempThreshold;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.HiTempThresholdProbe1;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.HiTempThresholdProbe2;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.InternalTempWarningThreshold;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.LowHumidityThresholdProbe1;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.LowHumidityThresholdProbe2;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.LowRuntimeThreshold;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.LowTempThresholdProbe1;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.LowTempThresholdProbe2;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.Notes;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.OutputLoadThreshold;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.SelfTestDate;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.SelfTestResult;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.TimeOnBatteryThreshold;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BatteryCapacity;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BatteryDate;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BatteryVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.Bypass;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BypassByCommand;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BypassHighVoltageTransfer;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BypassInternalFault;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BypassInverterCommand;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BypassLowVoltageTransfer;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.BypassOutputFrequency;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.ContactPositions;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.DeviceName;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.EnvFWRev;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.EnvironmentHumidity;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.EnvironmentTemp;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.HighTransferVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.InputLineFailCause;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.InputLineVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.InternalBatteryTemp;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.LightsTest;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.LoadCurrent;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.LoadPowerInPercent;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.LowTransferVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.ManufactureDate;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.MaximumLineVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.MinimumLineVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.MinimumReturnCapacity;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.Model;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.NumberOfBatteryPacksConfigurable;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.OutputFrequency;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.OutputLoad;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.OutputVoltage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.OutputVoltageSelection;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.RuntimeRemaining;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.SelfTestDiagnosticSchedule;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.Sensitivity;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.SerialNumber;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.ShutdownDelay;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.TurnOnDelay;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.ACPresent;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.AbnormalConditionRegister;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.BatteryNeedsReplacing;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.BatteryPresent;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.Charging;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.CommunicationsLost;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.CompositeAudibleAlarm;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.DelayBeforeReboot;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.DelayBeforeShutdown;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.DelayBeforeStartup;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.Discharging;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.ExtendedSleep;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.FirmwareRevision;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.Manufacturer;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.Overload;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.PerformSelfTest;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.PowerConditioning;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.PutToSleep;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.RemainingTimeLimitExpired;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.RuntimeCalibration;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.ShutdownUPSOnBattery;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.StatusRegister;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.Test;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.TurnOff;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.BypassReasonState;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.CommState;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.ContactFaults;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.EnvironmentCommunication;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.HumidityProbe1State;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.HumidityProbe2State;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.InternalTemp;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.OutputLoadState;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.SiteWiringFault;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.TempProbe1State;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.TempProbe2State;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.UPSInternalFaultStatus;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb.BatteryDisconnected;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb.CalibrationState;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb.CompositeDeviceState;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb.DeviceState;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb.LowRuntimeState;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb.SelfTestState;
import com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb.TimeOnBattery;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.battery.LoadPower;

import java.util.Vector;

// ----------------------------------------------------------
/**
 * This is the data object creator for the USB powersource.
 */
public class USBDataObjectCreator implements IDataObjectCreator
{
    // ----------------------------------------------------------
    /**
     * Create a new USBDataObjectCreator object.
     *
     * @param c The configuration manager
     * @param dt The Device Translator 
     */
    public USBDataObjectCreator(IConfiguration c, IDeviceTranslator dt)
    {
        //store the configuration for use by raw populations
        theConfiguration = c;

        // Kept for the transient device and environment objects, which read their values through
        // this translator; it is stored as given, so a null only shows up once such an object is
        // built or used.
        theDeviceTranslator = dt;
    }

    //--------------------------------------------------------------
    /**
     * Creates the persistent data objects used by this component
     *
     * @return A vector of persistent data objects
     */
    public Vector createPersistentDataObjects(IPowerSourceDataSource dss)
    {
        // A new Vector is built on each call but filled from the cached fields, so two calls
        // return distinct lists holding the same six instances.
        Vector result = new Vector();

        //*** Create the data objects if needed ***

        if (null == theDeviceURL)
            theDeviceURL = new DeviceURL(theConfiguration);
        // Each field is set only while still null, so the objects are built on the first call and
        // reused on every later call instead of being rebuilt.
        if (null == theContactPerson)
            theContactPerson = new ContactPerson(theConfiguration);
        if (null == theContactLocation)
            theContactLocation = new ContactLocation(theConfiguration);
        // CommState is the only persistent object built from the datasource rather than the
        // configuration; because of the null check it stays bound to the dss passed on the first
        // call, and a different dss given later is ignored.
        if (null == theCommState)
            theCommState = new CommState(dss);
        if (null == theNotes)
            theNotes = new Notes(theConfiguration);
        if (null == theConnectedDevices)
            theConnectedDevices = new ConnectedDevices(theConfiguration);

        //*** Add the data objects to the list ***

        result.addElement(theCommState);
        // CommState is added first, then the five configuration-backed objects, so callers always
        // receive them in this fixed order.
        result.addElement(theDeviceURL);
        result.addElement(theContactPerson);
        result.addElement(theContactLocation);
        result.addElement(theNotes);
        result.addElement(theConnectedDevices);
        return result;
    }

    //--------------------------------------------------------------
    /**
     * Creates the transient data objects for this datasource based
     * on the characteristics of this datasource.
     *
     * @param dss The datasource
     * @param model The device model
     * @param hardwareVSN The device version
     * @return A vector of transient data objects
     */
    public Vector createTransientDataObjects(IPowerSourceDataSource dss, String model, String hardwareVSN)
    {
        // The log line is written only when the development debug flag is on and has no effect on
        // the result.
        if (M11Debug.Development)
        {
            M11Debug.log("USBPowerSource DOC creating transients for " +
                    model +
                    " " +
                    hardwareVSN);
        }

        // The Vector is created before the mask check so the zero-mask case still returns an empty
        // list rather than null.
        Vector result = new Vector();

        // The mask comes from the model and hardware version strings; each bit group tested below
        // gates a set of objects. The shared base set is gated by 0xa500, which is any of bits
        // 0x8000, 0x2000, 0x400 or 0x100.
        int features = DOCreatorUtils.getUPSFeaturesMask(model, hardwareVSN);

        // A zero mask means no feature bits were found for this model and version, so nothing is
        // created and the empty Vector is returned.
        if (0 != features)
        {
            // Configuration objects come first, then state objects, then device objects, all
            // appended to the same Vector; only the state and device steps need the datasource.
            createUPSConfigDataObjects(features, result);
            createUPSStateDataObjects(features, result, dss);
            createUPSDeviceDataObjects(features, result, dss);
        }

        return result;
    }

    //--------------------------------------------------------------
    /**
     * This creates the UPS's transient configuration data objects based on the features mask.
     *
     * @param upsFeatures the UPS features
     * @param dataObjects the result
     */
    private void createUPSConfigDataObjects(int upsFeatures, Vector dataObjects)
    {
        // 0xa500 combines bits 0x8000, 0x2000, 0x400 and 0x100, so any mask holding one of them
        // gets all nine configuration objects; for example 0x2000 & 0xa500 is 0x2000, which is
        // non-zero. A mask holding only other bits, such as 0x80, gets none here.
        if (0 != (upsFeatures & 0xa500))
        {
            //all products supported by USB have the full set of configuration data objects
            dataObjects.addElement(new CalibrationDate(theConfiguration));
            dataObjects.addElement(new CalibrationResult(theConfiguration));
            dataObjects.addElement(new HiInternalTempThreshold(theConfiguration));
            dataObjects.addElement(new InternalTempWarningThreshold(theConfiguration));
            dataObjects.addElement(new LowRuntimeThreshold(theConfiguration));
            dataObjects.addElement(new OutputLoadThreshold(theConfiguration));
            dataObjects.addElement(new SelfTestDate(theConfiguration));
            dataObjects.addElement(new SelfTestResult(theConfiguration));
            dataObjects.addElement(new TimeOnBatteryThreshold(theConfiguration));
        }
    }

    //--------------------------------------------------------------
    /**
     * This creates the UPS's transient state data objects based on the features mask.
     *
     * @param upsFeatures the UPS features
     * @param dataObjects the result
     * @param dss the UPS datasource
     */
    private void createUPSStateDataObjects(int upsFeatures, Vector dataObjects, IPowerSourceDataSource dss)
    {
        // Same 0xa500 test as the configuration step: any of the four base bits adds the ten
        // common state objects, each built from the datasource.
        if (0 != (upsFeatures & 0xa500))
        {
            //all products supported by USB have these state data objects
            dataObjects.addElement(new CalibrationState(dss));
            dataObjects.addElement(new DeviceState(dss));
            dataObjects.addElement(new CompositeDeviceState(dss));
            dataObjects.addElement(new InternalTemp(dss));
            dataObjects.addElement(new LowRuntimeState(dss));
            dataObjects.addElement(new OutputLoadState(dss));
            dataObjects.addElement(new SelfTestState(dss));
            dataObjects.addElement(new TimeOnBattery(dss));
            dataObjects.addElement(new SiteWiringFault(dss));
            dataObjects.addElement(new BatteryDisconnected(dss));

        }

        // Bit 0x400 alone decides this object, so a mask of 0x2000 or 0x100 skips it, while 0x400
        // adds it after the common state objects.
        if (0 != (upsFeatures & 0x400))
        {
            //Only flexible USB products have the internal faults state data object
            dataObjects.addElement(new UPSInternalFaultStatus(dss));
        }

        // Bit 0x8000 adds the bypass reason state last; a mask of 0x8400 gets both this and the
        // internal fault object, in that order.
        if (0 != (upsFeatures & 0x8000))
        {
            //All internal coupling USB products have the bypass state data object
            dataObjects.addElement(new BypassReasonState(dss));
        }
    }

    //--------------------------------------------------------------
    /**
     * This creates the UPS's transient device data objects based on the features mask.
     *
     * @param upsFeatures the UPS features
     * @param dataObjects the result
     * @param dss the UPS datasource
     */
    private void createUPSDeviceDataObjects(int upsFeatures, Vector dataObjects, IPowerSourceDataSource dss)
    {
        //all products supported by USB have the full set of device data objects so everything
        //will be defined here.
        if (0 != (upsFeatures & 0xa500))
        {
            // Most base device objects read only through the translator. Some also take the
            // datasource, and a few, such as PerformSelfTest, PutToSleep, RuntimeCalibration,
            // ShutdownUPSOnBattery, StatusRegister, TurnOff and PowerConditioning, are built from
            // the datasource alone.
            dataObjects.addElement(new AbnormalConditionRegister(theDeviceTranslator));
            dataObjects.addElement(new ACPresent(theDeviceTranslator));
            dataObjects.addElement(new BatteryCapacity(theDeviceTranslator, dss));
            dataObjects.addElement(new BatteryDate(theDeviceTranslator));
            dataObjects.addElement(new BatteryNeedsReplacing(theDeviceTranslator));
            dataObjects.addElement(new BatteryPresent(theDeviceTranslator));
            dataObjects.addElement(new BatteryVoltage(theDeviceTranslator, dss));
            dataObjects.addElement(new Charging(theDeviceTranslator));
            dataObjects.addElement(new CommunicationsLost(theDeviceTranslator));
            dataObjects.addElement(new CompositeAudibleAlarm(theDeviceTranslator));
            dataObjects.addElement(new DelayBeforeReboot(theDeviceTranslator, dss));
            // The datasource is cast to IndependentPowerSource here and again for ExtendedSleep,
            // so dss must be such an instance. Otherwise a ClassCastException propagates out of
            // createTransientDataObjects, and the partly filled Vector is never returned.
            dataObjects.addElement(new DelayBeforeShutdown(theDeviceTranslator, (IndependentPowerSource) dss));
            dataObjects.addElement(new DelayBeforeStartup(theDeviceTranslator));
            dataObjects.addElement(new DeviceName(theDeviceTranslator));
            dataObjects.addElement(new Discharging(theDeviceTranslator));
            dataObjects.addElement(new ExtendedSleep(theDeviceTranslator, (IndependentPowerSource) dss));
            dataObjects.addElement(new FirmwareRevision(theDeviceTranslator));
            dataObjects.addElement(new InputLineFailCause(theDeviceTranslator));
            dataObjects.addElement(new InputLineVoltage(theDeviceTranslator));
            dataObjects.addElement(new InternalBatteryTemp(theDeviceTranslator, dss));
            dataObjects.addElement(new LightsTest(theDeviceTranslator));
            dataObjects.addElement(new ManufactureDate(theDeviceTranslator));
            dataObjects.addElement(new Manufacturer(theDeviceTranslator));
            dataObjects.addElement(new MaximumLineVoltage(theDeviceTranslator));
            dataObjects.addElement(new MinimumLineVoltage(theDeviceTranslator));
            dataObjects.addElement(new MinimumReturnCapacity(theDeviceTranslator));
            dataObjects.addElement(new Model(theDeviceTranslator));
            dataObjects.addElement(new OutputFrequency(theDeviceTranslator));
            dataObjects.addElement(new OutputLoad(theDeviceTranslator));
            dataObjects.addElement(new OutputVoltage(theDeviceTranslator));
            dataObjects.addElement(new OutputVoltageSelection(theDeviceTranslator));
            dataObjects.addElement(new Overload(theDeviceTranslator));
            dataObjects.addElement(new PerformSelfTest(dss));
            dataObjects.addElement(new PutToSleep(dss));
            dataObjects.addElement(new RemainingTimeLimitExpired(theDeviceTranslator));
            dataObjects.addElement(new RuntimeCalibration(dss));
            dataObjects.addElement(new RuntimeRemaining(theDeviceTranslator, dss));
            dataObjects.addElement(new SelfTestDiagnosticSchedule(theDeviceTranslator));
            dataObjects.addElement(new SerialNumber(theDeviceTranslator));
            dataObjects.addElement(new ShutdownDelay(theDeviceTranslator));
            dataObjects.addElement(new ShutdownUPSOnBattery(dss));
            dataObjects.addElement(new StatusRegister(dss));
            dataObjects.addElement(new Test(theDeviceTranslator, dss));
            dataObjects.addElement(new TurnOff(dss));
            dataObjects.addElement(new TurnOnDelay(theDeviceTranslator));
            dataObjects.addElement(new PowerConditioning(dss));
        }
           
        //only configurable voltage UPSs have the sensitivity data object
        if (0 != (upsFeatures & 0x2500))
        {
            // 0x2500 is 0x2000 | 0x400 | 0x100, which leaves out 0x8000: a mask of exactly 0x8000
            // gets no sensitivity or transfer voltage objects, while 0x100 gets all three.
            dataObjects.addElement(new Sensitivity(theDeviceTranslator));
        }

        //only configurable voltage UPSs have the transfer voltage data objects
        if (0 != (upsFeatures & 0x2500))
        {
            // Same 0x2500 test as the sensitivity block, kept as its own check; the high transfer
            // voltage is appended before the low one.
            dataObjects.addElement(new HighTransferVoltage(theDeviceTranslator));
            dataObjects.addElement(new LowTransferVoltage(theDeviceTranslator));
            
        }
        
        // 0x2400 covers bits 0x2000 and 0x400 but not 0x100, so a mask of 0x100 gets the transfer
        // voltages above but nothing from this block.
        if (0 != (upsFeatures & 0x2400))
        {
            // use the percentage load power object if the device reports it,
            // otherwise fall back to the load power object
            dataObjects.addElement(new LoadCurrent(theDeviceTranslator));
            // Exactly one of the two load power objects is added here, and the choice comes from a
            // live probe of the device rather than from the mask.
            try
            {
                // The candidate is built first so that its own read can serve as the test; if the
                // read succeeds, this same instance is added and no second one is created.
                LoadPowerInPercent lpctemp = new LoadPowerInPercent(theDeviceTranslator);
                
                // getNonCachedData requests fresh data under LoadPower.kOid, which comes from the
                // imported battery LoadPower class; a result without error means the device
                // supplies the value. The fallback uses the full package name because the simple
                // name LoadPower already refers to that imported class.
                if(!lpctemp.getNonCachedData(LoadPower.kOid).hasError())
                    dataObjects.addElement( lpctemp );
                else
                    dataObjects.addElement(new com.meldevo.m11.components.USBPowerSource.DataObjects.device.LoadPower(theDeviceTranslator));
            }
            catch(Exception e)
            {
                // Any exception from building or querying the percentage object takes the same
                // fallback, so this block adds one load power object and does not let the probe's
                // failure escape.
                dataObjects.addElement(new com.meldevo.m11.components.USBPowerSource.DataObjects.device.LoadPower(theDeviceTranslator));
            }
            
            
        }
        
        // internal coupling products
        if (0 != (upsFeatures & 0x8000))
        {
            // Masks with bit 0x8000 get LoadPowerInPercent without the probe above. The bit tests
            // are independent, so a mask with 0x8000 plus 0x2000 or 0x400 reaches both blocks and
            // gets LoadCurrent from each.
            dataObjects.addElement(new LoadCurrent(theDeviceTranslator));
            dataObjects.addElement(new LoadPowerInPercent(theDeviceTranslator));
        }

        //only flexible product have the bypass data object
        if (0 != (upsFeatures & 0x400))
        {
            // Bypass depends on 0x400 only; bit 0x8000 brings the separate bypass objects below
            // instead, and a mask with both bits gets all of them.
            dataObjects.addElement(new Bypass(theDeviceTranslator));
        }
        
        if(0 != (upsFeatures & 0x8000))
        {
            dataObjects.addElement(new BypassByCommand(theDeviceTranslator));
            // The two bypass transfer objects also receive the datasource, unlike the other bypass
            // objects, which read through the translator alone.
            dataObjects.addElement(new BypassHighVoltageTransfer(theDeviceTranslator, dss));
            dataObjects.addElement(new BypassLowVoltageTransfer(theDeviceTranslator, dss));
            dataObjects.addElement(new BypassInternalFault(theDeviceTranslator));
            dataObjects.addElement(new BypassInverterCommand(theDeviceTranslator));
            dataObjects.addElement(new BypassOutputFrequency(theDeviceTranslator));
        }
        
        // Bit 0x80 lies outside 0xa500 and is tested on its own: a mask of exactly 0x80 passes the
        // zero check in createTransientDataObjects but yields a list holding only this one object.
        if (0 != (upsFeatures & 0x80))
        {
            //only external battery-capable products have the number of battery
            //packs configurable device data object
            dataObjects.addElement(new NumberOfBatteryPacksConfigurable(theDeviceTranslator));
        }
    }
    
    //--------------------------------------------------------------
    /**
     * Creates the transient data objects for this datasource based
     * on the presence of an attached environment monitor.
     *
     * @param dss The datasource
     * @param envId identifies the environment monitor, null if none is attached
     * @return A vector of transient data objects
     */
    public Vector createEnvironmentDataObjects(IPowerSourceDataSource dss, String envId)
    {
        
        // As with the UPS transients, logging happens only under the development flag.
        if (M11Debug.Development)
        {
            M11Debug.log("USBPowerSource DOC creating transients for " + envId);
        }
        
        Vector result = new Vector();
        
        // A null envId means no monitor is attached, and an empty Vector is returned; any non-null
        // id builds the full set of 26 objects (16 configuration, 6 state, 4 device).
        if (envId != null)
        {
            // Apart from the log line, the id serves only as the null test, so the set of objects
            // does not vary with the monitor. Objects are appended as configuration, then state,
            // then device.
            createAccConfigDataObjects(result);
            createAccStateDataObjects(dss, result);
            createAccDeviceDataObjects(result);
        }
        return result;
    }

    //--------------------------------------------------------------
    /**
     * This creates Access Card's transient configuration data objects
     *
     * @param dataObjects the result
     */
    private void createAccConfigDataObjects(Vector dataObjects)
    {
        // The sixteen configuration objects cover four contacts and two probes, all built from the
        // stored configuration manager: contact names and violation enables first, then the
        // humidity and temperature thresholds for each probe.
        dataObjects.addElement(new ContactName1(theConfiguration));
        dataObjects.addElement(new ContactName2(theConfiguration));
        dataObjects.addElement(new ContactName3(theConfiguration));
        dataObjects.addElement(new ContactName4(theConfiguration));
        dataObjects.addElement(new ContactViolationEnable1(theConfiguration));
        dataObjects.addElement(new ContactViolationEnable2(theConfiguration));
        dataObjects.addElement(new ContactViolationEnable3(theConfiguration));
        dataObjects.addElement(new ContactViolationEnable4(theConfiguration));
        dataObjects.addElement(new HiHumidityThresholdProbe1(theConfiguration));
        dataObjects.addElement(new HiHumidityThresholdProbe2(theConfiguration));
        dataObjects.addElement(new LowHumidityThresholdProbe1(theConfiguration));
        dataObjects.addElement(new LowHumidityThresholdProbe2(theConfiguration));
        dataObjects.addElement(new HiTempThresholdProbe1(theConfiguration));
        dataObjects.addElement(new HiTempThresholdProbe2(theConfiguration));
        dataObjects.addElement(new LowTempThresholdProbe1(theConfiguration));
        dataObjects.addElement(new LowTempThresholdProbe2(theConfiguration));
    }
    
    //--------------------------------------------------------------
    /**
     * This creates Access Card's transient state data objects
     *
     * @param dss the UPS datasource
     * @param dataObjects the result
     */
    private void createAccStateDataObjects(IPowerSourceDataSource dss, Vector dataObjects)
    {
        // All six state objects are built from the datasource passed in, not from any field of
        // this class.
        dataObjects.addElement(new ContactFaults(dss));
        dataObjects.addElement(new HumidityProbe1State(dss));
        dataObjects.addElement(new HumidityProbe2State(dss));
        dataObjects.addElement(new TempProbe1State(dss));
        dataObjects.addElement(new TempProbe2State(dss));
        dataObjects.addElement(new EnvironmentCommunication(dss));
    }
        
    //--------------------------------------------------------------
    /**
     * This creates Access Card's transient device data objects
     *
     * @param dataObjects the result
     */
    private void createAccDeviceDataObjects(Vector dataObjects)
    {
        // The four device objects read through the stored translator, so the translator must be
        // usable before a monitor id is reported.
        dataObjects.addElement(new EnvFWRev(theDeviceTranslator));
        dataObjects.addElement(new ContactPositions(theDeviceTranslator));
        dataObjects.addElement(new EnvironmentHumidity(theDeviceTranslator));
        dataObjects.addElement(new EnvironmentTemp(theDeviceTranslator));
    }
    
    //--------------------------------------------------------------
    // Variables
    //--------------------------------------------------------------

    // The device translator
    private IDeviceTranslator theDeviceTranslator;
    
    // The configuration manager
    private IConfiguration theConfiguration;

    // The select persistent data objects
    private Object theDeviceURL;
    /**
     * The persistent-object fields, including theDeviceURL above, start null and are filled by the
     * first createPersistentDataObjects call, then never reassigned; they are typed as Object
     * because this class only stores them and hands them out.
     */
    private Object theContactPerson;
    private Object theContactLocation;
    /**
     * Holds the CommState bound to the datasource from the first createPersistentDataObjects call.
     */
    private Object theCommState;
    private Object theNotes;
    private Object theConnectedDevices;

}
