package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SimpleSignalingPowerSource;

import com.meldevo.components.MicrolinkMaster.IDeviceListener;
import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSCommunicator;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/** This is the Simple Signaling driver for UPSLinkAdapter. It implements all
 * exposed methods so that UPSLinkAdapter can use it. It uses two classes,
 * SimpleSignalingUPSCommunicator and SimpleSignalingUPSDetector. These are responsible
 * in maintaining the communication with the device. 
 *
 */
public class SimpleSignalingPowerSource implements IAdapterPowerSource
{
   /// Logger to print messages to the log
    private final static Logger theLogger = 
                            LogManager.getLogger(SimpleSignalingPowerSource.class);
    

    private final static String kSimpleSignaling = "SimpleSignaling";
    private static final String kComponentName = "SimpleSignalingPowerSource";
    

    public static final ComponentID kComponentID = new ComponentID(kComponentName);
    
    // handle the communication with the device and its detection
    private SimpleSignalingUPSCommunicator theUPSCommunicator;
    private SimpleSignalingUPSDetector theUPSDetector;
    
    // storage for the master (UPSLinkAdapter)
    private IDeviceListener theMaster = null;
    
    /// flag to denote if currently communicating with a device
    private boolean theIsCommunicatingFlag;
    private boolean theStoppedFlag;
    
    /**
     * A constructor to create new objects of the SimpleSignalingPowerSource class
     */
    public SimpleSignalingPowerSource()
    {
        theLogger.traceEntry();
        theLogger.debug("Creating SimpleSignalingUPSCommunicator and SimpleSignalingUPSDetector.");
        this.theUPSCommunicator = new SimpleSignalingUPSCommunicator();
        // The detector shares this communicator, so both must be replaced together if either is
        // recreated.
        theUPSDetector = new SimpleSignalingUPSDetector(theUPSCommunicator);
        theLogger.debug("Adding SimpleSignalingUPSCommunicator to the DataModelRegistry (so it can be used by NewShutdownHandler).");
        // Registers the communicator under IUPSCommunicator so NewShutdownHandler can reach it; a
        // recreated communicator must be registered again.
        DataModelRegistry.addDataModel(IUPSCommunicator.class, theUPSCommunicator);
        theLogger.traceExit();
    }

    /** This gives the name of the series file to use. The string should match the 
     * series_(name) file with the data in it.
     * @return A string representing the name of the series file to use.
     */
    @Override
    public String getSeries()
    {
        theLogger.traceEntry();
        theLogger.debug("Series File: " + kSimpleSignaling);
        return theLogger.traceExit(kSimpleSignaling);
    }
    /** This function starts communication. It creates the 
     * SimpleSignalingUPSCommunicator and SimpleSignalingUPSDetector objects
     * if they are missing and starts the detector.
     * @param the_Master the listener to notify when a device is detected
     */
    @Override
    public void startCommunicating(IDeviceListener the_Master)
    {
        theLogger.traceEntry("Parameters: {}", the_Master);

        // Stored before detection starts so deviceDetected can notify the master when the detector
        // calls back.
        theMaster = the_Master;
        theStoppedFlag = false;

        theLogger.debug("Starting device detection");

        // After stopCommunicating both fields are null, so a restart rebuilds and re-registers
        // them here.
        if (theUPSCommunicator == null)
        {
            theLogger.debug("SimpleSignalingUPSCommunicator is null. Creating new SimpleSignalingUPSCommunicator.");
            theUPSCommunicator = new SimpleSignalingUPSCommunicator();
            theLogger.debug("Adding SimpleSignalingUPSCommunicator to the DataModelRegistry (so it can be used by NewShutdownHandler).");
            DataModelRegistry.addDataModel(IUPSCommunicator.class, theUPSCommunicator);
        }
        if (theUPSDetector == null)
        {
            theLogger.debug("SimpleSignalingUPSDetector is null. Creating new SimpleSignalingUPSDetector.");
            theUPSDetector = new SimpleSignalingUPSDetector(theUPSCommunicator);
        }
        // Always true at this point, since the detector was created just above if missing.
        if (theUPSDetector != null)
        {
            theLogger.debug("Starting the SimpleSignalingUPSDetector.");
            theUPSDetector.start(this);
        }

        theLogger.traceExit();
    }
    
