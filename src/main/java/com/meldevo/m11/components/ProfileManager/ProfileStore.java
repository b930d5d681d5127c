/*
 * Keeps a profile of notification and shutdown settings. Each setting is cached in a field and
 * persisted in permanent storage, keyed by the profile manager's component ID and a per-setting
 * entry name. The constructor loads every setting and falls back to a default whenever a read
 * throws. Each setter writes to storage first and updates its cached field only if that write
 * succeeded. Several setters then push the change to the data source handed over by setDataSource,
 * registering or unregistering mail users, broadcast addresses and broadcast event types, while
 * getters and getEncodedProfile read only the cached fields.
 */
package com.meldevo.m11.components.ProfileManager;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.SMTPMailer.OriginatingAddress;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterUser;
import com.meldevo.m11.ds.services.SMTPMailer.RegisteredUserList;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPMailHost;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterUser;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastAddressList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEventList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkRegisterBroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkRegistration;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkUnregisterBroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.EnableBroadcaster;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.RegisterBroadcastAddress;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastAddress;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Receives its data source through the IDataConsumer setDataSource call. Until that happens, doSet
 * and doGet catch the failure of calling a null source and report false or null, so setters still
 * persist to storage but push nothing outward.
 */
public class ProfileStore implements IDataConsumer {

    /**
     * Backing store for the settings; read in the load methods and written in the save methods,
     * always with the profile manager's component ID as the first key.
     */
    private IPermanentStorage thePermanentStorage = null;

    /**
     * Used here only for getComponentID, which scopes every storage entry to this component.
     */
    private ProfileManager theProfileManager = null;

    /**
     * Null until setDataSource runs; doSet and doGet turn a call on null into a caught exception
     * and a false or null result.
     */
    private IDataSource theDataSource = null;

    /**
     * Fallbacks used both as the initial field values and by each load method when its read
     * throws; a null read for a Boolean or Integer entry also lands here, because unboxing null
     * throws NullPointerException inside the try.
     */
    private static final boolean kDefaultProfileExists = false;
    private static final boolean kDefaultServerProfileApplied = false;
    private static final boolean kDefaultEmailEnabled = false;
    private static final String kDefaultEmailTarget = "";
    private static final String kDefaultEmailServer = "";
    private static final String kDefaultEmailUsername = "";
    private static final boolean kDefaultBroadcastEnabled = false;
    private static final String kDefaultBroadcastAddress = "";
    private static final int kDefaultBroadcastType = 1;
    private static final int kDefaultShutdownGuideline = 1;
    private static final boolean kDefaultPagingEnabled = false;

    /**
     * Cached copies of the stored settings; they change only through the constructor's loads and
     * through setters whose storage write succeeded.
     */
    private boolean theProfileExists = kDefaultProfileExists;
    private boolean theServerProfileApplied = kDefaultServerProfileApplied;
    private boolean theEmailEnabled = kDefaultEmailEnabled;
    private String theEmailTarget = kDefaultEmailTarget;
    private String theEmailServer = kDefaultEmailServer;
    private String theEmailUsername = kDefaultEmailUsername;
    private boolean theBroadcastEnabled = kDefaultBroadcastEnabled;
    private String theBroadcastAddress = kDefaultBroadcastAddress;
    private int theBroadcastType = kDefaultBroadcastType;
    private int theShutdownGuideline = kDefaultShutdownGuideline;
    private boolean thePagingEnabled = kDefaultPagingEnabled;

