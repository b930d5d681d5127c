/*
 * Handles TCP/IP connection settings for an aggregator that drives several data sources. For the
 * IP address, the data request port and the outlet group list, get gathers one value per source
 * into a vector; other ids are read from the first source. set stores a single InetAddress in the
 * configuration under the first NMC address key. A vector of addresses first resizes and restarts
 * the power source manager's components, then changes each source's address where it differs.
 * Port, protocol and outlet group are written to every source, and the manager must be set before
 * use.
 */
package com.meldevo.m11.components.psaggregator.rules.data.common;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.PowerSourceManager;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpIpDataRule implements IDataRule {
    private static final Logger logger = LogManager.getLogger(TcpIpDataRule.class);
    DataAggregatorRuleManager theManager;
    /**
     * Its aggregator index selects the PowerSourceManager instance when a list of addresses is
     * set; if it is null, that path throws a NullPointerException.
     */
    private AggregatorState theState=null;
    private ServiceManager services=null;
    public TcpIpDataRule(AggregatorState s, @NonNull ServiceManager sm) {
		// A null ServiceManager is rejected at construction, not later when set needs the
		// configuration manager.
		if (sm == null) {
			throw new IllegalArgumentException("sm is marked non-null but is null");
		}
        this.services=sm;
        theState=s;
    }
    @Override
    public Iterator<ObjectId> getOids() {
        Vector<ObjectId> v=new Vector<ObjectId>();
        v.add(TCPIPCommunication.DataRequestPort.getObjectId());
        v.add(TCPIPCommunication.Protocol.getObjectId());
        v.add(TCPIPCommunication.IpAddress.getObjectId());
        v.add(TCPIPCommunication.OutletGroupList.getObjectId());
        v.add(TCPIPCommunication.OutletGroup.getObjectId());
        return v.iterator();
    }

    @Override
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
        GetResult result=null;
        IDataSource ds=null;
        Vector<IDataSource> ldatasources=theManager.getAllDataSources();
        // For these three ids the value is a vector holding what each source returned, in source
        // order.
        if (oid.equals(TCPIPCommunication.IpAddress.getObjectId()) ||
                oid.equals(TCPIPCommunication.DataRequestPort.getObjectId()) ||
                oid.equals(TCPIPCommunication.OutletGroupList.getObjectId())) {
            GetResult r=new GetResult();
            result=r;
            Vector<Object> v=new Vector<Object>();
            // we have to return a vector...
            for (IDataSource ids:ldatasources) {
                // A failing source is skipped with no placeholder, so positions can stop matching
                // sources: with three sources and the second failing, the result is [first,
                // third].
                try {
                    GetResult gr=ids.get(oid);
                    Object gro=gr.getValue();
                    v.add(gro);
                } catch (Exception e) {
                    //noop;
                }
            }
            r.setValue(v);
        } else {
            // With an empty source list, get(0) throws ArrayIndexOutOfBoundsException, unlike the
            // CommunicationException raised by the other get overloads.
            ds=ldatasources.get(0);
            result=ds.get(oid);
        }
        return result;
    }

    @Override
    public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException {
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
        logger.debug(">"+"set"+oid);
        SetResultAgg result=new SetResultAgg();
        if (TCPIPCommunication.IpAddress.getObjectId().equals(oid)) {
            // This path only writes configuration and sets no data source, so the returned
            // aggregate has no children and reports done and successful.
            if (value instanceof InetAddress) {
                // if a single IP address   use the first address slot.
            	services.getConfigurationManager().setProperty("NetworkManagementCard", 
            			ConfigurationKeys.getNMCAddressKey(0), 
            			((InetAddress)value).getHostAddress());
            } else if (value instanceof Vector<?>) {
                // if a vector, set each one
                logger.debug("set IP List");
                // Unchecked cast: an element that is not an InetAddress fails with
                // ClassCastException when read in the loop below.
                Vector<InetAddress> ipaddrList=(Vector<InetAddress>)value;
                PowerSourceManager psm=PowerSourceManager.getCurrentInstance(theState.getAggregatorIdx());
                if (psm!=null) {
                    // Components are resized and started before the source list is read, so the
                    // loop indexes the list obtained after the restart.
                    psm.setNumberOfComponents(ipaddrList.size());
                    psm.startComponents();
                }

                Vector<IDataSource> datasources=theManager.getAllDataSources();
                // The i-th address pairs with the i-th source; if there are fewer sources than
                // addresses, datasources.get(i) throws. Example: for the list [a, b] with source 0
                // already at a, only source 1 is set.
                for (int i=0;i<ipaddrList.size();i++) {
                    IDataSource ds=datasources.get(i);
                    InetAddress ipAddress=ipaddrList.get(i);
                    InetAddress dsAddress=(InetAddress)(ds.get(TCPIPCommunication.IpAddress.getObjectId()).getValue());
                    // Unchanged addresses issue no set. A null current address never equals the
                    // new one, so that source is always set.
                    if (!(ipAddress.equals(dsAddress))) {
                        logger.debug("change address");
                        result.addSetResult(ds.set(TCPIPCommunication.IpAddress.getObjectId(),ipAddress));
                    }
                }
            } else
                throw new InvalidValueException("Expecting a vector here.");
        } else if (TCPIPCommunication.DataRequestPort.getObjectId().equals(oid) || TCPIPCommunication.Protocol.getObjectId().equals(oid) ||
                TCPIPCommunication.OutletGroup.getObjectId().equals(oid)) {
            // same for all datasources
            for (IDataSource ds:theManager.getAllDataSources()) {
                // Failures are swallowed, so a source that throws adds no child, and the aggregate
                // can report success from the rest.
                try {
                    result.addSetResult(ds.set(oid,value));
                } catch (Exception e) {
                    // forget that then
                }
            }
        } else
            throw new InvalidObjectIdException();
        // Any other id is rejected, including OutletGroupList, which get accepts.
        logger.debug("<"+"set"+oid);
        return result;
    }

    @Override
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager rm) {
        theManager=rm;
    }
}
