package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSourceAggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.IntegerFormatter;
import com.meldevo.m11.ds.powersource.communication.tcpip.EventReceiverPort;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents a data OID FilterRule Aggregator data rule. It is called by the
 * Data Aggregator Manager to allow the caller to "get" and "set" attribute values for
 * the EventReceiverPort oid.
 */
public class EventReceiverPortDataRule implements IDataRule {

    DataAggregatorRuleManager theManager = null;

    public Iterator getOids()
    {
        Vector oids = new Vector();
        oids.add(EventReceiverPort.kOid);
        return oids.iterator();
    }

    /**
     * This method allows the caller to get the Value of the given ObjectId.
     */
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException    {
        GetResult getResult = new GetResult();
        
        // The value is the repeater listen port held by the manager, not a value read from any
        // single power source, so the oid argument is ignored here.
        getResult.setValue(theManager.getRepeaterListenPort());
        return getResult;
    }

    /**
     * This method allows the caller to get the given attribute of the ObjectId.
     */
    public GetResult get(ObjectId oid, int attributeId) throws InvalidObjectIdException, CommunicationException    {
        GetResult getResult = new GetResult();
        Object value = null;
        // The attribute ids are 0 for the value, 1 for availability, 2 for an attribute that
        // always answers null, and 3 for the formatter; any other id marks the result as an error.
        switch (attributeId)      {
            case 2:
                value = null;
                break;
            case 1: // Availability
                value = new Availability(true);
                break;
            case 0: // Value
                // Attribute 0 returns the plain value get directly, so it skips the shared
                // setValue below.
                return get(oid);
            case 3: // Formatter
                value = new IntegerFormatter();
                break;
            default:
                // After an error the result still gets setValue(null) below, because value stays
                // null in this branch.
                getResult.setError();
        }

        getResult.setValue(value);
        return getResult;
    }

    /**
     * This method allows the caller to get the given OID using a specific index.
     */
    public GetResult get(ObjectId oid, Object index) throws InvalidObjectIdException, CommunicationException, InvalidValueException    {
        // Indexed gets and all sets are refused, which makes this oid read-only and scalar.
        throw new InvalidObjectIdException();
    }

    /**
     * This method allows the caller to set attributes.
     */
    public SetResult set(ObjectId oid, Object obj) throws InvalidObjectIdException, CommunicationException, InvalidValueException    {
        throw new InvalidObjectIdException();
    }

    public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager) {
        this.theManager = theManager;
    }	
}
