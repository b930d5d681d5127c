/*
 * Runs command files when matching events arrive, and manages them through data-source get and set
 * calls and an event-consumer interface. init keeps the permanent storage and creates the Trigger.
 * start builds an Executor, makes it the Trigger's consumer, reloads stored command files into
 * both, and sets the synchronizer state to 2; stop sets it back to 1, then stops and drops the
 * Trigger and Executor. get and set do their work only while the state is 2. Registering or
 * unregistering through set updates the Executor and the Trigger, then rewrites the Executor's
 * whole command file table to permanent storage under the Triggers key, so a later start can
 * rebuild it.
 */
package com.meldevo.m11.components.CommandFileRunner;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.services.commandExecution.CancelExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ExecuteNow;
import com.meldevo.m11.ds.services.commandExecution.Group;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is an M11 component that can execute scripts
 * based on m11 model elements.
 *
 * You can provide a list of files that should be launched
 * when events with your desired properties are seen in the
 * system.
 */
public class CommandFileRunner implements IM11Component, IDataSource, IDataConsumer {

    private static final String         kComponentName     = "CommandFileRunner";
    private static final String         kComponentID       = "CommandFileRunner";
    /**
     * Key under which the Executor's command file table is written in set and read back in
     * initialize_internal_objects; the table maps event id text to a Vector of CommandFile.
     */
    private static final String         kTriggersIdentifier = "Triggers";

    // change this version whenever you make a substantial change to this component.
    private static final String          kComponentVersion = "1.0.0";

    /**
     * Handed out as the EventConsumer interface, and passes events on to theExecutor once
     * initialize_internal_objects has set it as consumer; created in init and set to null by stop.
     */
    private Trigger                    theTriggers

            = null;

    /**
     * Internal state variable.
     */
    private M11ComponentSynchronizer                   theState = null;

    /** Downstream data source.
     */
    private IDataSource                       theDataSource

            = null;

    /** local instance of permanent storage.
     */
    private IPermanentStorage thePermanentStorage;

    /** Runs the registered command files when a trigger fires.
     */
    private Executor                   theExecutor

            = null;



