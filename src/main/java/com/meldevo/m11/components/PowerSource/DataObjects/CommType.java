/*
 * Stores and reports whether the UPS is signalled serially or by contact closure, keeping the
 * choice in permanent storage under the SignalingType key as the word Smart or Simple. Each value
 * request to getData reads storage and maps Smart to 1 and Simple to 4. setData takes the string
 * "1" or "4" and writes the matching word. When that value differs from the last one set, setData
 * caches it and notifies the state monitor. dataChangeNotify turns a notification for this object
 * id into a SignalTypeChanged event.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * data type for setup as contact closure or serial on UPS
 * */
public class CommType 
	extends
		BaseDataObject
	implements IDataObject, IStateDataObject {
	/* event dependency */
	private static final ObjectId kSgnlTypeChgEventId = 
		com.meldevo.m11.ds.events.internalEvents.powerSource.SignalTypeChanged.kOid;
	
	/**
	 * Storage key and the two words stored under it; setData writes these words and
	 * getCommunicationType reads them back.
	 */
	private static final String kDataObjectName = "CommunicationType";
	private static final String kConfigurationKey = "SignalingType";
	private static final String kSmart = "Smart";
	private static final String kSimple = "Simple";

    /* duplicates */
    private static final ObjectId kObjectId =
    	com.meldevo.m11.ds.powersource.communication.CommunicationType.kOid;
	private IDataSource theDataSource;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	private IStateMonitor theStateMonitor;
		
	/**
	 * Numeric codes used as the value: 1 pairs with Smart and 4 with Simple.
	 */
	private static final int kSerialCommunication = 1;
	private static final int kContactClosureCommunication = 4;
    /**
     * Last value accepted by setData; it starts null, is not loaded from storage, and only decides
     * whether setData notifies the monitor.
     */
    private Integer theCachedValue = null;

    
	public CommType(
			IConfiguration theConfiguration, 
			IStateMonitor theStateMonitor,
			IDataSource theDataSource) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		this.theDataSource = theDataSource;
		this.theStateMonitor = theStateMonitor;
		this.thePermanentStorage = theConfiguration.getPermanentStorage();
		this.theComponentId = theConfiguration.getComponentId();
		this.setDataObjectName(kDataObjectName);
		this.addSupportedOid(kObjectId);
		if (M11Debug.Invocations) M11Debug.exit(this);
	}
	
	public GetResult getData(ObjectId oid, int attribute) 
		throws
		 	InvalidObjectIdException,
			NotInitializedException {
		if (M11Debug.Invocations) M11Debug.enter(this);
		if ((oid == null) || (!(oid.equals(kObjectId))))
			throw new InvalidObjectIdException();
		GetResult gr = new GetResult();
		switch (attribute) {
		case 0 : /* value */
			if (oid.equals(kObjectId)) {
				// The value comes from storage on every call, not from theCachedValue; when
				// getCommunicationType returns null, the result is an error.
				Integer commType = getCommunicationType();
				if (commType == null) {
					gr.setError();
				} else {
					gr.setValue(commType);
				}
			} else {
				throw new NotInitializedException();
			}
			break;
		case 1 : /* availability */
			if (oid.equals(kObjectId)) {
				// Always reported available, whether or not storage holds a value.
				gr.setValue(new Availability(true));
			} else {
				gr.setError();
			}
			break;
		case 3 : /* formatter */
			gr.setValue(
					new TranslatingFormatter(
							"CommunicationType"));
			break;
		default :
			gr.setError();
			break;
		}
		if (M11Debug.Invocations) M11Debug.exit(this);
		return gr;
	}

	public void setData(ObjectId oid, Object value, SetResult sr)
		throws
		    InvalidObjectIdException,
		    CommunicationException,
		    InvalidValueException {
		if (M11Debug.Invocations) M11Debug.enter(this);
		String cv = null;
		// Only the strings "1" and "4" are accepted; an Integer value is unequal to these strings
		// and is rejected with InvalidValueException.
		String nv = new Integer(kSerialCommunication).toString();
		String nnv = new Integer(kContactClosureCommunication).toString();
		if ((oid == null) || (!oid.equals(kObjectId)))
			throw new InvalidObjectIdException();
		if ((value == null) || ((!value.equals(nv)) && (!value.equals(nnv))))
			throw new InvalidValueException();
		String ClosureType = kSimple;
		// Example: "4" stores Simple and "1" stores Smart.
		if (nnv.equals(value)) {
			ClosureType=kSimple;
		} else {
			ClosureType=kSmart;
		}
		// Storage is written before the cache check. A write failure marks the result unsuccessful
		// and throws, leaving theCachedValue unchanged and the monitor not notified.
		try {
			thePermanentStorage.writeData(theComponentId, kConfigurationKey, ClosureType);
		} catch (StorageEntryException e) {
			if (M11Debug.Development)
				M11Debug.log("CommunicationType Storage Entry Exception");
			sr.setSuccessful(false);
			throw new CommunicationException(e);
		}

		// The monitor is notified only when the value differs from the last one set on this
		// instance; the first successful set always notifies because the cache starts null.
		// Example: "1", then "1" again gives one notification, and a following "4" gives a second.
		if ((theCachedValue == null) || (!value.toString().equals(theCachedValue.toString()))) {
			cv = new String(value.toString());
			/*
			 * 1 means serial
			 * */
			this.theCachedValue = new Integer(cv);
			if (OEMDebug.OEM) OEMDebug.log("set CommType " + cv);
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
		} 
		if (M11Debug.Invocations) M11Debug.exit(this);
		sr.setSuccessful(true);
	}

	public Vector dataChangeNotify(ObjectId oid, Object value) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		Vector result = new Vector();
		// Every notification for this object id yields exactly one SignalTypeChanged event; the
		// value is not inspected.
		if (oid.equals(kObjectId)) {
			result.addElement(makeEvent(kSgnlTypeChgEventId));
		}
		if (M11Debug.Invocations) M11Debug.exit(this);
		return result;
	}

	/**
	 * Maps Smart to 1 and Simple to 4, and any other stored string to 0. An exception during the
	 * read or the comparison, including a null string from storage, makes it return null.
	 */
	private Integer getCommunicationType() {
		if (M11Debug.Invocations) M11Debug.enter(this);
		Integer result = null;
		int ComStateResult=0;
		String CommStateString=null;
		try {
			CommStateString = (String)thePermanentStorage.readData(
					theComponentId,
					kConfigurationKey);
			if (CommStateString.equals(kSmart)) {
				ComStateResult=kSerialCommunication;
			} else {
				if (CommStateString.equals(kSimple)) {
					ComStateResult=kContactClosureCommunication;
				}
			}
			result = new Integer(ComStateResult);
		} catch (Exception e) {
			// TODO: handle exception
		}
		if (M11Debug.Invocations) M11Debug.exit(this);
		return result;
	}
}
