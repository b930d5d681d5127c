/*
 * Builds the data objects a power source publishes, in three groups: a fixed set of persistent
 * objects kept in fields and handed back on every call, a fresh set of transient objects per call,
 * and an empty environment set. Configuration-backed objects read from the IConfiguration given at
 * construction, device objects talk through the IDeviceTranslator, and state objects wrap the data
 * source passed to each call. Which transient objects appear depends on two runtime checks: a
 * bypass capability looked up in the DataModelRegistry, and a Lynx DSP query to the translator. A
 * third check probes the device to choose between two load-power objects.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.CalibrationDate;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.CalibrationResult;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.ConnectedDevices;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.ContactLocation;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.ContactPerson;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.DeviceURL;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.HiInternalTempThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.InternalTempWarningThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.LowRuntimeThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.Notes;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.OutletGroupsConfigured;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.OutputLoadThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.SelfTestDate;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.SelfTestResult;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config.TimeOnBatteryThreshold;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ACPresent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.AbnormalConditionRegister;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryCapacity;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryDate;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryNeedsReplacing;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryPresent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BatteryVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassHighVoltageTransfer;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassInternalFault;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassInverterCommand;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassLowVoltageTransfer;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassOutputFrequency;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.BypassStatusRegister;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.CompositeAudibleAlarm;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.DeviceName;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Discharging;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.EnergyUsage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ExtendedSleep;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.FirmwareRevision;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.HighEfficiency;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.HighTransferVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.InputLineFailCause;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.InputLineVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.InternalBatteryTemp;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LightsTest;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LoadCurrent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LoadPowerInPercent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LowBatteryRuntime;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LowTransferVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ManufactureDate;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Manufacturer;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.MicrolinkDOMQuery;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.MinimumReturnCapacity;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Model;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.NumberOfBatteryPacksConfigurable;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputFrequency;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputLineMaxLoad;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputLoad;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputVoltage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputVoltageSelection;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Overload;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.PowerConditioning;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.PowerSouceName;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.PutToSleep;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.RemainingTimeLimitExpired;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.RuntimeCalibration;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.RuntimeRemaining;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.SelfTest;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.SelfTestDiagnosticSchedule;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Sensitivity;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.SerialNumber;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ShutdownDelay;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ShutdownOutlets;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.ShutdownUPSOnBattery;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.StatusRegister;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.TurnOff;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.TurnOnDelay;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.BatteryDisconnected;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.BypassReasonState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.CalibrationState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.CommState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.CompositeDeviceState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.DeviceState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.InternalTemp;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.LowRuntimeState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.OutputLoadState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.SelfTestState;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.SiteWiringFault;
import com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state.TimeOnBattery;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.battery.LoadPower;

import java.util.Vector;

/**
* The DataObject creator is used to create all the persistent and transient
* DataObjects for the upsOnLynx.
*
* - This class maintains a reference to the persistent dataobjects so that the
* the same ones are always returned.
*
* - All other DataObjects are created anew and returned in a new Vector
* on each call.
*/
public class DataObjectCreator implements IDataObjectCreator
{
    /**
     * Passed to every device data object and asked whether the unit is a Lynx DSP. It is never
     * null-checked here, so it must be set before transient objects are created.
     */
    private IDeviceTranslator                 theDeviceTranslator;
    /**
     * Source for every config data object and for every persistent object except CommState.
     */
    private IConfiguration              theConfiguration;

     // Do not create transient dataobjects for these guys
    private IDataObject theDeviceURL,
       theContactPerson,
       theContactLocation,
       theCommState,
       theNotes,
       theConnectedDevices;

    /**
     * Capabilities model cached after the first lookup that finds one; while no model is
     * registered it stays null and is looked up again on the next check.
     */
    IUPSCapabilities ups_capabilities = null;

    /**
     * Only stores the two collaborators; no data object is built until one of the create methods
     * runs.
     */
    public DataObjectCreator(IConfiguration theConfiguration,
        IDeviceTranslator theDeviceTranslator)
    {
        this.theConfiguration = theConfiguration;
        this.theDeviceTranslator = theDeviceTranslator;
    }

