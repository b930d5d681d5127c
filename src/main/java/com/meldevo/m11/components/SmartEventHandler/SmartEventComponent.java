/*
 * Wraps one EventManager as a pluggable component. init creates the manager with the given
 * permanent storage, start and stop pass through to it, and every matching interface lookup hands
 * out that same manager. The temporary-storage variants of start and stop ignore their argument,
 * and suspend and resume do nothing.
 */
package com.meldevo.m11.components.SmartEventHandler;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class SmartEventComponent implements IComponent, IM11Component {

    private static final String kComponentName = "SmartEventHandler";
    private static final ComponentID kComponentId = new ComponentID(kComponentName);
    private static final String kComponentVersion = "1.0.0";
    private EventManager theEventManager;

    /**
     * Must run before start, which otherwise has no manager; calling init again replaces the
     * manager without stopping the previous one.
     */
    public void init(IPermanentStorage a_permStorage) throws ComponentFailureException {
        theEventManager = new EventManager(a_permStorage);
    }

    public void start() throws ComponentFailureException {
        theEventManager.start();
    }

    public void start(ITemporaryStorage temporaryStorage) throws ComponentFailureException {
        start();
    }

    /**
     * The null check lets stop run before init or run twice; afterwards init is needed again
     * before start.
     */
    public void stop() {
        if (theEventManager != null) {
            theEventManager.stop();
        }
        theEventManager = null;
    }

    public void stop(ITemporaryStorage temporaryStorage) {
        stop();
    }

    public void suspend() {
    }

    public void resume() {
    }

    /**
     * The producer, consumer, data source and data consumer ids all map to the same manager, which
     * implements all four roles. Any other id returns null rather than throwing. Before init or
     * after stop, even matching ids return null.
     */
    public Object getInterface(ObjectId objectId) throws InvalidObjectIdException {
        EventManager eventManager = null;
        if (objectId.equals(EventProducer.kOid)) {
            eventManager = theEventManager;
        } else if (objectId.equals(EventConsumer.kOid)) {
            eventManager = theEventManager;
        } else if (objectId.equals(DataSource.kOid)) {
            eventManager = theEventManager;
        } else if (objectId.equals(DataConsumer.kOid)) {
            eventManager = theEventManager;
        }
        return eventManager;
    }

    /**
     * Only the component id yields this object; every other id gives null.
     */
    public Object getInstanceOf(ObjectId objectId) {
        SmartEventComponent smartEventComponent = null;
        if (objectId.equals(M11Component.kOid)) {
            smartEventComponent = this;
        }
        return smartEventComponent;
    }

    public String getComponentName() {
        return kComponentName;
    }

    public ComponentID getComponentID() {
        return kComponentId;
    }

    public String getComponentVersion() {
        return kComponentVersion;
    }
}