    /**
     * Entry names under which each setting is stored; the same strings become the keys in
     * getEncodedProfile, so renaming one changes both the stored entry and the encoded output, and
     * values saved under the old name are no longer read.
     */
    private static final String kEntryProfileExists =
        "ProfileExists";
    private static final String kEntryServerProfileApplied =
        "ServerProfileApplied";
    private static final String kEntryEmailEnabled =
        "EmailEnabled";
    private static final String kEntryEmailTarget =
        "EmailTarget";
    private static final String kEntryEmailServer =
        "EmailServer";
    private static final String kEntryEmailUsername =
        "EmailUsername";
    private static final String kEntryBroadcastEnabled =
        "BroadcastEnabled";
    private static final String kEntryBroadcastAddress =
        "BroadcastAddress";
    private static final String kEntryBroadcastType =
        "BroadcastType";
    private static final String kEntryShutdownGuideline =
        "ShutdownGuideline";
    private static final String kEntryShutdownTime =
        "ShutdownTime";
    private static final String kEntryPagingEnabled =
        "PagingEnabled";


    /**
     * Loads every setting from storage before any setter can run. The data source is not set yet,
     * so nothing is pushed outward at construction. If either argument is null, each load's
     * exception handler catches the failure and leaves the default in place.
     */
    public ProfileStore(ProfileManager theProfileManager,
                 IPermanentStorage thePermanentStorage) {

        // Entry and exit tracing runs only when M11Debug.Invocations is set; the same guard pair
        // appears in every method of this class.
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        this.theProfileManager = theProfileManager;
        this.thePermanentStorage = thePermanentStorage;

        // Each load reads a single entry and sets only its own field, so the order of these calls
        // does not matter.
        loadProfileExists();
        loadServerProfileApplied();
        loadEmailEnabled();
        loadEmailTarget();
        loadEmailServer();
        loadEmailUsername();
        loadBroadcastEnabled();
        loadBroadcastAddress();
        loadBroadcastType();
        loadShutdownGuideline();
        loadPagingEnabled();

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }


    /**
     * Persists first and updates the cache only on a successful write, so a failed write keeps the
     * old value and returns false.
     */
    public boolean setProfileExists(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveProfileExists(in);

        if (success) {
            theProfileExists = in;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public boolean getProfileExists() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theProfileExists;
    }

    /**
     * The read result is cast to Boolean and unboxed; a value of another type throws
     * ClassCastException and a null throws NullPointerException, and both are caught so the field
     * falls back to the default.
     */
    private void loadProfileExists() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theProfileExists = ((Boolean)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryProfileExists)).booleanValue();
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theProfileExists = kDefaultProfileExists;
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Returns false when writeData throws; retVal is never changed here, so true only means the
     * write completed without an exception.
     */
    private boolean saveProfileExists(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            // Boxed because writeData takes an object value; loadProfileExists casts it back to
            // Boolean, so the stored type must stay Boolean.
            Boolean toWrite = new Boolean(in);

            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryProfileExists, toWrite);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            return false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * Also called by setShutdownGuideline with false after a new guideline is saved. It touches
     * only storage and the cache, with no data source push.
     */
    public boolean setServerProfileApplied(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveServerProfileApplied(in);

        if (success) {
            theServerProfileApplied = in;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public boolean getServerProfileApplied() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theServerProfileApplied;
    }

    /**
     * Same pattern as loadProfileExists: a null, a non-Boolean value or a thrown read leaves
     * kDefaultServerProfileApplied.
     */
    private void loadServerProfileApplied() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theServerProfileApplied = ((Boolean)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryServerProfileApplied)).booleanValue();
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theServerProfileApplied = kDefaultServerProfileApplied;
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Stored as a Boolean to match the cast in loadServerProfileApplied.
     */
    private boolean saveServerProfileApplied(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            Boolean toWrite = new Boolean(in);

            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryServerProfileApplied, toWrite);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            return false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * After a successful save, acts only on a change of state, judged by the cached value before
     * it is overwritten at the end. A change from true to false unregisters every user the data
     * source lists; a change from false to true registers each comma-separated entry of the email
     * target. Setting the same value again changes no registrations. The return value reflects
     * only the storage write, not the registration calls.
     */
    public boolean setEmailEnabled(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveEmailEnabled(in);

        if (success) {
            // This comparison must run before theEmailEnabled is assigned below, since the old
            // value decides which branch is taken.
            if (theEmailEnabled && !in) {
                // doGet returns null if the data source is missing or the get throws, and then
                // nobody is unregistered.
                Enumeration emailRegisteredUsers = (Enumeration)
                    doGet(RegisteredUserList.kOid);

                if (emailRegisteredUsers != null) {
                    while (emailRegisteredUsers.hasMoreElements()) {
                        String currentUser = (String)
                            emailRegisteredUsers.nextElement();
                        doSet(UnregisterUser.kOid, currentUser);
                    }
                }
            } else if (!theEmailEnabled && in && !getEmailTarget().equals("")) {
                StringTokenizer st =
                    new StringTokenizer(getEmailTarget(), ",");

                while (st.hasMoreTokens()) {
                    String currentUser = st.nextToken();
                    // doSet results are ignored here, so a failed registration does not change the
                    // returned success.
                    doSet(RegisterUser.kOid, currentUser);
                }
            }

            theEmailEnabled = in;
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public boolean getEmailEnabled() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theEmailEnabled;
    }

    private void loadEmailEnabled() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theEmailEnabled = ((Boolean)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryEmailEnabled)).booleanValue();
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theEmailEnabled = kDefaultEmailEnabled;
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    private boolean saveEmailEnabled(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            Boolean toWrite = new Boolean(in);

            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryEmailEnabled, toWrite);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * Stores the new comma-separated list. When email is enabled, it also replaces the mail
     * registrations: every user the data source currently lists is unregistered, then each token
     * of the new list is registered. When email is disabled, only storage and the cache change,
     * and the list is registered later by setEmailEnabled(true).
     */
    public boolean setEmailTarget(String in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveEmailTarget(in);
        if (success) {
            // Cached before the re-registration, so getEmailTarget already returns the new list
            // while the registrations run.
            theEmailTarget = in;

            if (getEmailEnabled()) {
                Enumeration emailRegisteredUsers = (Enumeration)
                    doGet(RegisteredUserList.kOid);

                if (emailRegisteredUsers != null) {
                    while (emailRegisteredUsers.hasMoreElements()) {
                        String currentUser = (String)
                            emailRegisteredUsers.nextElement();
                        doSet(UnregisterUser.kOid, currentUser);
                    }
                }

                // Tokenizes the argument rather than the cache; an empty string registers nobody,
                // leaving email enabled with no registered users.
                StringTokenizer st = new StringTokenizer(in, ",");

                while (st.hasMoreTokens()) {
                    String currentUser = st.nextToken();
                    doSet(RegisterUser.kOid, currentUser);
                }
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }


        return success;
    }

    public String getEmailTarget() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theEmailTarget;
    }