    /**
     * Each persistent object is created once, on the first call, and the same instances go into a
     * new Vector on every call. CommState is bound to the data source of that first call, so a
     * later call with a different source still gets the CommState tied to the original one.
     */
    public Vector<IDataObject> createPersistentDataObjects(IPowerSourceDataSource theDataSource)
    {
        Vector<IDataObject> theDataObjects = new Vector<IDataObject>();

        // A field is filled only while still null, so repeated calls never replace an instance
        // already handed out.
        if (null == theDeviceURL)
            theDeviceURL = new DeviceURL(theConfiguration);

        if (null == theContactPerson)
            theContactPerson = new ContactPerson(theConfiguration);

        if (null == theContactLocation)
            theContactLocation = new ContactLocation(theConfiguration);

        // CommState is the only persistent object built from the data source rather than from the
        // configuration.
        if (null == theCommState)
            theCommState = new CommState(theDataSource);

        if (null == theNotes)
            theNotes = new Notes(theConfiguration);

        if (null == theConnectedDevices)
            theConnectedDevices = new ConnectedDevices(theConfiguration);

        // Fixed order: CommState, then URL, contact person, contact location, notes and connected
        // devices, so callers get the six objects in the same positions each time.
        theDataObjects.addElement(theCommState);
        theDataObjects.addElement(theDeviceURL);
        theDataObjects.addElement(theContactPerson);
        theDataObjects.addElement(theContactLocation);
        theDataObjects.addElement(theNotes);
        theDataObjects.addElement(theConnectedDevices);

        return theDataObjects;
    }

    /**
     * Unlike the persistent set, every call builds new instances, so two calls return distinct
     * objects.
     */
    public Vector<IDataObject> createTransientDataObjects(IPowerSourceDataSource theDataSource)
    {
        if (M11Debug.Development)
            M11Debug.log("MicroLinkPowerSource DOC creating transients");

        // All the DataObjects are placed in this Vector and returned.
        Vector<IDataObject> theDataObjects = new Vector<IDataObject>();

        // The result holds config objects first, then state objects, then device objects, because
        // each helper appends to the same Vector in this order.
        createUPSConfigDataObjects(theDataObjects);
        createUPSStateDataObjects(theDataObjects, theDataSource);
        createUPSDeviceDataObjects(theDataObjects, theDataSource);

        return theDataObjects;
    }

    /**
     * Ten objects, each built only from theConfiguration; none depends on the data source or on a
     * device query.
     */
    private void createUPSConfigDataObjects(Vector<IDataObject> theDataObjects)
    {
        theDataObjects.addElement(new CalibrationDate(theConfiguration));

        theDataObjects.addElement(new CalibrationResult(theConfiguration));

        theDataObjects.addElement(new HiInternalTempThreshold(theConfiguration));

        theDataObjects.addElement(
            new InternalTempWarningThreshold(theConfiguration));

        theDataObjects.addElement(new LowRuntimeThreshold(theConfiguration));

        theDataObjects.addElement(new OutputLoadThreshold(theConfiguration));

        theDataObjects.addElement(new SelfTestDate(theConfiguration));

        theDataObjects.addElement(new SelfTestResult(theConfiguration));

        theDataObjects.addElement(new TimeOnBatteryThreshold(theConfiguration));

        theDataObjects.addElement(new OutletGroupsConfigured(theConfiguration));
    }

    /**
     * Ten state objects are always added, each wrapping theDataSource; BypassReasonState becomes
     * the eleventh only when the capabilities model reports bypass support.
     */
    private void createUPSStateDataObjects(Vector<IDataObject> theDataObjects, IPowerSourceDataSource theDataSource)
    {
        theDataObjects.addElement(new CalibrationState(theDataSource));

        theDataObjects.addElement(new DeviceState(theDataSource));
        
        theDataObjects.addElement(new CompositeDeviceState(theDataSource));

        theDataObjects.addElement(new InternalTemp(theDataSource));

        theDataObjects.addElement(new LowRuntimeState(theDataSource));

        theDataObjects.addElement(new OutputLoadState(theDataSource));

        theDataObjects.addElement(new SelfTestState(theDataSource));

        theDataObjects.addElement(new TimeOnBattery(theDataSource));

        theDataObjects.addElement(new SiteWiringFault(theDataSource));

        theDataObjects.addElement(new BatteryDisconnected(theDataSource));

        // A missing capabilities model counts as no bypass, so BypassReasonState is skipped rather
        // than causing a failure.
        if (isBypassSupported()) // Bypass
            theDataObjects.addElement(new BypassReasonState(
                                theDataSource)); 
    }

