package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.MD5;

import java.util.Date;

/**
 * Read-only data object exposing one per-component unique id. The id is loaded from, or created
 * and saved to, permanent storage under the key "ServerUniqueID". The ObjectId argument is ignored
 * by every accessor.
 */
public class ServerUniqueID implements IDataObject {
    private static final String kGUID = "ServerUniqueID";

    /**
     * The id is fixed during construction, so the object is never seen without its value.
     */
    ServerUniqueID(IPermanentStorage apm, ComponentID cid) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        thePermanentStorage = apm;
        theComponentID      = cid;
        initializeGUID();

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * This method is required by the IDataObject interface.
     *
     * @param oid          object id for the object we want to retrieve the
     *                     value.
     *
     * @return current value of the requested object.
     *
     * @exception CommunicationException
     */
    public Object getValue(ObjectId oid) throws CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return (Object) theUniqueID;
    }

    /**
     * Returns the same value as getValue(oid); initialValue is ignored.
     *
     * @param oid          object id for the object we want to retrieve the
     *                     value.
     * @param initialValue ignored.
     *
     * @return current value of the requested object.
     *
     * @exception CommunicationException
     */
    public Object getValue(ObjectId oid, Object initialValue) throws CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return this.getValue(oid);
    }

    /**
     * This method is required by the IDataObject interface. The unique id is
     * read-only, so this always fails.
     *
     * @param oid   object id for the object we want to modify.
     * @param value the new object value to set it to.
     * @param ret   unused.
     *
     * @exception InvalidValueException always, since the object is read-only.
     * @exception CommunicationException
     */
    public void setValue(ObjectId oid, Object value, SetResult ret) throws InvalidValueException,
            CommunicationException {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        throw new InvalidValueException();
    }

    /**
     * This method is required by the IDataObject interface.
     *
     * @param oid object id to get Availability information for.
     *
     * @return Availability information for requested object
     */
    public IAvailability getAvailability(ObjectId oid) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        // The object is available whenever an id was obtained, which after construction is the
        // normal case.
        return new Availability(theUniqueID != null);
    }

    /**
     * This method is required by the IDataObject interface.
     *
     * @param oid object id to get IAllowedValues information for.
     *
     * @return always null
     */
    public IAllowedValues getAllowedValues(ObjectId oid) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return null;
    }

    /**
     * This method is required by the IDataObject interface. No formatter is
     * used for this object.
     *
     * @param oid object id to get Formatter information for.
     *
     * @return always null
     */
    public IFormatter getFormatter(ObjectId oid) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return null;
    }

    private void initializeGUID() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // A failed or non-String read is swallowed, and the id is then created as if none had been
        // stored.
        try {
            if (thePermanentStorage != null) {
                theUniqueID = (String) thePermanentStorage.readData(theComponentID, kGUID);
            }
        } catch (Exception e) {}

        // An empty stored value counts as absent, so it is regenerated rather than handed out.
        if ((theUniqueID == null) || theUniqueID.equals("")) {
            createUID();
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    private void createUID() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            // Any failure here (missing library, native error, null result) leaves the id null or
            // empty, so the time-based fallback below runs. UnsatisfiedLinkError is an Error,
            // which is why it needs its own catch apart from Exception.
            System.loadLibrary("NativeGUID");
            theUniqueID = nativeGetUID();
            // The raw native value is hashed, so both this path and the fallback yield an MD5 hex
            // string. If the native call returns null, MD5Encode also returns null and the
            // fallback still applies.
            theUniqueID = MD5Encode(theUniqueID);
        } catch (UnsatisfiedLinkError ie) {
            if (M11Debug.Development) {
                M11Debug.log("Error with native library or native call " + ie.getMessage());
            }
        } catch (Exception e) {
            if (M11Debug.Development) {
                M11Debug.log("Error occurred trying to set up GUID: " + e.getMessage());
            }
        }

        // Fall back to a hash of the current time and the Runtime instance
        if (theUniqueID == null || theUniqueID.equals("")) {
            // Used only when the native path gives nothing. Runtime.toString() adds the object's
            // identity hash to the millisecond time, so two processes started in the same
            // millisecond are less likely to get the same id.
            theUniqueID = MD5Encode(new Long((new Date()).getTime()).toString() +
                                    Runtime.getRuntime().toString());
        }

        // A freshly created id is written back so later constructions read it instead of making a
        // new one. If the write fails, only a log line is made and the id lasts for this instance
        // alone.
        storeUniqueID();

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Returns the MD5 hash of the input as a hex string, or null if the input
     * is null.
     */
    private String MD5Encode(String input) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        String output = null;
        MD5    md5    = new MD5();

        md5.Init();

        if (input != null) {
            md5.Update(input);
            output = md5.asHex();
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return output;
    }

    private void storeUniqueID() {
        try {
            // There is no null check on the storage here, unlike in initializeGUID, so a null
            // storage throws at this call and is caught as a failed write.
            thePermanentStorage.writeData(theComponentID, kGUID, (Object) theUniqueID);
        } catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log("Could not write unique id to config file. " + e.getMessage());
            }
        }
    }

    private native String nativeGetUID();

    private String theUniqueID;

    private IPermanentStorage thePermanentStorage;

    private ComponentID theComponentID;
}
