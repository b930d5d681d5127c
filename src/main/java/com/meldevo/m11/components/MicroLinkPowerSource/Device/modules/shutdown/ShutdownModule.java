/*
 * Serves delegated get and set requests for the power source's shutdown settings and controls, and
 * tracks whether the device can be reached. Gets read the turn-on, turn-off and stay-off delays
 * from the PCBE outlet group of the outlet system data model, but only while a device is marked
 * ready. Sets check the object id against the supported list, then the value's type, before
 * dispatch. Detection callbacks flip the ready flag and ask for an adapter refresh. The next
 * delegate call carries out that refresh, choosing a Lynx or Cadillac adapter unless one was
 * installed through setAdapter.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.IMicroLinkOutletSupport;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.CadillacAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.IAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.LynxAdapter;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.ds.powersource.configuration.ShutdownDelay;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;
import com.meldevo.m11.ds.powersource.configuration.TurnOnDelay;
import com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery;
import com.meldevo.m11.ds.powersource.control.Sleep;
import com.meldevo.m11.ds.powersource.control.TurnOff;
import com.meldevo.m11.ds.services.picard.ShutdownNow;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownModule implements IModule, IDetectCallback
{
    private static final Logger theLogger = LogManager.getLogger(ShutdownModule.class);
    
    /**
     * The OIDs are held as strings because delegated calls arrive with string ids and are matched
     * with equals and contains.
     */
    private static final String kTurnOnDelay = TurnOnDelay.kOid.toString();
    private static final String kShutdownDelay = ShutdownDelay.kOid.toString();
    private static final String kSleepTime = SleepTime.kOid.toString();
    private static final String kTurnOff = TurnOff.kOid.toString();
    private static final String kShutdownUPSOnBattery = ShutdownUPSOnBattery.kOid.toString();
    private static final String kSleep = Sleep.kOid.toString();

    /**
     * All six OIDs below are accepted by delegateSet, but delegateGetData answers only the three
     * delay settings and rejects the other three.
     */
    private Vector<String> theSupportedOids = new Vector<String>(4);
    
    private IAdapter theShutdownAdapter;
    private IMicroLinkSlave theMicroLinkSlave;
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentID;
    
    /**
     * Stays false until the first detection callback, so any get before that fails with
     * CommunicationException.
     */
    private boolean deviceReady = false;
    /**
     * Starts true so that the constructor's refreshAdapters call builds the first adapter; each
     * new detection sets it again.
     */
    private boolean refreshNeeded = true;
    /**
     * Once set by setAdapter, it stops refreshAdapters from replacing the installed adapter, even
     * after a new detection.
     */
    private boolean customAdapter = false;
    
    private IOutletSystem theOutletSystem;

    public ShutdownModule(IMicroLinkSlave _theMicroLinkSlave, IPermanentStorage _thePermanentStorage, ComponentID _theComponentID)
    {
        theMicroLinkSlave = _theMicroLinkSlave;
        thePermanentStorage = _thePermanentStorage;
        theComponentID = _theComponentID;
        
        theSupportedOids.add(kTurnOnDelay);
        theSupportedOids.add(kShutdownDelay);
        theSupportedOids.add(kSleepTime);
        theSupportedOids.add(kTurnOff);
        theSupportedOids.add(kShutdownUPSOnBattery);
        theSupportedOids.add(kSleep);
        // The data model is looked up once here, but its PCBE outlet group is fetched again on
        // every get.
        theOutletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
        
        // Must come after the fields above are assigned, since the adapter choice queries the
        // slave link and the new adapter receives storage and component id.
        refreshAdapters();
    }
    
	/**
	 * Replaces any adapter the constructor built and pins it for the module's lifetime; there is
	 * no way to return to automatic selection.
	 */
	public void setAdapter(IAdapter theAdapter) 
	{
		theShutdownAdapter = theAdapter;
		customAdapter = true;
	}
    
	/* *** ******************************************************************** *** */
	/* *** **********************Interface methods ***************************** *** */
	/* *** ******************************************************************** *** */
    public IUsageData delegateGetData(String oid) throws CommunicationException, InvalidObjectIdException
    {
    	/*
    	 * Refreshing on each delegate call lets the adapter follow a switch
    	 * between Cadillac and Lynx devices after a new detection.
    	 */
    	refreshAdapters();
    	
    	Object value = null;
    	IUsageData retVal;
		// The outlet group is fetched and cast before the readiness check, so this runs even when
		// the call then fails with CommunicationException.
		IMicroLinkOutletSupport theOutlet = (IMicroLinkOutletSupport) theOutletSystem.getPCBEOutletGroup();

		if ( deviceReady ) 
		{

			theLogger.debug("delegateGetData() called!  Reading from pcbe outlet");
	    	if(oid.equals(kTurnOnDelay))
	    	{
	    		retVal = theOutlet.getTurnOnDelay();
	    	}
	    	else if(oid.equals(kShutdownDelay))
	    	{
	    		// ShutdownDelay is answered with the outlet's turn-off delay.
	    		retVal = theOutlet.getTurnOffDelay();
	    	}
	    	else if(oid.equals(kSleepTime))
	    	{
	    		// SleepTime is answered with the outlet's stay-off delay.
	    		retVal = theOutlet.getStayOffDelay();
	    	}
	    	else
	    	{
	    		// Also reached for TurnOff, ShutdownUPSOnBattery and Sleep, which are supported
	    		// only for setting.
	    		throw new InvalidObjectIdException("Unsupported ObjectId delegated.");
	    	}
		}
		else
		{
			throw new CommunicationException("Cannot communicate with the device.");   
		}

		return retVal;
    }
    
    /**
     * Always throws; callers cannot get descriptors through this module.
     */
    public IUsageDescriptor delegateGetDescriptor(String oid) throws DelegationNotSupportedException
    {
        throw new DelegationNotSupportedException("The ShutdownModule does not support descriptor delegation.");
    }
    
    public void delegateSet(String oid, Object value) throws InvalidObjectIdException, InvalidValueException, MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException
    {
    	/*
    	 * Refreshing on each delegate call lets the adapter follow a switch
    	 * between Cadillac and Lynx devices after a new detection.
    	 */
    	refreshAdapters();

        // The object id is checked before the value, so an unknown id with a bad value reports
        // InvalidObjectIdException.
        if(theSupportedOids.contains(oid))
        {
    		// Null, non-negative Integer and Long values pass, as do ShutdownNow objects in the
    		// next branch; anything else, such as a String, is rejected.
    		if (isValidInteger(value) )
    		{
    			dispatch(oid, value);
    		}
    		else if (value instanceof ShutdownNow)
    		{
    			dispatch(oid, value);
    		}
    		else
    		{
    			throw new InvalidValueException("The supplied value is not acceptable.");
    		}
        }
        else
        {
            throw new InvalidObjectIdException("Unsupported ObjectId delegated.");
        }
    }
    
    /**
     * Returns the live field rather than a copy, so a caller that changes it also changes what
     * isSupported and delegateSet accept.
     */
    public Vector<String> getSupportedOids()
    {
        return theSupportedOids;
    }

    public boolean isSupported(String oid)
    {
        return theSupportedOids.contains(oid);
    }

    /* *** ******************************************************************** *** */
	/* *** **********************Private methods******************************* *** */
	/* *** ******************************************************************** *** */
	
    private void dispatch(String oid, Object value) throws InvalidObjectIdException, InvalidValueException, MicroLinkWriteException, CommunicationException, TimeoutException, DelegationNotSupportedException
    {
    // This method is deprecated
    theLogger.error("This method is deprecated");
    	    
    throw new InvalidObjectIdException("This method is deprecated");
    }
    
    /**
     * A Long is narrowed to int before the sign test, so 5L passes, while 2147483648L becomes
     * -2147483648 and is rejected; null counts as valid.
     */
    private boolean isValidInteger(Object value)
    {
    	if(value instanceof Long)
			return isValidInteger(Integer.valueOf(((Long)value).intValue()));
		else if(value instanceof Integer)
			if(((Integer) value).intValue() >= 0)
				return true;
			else
				return false;
		else if(value == null)
			return true;
		else
			return false;
	} 

    private int getInteger(Object value)
	{
		int result = 0;
		if(value instanceof Long)
			return getInteger(Integer.valueOf(((Long)value).intValue()));
		else if(value instanceof Integer)
			result = ((Integer) value).intValue();
			
		return result;
	} 
	
    /**
     * Does nothing unless a refresh was requested, so repeated delegate calls between detections
     * keep the same adapter.
     */
    private void refreshAdapters()
	{
		if ( refreshNeeded ) 
		{
			// User has never set a custom Adapter
			if ( !customAdapter ) 
			{
				try
				{
					// The slave's Lynx DSP check alone decides between the two adapter types.
					if(theMicroLinkSlave.isLynxDSP())
					{
						theShutdownAdapter = new LynxAdapter(theMicroLinkSlave, thePermanentStorage, theComponentID);
					}
					else
					{
						theShutdownAdapter = new CadillacAdapter(theMicroLinkSlave, thePermanentStorage, theComponentID);
					}
				}
				catch(Exception e )
				{
					// A failure leaves the previous adapter in place, which is null if it happens
					// during construction, and is logged only at debug level.
					theLogger.debug("Error while refreshing the adapters: " + e.getMessage() );    				
				}
			}
			// Cleared even after a failure, so the selection is not retried until the next
			// deviceDetected call.
			refreshNeeded = false;
		}
	}

    /**
     * The name, address and channel arguments are ignored; any detection marks the device ready
     * and schedules a new adapter choice.
     */
    public void deviceDetected(String deviceName, String deviceAddress, boolean dualChannel)
    {
    	deviceReady = true;
    	refreshNeeded = true;
    }


    /**
     * Leaves refreshNeeded untouched, so the current adapter survives a loss of communication
     * until the device is detected again.
     */
    public void deviceCommsLost(String deviceName, String deviceAddress )
    {
    	deviceReady = false;	
    }
}