    /** This is the function called to tell the program that communication should 
     * end. It stops the SimpleSignalingUPSDetector and closes the device.
     */
    @Override
    public void stopCommunicating()
    {
        theLogger.traceEntry();
        // Makes stopping happen once per start; startCommunicating clears theStoppedFlag, so a
        // later start followed by stop will stop again.
        if (!theStoppedFlag)
        {
            theStoppedFlag = true;
            theLogger.info("Monitoring stopped");
            theLogger.debug("Stopping device detection");
            if (theUPSDetector != null)
            {
                // The detector is stopped before the device is closed so it does not probe a
                // closed communicator.
                theUPSDetector.stop();
                theUPSDetector = null;
            }
            theLogger.debug("Closing Device");
            if (theUPSCommunicator != null)
            {
                theUPSCommunicator.forceDeviceClosed();
                theUPSCommunicator = null;
            }
            
        }
        theLogger.traceExit();
    }
    /** This function is called when a device has been detected. This sets the
     * theIsCommunicatingFlag to denote the detection of a device and notifies
     * the master.
     * 
     */
    @Override
    public void deviceDetected()
    {
        theLogger.traceEntry();

        theLogger.info("Device detected.");
        // Set before notifying the master so the state is already "communicating" when the master
        // reacts.
        theIsCommunicatingFlag = true;       
        // Null when a device is detected before startCommunicating supplied a master.
        if (theMaster != null)
        {
            theMaster.deviceDetected();
        }

        theLogger.traceExit();
    }
    
    /** This function is called when there is trouble communicating with 
     * the UPS. It restarts the device detector.
     * 
     */
    @Override
    public void deviceNotResponding()
    {
        theLogger.traceEntry();
        
        theLogger.warn("Device not responding.");

        if (theIsCommunicatingFlag)
        {
            theIsCommunicatingFlag = false;
           
        }
        
        // The detector is null after stopCommunicating, so a late not-responding report only logs
        // an error.
        if (theUPSDetector != null)
        {
            //restart device detection
            theUPSDetector.start(this);                    
        }
        else
        {
            theLogger.error("No Device Detector!");
        }

        theLogger.traceExit();
    }
    
    /** Queries the device through the SimpleSignalingUPSCommunicator.
     * @param theQuery the query to ask the device
     * @return response  device returned the response
     * @throws DeviceClosedException if the device is closed
     * @throws DeviceLockException command is locked in this state
     * @throws InvalidValueException parsed Value was invalid
     * @throws InvalidObjectIdException ObjectID was not found
     * @throws CommunicationException encountered trouble querying the response.
     * 
     */
    @Override
    public IMicroLinkDataType queryDevice(String theQuery) throws DeviceClosedException,
                DeviceLockException, InvalidValueException, InvalidObjectIdException,
                CommunicationException
    {
        theLogger.traceEntry(theQuery);
        
        // No null check: calling this after stopCommunicating, before a restart, throws
        // NullPointerException.
        return theLogger.traceExit( theUPSCommunicator.queryDevice(theQuery) );
    }

    /** Writes to the device through the SimpleSignalingUPSCommunicator.
     * @param theQuery The object to be written to
     * @param data data contained in the object
     * @throws DeviceLockException command is locked in this state
     * @throws DeviceClosedException if the device is closed
     * @throws InvalidValueException parsed Value was invalid
     * @throws InvalidObjectIdException ObjectID was not found
     * @throws CommunicationException encountered trouble querying the response.
     * 
     */
    @Override
    public void writeToDevice(String theQuery, char[] data)
            throws DeviceLockException, DeviceClosedException,
             InvalidValueException, InvalidObjectIdException,
             CommunicationException
    {
        theLogger.traceEntry(theQuery, data);
        // Same precondition as queryDevice: the communicator must exist, so startCommunicating
        // must have been called after any stop.
        theUPSCommunicator.writeToDevice(theQuery, data);
        theLogger.traceExit();
    }

    /** Simple Signaling does not support range queries.
     * @param theInfoQuery The query associated with the object
     * @return always null
     */
    @Override
    public Integer[] queryRange(String theInfoQuery) 
    {
        theLogger.traceEntry(theInfoQuery);
        theLogger.debug("Simple Signaling does not support queryRange(), returning: null");
        // The "{}" format makes the trace log show null explicitly while still returning null.
        return(theLogger.traceExit("{}", null));
    }

    @Override
    public void terminate()
    {

    }

    @Override
    public ArrayList<String> getTranslatorsOverridingSeriesFile()
    {
        // A new empty list on each call, so no translator overrides the series file and callers
        // may modify the result freely.
        return new ArrayList<String>();
    }

    @Override
    public void updateSupportedCommands()
    {

    }
}
