/*
 * Routes a fixed list of object ids so that reads are answered by the manager's first data source
 * and writes go to every data source. The results of those writes are gathered into one
 * SetResultAgg. The manager must be supplied through setDataAggregatorRuleManager before any get
 * or set, since each of those methods reads it.
 */
package com.meldevo.m11.components.psaggregator.rules.data.common;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.ds.esxiconfiguration.ESXIConfig;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.util.Iterator;
import java.util.Vector;

public class SameOnAllDataRule implements IDataRule {
    /**
     * Set only by setDataAggregatorRuleManager; until then it is null and every get or set fails
     * with a NullPointerException.
     */
    DataAggregatorRuleManager theManager;
    @Override
    public Iterator<ObjectId> getOids() {
        // A new vector is built on each call, so callers never share or change the rule's id list
        // through the returned iterator.
        Vector<ObjectId> v = new Vector<ObjectId>();
        v.add(TCPIPCommunication.MulticastAddress.getObjectId());
        v.add(TCPIPCommunication.UnicastAddress.getObjectId());
        v.add(TCPIPCommunication.AuthUserName.getObjectId());
        v.add(TCPIPCommunication.PasswordPhrase.getObjectId());
        v.add(TCPIPCommunication.AuthKey.getObjectId());
        v.add(TCPIPCommunication.PollInterval.getObjectId());
        v.add(TCPIPCommunication.LocalhostAddress.getObjectId());
        v.add(TCPIPCommunication.EventReceiverPort.getObjectId());
        v.add(ESXIConfig.ChangeMode.getObjectId());
        v.add(TCPIPCommunication.PasswordPhrase.getObjectId());
        v.add(Setting.TurnOffPowerSourceOnShutdown.getObjectId());
        v.add(Setting.TurnOffSOGOnShutdown.getObjectId());
        v.add(Output.SinglePowerFailedState.getObjectId());
        v.add(OperatingStatus.PowerSourceTurnOffTime.getObjectId());
        v.add(OperatingStatus.PowerSourceTurnOffOnBattery.getObjectId());
        return v.iterator();
    }

    @Override
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
        // Reads consult only the first source, relying on set having written the same value to
        // every source; with no source a CommunicationException is raised instead of a null
        // result.
        IDataSource ds=theManager.getFirstDataSource();
        if (ds!=null)
            return ds.get(oid);
        else
            throw new CommunicationException("no datasource");
    }

    @Override
    public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException {
        // The index is passed on to the first source; it does not pick which source is asked.
        IDataSource ds=theManager.getFirstDataSource();
        if (ds!=null)
            return ds.get(oid,index);
        else
            throw new CommunicationException("no datasource");
    }

    @Override
    public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        IDataSource ds=theManager.getFirstDataSource();
        if (ds!=null)
            return ds.get(oid,value);
        else
            throw new CommunicationException("no datasource");
    }

    @Override
    public SetResult set(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        SetResultAgg result=new SetResultAgg();
        // A set that fails on one data source does not stop the others; the first communication
        // failure is thrown once every source has been written.
        CommunicationException commFailure=null;
        // Example: with three sources where the second throws, the results of the first and third
        // are added, and the second's exception is thrown after the loop.
        for (IDataSource ds:theManager.getAllDataSources()) {
            try {
                result.addSetResult(ds.set(oid,value));
            } catch (CommunicationException e) {
                if (commFailure==null) commFailure=e;
            }
        }
        // Throwing here discards the aggregate, so a caller that gets the exception cannot see
        // which sources were written.
        if (commFailure!=null) throw commFailure;
        return result;
    }

    @Override
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager rm) {
        theManager=rm;
    }
}
