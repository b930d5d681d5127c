package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

import java.io.IOException;
import java.util.Vector;

/**
 * This interface represents a callback interface implemented by the
 * DevicePowerSource (or its delegate, the IndependentPowerSource (example:
 * power source for microlink protocol translators)).
 */
public interface IIndependentPowerSource
{
    /**
     * COMMAND!
     * Perform initialization to be done immediately after construction and
     * before any useful work can be done
     *
     * @post component is in UNCONFIGURED state
     *
     * @throws IOException Initialization error caused due to IO error; caller
     * may catch and retry
     */
    public void init()
            throws IOException;


    /**
     * COMMAND!
     * Reset power source with new device interfaces we will get data from
     *
     * @param deviceTranslator New device translator
     * @param dataObjectCreator Optional new data object creator (can be null)
     * @param deviceDetector Optional new device detector (can be null)
     *
     * @pre the new deviceTranslator is not null
     *
     * @throws IOException Communication operation error caused due to IO error;
     * caller may catch and retry
     */
    public void reset(IDeviceTranslator deviceTranslator,
            IDataObjectCreator dataObjectCreator,
            IDeviceDetector deviceDetector)
            throws IOException;


    /**
     * COMMAND!
     * Start device communication
     *
     * @pre component is in CONFIGURED state
     * @post component is in ACTIVE state
     */
    public void startCommunicating();


    /**
     * COMMAND!
     * Stop device communication
     *
     * @pre component is in ACTIVE state
     * @post component is in CONFIGURED state and all activity is suspended; all
     * processing due to completion of previous activity has been finished
     */
    public void stopCommunicating();


    /**
     * Suspend device communication
     *
     * @pre component is in ACTIVE state
     * @post component is in CONFIGURED state and all activity is suspended; all
     * processing due to completion of previous activity has been finished
     */
    public void suspendCommunicating();


    /**
     * Resume device communication
     *
     * @pre component is in CONFIGURED state
     * @post component is in ACTIVE state
     */
    public void resumeCommunicating();


    /**
     * Add event to PS event queue
     *
     * @param evt Input event
     *
     * @pre event is not null
     * @post event is added to the appropriate PS event queue
     */
    public void addEvent(Vector evt);


    /**
     * Send one event to PS event queue
     *
     * @param evt Input event to be sent
     *
     * @pre event is not null
     * @post event is added to the appropriate PS event queue
     */
    public void sendEvent(Event evt);


    /**
     * Execute a command in the event manager's thread
     *
     * @param cmd Input command
     *
     * @pre cmd is not null
     * @post command has been added to commands list for execution in ES thread
     */
    public void executeCommand(ICommand cmd);


    /**
     * Add data objects to PS
     *
     * @param dataObjects Input data objects
     *
     * @pre dataObjects is not null
     * @post dataObjects are added to dataObjects vector of the data source
     */
    public void addDataObjects(Vector dataObjects);


    /**
     * Called by data source to notify PS that a data change occured
     *
     * @param oid Object id of data that has been changed
     * @param value New value of data object (a note to PS that the true value
     * is the one kept in the data source cache)
     *
     * @pre value is not null; oid is not null
     */
    public void dataChangeNotify(ObjectId oid, Object value);


    /**
     * Event - called by the power source to notify us that device has been
     * restored
     */
    public void deviceDetected();


    /**
     * Event - called by the power source to notify us that device has been not
     * responding
     */
    public void deviceNotResponding();

}
