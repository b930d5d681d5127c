/*
 * Runs automatic updates for remote agents and consoles from a single work queue. When an agent's
 * network link is established, it queues an update check and remembers the address so a background
 * loop requeues it each week. A check reads the agent's version and OS over agent requests and
 * compares the version with the server's own, which is parsed once all components have started. If
 * the agent is older, it posts the details to an update-check service, downloads or reuses the
 * cached file, and sends it to the agent in 64 KiB packets. Attached consoles with older versions
 * are told an update exists, and they can then request the console update file through set.
 */
package com.meldevo.m11.components.PushUpdate;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.CommunicateToConsole;
import com.meldevo.m11.ds.Consolidator.DevBuild;
import com.meldevo.m11.ds.Consolidator.GUID;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.NodeLimit;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.arch.application.Name;
import com.meldevo.m11.ds.events.consolidatorEvents.AutoUpdate.GUIUpdateAvailable;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.ConsoleAttached;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.ConsoleVersion;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.services.AutoUpdate.AutoUpdateEnabled;
import com.meldevo.m11.ds.services.AutoUpdate.PushGUIUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.PushUPSManagerUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.RetrieveGUIUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.UpdatePacket;
import com.meldevo.m11.ds.services.picard.DisplayLanguage;
import com.meldevo.m11.ds.services.picard.JavaVersion;
import com.meldevo.m11.ds.services.picard.OSDescription;
import com.meldevo.m11.ds.services.picard.OSName;
import com.meldevo.m11.ds.services.picard.OSVersion;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.ConsoleRequest;
import com.meldevo.m11.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Works in two roles: it consumes events and the data source it is given, and it is itself a data
 * source that exposes one writable oid.
 */
public class PushUpdateWorker implements IDataConsumer, IEventConsumer, Runnable, IDataSource {

    private ComponentID theComponentID;
    private IPermanentStorage thePermanentStorage;
    private IEventProducer theEventProducer;
    private IDataSource theDataSource;
    /**
     * Keeps the addresses of agents whose links are up and requeues a check for each of them after
     * every wait interval.
     */
    private ThreadAdapter theThreadAdapter;
    /**
     * This thread runs the ThreadAdapter's weekly loop, not the queue-draining run of this class;
     * stop interrupts it and clears the reference.
     */
    private Thread theCheckThread;
    /**
     * A FIFO queue of CheckListEntry items. Producers append and notify while holding its monitor,
     * and run takes items from index 0 under the same monitor, so each item is handled once and in
     * arrival order.
     */
    private Vector theCheckList = new Vector();
    /**
     * Both loops read this flag; only stop sets it.
     */
    private boolean theQuitFlag = false;
    /**
     * Size of each packet sent to agents and consoles, and of the read buffer used while
     * downloading.
     */
    private static final int kBlockSize = 65536;
    private static final String kAgentComponent = "Agent";
    private static final String kLocalUpdateDir = "ProductUpdates";

    private static final String kAgentAutoUpdateCheckPath = "https://autoupdate.example/autoupdate.cfm";
    private static final String kAgentCheckPathConfigEntry = "AgentUpdateCheckPath";
    /**
     * Read from permanent storage in the constructor; if that read throws, the built-in default is
     * used instead.
     */
    private String theAgentAutoUpdateCheckPath;
    /**
     * Reply text from the update-check service meaning there is nothing to fetch; it is matched
     * without regard to case.
     */
    private String kNoUpdateAvailable = "No Update Available";

    /**
     * Console version strings end with this tag; it is stripped before the version is compared.
     */
    private static final String kConsoleTag = "c";
    private static final String kVersionDelimiter = ".";
    /**
     * The server's own version parts, filled by parseServerVersion. Each part stays null until a
     * valid integer token is parsed for it, and a null server part never counts as newer in a
     * comparison.
     */
    private Integer theServerMajorVersion;
    private Integer theServerMinorVersion;
    private Integer theServerPatchVersion;
    private Integer theServerBuildVersion;

    /**
     * Fixed relative path of the file that consolePush sends; it sits in the same cache directory
     * that agent downloads use.
     */
    private static final String kConsoleUpdateFile =
            kLocalUpdateDir + File.separatorChar + "consoleupdate.exe";

    // parameter names
    private static final String kProductNameField = "ProductName";
    /**
     * These names, together with the others here, are the keys of the form-encoded POST body built
     * in requestAgentUpdatePath, sent in the order they are printed there.
     */
    private static final String kProductVersionField = "ProductVersion";
    private static final String kDevBuildField = "DevBuild";
    private static final String kOSNameField = "OSName";
    private static final String kOSVersionField = "OSVersion";
    private static final String kJVMVersionField = "JVMVersion";
    private static final String kLanguageField = "Language";
    private static final String kCountryField = "Country";
    private static final String kComponentField = "Component";
    private static final String kProductLevel = "ProductLevel";
    private static final String kServerUID = "ServerID";

    // agent versions whose OS description needs splitting
    private static final String k60Agent = "6.0";
    private static final String k601Agent = "6.0.1";
    private static final String k602Agent = "6.0.2";
    private static final String kUnknown = "Unknown";

    /**
     * Sent when the agent reports no display language, or when the server has no DevBuild value.
     */
    private static final String kDefaultLanguage = "English";
    private static final String kDefaultDevBuild = "0";

