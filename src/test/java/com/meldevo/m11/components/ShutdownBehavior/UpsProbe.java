package com.meldevo.m11.components.ShutdownBehavior;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stands in the test for the UPS link that takes the admin shutdown (ShutdownNow) on the data bus:
 * it keeps each order it is given and answers a get with the shutdown the test says is under way.
 */
public class UpsProbe implements IM11Component, IDataSource
{
    /**
     * Set on the host's thread by the constructor and read by the test thread.
     */
    static volatile UpsProbe theInstance;
    /**
     * A Vector, so set() on host threads and reads by the test are synchronized.
     */
    final Vector<ShutdownNow> theOrders = new Vector<>();
    /**
     * Written by the test and read in get(). A null value means no shutdown is under way.
     */
    volatile ShutdownNow theShutdownInProgress;

    public UpsProbe() { theInstance = this; }
    public String getComponentVersion() { return "1"; }
    public ComponentID getComponentID() { return new ComponentID("UpsProbe"); }
    public String getComponentName() { return "UPS probe"; }
    public void init(IPermanentStorage aStorage) {}
    public void start() {}
    public void stop() {}
    public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
    {
        // Only the component and data-source interfaces are offered.
        if (anOid.equals(M11Component.kOid) || anOid.equals(DataSource.kOid)) return this;
        throw new InvalidObjectIdException();
    }
    /**
     * Answers only ShutdownNow, with the order the test marked as under way.
     */
    public GetResult get(ObjectId anOid) throws InvalidObjectIdException
    {
        if (!anOid.equals(ShutdownNow.kOid)) throw new InvalidObjectIdException();
        GetResult result = new GetResult();
        result.setValue(theShutdownInProgress);
        return result;
    }
    public GetResult get(ObjectId anOid, int aType) throws InvalidObjectIdException { return get(anOid); }
    /**
     * Indexed gets are not supported.
     */
    public GetResult get(ObjectId anOid, Object anIndex) throws InvalidObjectIdException { throw new InvalidObjectIdException(); }
    public SetResult set(ObjectId anOid, Object aValue) throws InvalidObjectIdException
    {
        if (!anOid.equals(ShutdownNow.kOid)) throw new InvalidObjectIdException();
        // Any value that is not a ShutdownNow fails the cast with ClassCastException.
        theOrders.add((ShutdownNow) aValue);
        SetResult result = new SetResult();
        result.setSuccessful(true);
        return result;
    }
    public Enumeration getSupportedOids()
    {
        Vector<ObjectId> oids = new Vector<>();
        oids.add(ShutdownNow.kOid);
        return oids.elements();
    }
}
