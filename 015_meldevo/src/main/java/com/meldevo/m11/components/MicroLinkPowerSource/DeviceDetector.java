/*
 * Turns a detection callback into loading data objects into a power source. The translator and
 * data-object creator come from the constructor or the setters, and start stores the power source
 * and its data source. deviceDetected needs both steps done first: it asks the creator for a fresh
 * set of transient objects, adds them to the power source and then tells the power source a device
 * was detected. stop and deviceCommsLost do nothing, and neither callback uses its model or
 * firmware argument.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

public class DeviceDetector 
    implements IDeviceDetector
{
    private IDeviceTranslator         theDeviceTranslator;       
    private IDataObjectCreator        theDataObjectCreator;      
    private IPowerSourceDataSource       thePowerSourceDS;          
    private IIndependentPowerSource theIPowerSource;

    public DeviceDetector() {}

    public DeviceDetector(IDeviceTranslator theDeviceTranslator, IDataObjectCreator theDataObjectCreator)
    {
        setDeviceTranslator(theDeviceTranslator);
        setDataObjectCreator(theDataObjectCreator);
    }

    public void setDataObjectCreator(IDataObjectCreator theDataObjectCreator)
    {
        this.theDataObjectCreator = theDataObjectCreator;
    }

    public void setDeviceTranslator(
        IDeviceTranslator theDeviceTranslator
    )
    {
        this.theDeviceTranslator = theDeviceTranslator;
    }

    /**
     * start 
     * @param theIPowerSource IIndependentPowerSource
     * @param thePowerSourceDS IPowerSourceDataSource
     */
    public void start(
        IIndependentPowerSource theIPowerSource, 
        IPowerSourceDataSource thePowerSourceDS
    )
    {
        // Until start runs, theIPowerSource is null and detections are only logged.
        this.theIPowerSource = theIPowerSource;
        this.thePowerSourceDS = thePowerSourceDS;
    }

     /**
     * stop
     */
    public void stop()
    {
    }

    public void deviceDetected(String model, String firmware)
    {
        if (OEMDebug.OEM) 
            OEMDebug.log("Device detected");

        if (M11Debug.Development)
            M11Debug.log("Device detected");

        // theDataObjectCreator is not null-checked, so once a power source is present the creator
        // must already be set.
        if (null != theIPowerSource)
        {  
            // Objects are added before the power source is notified, so they are in place when it
            // learns a device is present.
            theIPowerSource.addDataObjects(
                theDataObjectCreator.createTransientDataObjects(thePowerSourceDS));

            theIPowerSource.deviceDetected();
        }
        else
        {
            if (M11Debug.Critical) 
                M11Debug.log("PowerSource is null");
        }
            
    }

    public void deviceCommsLost(String model, String firmware)
    {
     
    }
}