    /**
     * Sent as ProductLevel when the server's NodeLimit cannot be read.
     */
    private static final Integer k5NodeLimit = new Integer(5);

    /**
     * Charset given to every URLEncoder.encode call when building the POST body.
     */
    private static final String kEncodingParam = "UTF-8";

    /**
     * The check thread is started before the configured path is read, but its loop queues nothing
     * until one full wait interval has passed.
     */
    public PushUpdateWorker(IPermanentStorage storage, ComponentID id) {
        thePermanentStorage = storage;
        theComponentID = id;

        theThreadAdapter = new ThreadAdapter(this);
        theCheckThread = new Thread(theThreadAdapter, getClass().toString());
        theCheckThread.start();

        try {
            theAgentAutoUpdateCheckPath = (String) thePermanentStorage.readData(theComponentID, kAgentCheckPathConfigEntry);
        }
        catch (Exception e) {
            theAgentAutoUpdateCheckPath = kAgentAutoUpdateCheckPath;
        }

    }

    /**
     * The interrupt ends the ThreadAdapter's timed wait early. The queue loop in run is not
     * interrupted here and only sees the flag after its next wake-up.
     */
    public void stop() {
        theQuitFlag = true;
        if (theCheckThread != null) {
            theCheckThread.interrupt();
        }
        theCheckThread = null;
    }


    // IDataConsumer Implementation
    public void setDataSource(IDataSource dataSource) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Every local get and set in this class, and every request relayed to an agent or console,
        // goes through the source stored here.
        theDataSource = dataSource;

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    // IEventConsumer Implementation
    public void registerEventProducer(IEventProducer producer) throws RegistrationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // The producer is kept so that unRegisterEventProducer can detach from it later.
        theEventProducer = producer;
        theEventProducer.registerEventConsumer((IEventConsumer)this);
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // Unregisters from the producer stored at registration, not from the argument, and then
        // clears it.
        theEventProducer.unRegisterEventConsumer((IEventConsumer)this);
        theEventProducer = null;
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    public Enumeration getConsumedEvents() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // These are the only three event oids that update acts on; any other event passes through
        // without effect.
        Vector answer = new Vector();

