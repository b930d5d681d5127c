package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

/**
 * StateMonitor Interface
 */
public interface IStateMonitor {

    /**
     * DataChange is reported USe the ID and Name parameter for identifying the
     * exact name
     */
    public void dataChangeNotify(ObjectId inID, Object newData);

    /**
     * insert every Class which is an instance of the DataChangeNotifier
     * interface to notifiy
     * 
     * @param inDataObjectReference
     *            insert a class that implements the
     *            IStateDataObject interface
     */
    public void insert(IStateDataObject inDataObjectReference);

    /**
     * reset StateMonitor to default values
     */
    public void reset();

    /**
     * start up (thread is started) no parameters for starting up
     */
    public void start();

    /**
     * stop threads no reset this system to factory defaults (by calling reset)
     * 
     */
    public void stop();

    /**
     * If the system throws a push event it goes kind of a layer higher and
     * therefore the component which builds up the threads for this state
     * monitor hast to allow this
     * 
     * @param inEvent -
     *            the event to be thrown
     */
    public void throwEvent(final Event inEvent);

    // **ACCESS THE INFORMATION**
    public boolean isShutdownInProgressState();

    /**
     * Marks that a shutdown is in progress; read back through isShutdownInProgressState.
     */
    public void setShutdownInProgressState(boolean inShutdownInProgress);

    /**
     * True once an operating system shutdown has been started.
     */
    public boolean isOsShutdownStartedState();

    /**
     * Records whether an operating system shutdown has started; the getter above returns this
     * flag.
     */
    public void setOsShutdownStartedState(boolean inOSShutdownStarted);

    /**
     * True while communication with the device is established.
     */
    public boolean isCommEstablishedState();

    /**
     * Records whether communication with the device is established. These flags are part of the
     * state that reset returns to defaults, and stop also calls reset, so after stop they no
     * longer hold their earlier values.
     */
    public void setCommEstablishedState(boolean inCommEstablished);
}