    /**
     * Most device objects are built from theDeviceTranslator alone and some also take
     * theDataSource. Several constructors need theDataSource to be an IndependentPowerSource, so
     * any other IPowerSourceDataSource makes the cast throw ClassCastException before the Vector
     * is returned.
     */
    private void createUPSDeviceDataObjects(Vector<IDataObject> theDataObjects, IPowerSourceDataSource theDataSource)
    {
        theDataObjects.addElement(
            new AbnormalConditionRegister(theDeviceTranslator));

        theDataObjects.addElement(new ACPresent(theDeviceTranslator));

        theDataObjects.addElement(new BatteryCapacity(theDeviceTranslator, theDataSource));

        theDataObjects.addElement(new BatteryDate(theDeviceTranslator));

        theDataObjects.addElement(new BatteryNeedsReplacing(theDeviceTranslator));

        theDataObjects.addElement(new BatteryPresent(theDeviceTranslator));

        theDataObjects.addElement(new BatteryVoltage(theDeviceTranslator, theDataSource));

        theDataObjects.addElement(new CompositeAudibleAlarm(theDeviceTranslator));

        theDataObjects.addElement(new DeviceName(theDeviceTranslator));

        theDataObjects.addElement(new Discharging(theDeviceTranslator));

        // First of four casts (ExtendedSleep, PutToSleep, ShutdownDelay, TurnOff) that require the
        // concrete IndependentPowerSource type.
        theDataObjects.addElement(
            new ExtendedSleep(theDeviceTranslator, (IndependentPowerSource)theDataSource));

        theDataObjects.addElement(
            new FirmwareRevision(theDeviceTranslator));

        theDataObjects.addElement(
            new InputLineFailCause(theDeviceTranslator));

        theDataObjects.addElement(
            new InputLineVoltage(theDeviceTranslator));

        theDataObjects.addElement(
            new InternalBatteryTemp(theDeviceTranslator, theDataSource));

        theDataObjects.addElement(new LightsTest(theDeviceTranslator));

        theDataObjects.addElement(
            new LowBatteryRuntime(theDeviceTranslator));

        theDataObjects.addElement(
            new ManufactureDate(theDeviceTranslator));

        theDataObjects.addElement(
            new Manufacturer(theDeviceTranslator));

        theDataObjects.addElement(
            new MinimumReturnCapacity(theDeviceTranslator));

        theDataObjects.addElement(
            new Model(theDeviceTranslator));

        theDataObjects.addElement(
            new OutputFrequency(theDeviceTranslator));

        theDataObjects.addElement(
            new OutputLoad(theDeviceTranslator));

        theDataObjects.addElement(
            new OutputVoltage(theDeviceTranslator));

        theDataObjects.addElement(
            new OutputVoltageSelection(theDeviceTranslator));

        theDataObjects.addElement(
            new Overload(theDeviceTranslator));

        theDataObjects.addElement(
            new PutToSleep(theDeviceTranslator, (IndependentPowerSource)theDataSource));

        // RemainingTimeLimitExpired, RuntimeCalibration, RuntimeRemaining, ShutdownUPSOnBattery
        // and StatusRegister take the data source through its interface, with no cast.
        theDataObjects.addElement(
            new RemainingTimeLimitExpired(theDeviceTranslator, theDataSource));

        theDataObjects.addElement(
            new RuntimeCalibration(theDeviceTranslator, theDataSource));

        theDataObjects.addElement(
            new RuntimeRemaining(theDeviceTranslator, theDataSource));

        theDataObjects.addElement(
            new SelfTest(theDeviceTranslator));

        theDataObjects.addElement(
            new SelfTestDiagnosticSchedule(theDeviceTranslator));

        theDataObjects.addElement(
            new SerialNumber(theDeviceTranslator));

        theDataObjects.addElement(
            new ShutdownDelay(theDeviceTranslator, (IndependentPowerSource)theDataSource));

        theDataObjects.addElement(
            new ShutdownUPSOnBattery(theDeviceTranslator, theDataSource));

        theDataObjects.addElement(
            new StatusRegister(theDeviceTranslator, theDataSource));

        theDataObjects.addElement(
            new HighEfficiency(theDeviceTranslator));

        theDataObjects.addElement(
            new TurnOff(theDeviceTranslator, (IndependentPowerSource)theDataSource)); 

        theDataObjects.addElement(
            new TurnOnDelay(theDeviceTranslator));

        theDataObjects.addElement(
            new PowerConditioning(theDeviceTranslator));

        theDataObjects.addElement(
            new LoadCurrent(theDeviceTranslator));

        theDataObjects.addElement(
            new EnergyUsage(theDeviceTranslator));

        theDataObjects.addElement(
            new OutputLineMaxLoad(theDeviceTranslator));

        // Try load power in percentage first.
        try
        {
           // Probes the device while the list is being built: the percentage object is kept only
           // if a non-cached read of the LoadPower.kOid key succeeds. LoadPower here is the
           // imported battery class that supplies the key, while the fallback is the
           // device-package LoadPower, written out in full to avoid the name clash. Exactly one of
           // the two ends up in the Vector.
           LoadPowerInPercent lp = new LoadPowerInPercent(theDeviceTranslator);

           // An error result means the unit did not answer this read, so the other load-power
           // object is used instead.
           if(lp.getNonCachedData(LoadPower.kOid).hasError())
           {
              theDataObjects.addElement(new com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LoadPower(theDeviceTranslator)); 
           }
           else
           {
              theDataObjects.addElement( lp );
           }
        }
        catch (Exception e)
        {
            // Any exception from the constructor or the read, including a null result dereferenced
            // by hasError, leads to the same fallback as an error result.
            theDataObjects.addElement(new com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.LoadPower(theDeviceTranslator)); 
        }

        theDataObjects.addElement(
            new PowerSouceName(theDeviceTranslator));

        // Second bypass check, which reuses the cached capabilities model. It is separate from the
        // Lynx test below, so BypassStatusRegister and the Lynx bypass objects are chosen
        // independently.
        if (isBypassSupported()) // Bypass   
            theDataObjects.addElement(
                new BypassStatusRegister(theDeviceTranslator));  

        // Asks the device once per call. A communication failure reads as not Lynx, which selects
        // the else branch with the transfer voltage objects.
        if (isLynxDSP())
        {

            theDataObjects.addElement(
                new BypassHighVoltageTransfer(theDeviceTranslator, 
                theDataSource));
            
            theDataObjects.addElement(
                new BypassLowVoltageTransfer(theDeviceTranslator, 
                theDataSource));
            
            theDataObjects.addElement(
                new BypassInternalFault(theDeviceTranslator));
            
            theDataObjects.addElement(
                new BypassInverterCommand(theDeviceTranslator));
            
            theDataObjects.addElement(
                new BypassOutputFrequency(theDeviceTranslator));
   
            // Both branches add Sensitivity and NumberOfBatteryPacksConfigurable, but the flag
            // given to Sensitivity differs (false for Lynx, true otherwise), and the two are added
            // in reverse order between branches.
            theDataObjects.addElement(
                new Sensitivity(theDeviceTranslator, false));

            theDataObjects.addElement(
                new NumberOfBatteryPacksConfigurable(theDeviceTranslator));

        }
        else
        {
            theDataObjects.addElement(
                new NumberOfBatteryPacksConfigurable(theDeviceTranslator));

            theDataObjects.addElement(
                new Sensitivity(theDeviceTranslator, true));

            // Only non-Lynx units get HighTransferVoltage and LowTransferVoltage; Lynx units get
            // the bypass transfer objects instead.
            theDataObjects.addElement(
                new HighTransferVoltage(theDeviceTranslator));

            theDataObjects.addElement(
                new LowTransferVoltage(theDeviceTranslator));
        }

        // MicrolinkDOMQuery and ShutdownOutlets are appended last whatever the checks above
        // decided; ShutdownOutlets takes neither translator nor data source.
        theDataObjects.addElement(new MicrolinkDOMQuery(theDeviceTranslator, theDataSource));
         
        // Outlet Control   
        theDataObjects.addElement(new ShutdownOutlets());

    }