    /**
     * Unlike the Boolean and Integer loads, a null read is stored as null, because casting null to
     * String throws nothing. Only a thrown read or a non-String value brings back
     * kDefaultEmailTarget.
     */
    private void loadEmailTarget() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theEmailTarget = (String)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryEmailTarget);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theEmailTarget = kDefaultEmailTarget;
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Stores the whole comma-separated string as one entry; splitting happens only when
     * registering.
     */
    private boolean saveEmailTarget(String in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryEmailTarget, in);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal =  false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * After a successful save, pushes the cached server name to the SMTPMailHost object. The push
     * result is ignored, so a failed push still returns true.
     */
    public boolean setEmailServer(String in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveEmailServer(in);

        if (success) {
            theEmailServer = in;

            doSet(SMTPMailHost.kOid, getEmailServer());
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public String getEmailServer() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theEmailServer;
    }

    /**
     * As in loadEmailTarget, a null read is kept as null and only an exception or a non-String
     * value restores the default.
     */
    private void loadEmailServer() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theEmailServer = (String)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryEmailServer);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theEmailServer = kDefaultEmailServer;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Writes the server name as a plain String entry, matching the String cast in loadEmailServer.
     */
    private boolean saveEmailServer(String in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryEmailServer, in);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * After a successful save, sends the username to the OriginatingAddress object. A failed push
     * is not reported in the return value.
     */
    public boolean setEmailUsername(String in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveEmailUsername(in);

        if (success) {
            theEmailUsername = in;

            doSet(OriginatingAddress.kOid, getEmailUsername());
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public String getEmailUsername() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theEmailUsername;
    }

    /**
     * A null read is kept as null; a thrown read or a non-String value restores
     * kDefaultEmailUsername.
     */
    private void loadEmailUsername() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theEmailUsername = (String)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryEmailUsername);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theEmailUsername = kDefaultEmailUsername;
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Writes the username as a plain String entry, matching the cast in loadEmailUsername.
     */
    private boolean saveEmailUsername(String in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryEmailUsername, in);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * Unlike setEmailEnabled, pushes the flag to EnableBroadcaster on every successful save, even
     * when the value is unchanged; the push result is ignored.
     */
    public boolean setBroadcastEnabled(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveBroadcastEnabled(in);

        if (success) {
            theBroadcastEnabled = in;

            if (in) {
                doSet(EnableBroadcaster.kOid, Boolean.TRUE);
            } else {
                doSet(EnableBroadcaster.kOid, Boolean.FALSE);
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public boolean getBroadcastEnabled() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theBroadcastEnabled;
    }

    /**
     * A null, a non-Boolean value or a thrown read leaves kDefaultBroadcastEnabled.
     */
    private void loadBroadcastEnabled() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theBroadcastEnabled = ((Boolean)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryBroadcastEnabled)).booleanValue();
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theBroadcastEnabled = kDefaultBroadcastEnabled;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Stored as a Boolean to match the cast in loadBroadcastEnabled.
     */
    private boolean saveBroadcastEnabled(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            Boolean toWrite = new Boolean(in);

            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryBroadcastEnabled, toWrite);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * Replaces every broadcast address registration on each successful save, whether or not
     * broadcasting is enabled and whether or not the address changed. All addresses the data
     * source lists are unregistered, then each comma-separated token of the new value is
     * registered. Push results are ignored, so the return value reflects only the storage write.
     */
    public boolean setBroadcastAddress(String in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveBroadcastAddress(in);

        if (success) {
            theBroadcastAddress = in;

            // Unregister all addresses
            Iterator broadcastRegisteredAddresses = (Iterator)
                doGet(BroadcastAddressList.kOid);

            // A null iterator means the listing failed or the source is missing, so unregistration
            // is skipped; registration below still runs.
            if (broadcastRegisteredAddresses != null) {
                while (broadcastRegisteredAddresses.hasNext()) {
                    // Elements are passed on as their toString text, so the list need not hold
                    // String objects.
                    String currentBroadcastAddress =
                        broadcastRegisteredAddresses.next().toString();
                    doSet(UnregisterBroadcastAddress.kOid,
                          currentBroadcastAddress);
                }
            }

            // Register new address(es)
            StringTokenizer st = new StringTokenizer(in, ",");

            // For example, "h1,h2" registers h1 then h2, while an empty string registers nothing
            // and leaves no broadcast addresses registered.
            while (st.hasMoreTokens()) {
                String currentBroadcastAddress = st.nextToken();
                doSet(RegisterBroadcastAddress.kOid, currentBroadcastAddress);
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public String getBroadcastAddress() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theBroadcastAddress;
    }

    /**
     * A null read is kept as null; a thrown read or a non-String value restores
     * kDefaultBroadcastAddress.
     */
    private void loadBroadcastAddress() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theBroadcastAddress = (String)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryBroadcastAddress);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theBroadcastAddress = kDefaultBroadcastAddress;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Stores the whole comma-separated address string as one entry.
     */
    private boolean saveBroadcastAddress(String in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryBroadcastAddress, in);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * When the saved type differs from the cached one, re-registers the broadcast events under the
     * new type. It collects the event OIDs currently listed, bulk-unregisters them under the old
     * type, and bulk-registers the same OIDs under the translated new type. An unchanged type or a
     * failed save skips all of this. The result is false if the save, the unregister or the
     * register fails.
     */
    public boolean setBroadcastType(int in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Saved before any comparison, so an unchanged type is still rewritten to storage and
        // returns the save result.
        boolean success = saveBroadcastType(in);

        int newBroadcastType = in;
        int oldBroadcastType;

        if (success && theBroadcastType != newBroadcastType) {
            Iterator broadcastRegisteredTypes = (Iterator)
                doGet(BroadcastEventList.kOid);

            Vector oidsInUse = new Vector();
            // Starts as the cached type, so an empty or missing event list still unregisters under
            // a defined type.
            oldBroadcastType = theBroadcastType;

            // A null iterator leaves oidsInUse empty, so both bulk calls carry no OIDs.
            while (broadcastRegisteredTypes != null &&
                   broadcastRegisteredTypes.hasNext()) {
                BroadcastEvent currentEvent =
                    (BroadcastEvent)broadcastRegisteredTypes.next();
                oidsInUse.addElement(currentEvent.getEventOid());
                // Overwritten for each event, so after the loop it holds the type of the last
                // event listed, and that single type is used for the bulk unregister.
                oldBroadcastType = currentEvent.getBroadcastType();
            }

            // Map the profile's broadcast type to the event registration type
            int translatedNewBroadcastType;
            // Profile type 1 registers under 4, 2 registers under 1, and any other value, such as
            // 3, 0 or a negative number, registers under 2. For example, changing the cached type
            // 1 to 2 re-registers the OIDs under 1.
            if (newBroadcastType == 1) {
                translatedNewBroadcastType = 4;

            } else if (newBroadcastType == 2) {
                translatedNewBroadcastType = 1;

            } else {
                translatedNewBroadcastType = 2;

            }

            // Unregistering runs first; if it fails, registration is skipped and the method
            // returns false.
            BulkRegistration unregisterBR =
                new BulkRegistration(oidsInUse, oldBroadcastType);
            success = doSet(BulkUnregisterBroadcastEvent.kOid, unregisterBR);

            if (success) {
                BulkRegistration registerBR =
                    new BulkRegistration(oidsInUse, translatedNewBroadcastType);
                success = doSet(BulkRegisterBroadcastEvent.kOid, registerBR);
            }

            // Updated whatever the bulk results, so calling again with the same value takes the
            // unchanged path and does no re-registration.
            theBroadcastType = in;
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public int getBroadcastType() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theBroadcastType;
    }

    /**
     * Expects an Integer entry; a null, a non-Integer value or a thrown read falls back to
     * kDefaultBroadcastType. The loaded value is in profile terms, before the translation in
     * setBroadcastType.
     */
    private void loadBroadcastType() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theBroadcastType = ((Integer)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryBroadcastType)).intValue();
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theBroadcastType = kDefaultBroadcastType;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Boxed as Integer to match the cast in loadBroadcastType.
     */
    private boolean saveBroadcastType(int in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            Integer toWrite = new Integer(in);

            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryBroadcastType, toWrite);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal = false;

        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;

    }

    /**
     * After a successful save, also clears the server-profile-applied flag through its setter,
     * which does its own storage write. The result of that second write is not part of the return
     * value.
     */
    public boolean setShutdownGuideline(int in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = saveShutdownGuideline(in);

        if (success) {
            theShutdownGuideline = in;

            setServerProfileApplied(false);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public int getShutdownGuideline() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return theShutdownGuideline;
    }

    /**
     * A null, a non-Integer value or a thrown read leaves kDefaultShutdownGuideline.
     */
    private void loadShutdownGuideline() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            theShutdownGuideline = ((Integer)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryShutdownGuideline)).intValue();
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            theShutdownGuideline = kDefaultShutdownGuideline;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Boxed as Integer to match the cast in loadShutdownGuideline.
     */
    private boolean saveShutdownGuideline(int in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            Integer toWrite = new Integer(in);

            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryShutdownGuideline, toWrite);
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * Touches only storage and the cache; no data source object is updated.
     */
    public boolean setPagingEnabled(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean success = savePagingEnabled(in);

        if (success) {
            thePagingEnabled = in;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return success;
    }

    public boolean getPagingEnabled() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return thePagingEnabled;
    }

    /**
     * A null, a non-Boolean value or a thrown read leaves kDefaultPagingEnabled.
     */
    private void loadPagingEnabled() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            thePagingEnabled = ((Boolean)
                thePermanentStorage.readData(
                    theProfileManager.getComponentID(),
                    kEntryPagingEnabled)).booleanValue();
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            thePagingEnabled = kDefaultPagingEnabled;
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Stored as a Boolean to match the cast in loadPagingEnabled.
     */
    private boolean savePagingEnabled(boolean in) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        boolean retVal = true;

        try {
            Boolean tempEnabled = new Boolean(in);

            thePermanentStorage.writeData(
                theProfileManager.getComponentID(),
                kEntryPagingEnabled, tempEnabled);

        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            retVal = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * Builds a semicolon-separated list of Entry=value pairs from the cached fields in a fixed
     * order, for example "ProfileExists=true;EmailEnabled=false;EmailTarget=u1,u2;...". Values are
     * not escaped, so a target or address containing ';' or '=' is copied unchanged, and a null
     * string field prints as null. ServerProfileApplied is not included.
     */
    public String getEncodedProfile() {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // BroadcastType is written before BroadcastAddress, unlike the order of the entry
        // constants, so anything reading this string by position must follow this order.
        String retVal = kEntryProfileExists + "=" + theProfileExists +
            ";" + kEntryEmailEnabled + "=" + theEmailEnabled +
            ";" + kEntryEmailTarget + "=" + theEmailTarget +
            ";" + kEntryEmailServer + "=" + theEmailServer +
            ";" + kEntryEmailUsername + "=" + theEmailUsername +
            ";" + kEntryBroadcastEnabled + "=" + theBroadcastEnabled +
            ";" + kEntryBroadcastType + "=" + theBroadcastType +
            ";" + kEntryBroadcastAddress + "=" + theBroadcastAddress +
            ";" + kEntryShutdownGuideline + "=" +
            Integer.toString(theShutdownGuideline) +
            ";" + kEntryPagingEnabled + "=" + thePagingEnabled;

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    /**
     * Replaces any earlier source without checks. Setters called before this point still persist
     * their values, but their pushes fail inside doSet and doGet and are dropped.
     */
    public void setDataSource(IDataSource cmd) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }


        theDataSource = cmd;

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * Calls theDataSource.set and returns wasSuccessful of the result. Any exception, including
     * one from a null data source or a null result, is logged when IO logging is on and turned
     * into false.
     */
    private boolean doSet(ObjectId objectId, Object value) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            boolean success =
                theDataSource.set(objectId, value).wasSuccessful();

            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }

            return success;
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }

            return false;
        }

    }

    /**
     * Returns the value of the get result, or null on any exception. Callers cast the value to
     * Enumeration or Iterator outside this handler, so a value of another type throws
     * ClassCastException in the caller.
     */
    private Object doGet(ObjectId objectId) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            Object retVal = theDataSource.get(objectId).getValue();

            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }

            return retVal;
        } catch (Exception e) {
            if (M11Debug.IO) {
                M11Debug.log(M11Debug.kSeverityIO, e);
            }

            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }

            return null;
        }
    }

}
