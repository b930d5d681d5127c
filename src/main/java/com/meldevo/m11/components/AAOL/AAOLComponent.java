package com.meldevo.m11.components.AAOL;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.AAOL.AAOLBaseURL;

import java.net.URL;

//===========================================================================================
// Class: AAOLComponent
//
// Abstract:
//
// The component that the host loads for AAOL: it makes the DataSourceAdapter, which
// answers the AAOL ids (the online help URL with its data packet) on the data bus.
// The base URL of the AAOL server can be given in m11.cfg (AAOL.BaseURL); it is
// handed to the adapter when the component starts.
//-------------------------------------------------------------------------------------------
public class AAOLComponent implements IComponent, IM11Component {

    private static final String kComponentName = "AAOL";
    private static final String kComponentVersion = "1.0.0";
    private static final String kBaseURLKey = "BaseURL";

    private M11ComponentSynchronizer theSynchronizer;
    private DataSourceAdapter theDataSource;
    private IPermanentStorage thePermanentStorage;

    public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException {
	// Only the M11Component id returns this object; any other id throws.
	if (oid.equals(M11Component.kOid)) {
	    return this;
	}
	throw new InvalidObjectIdException();
    }

    public void init(IPermanentStorage storage) {
	thePermanentStorage = storage;
	theSynchronizer = new M11ComponentSynchronizer();
	// init must run before start, stop or getInterface, which use the synchronizer and adapter
	// made here.
	theDataSource = new DataSourceAdapter(theSynchronizer);
    }

    public void start() {
	// 2 = started
	theSynchronizer.setState(2);

	try {
	    // A missing entry or an invalid URL lands in the catch below, and set is not called.
	    Object url = thePermanentStorage.readData(getComponentID(), kBaseURLKey);
	    if (url != null) {
		theDataSource.set(AAOLBaseURL.kOid, new URL(url.toString()));
	    }
	} catch (Exception ex) {
	    DEBUG.Trace("[AAOL] no base URL in storage: " + ex);
	}
    }

    public void stop() {
	// 1 = stopped
	theSynchronizer.setState(1);
    }

    public Object getInterface(ObjectId oid) {
	Object result = null;

	// One adapter serves both as data source and as data consumer. Other ids get null.
	if (oid.equals(DataSource.kOid) || oid.equals(DataConsumer.kOid)) {
	    result = theDataSource;
	}
	return result;
    }

    public ComponentID getComponentID() {
	return new ComponentID(kComponentName);
    }

    public String getComponentName() {
	return kComponentName;
    }

    public String getComponentVersion() {
	return kComponentVersion;
    }
}
