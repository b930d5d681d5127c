/*
 * Exposes identification and battery ids as vectors with one element per data source. get by id
 * asks every source in order and stores "NA" for a source that fails. Indexed and value-qualified
 * gets go only to the first source, and set refuses every id. The manager must be set before use.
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
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.Identification;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VectorOfAllDataRule implements IDataRule {
    private static final Logger logger = LogManager.getLogger(VectorOfAllDataRule.class);

    DataAggregatorRuleManager theManager;
    @Override
    public Iterator<ObjectId> getOids() {
        Vector<ObjectId> v=new Vector<ObjectId>();
        v.add(Identification.FirmwareRevision.getObjectId());
        v.add(Identification.EventSelector.getObjectId());
        v.add(Identification.ManufactureDate.getObjectId());
        v.add(Identification.UPS_SKU.getObjectId());
        v.add(Identification.NMC_SKU.getObjectId());
        v.add(Identification.NMC_FW.getObjectId());
        v.add(Battery.LastBatteryReplacementDate.getObjectId());
        v.add(Configuration.LowBatteryRuntimeList.getObjectId());
        v.add(Battery.RuntimeRemainingList.getObjectId());
        return v.iterator();
    }



    @Override
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
        GetResult result=null;
        IDataSource ds=null;
        Vector<IDataSource> ldatasources=theManager.getAllDataSources();
        GetResult r=new GetResult();
        result=r;
        Vector<Object> v=new Vector<Object>();
        // we have to return a vector...
        for (IDataSource ids:ldatasources) {
            try {
                GetResult gr=ids.get(oid);
                Object gro=gr.getValue();
                v.add(gro);
            } catch (Exception e) {
                // The failure is only logged at debug level; the caller sees just the "NA" entry.
                logger.debug("Exception getting {}: {}",oid,e);
                v.add("NA");
            }
        }
        r.setValue(v);
        return result;
    }

    @Override
    public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException {
        // The index is passed to the first source; it does not select the i-th source as the
        // element positions of get(oid) would suggest.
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
        // Every id is refused, including those listed by getOids, so these values are read-only
        // through this rule.
        throw new InvalidObjectIdException();
    }

    @Override
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager rm) {
        // Must be called before any get, since all of them read theManager.
        theManager=rm;
    }
}