    /** Keep the permanent storage and create the trigger so that
     * getInterface(EventConsumer) has something to return.
     * @see com.meldevo.m11.arch.m11component.IM11Component#init(IPermanentStorage)
     */
    public void init(IPermanentStorage aStorage) throws ComponentFailureException {
        thePermanentStorage = aStorage;
        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "In Command File Runner: "
                    + " In Init ");
        }
        // Created here rather than in start because start's initialize_internal_objects calls
        // setConsumer on it, so init must run before start.
        theTriggers = new Trigger();
    }


    public void start() throws ComponentFailureException {
        // theState is created inside this call, so it has to come before setState below.
        initialize_internal_objects();
        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "In command file runner: "
                    + " Started ");
        }
        // State 2 is the only value for which get and set do any work.
        theState.setState(2);
    }


    /**
     * @see com.meldevo.m11.arch.m11component.IM11Component#stop()
     */
    public void stop() {
        // Dropping to state 1 first makes later get calls return errors and set calls skip every
        // branch, before the objects they use are stopped and cleared.
        theState.setState(1);
        theDataSource = null;
        theTriggers.stop();
        theTriggers = null;
        // Executor.stop cancels the pending DelayedExecutors for every event id that has
        // registered command files.
        theExecutor.stop();
        theExecutor = null;
    }

    /**
     * @see com.meldevo.m11.arch.m11component.IM11Component#getInterface(ObjectId)
     * @exception InvalidObjectIdException if the requested interface is not supported
     */
    public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException {
        Object theInterface = null;

        // DataSource and DataConsumer both resolve to this object, while EventConsumer resolves to
        // the Trigger, which forwards events to the Executor.
        if (anInterfaceID.equals(DataSource.kOid) ) {
            theInterface = this;
        } else if (anInterfaceID.equals(EventConsumer.kOid)) {
            theInterface = theTriggers;
        } else if (anInterfaceID.equals(DataConsumer.kOid)) {
            theInterface = this;
        } else {
            /* throw an exception if the interface is not supported.
             */
            ParameterDebugModel  aModel = new ParameterDebugModel(anInterfaceID);
            if (M11Debug.Development) {
                M11Debug.log(
                        M11Debug.kSeverityDevelopment,
                        "CommandFileRunner",
                        "getInterface: bad interfac ID (anInterfaceID)");
            }
            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, aModel, " ");
            }
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        return theInterface;
    }

    /** @see com.meldevo.m11.arch.m11component.IM11Component#getComponentName()
     */

    public String getComponentName() {
        return kComponentName;
    }


    /**
     * @see com.meldevo.m11.arch.m11component.IM11Component#getComponentID()
     */
    public ComponentID getComponentID() {
        // A new ComponentID is built on each call; the same id keys the permanent storage reads
        // and writes.
        return new ComponentID(kComponentID);
    }

    /**
     * @see com.meldevo.m11.arch.m11component.IM11Component#getComponentVersion()
     */
    public String getComponentVersion() {
        return kComponentVersion;
    }

    /**
     * @see com.meldevo.m11.arch.datasource.IDataSource#setDataSource(IDataSource)
     */
    public void setDataSource(IDataSource aDownstreamDataSource) {
        theDataSource = aDownstreamDataSource;
    }

    /**
     * @see com.meldevo.m11.arch.datasource.IDataSource#get(ObjectId)
     */
    public GetResult get(ObjectId anOid)
            throws InvalidObjectIdException, CommunicationException {
        GetResult theResult = new GetResult();

        /* Default behavior is for the Command File Runner to verify state.
         */
        if (theState.getState() == 2) {
            // Only ListOfCommandObjects is answered, with a copy of the Executor's table from
            // event id text to Vectors of command files; any other id gives an error result, not
            // an exception.
            if (anOid.equals(ListOfCommandObjects.kOid)) {
                theResult.setValue(theExecutor.getAllCommandFiles());
            } else {
                theResult.setError();
            }
        } else {
            theResult.setError();
        }
        return theResult;
    }

    /**
     * @see com.meldevo.m11.arch.datasource.IDataSource#get(ObjectId, int)
     */
    public GetResult get(ObjectId anOid, int aType)
            throws InvalidObjectIdException, CommunicationException {
        GetResult theResult = new GetResult();

        if (theState.getState() == 2) {
            // Type 0 is a plain value get, type 1 reports availability, types 2 and 3 return
            // errors, and any other type throws. For example, get(ListOfCommandObjects.kOid, 0)
            // returns the command file table, while get of any id with type 1 reports it as
            // available.
            switch (aType) {
            case 0:
                theResult = get(anOid);
                break;
            case 1:
                theResult.setValue(new Availability(true));
                break;
            case 2:
                theResult = new GetResult();
                theResult.setError();
                break;
            case 3:
                theResult = new GetResult();
                theResult.setError();
                break;
            default:
                ParameterDebugModel  aModel = new ParameterDebugModel(
                        anOid,  new Integer(aType));
                if (M11Debug.Development) {
                    M11Debug.log(
                            M11Debug.kSeverityDevelopment,
                            "CommandFileRunner",
                            "Get:  bad ID or type");
                }
                if (M11Debug.Development) {
                    M11Debug.log(M11Debug.kSeverityDevelopment, aModel, " ");
                }
                throw new InvalidObjectIdException();
            }
        } else {
            if (M11Debug.Development) {
                M11Debug.log(
                        M11Debug.kSeverityDevelopment,
                        "CommandFileRunner",
                        "Get:  command file runner not initialized");
            }
            // Outside state 2 every type, even one the switch would reject, returns an error
            // result instead of throwing.
            theResult.setError();
        }
        return theResult;
    }

    /**
     * @see com.meldevo.m11.arch.datasource.IDataSource#get(ObjectId, Object)
     *
     * @exception InvalidObjectIdException by default.
     */
    public GetResult get(ObjectId anOid, Object anValue)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
        // Throws whatever the arguments or state.
        throw new InvalidObjectIdException(
                "This component does not support this method.");
    }

    /**
     * @see com.meldevo.m11.arch.datasource.IDataSource#set(ObjectId, Object)
     */
    public SetResult set(ObjectId anOid, Object aValue)
            throws InvalidValueException, InvalidObjectIdException,
            CommunicationException {
        if (M11Debug.Development) {
            M11Debug.log(
                    M11Debug.kSeverityDevelopment,
                    "In command file runner: oid ");
        }
        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment,
                    anOid.toString());
        }
        // Keeps its default values when the state is not 2, because no branch below runs then.
        SetResult theResult = new SetResult();

        if (theState.getState() == 2) {
            if (anOid.equals(RegisterCommandToExecute.kOid)) {
                if (M11Debug.Development) {
                    M11Debug.log(
                            M11Debug.kSeverityDevelopment,
                            "In command file runner: Register For Notification: aValue ");
                }
                // The value must be a CommandFile; a value of any other type throws
                // ClassCastException.
                CommandFile aCommandFile = (CommandFile)aValue;
                // Executor.addCommandFile replaces whatever was registered for the same event id,
                // so a second registration for an event drops the first.
                theExecutor.addCommandFile(aCommandFile);
                // The binding pairs the event id with the initial delay in seconds; the unregister
                // branch builds its binding from the same two values.
                VariableBinding aBinding = new VariableBinding(
                        aCommandFile.getEventToExecuteOn(),
                        new Integer(aCommandFile.getInitialDelay()));
                theTriggers.addTrigger(aBinding);
                try {
                    // The whole table is written after each change, so storage holds the full
                    // current set rather than a delta; if the write fails, the in-memory
                    // registration stays and the result reports false.
                    thePermanentStorage.writeData(getComponentID(),
                            kTriggersIdentifier, theExecutor.getAllCommandFiles());
                    theResult.setSuccessful(true);
                } catch (Exception anException) {
                    ParameterDebugModel  aModel = new ParameterDebugModel(
                            theExecutor.getAllCommandFiles());
                    if (M11Debug.Development) {
                        M11Debug.log(
                                M11Debug.kSeverityDevelopment,
                                "CommandFileRunner",
                                "Set:  could not write to permanent storage (theBroadcaster.getAllRecipients())");
                    }
                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, aModel, " ");
                    }
                    theResult.setSuccessful(false);
                }
            } else if (anOid.equals(UnRegisterCommandToExecute.kOid)) {
                CommandFile aCommandFile = (CommandFile)aValue;
                // Removes every command file registered for the value's event id, not only this
                // one, because the Executor keys its table by event id text.
                theExecutor.removeCommand(aCommandFile);
                VariableBinding aBinding = new VariableBinding(
                        aCommandFile.getEventToExecuteOn(),
                        new Integer(aCommandFile.getInitialDelay()));
                theTriggers.removeTrigger(aBinding);
                try {
                    thePermanentStorage.writeData(getComponentID(), kTriggersIdentifier, theExecutor.getAllCommandFiles());
                    theResult.setSuccessful(true);
                } catch (Exception anException) {
                    ParameterDebugModel  aModel = new ParameterDebugModel(theTriggers.getTriggers());
                    if (M11Debug.Development) {
                        M11Debug.log(
                                M11Debug.kSeverityDevelopment,
                                "CommandFileRunner",
                                "Set:  could not write to permanent storage (theTriggers.getTriggers())");
                    }
                    if (M11Debug.Development) {
                        M11Debug.log(M11Debug.kSeverityDevelopment, aModel, " ");
                    }
                    theResult.setSuccessful(false);
                }
            } else if (anOid.equals(ExecuteNow.kOid)) {
                // Starts the event's command files once, with no delay, whether or not a trigger
                // fired; the value must be an Event.
                theExecutor.executeNow((Event)aValue, 0);
                theResult.setSuccessful(true);
            } else if (anOid.equals(CancelExecution.kOid)) {
                // Stops every pending or running DelayedExecutor whose trigger event id equals the
                // given ObjectId, and drops it from the Executor's list.
                theExecutor.cancelExecution((ObjectId)aValue);
                theResult.setSuccessful(true);
            } else {
                if (M11Debug.Development) {
                    M11Debug.log(
                            M11Debug.kSeverityDevelopment,
                            "CommandFileRunner",
                            "Set:  command file runner not initialized");
                }
                // An unrecognised id in state 2 gives an unsuccessful result rather than an
                // exception.
                theResult.setSuccessful(false);
            }
        }
        return theResult;
    }

    /**
     * @see com.meldevo.m11.arch.datasource.IDataSource#getSupportedOids()
     */
    public Enumeration getSupportedOids() {
        // Group.kOid is the only id advertised, though get and set act on other ids.
        Vector  aVector = new Vector();
        aVector.addElement(Group.kOid);
        return aVector.elements();
    }


    /** Read the Triggers and commnad files out of permanent storage
     * setup the executors.
     */
    private void initialize_internal_objects() throws ComponentFailureException  {
        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "In command file runner: "
                    + " setting up executor");
        }
        // A fresh Executor is made on each start, so executors and command files from before a
        // stop are not reused.
        theExecutor = new Executor();
        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "In command file runner: "
                    + " initializing triggers");
        }
        // From here on, triggers fired by theTriggers reach Executor.triggerOccurred, which starts
        // a DelayedExecutor for the event's command files after the given delay.
        theTriggers.setConsumer(theExecutor);

        /* the M11 Component Synchronizer ensures that we are in a
         * known state during a change to our component.
         */
        theState = new M11ComponentSynchronizer(1);
        // theState, just created in state 1, keeps get and set inactive until start sets it to 2
        // after this method returns.
        Hashtable aTriggers = null;

        try {
            // The stored value is the Executor's table, and each element is a Vector of
            // CommandFile for one event id. Any exception while reading or casting is caught
            // below, and the component keeps whatever was loaded before the failure.
            aTriggers = (Hashtable)thePermanentStorage
                    .readData(getComponentID(), kTriggersIdentifier);
            Enumeration anEventFileList = aTriggers.elements();

            while (anEventFileList.hasMoreElements()) {
                Enumeration aCommandFiles = ((Vector)anEventFileList.nextElement())
                        .elements();

                while (aCommandFiles.hasMoreElements()) {
                    CommandFile aCommandFile = (CommandFile)aCommandFiles.nextElement();
                    // Each file is added back to both the Executor and the Trigger, matching what
                    // set does on registration.
                    theExecutor.addCommandFile(aCommandFile);
                    theTriggers.addTrigger(new VariableBinding(
                            aCommandFile.getEventToExecuteOn(),
                            new Integer(aCommandFile.getInitialDelay())));
                }
            }
        } catch (Exception e) {
            if (M11Debug.Development) {
                M11Debug.log(
                        M11Debug.kSeverityDevelopment,
                        "CommandFileRunner",
                        "initialize_internal_objects:  could not read from permanent storage");
            }
        }
    }
}
