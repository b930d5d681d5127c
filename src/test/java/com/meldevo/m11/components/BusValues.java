package com.meldevo.m11.components;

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
import java.util.Enumeration;
import java.util.Hashtable;

/** Listed in comps.m11 by the tests: answers on the data bus the values a test puts here, and keeps what is set on them, in place of the UPS. */
public class BusValues implements IM11Component, IDataSource
{
    /**
     * Static, so a test fills it before the host creates this component, and every host in one JVM
     * shares it. Hashtable takes no null: setting a null value throws NullPointerException.
     */
    public static final Hashtable<ObjectId, Object> theValues = new Hashtable<>();

    public String getComponentVersion() { return "1"; }
    public ComponentID getComponentID() { return new ComponentID("BusValues"); }
    public String getComponentName() { return "Bus values"; }
    public void init(IPermanentStorage aStorage) {}
    public void start() {}
    public void stop() {}
    public Object getInterface(ObjectId anOid) throws InvalidObjectIdException
    {
        if (anOid.equals(M11Component.kOid) || anOid.equals(DataSource.kOid)) return this;
        throw new InvalidObjectIdException();
    }
    public GetResult get(ObjectId anOid) throws InvalidObjectIdException
    {
        // Only ids put here are answered; any other id throws.
        if (!theValues.containsKey(anOid)) throw new InvalidObjectIdException();
        GetResult result = new GetResult();
        result.setValue(theValues.get(anOid));
        return result;
    }
    /**
     * The type and the argument are ignored; the same value is answered.
     */
    public GetResult get(ObjectId anOid, int aType) throws InvalidObjectIdException { return get(anOid); }
    public GetResult get(ObjectId anOid, Object aValue) throws InvalidObjectIdException { return get(anOid); }
    /**
     * Every set succeeds, and an unknown id is added, so it is readable afterwards.
     */
    public SetResult set(ObjectId anOid, Object aValue)
    {
        theValues.put(anOid, aValue);
        SetResult result = new SetResult();
        result.setSuccessful(true);
        return result;
    }
    public Enumeration getSupportedOids() { return theValues.keys(); }
}