        answer.add(NetworkCommStatusChanged.kOid);
        answer.add(ConsoleAttached.kOid);
        answer.add(AllComponentsStarted.kOid);

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return answer.elements();
    }

    public void update(Event event) {

        String theAddress = null;

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Inactive events are ignored. Event types are matched by comparing the string forms of
        // their oids.
        if (event.isActive()) {
            if (event.getObjectId().toString().equals(
                    AllComponentsStarted.kOid.toString()) ) {

                try {
                    // Caches the server's own version as the reference for later comparisons. If
                    // this fails, the version fields stay null, and remoteIsOlderThanCurrent then
                    // returns false for every remote.
                    parseServerVersion((String)theDataSource.get(ProductVersion.kOid).getValue());
                }
                catch (Exception e) {
                    if (M11Debug.Development) {
                        M11Debug.log("error getting server version: " + e.getMessage());
                    }
                }
            }
            else if (event.getObjectId().toString().equals(
                    NetworkCommStatusChanged.kOid.toString())) {

                // Collects the state and the agent address from the bindings. If an oid appears
                // more than once, the later binding wins.
                Enumeration vbEnum = event.getVariableBindings();
                int currentState = 0;
                InetAddress remote = null;

                while (vbEnum.hasMoreElements() ) {
                    VariableBinding vb = (VariableBinding) vbEnum.nextElement();

                    if (vb.getObjectId().toString().equals(NetworkCommStatusChanged.kOid.toString())) {
                        currentState = ((Integer) vb.getValue()).intValue();
                    }
                    else if (vb.getObjectId().toString().equals(ServerAddress.kOid.toString())) {
                        remote = (InetAddress)vb.getValue();
                    }
                }
                // state 1 means communication is established
                if (currentState == 1 && remote != null) {
                    // The address is queued for an immediate check and also added for weekly
                    // rechecks. If it is reported as established twice, it is stored twice, and
                    // remove then drops only one copy.
                    theAddress = remote.getHostAddress();
                    queueCheckAndPush(theAddress);
                    theThreadAdapter.add(theAddress);
                }
                else if (remote != null) {
                    // Any other state that carries an address stops the weekly rechecks for it. An
                    // entry already waiting in theCheckList still runs.
                    theAddress = remote.getHostAddress();
                    theThreadAdapter.remove(theAddress);
                }
            }
            else if (event.getObjectId().toString().equals(ConsoleAttached.kOid.toString())) {
                // When we get console connection, it means that it can be updated.  Compare versions
                // and if remote is older, notify console to check for updates
                String myId = null;
                String version = null;

                Enumeration vbEnum = event.getVariableBindings();

                while (vbEnum.hasMoreElements() ) {
                    VariableBinding vb = (VariableBinding) vbEnum.nextElement();

                    if (vb.getObjectId().toString().equals(
                            ConsoleAttached.kOid.toString())) {
                        // The console id from this binding later addresses the notification,
                        // through queueConsoleNotify and consoleNotify.
                        myId = (String)vb.getValue();
                    }
                    else if (vb.getObjectId().toString().equals(ConsoleVersion.kOid.toString())) {
                        version = (String)vb.getValue();
                    }
                }

                if (M11Debug.Development) {
                    M11Debug.log(String.format("Console(%s) Attached\n", myId));
                    M11Debug.log(String.format("Console version: %s\n", version));
                }
                // Only versions ending in the console tag are compared. For example, "5.2.1.b34c"
                // loses its trailing "c" here, and remoteIsOlderThanCurrent then drops the "b", so
                // the build compared is 34.
                if (version.endsWith(kConsoleTag)) {
                    if (remoteIsOlderThanCurrent(version.substring(0, version.length() - kConsoleTag.length()), true)) {
                        queueConsoleNotify(myId);
                    }
                }
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }


// IDataSource Implementation

    public GetResult get(ObjectId o) throws InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // No oid can be read directly from this source, so every plain get ends in this exception.
        throw new InvalidObjectIdException();
    }

    public GetResult get(ObjectId o, Object parameter) throws InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Delegates to the plain get, so this overload always throws as well.
        GetResult answer = get(o);

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return answer;
    }


    public GetResult get(ObjectId o, int mode) throws InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // This empty result is what gets logged; the switch then replaces it or fills it in.
        GetResult answer = new GetResult();

        if (M11Debug.M11) {
            M11Debug.logGet(this, o, mode, answer);
        }

        // Mode 0 delegates to get and so throws; mode 1 reports the source as available; modes 2
        // and 3 return an error result; any other mode throws.
        switch (mode) {
            case 0:
                answer = get(o);
                break;
            case 1:
                Availability availability = new Availability(true);
                answer.setValue(availability);
                break;
            case 2:
                answer = new GetResult();
                answer.setError();
                break;
            case 3:
                answer = new GetResult();
                answer.setError();
                break;
            default:
                throw new InvalidObjectIdException();
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return answer;
    }

    public SetResult set(ObjectId o, Object parameter) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        SetResult result = new SetResult();

        if (M11Debug.M11) {
            M11Debug.logSet(this, o, parameter, result);
        }

        if (o == null) {
            throw new InvalidObjectIdException();
        }

        // The parameter is the console id. The returned result is not yet marked successful; run
        // marks it only after consolePush returns on the worker thread.
        if (o.equals(RetrieveGUIUpdate.kOid)) {
            queueConsolePush((String)parameter, result);
        }
        else {
            throw new InvalidObjectIdException();
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return result;
    }

    public Enumeration getSupportedOids() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        Vector supportedOids = new Vector();

        // The only oid this source accepts, and only through set.
        supportedOids.addElement(RetrieveGUIUpdate.kOid);

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return supportedOids.elements();
    }

    /**
     * Called both from update and from the ThreadAdapter thread. The notify wakes run if it is
     * waiting on the empty queue.
     */
    public void queueCheckAndPush(String remote) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, remote, "Established net comm.  Queueing update check");
        }

        synchronized(theCheckList) {
            CheckListEntry e = new CheckListEntry();
            e.theRemote= remote;
            e.theType = CheckListEntry.kAgentCheckAndPush;
            theCheckList.add(e);
            theCheckList.notify();
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Queues a notification addressed by console id, so the event thread does not block on sending
     * it.
     */
    public void queueConsoleNotify(String remote) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, remote, "Console Attached.  Sending update notification");
        }

        synchronized(theCheckList) {
            CheckListEntry e = new CheckListEntry();
            e.theRemote= remote;
            e.theType = CheckListEntry.kConsoleNotify;
            theCheckList.add(e);
            theCheckList.notify();
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Stores the caller's SetResult in the entry so that run can flag it once the push has
     * finished.
     */
    public void queueConsolePush(String remote, SetResult result) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, remote, "Console Requesting update.  Sending update.");
        }

        synchronized(theCheckList) {
            CheckListEntry e = new CheckListEntry();
            e.theRemote= remote;
            e.theSetResult  = result;
            e.theType = CheckListEntry.kConsolePush;
            theCheckList.add(e);
            theCheckList.notify();
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    public void run() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.IO) {
            M11Debug.logThreadStart(this, "PushUpdate Thread");
        }
        // Drains theCheckList until stop sets the quit flag. The wait happens only when the queue
        // is empty, and an interrupt goes back to the flag check.
        while(!theQuitFlag) {
            CheckListEntry e = null;
            synchronized(theCheckList) {
                if (theCheckList.isEmpty()) {
                    try {
                        theCheckList.wait();
                    }
                    catch (InterruptedException ie) {
                        // recheck the quit flag
                        continue;
                    }
                }
                // Each entry is removed while the lock is held but processed after it is released,
                // so producers are not blocked while the network work runs.
                if (!theCheckList.isEmpty()) {
                    e = (CheckListEntry)theCheckList.remove(0);
                }
            }
            // Entries are dispatched by theType to the agent check, the console notification or
            // the console push.
            if (e.theType == CheckListEntry.kAgentCheckAndPush) {
                if (M11Debug.Development) {
                    M11Debug.log(M11Debug.kSeverityDevelopment, e.theRemote, "Performing update check/update");
                }
                checkAndPush(e.theRemote);
            }
            else if (e.theType == CheckListEntry.kConsoleNotify) {
                consoleNotify(e.theRemote);
            }
            else if (e.theType == CheckListEntry.kConsolePush) {
                consolePush(e.theRemote);
                // consolePush catches its own exceptions, so the result is marked successful
                // whenever that call returns.
                e.theSetResult.setSuccessful(true);
            }
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    public void checkAndPush(String remote) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // The AutoUpdateEnabled setting decides whether an established agent is checked at all.
        Boolean autoUpdateEnabled = (Boolean) doGet(AutoUpdateEnabled.kOid);

        if (autoUpdateEnabled.booleanValue()) {

            // check returns the local path of an update file, or null when there is nothing to
            // push.
            String updateFile = check(remote);

            if (updateFile != null) {
                if (M11Debug.Development) {
                    M11Debug.log(M11Debug.kSeverityDevelopment, remote, "Pushing update to agent");
                }
                if (M11Debug.Development) {
                    M11Debug.log(M11Debug.kSeverityDevelopment, updateFile, "Local update filename");
                }
                push(remote, updateFile);
            }

            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
        }
    }

    public String check(String remote) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        String localFile = null;

        try {
            // doAgentGet returns null on any failure, so an agent that does not answer is skipped
            // without any update request.
            Object o = doAgentGet(com.meldevo.m11.ds.services.picard.ProductVersion.kOid, remote);
            if (o != null) {
                String version = (String)o;
                //compare with server if newer then get
                if (remoteIsOlderThanCurrent(version, false)) {
                    // Gather the agent's details for the update request
                    String os = (String)doAgentGet(OSName.kOid, remote);
                    // These values describe the agent's platform to the update-check service; each
                    // one is null if the agent does not answer.
                    String osVersion = (String)doAgentGet(OSVersion.kOid, remote);
                    String osDescription = null;

                    // Used only when both queries fail. The description and a second OSVersion
                    // query are joined with a space.
                    if (os == null && osVersion == null) {
                        // Without OSName and OSVersion, build them from OSDescription instead
                        osDescription = (String)doAgentGet(OSDescription.kOid, remote) + " " +
                                (String)doAgentGet(OSVersion.kOid, remote);
                        // For these three agent versions, the last word of the joined text becomes
                        // the OS version. For example, "OS Name 10" gives os "OS Name" and
                        // osVersion "10".
                        if (version.equals(k60Agent) || version.equals(k601Agent)
                                || version.equals(k602Agent)) {
                            // split off the last word as the OS version
                             int pos = osDescription.lastIndexOf(" ");
                             if (pos != -1) {
                                os = osDescription.substring(0,pos);
                                osVersion = osDescription.substring(pos + 1, osDescription.length());
                             }
                             else {
                                os = osDescription;
                             }
                        }
                        else {
                            // For other versions, osVersion stays null here and becomes Unknown
                            // below.
                            os = osDescription;  //complete osDescription goes in the os field
                        }
                    }

                    // Replaces missing values so that URLEncoder never receives null in
                    // requestAgentUpdatePath.
                    if (os == null) {
                        // Problem getting OS name
                        os = kUnknown;
                    }
                    if (osVersion == null) {
                        // Problem getting OS Version
                        osVersion = kUnknown;
                    }

                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, remote, "Remote agent address");
                    }
                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, version, "Remote agent version");
                    }
                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, os, "Remote agent os name");
                    }
                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, osVersion, "Remote agent os version");
                    }
                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, osDescription, "Remote agent os description");
                    }

                    // Returns a validated URL, or null when the service replies with no update, a
                    // reply that is not a URL, or an error.
                    String url = requestAgentUpdatePath(theAgentAutoUpdateCheckPath, version, os, osVersion, remote);

                    if (url != null && !url.equalsIgnoreCase(kNoUpdateAvailable)) {

                        // The cache name is the last path segment of the URL. For example,
                        // ".../files/agent.bin" becomes "ProductUpdates" + separator +
                        // "agent.bin".
                        String filename = kLocalUpdateDir + File.separator +
                                url.substring(url.lastIndexOf("/") + 1);

                        File theFile = new File(filename);
                        // A file with the same name that already exists is pushed as is, without
                        // downloading it again. download deletes partial files, so a file it wrote
                        // is complete.
                        if (theFile.exists()) {
                            localFile = filename;
                        }
                        else if (download(url, filename)) {
                            localFile = filename;
                        }
                    }
                }
                else {
                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, remote, "Remote agent address");
                    }
                    if (M11Debug.Development) {
                        // The log prints only the server's minor version next to the remote
                        // version.
                        M11Debug.log(M11Debug.kSeverityDevelopment, version, "Remote agent version - no update required:" + theServerMinorVersion);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception during the check leaves localFile null, so checkAndPush pushes
            // nothing.
            if (M11Debug.Critical) {
                M11Debug.log(e);
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return localFile;
    }

    public void push(String remote, String file) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        try {

            FileInputStream fis = new FileInputStream(file);

            // available() is used as the file size. It sets both the packet count and when the
            // loop stops.
            long s = fis.available();

            int packetsSent = 0;
            // For example, a 100000-byte file gives 100000 / 65536 + 1 = 2 packets, numbered 1 and
            // 2 as packetsSent increments.
            int totalPackets = (int)s / kBlockSize + 1;

            while (fis.available() > 0) {

                // A new array for each packet means a later read never overwrites the bytes handed
                // to an earlier UpdatePacket; bytesRead marks the valid length.
                byte[] buffer = new byte[kBlockSize];
                int bytesRead = fis.read(buffer);

                if (bytesRead > 0) {

                    packetsSent++;
                    UpdatePacket packet = new UpdatePacket(packetsSent, totalPackets,
                            buffer, bytesRead);

                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, packet, "Sending update packet");
                    }

                    AgentRequest apr = new AgentRequest();
                    apr.setRequestType(2);
                    apr.setObjectId(PushUPSManagerUpdate.kOid);
                    apr.setValue(packet);
                    apr.setDestinationAddress(InetAddress.getByName(remote));

                    // The packet is relayed through CommunicateToAgent. A null or failed result
                    // stops the send, so no later packets follow a failed one.
                    SetResult result = theDataSource.set(CommunicateToAgent.kOid, apr);

                    if (result == null || !result.wasSuccessful()) {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            fis.close();

        }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }


    /**
     * Returns true after a complete download into cachedFile, or, when cachedFile is null, as soon
     * as the server answers HTTP 200.
     */
    private boolean download(String downloadFile, String cachedFile) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, downloadFile, "download path");
        }

        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, cachedFile, "local path");
        }

        //if cachedFile is null, this just returns success/failure
        boolean done = false;
        try {
            URL url = new URL(downloadFile);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Any status other than 200 skips the transfer, and done stays false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (cachedFile != null) {
                    File localFile = new File(cachedFile);
                    // The old file is removed first, so it is never mixed with the new bytes.
                    localFile.delete();
                    FileOutputStream fos = new FileOutputStream(localFile);
                    InputStream is = connection.getInputStream();

                    int percentage = 0, pos = 0;
                    // If the length is unknown, getContentLength gives -1. The loop is then
                    // skipped, count stays nonzero, and the empty file is deleted with false
                    // returned.
                    long len = connection.getContentLength();
                    long count = len;
                    byte[] array = new byte[kBlockSize];

                    int read;

                    // Reads until the declared length has been received. An early end of stream
                    // leaves count above zero.
                    while (count > 0) {

                        read = is.read(array);

                        if (read == -1) {
                            // connection was broken, so break out and return false
                            break;
                        } else {
                            // Stream is OK, continue
                            fos.write(array, 0, read);
                            count -= read;
                        }
                        if (M11Debug.Development) {
                            // progress reporting is for developer build only.
                            percentage = (int)(((len - count) * 100) / len);
                            if (percentage - pos >= 2) {
                                M11Debug.log(M11Debug.kSeverityDevelopment, "Download progress: " + percentage);
                                pos = percentage;
                            }
                        }
                    }
                    is.close();
                    fos.close();

                    // If count is not 0 then the download was incomplete,
                    // so the partial file is removed
                    if (count == 0) {
                        // Only a byte count that exactly matches the declared length counts as
                        // success.
                        done = true;
                    } else {
                        localFile.delete();  //delete partial file
                        done = false;
                    }
                } else {
                    // With no target file, an HTTP 200 reply alone counts as success.
                    done = true;
                }
            }
            connection.disconnect();
        } catch (Exception ex) {
            // Any exception, such as a malformed URL or an I/O failure, makes the method return
            // false.
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, ex);
            }
            done = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return done;
    }

    /**
     * The first parameter shadows the field of the same name. The method posts the agent's details
     * as form fields and reads back the first line of the reply.
     */
    private String requestAgentUpdatePath(String theAgentAutoUpdateCheckPath, String version, String os, String osVersion, String remote) {
        String downloadFile = null;

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "entering requestUpdatePath");
        }

        try {
            // Send data
            URL url = new URL(theAgentAutoUpdateCheckPath);
            // The request method and doOutput are set below, before getOutputStream connects
            // implicitly. The explicit connect further down then has no further effect.
            URLConnection conn = url.openConnection();
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "opened URLConnection");
            }

            // SET TO POST (Default is GET)
            ((HttpURLConnection)conn).setRequestMethod("POST");

            // Tells URLConnection to send header info
            conn.setDoOutput(true);
            conn.setDoInput(true);
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "set method to post");
            }

            // Get OutputStream for URLConnection sending post data
            OutputStream outputStream = conn.getOutputStream();
            // The body is printed as key=value pairs joined by "&", for example
            // "ProductName=...&ProductVersion=6.0.2&...&ServerID=...".
            PrintStream out = new PrintStream(outputStream);
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "got output stream");
            }

            // build the query
            String s = null;
            String dev = null;
            String productName = null;

            String param1 = null;
            String param2 = null;
            String param3 = null;
            String param4 = null;
            String param5 = null;
            String param6 = null;
            String param7 = null;
            String param8 = null;
            String param9 = null;
            String param10 = null;
            String paramUid = null;

            // The product name comes from the agent, not from this server. Unknown is used when
            // the agent does not answer.
            productName = (String)doAgentGet(Name.kOid, remote);
            if (productName == null) {
                productName = kUnknown;
            }
            param1 = URLEncoder.encode(productName,kEncodingParam);


            if (version == null) {
                version = kUnknown;
            }
            param2 = URLEncoder.encode(version,kEncodingParam);

            // DevBuild, NodeLimit and GUID are read from the local data source. The product name,
            // language and Java version are asked of the agent.
            s = (String)doGet(DevBuild.kOid);
            if (s == null) {
                // Set to Default
                dev = kDefaultDevBuild;
            }
            else {
                dev = s;
            }
            if (M11Debug.Development) {
                M11Debug.log("Server dev build: " + dev);
            }

            param3 = URLEncoder.encode(dev, kEncodingParam);


            // check guarantees that os and osVersion are not null here.
            param4 = URLEncoder.encode(os,kEncodingParam);


            param5 = URLEncoder.encode(osVersion,kEncodingParam);

            // language of the remote agent
            s = (String)doAgentGet(DisplayLanguage.kOid, remote);

            // When the agent reports no display language, the default is sent instead.
            if (s == null) {
                // Set to Default
                s = kDefaultLanguage;
            }
            param7 = URLEncoder.encode(s,kEncodingParam);


            // The country comes from this server's default locale, not from the agent.
            s = Locale.getDefault().getCountry();
            param8 = URLEncoder.encode(s,kEncodingParam);

            // Component name
            param9 = URLEncoder.encode(kAgentComponent,kEncodingParam);


            // level
            Integer i = (Integer)doGet(NodeLimit.kOid);
            // When NodeLimit cannot be read, the default of 5 is sent instead.
            if (i == null) {
                i = k5NodeLimit;
            }
            param10 = URLEncoder.encode(i.toString(),kEncodingParam);

            // get this from agent
            s = (String)doAgentGet(JavaVersion.kOid, remote);
            // The Java version is optional. When the agent does not answer, param6 stays null and
            // the JVMVersion field is left out of the body.
            if (s != null) {
                param6 = URLEncoder.encode(s.toString(), kEncodingParam);
            }


            s = (String)doGet(GUID.kOid);
            if (s == null) {
                s = kUnknown;
            }
            paramUid = URLEncoder.encode(s,kEncodingParam);

            // Every field but the last ends with "&".
            out.print(kProductNameField + "=" + param1 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded product name "+ param1);
            }

            out.print(kProductVersionField + "=" + param2 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded product version "+ param2);
            }

            out.print(kDevBuildField + "=" + param3 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded dev build "+ param3);
            }

            out.print(kOSNameField + "=" + param4 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded OS name "+ param4);
            }

            out.print(kOSVersionField + "=" + param5 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded OS version "+ param5);
            }

            // Send this only if the param6 is not null
            if (param6 != null) {
                out.print(kJVMVersionField + "=" + param6 + "&");
                if (M11Debug.Development) {
                    M11Debug.log(M11Debug.kSeverityDevelopment, "encoded jvm version " + param6);
                }
            }

            out.print(kLanguageField + "=" + param7 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded language "+ param7);
            }

            out.print(kCountryField + "=" + param8 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded country "+ param8);
            }

            out.print(kComponentField + "=" + param9 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded component "+ param9);
            }

            out.print(kProductLevel + "=" + param10 + "&");
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded level "+ param10);
            }

            // println ends the body with the line separator.
            out.println(kServerUID + "=" + paramUid);
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "encoded uniqueID "+ paramUid);
            }

            conn.connect();
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "connected");
            }

            // Any status other than 200 leaves downloadFile null.
            if (((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Get response data
                if (M11Debug.Development) {
                    M11Debug.log(M11Debug.kSeverityDevelopment, "response is OK");
                }
                InputStream stream = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                // Only the first line of the reply is used; any further lines are ignored.
                String str = in.readLine();
                if (M11Debug.Development) {
                    M11Debug.log(M11Debug.kSeverityDevelopment, str);
                }

                if (str != null) {
                    String trimmed = str.trim();
                    if (!trimmed.equalsIgnoreCase(kNoUpdateAvailable)) {
                        // simple check for URL
                        try {
                            // The URL constructor is used only as a format check. A malformed
                            // reply is treated like no update, and null is returned.
                            new URL(trimmed);
                            downloadFile = trimmed;
                        } catch (MalformedURLException mue) {
                        }
                    }
                }
                stream.close();
            }
            // The request stream is closed only after the reply has been read.
            out.close();
            ((HttpURLConnection)conn).disconnect();
        }
        catch (Exception e) {
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, e);
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return downloadFile;
    }


    // end auto update stuff


    private Object doGet(ObjectId oid) {

        // Returns the value, or null if anything throws, including a null result from the source.
        // Callers treat null as missing.
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        try {
            return theDataSource.get(oid).getValue();
        }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
            }
            return null;
        }
        finally {
            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
        }
    }


    private boolean doSet(ObjectId oid, Object param) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Returns the success flag, or false if anything throws, including a null result from the
        // source.
        try {
            return theDataSource.set(oid, param).wasSuccessful();
        }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
            }
            return false;
        }
        finally {
            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
        }
    }

    private void consoleNotify(String remote) {

        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "Sending Console Update Available event");
        }

        try {

            AgentRequest apr = new AgentRequest();
            // An agent-style request that sets GUIUpdateAvailable to "true" is wrapped in a
            // console request addressed by console id. The result of doSet is ignored.
            apr.setRequestType(8);
            apr.setObjectId(GUIUpdateAvailable.kOid);
            apr.setValue("true");

            ConsoleRequest cr = new ConsoleRequest();
            cr.setRequestType(8);
            cr.addRequest(apr);
            cr.setConsoleId(remote);

            doSet(CommunicateToConsole.kOid, cr);

            }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
            }
        }
    }

    private void consolePush(String remote) {

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "Sending Update to Console");
        }

        try {
            // The same fixed file is sent to every console that asks. If it is missing, the
            // constructor throws and the exception is only logged.
            FileInputStream fis = new FileInputStream(kConsoleUpdateFile);


            long s = fis.available();
            int packetsSent = 0;
            // For example, a 100000-byte file gives 2 packets: 65536 bytes, then the remaining
            // 34464.
            int totalPackets = (int)s / kBlockSize + 1;


            byte[] largeBuffer = new byte[kBlockSize];
            byte[] buffer = largeBuffer;

            while (fis.available() > 0) {
                // For the final partial chunk, the buffer is shrunk to the remaining size so that
                // the Base64 text covers exactly those bytes.
                if (fis.available() < kBlockSize) {
                    buffer = new byte[fis.available()];
                }
                int bytesRead = fis.read(buffer);

                if (bytesRead > 0) {

                    packetsSent++;

                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, "Sending update packet " +
                                packetsSent + "/" + totalPackets);
                    }

                    // Convert byte[] to base 64
                    String strFile = new String(Base64.encode(buffer));


                    AgentRequest packetApr = new AgentRequest();
                    packetApr.setRequestType(2);
                    packetApr.setObjectId(UpdatePacket.kOid);
                    // Position of this chunk as "n/total", for example "2/2", sent ahead of the
                    // data in the same console request.
                    packetApr.setValue(Integer.toString(packetsSent) + "/" + totalPackets);

                    AgentRequest apr = new AgentRequest();
                    apr.setRequestType(13);
                    apr.setObjectId(PushGUIUpdate.kOid);
                    apr.setValue(strFile);


                    // Both requests travel in one console request: first the position, then the
                    // Base64 data.
                    ConsoleRequest cr = new ConsoleRequest();
                    cr.setRequestType(2);
                    cr.addRequest(packetApr);
                    cr.addRequest(apr);
                    cr.setConsoleId(remote);

                    doSet(CommunicateToConsole.kOid, cr);

                    // Try to garbage collect now, then sleep to give app total free time
                    strFile = null;
                    // A collection is requested and the thread pauses 200 ms between chunks. An
                    // interrupt during the sleep is ignored.
                    System.gc();
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {

                    }
                }
                else {
                    break;
                }
            }
            fis.close();

        }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
            }
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }


    private void parseServerVersion(String version) {
        StringTokenizer tok = new StringTokenizer(version, kVersionDelimiter);

        if (tok.hasMoreTokens()) {
            try {
                theServerMajorVersion = new Integer (tok.nextToken());
            }
            catch (Exception e) {
                // Bad token, leave unset
            }
        }
        if (tok.hasMoreTokens()) {
            try {
                theServerMinorVersion = new Integer (tok.nextToken());
            }
            catch (Exception e) {
                // Bad token, leave unset
            }
        }
        if (tok.hasMoreTokens()) {
            try {
                theServerPatchVersion = new Integer (tok.nextToken());
            }
            catch (Exception e) {
                // Bad token, leave unset
            }
        }
        if (tok.hasMoreTokens()) {
            try {
                theServerBuildVersion = new Integer (tok.nextToken());
            }
            catch (Exception e) {
                // Bad token, leave unset
            }
        }

        if (M11Debug.Development) {
            M11Debug.log("Server Versions:  " + theServerMajorVersion + " " + theServerMinorVersion);
        }

    }


    private Object doAgentGet(ObjectId oid, String remote) {
        // Sends a type-1 request to the agent. The returned value is itself an AgentRequest whose
        // value is the answer. An unknown host, a failed call or a wrong type all give null.
        Object answer = null;

        try {
            AgentRequest apr = new AgentRequest();
            apr.setRequestType(1);
            apr.setObjectId(oid);
            apr.setDestinationAddress(InetAddress.getByName(remote));

            answer = ((AgentRequest)(theDataSource.get(CommunicateToAgent.kOid, apr).getValue())).getValue();
        }
        catch (Exception e) {
            answer = null;
        }
        return answer;
    }

    private boolean remoteIsOlderThanCurrent(String version, boolean isConsole) {
        // True only when the server is strictly newer, comparing major, minor, patch and then
        // build. A remote part that is missing counts as older when the server has that part; a
        // server part that is missing never counts as newer.
        boolean better = false;
        Integer theMajorVersion = null;
        Integer theMinorVersion = null;
        Integer thePatchVersion = null;
        Integer theBuildVersion = null;

        StringTokenizer tok = new StringTokenizer(version, kVersionDelimiter);

        if (tok.hasMoreTokens()) {
            try {
                theMajorVersion = new Integer (tok.nextToken());
            }
            catch (Exception e) {
                // Bad token, leave unset
            }
        }
        if (tok.hasMoreTokens()) {
            try {
                theMinorVersion = new Integer (tok.nextToken());
            }
            catch (Exception e) {
                // Bad token, leave unset
            }
        }
        if (tok.hasMoreTokens()) {
            try {
                thePatchVersion = new Integer (tok.nextToken());
            }
            catch (Exception e) {
                // Bad token, leave unset
            }
        }
        // For consoles, the first character of the build token is dropped before parsing; for
        // example, "b34" becomes 34.
        if (tok.hasMoreTokens()) {
            try {
                if (isConsole) {
                    // Chop off the character
                    String temp = tok.nextToken();
                    theBuildVersion = new Integer (temp.substring(1));
                }
                else {
                    theBuildVersion = new Integer (tok.nextToken());
                }
            }
            catch (Exception e) {
                // Bad token, leave unset
            }
        }

        Integer serverBuildVersion;

        // Compare to server version
        if (isConsole) {
            serverBuildVersion = theServerBuildVersion;
        }
        else {
            serverBuildVersion = theServerBuildVersion;
        }

        M11Debug.log(String.format("remote: %d, %d, %d, %d", theMajorVersion, theMinorVersion,
                    thePatchVersion, theBuildVersion));

        M11Debug.log(String.format("server: %d, %d, %d, %d", theServerMajorVersion, theServerMinorVersion,
                    theServerPatchVersion, serverBuildVersion));

        // When the major parts are equal, the comparison moves on to minor, then patch, then
        // build. At each level only a larger or present server value sets true.
        if (theServerMajorVersion != null && theMajorVersion != null &&
                theServerMajorVersion.intValue() == theMajorVersion.intValue()) {

            if (theServerMinorVersion != null && theMinorVersion != null &&
                    theServerMinorVersion.intValue() == theMinorVersion.intValue()) {

                if (theServerPatchVersion != null && thePatchVersion != null &&
                        theServerPatchVersion.intValue() == thePatchVersion.intValue()) {

                    // Equal builds leave the result false, so an identical version is never
                    // treated as needing an update.
                    if (serverBuildVersion == null || theBuildVersion == null ||
                            serverBuildVersion.intValue() != theBuildVersion.intValue()) {
                        if (serverBuildVersion != null && theBuildVersion != null &&
                                serverBuildVersion.intValue() > theBuildVersion.intValue()) {
                            // a build update
                            better = true;
                        }

                        // a server build against a remote without one counts as newer
                        else if (serverBuildVersion != null && theBuildVersion == null) {
                            better = true;
                        }
                    }

                    // No need to handle the equality case or the reverse of the bigger checks, because they don't change
                    // the value of better in those cases
                }
                else if (theServerPatchVersion != null && thePatchVersion != null &&
                        theServerPatchVersion.intValue() > thePatchVersion.intValue()) {
                    better = true;
                }
                else if (theServerPatchVersion != null && thePatchVersion == null) {
                    better = true;
                }
            }
            else if (theServerMinorVersion != null && theMinorVersion != null &&
                    theServerMinorVersion.intValue() > theMinorVersion.intValue()) {
                better = true;
            }
            else if (theServerMinorVersion != null && theMinorVersion == null) {
                better = true;
            }
        }
        else if (theServerMajorVersion != null && theMajorVersion != null &&
                theServerMajorVersion.intValue() > theMajorVersion.intValue()) {
            better = true;
        }
        else if (theServerMajorVersion != null && theMajorVersion == null) {
            better = true;
        }

        return better;
    }

    private class ThreadAdapter implements Runnable {
        // Check for changes every week
        private static final long kOneWeekInMilliseconds = 60 * 60 * 24 * 7 * 1000;
        /**
         * The interval is 60 * 60 * 24 * 7 * 1000 = 604800000 ms, which fits in int arithmetic
         * before widening.
         */
        private static final long kDefaultStandardUpdateInterval = kOneWeekInMilliseconds;

        PushUpdateWorker theParent;
        /**
         * A list of agent addresses of its own. Inside this class it hides the outer work queue of
         * the same name.
         */
        Vector theCheckList = new Vector();

        public ThreadAdapter(PushUpdateWorker parent) {
            theParent = parent;
        }

        public void run() {
            if (M11Debug.Invocations) {
                M11Debug.enter(this);
            }
            if (M11Debug.IO) {
                M11Debug.logThreadStart(this, "PushUpdate Check Thread");
            }
            // Each pass waits a full interval first. An interrupt from stop ends the wait, and one
            // more round is queued before the quit flag ends the loop.
            while (!theQuitFlag) {
                synchronized(this) {
                    try {
                        wait(kDefaultStandardUpdateInterval);
                    }
                    catch (Exception e) {
                        // Do nothing
                    }
                }
                if (theCheckList.size() > 0) {
                    Iterator it = theCheckList.iterator();
                    String remote = null;
                    // Each stored address gets a fresh check entry in the outer queue, which the
                    // queue loop then handles in order.
                    while (it != null && it.hasNext()) {
                        remote = (String)it.next();
                        theParent.queueCheckAndPush(remote);
                    }
                }
            }
            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
        }
        public void add(String remote) {
            // Null addresses are ignored by add and remove.
            if (remote != null) {
                theCheckList.add(remote);
            }
        }
        public void remove(String remote) {
            if (remote != null) {
                // Vector.remove drops only the first matching entry.
                theCheckList.remove(remote);
            }
        }
    }
    /**
     * A unit of queued work. theType is one of the three constants below, and theSetResult is used
     * only for console pushes.
     */
    class CheckListEntry {
        public String theRemote;
        public int theType;
        public SetResult theSetResult;
        public final static int kAgentCheckAndPush = 1;
        public final static int kConsoleNotify = 2;
        public final static int kConsolePush = 3;
    }
}