    /**
     * Returns a new empty Vector on each call and ignores theDataSource.
     */
    public Vector<IDataObject> createEnvironmentDataObjects(IPowerSourceDataSource theDataSource)
    {
        // The microlink doesn't currently support EnvironmentDO's
        return new Vector<IDataObject>(); 
    }

    /**
     * Returns false whenever the translator throws CommunicationException, so an unreachable
     * device is treated as non-Lynx, and the exception is logged only in development builds. Other
     * exceptions are not caught here and reach the caller.
     */
    private boolean isLynxDSP()
    {
        boolean isLynx = false;
        try
        {
            isLynx = theDeviceTranslator.isLynxDSP();
        }
        catch (CommunicationException e)
        {
            if (M11Debug.Development)
               M11Debug.log(e);
        }

        // isLynx keeps its false default when the query threw, so the logged value shows the
        // fallback in that case.
        if (M11Debug.Development)
            M11Debug.log("isLynx :" + isLynx);

         return isLynx;
    }  


    /**
     * Returns true only when an IUPSCapabilities model is registered and reports bypass support; a
     * missing model gives false.
     */
    private boolean isBypassSupported()
    {
        // Only a non-null lookup result is kept, so each check repeats the registry lookup until a
        // model has been registered.
        if (null == ups_capabilities)
            ups_capabilities = (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);

        return ((null != ups_capabilities) && (ups_capabilities.isBypassSupported()));
    }

 
}
