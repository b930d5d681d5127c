package com.meldevo.m11.components.CommandFileRunner;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.PermanentStorage;
import com.meldevo.m11.components.commandfilerunner.Trigger;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.services.commandExecution.CancelExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ExecuteNow;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The M11CommandFileRunner component allows external processes to be run as a
 * result of trigger events, schedules, or program requests.
 */
public class CommandFileRunner
                implements IM11Component, IDataSource, IComponent, IDataConsumer
{
  /**
  * Constructor for CommandFileRunner.
  */
  public CommandFileRunner()
  {
    super();
  }

  /**
   * Returns an object which implements the specified interface
   */
  public java.lang.Object getInstanceOf(com.meldevo.m11.arch.ObjectId anInterfaceID)
                                        throws InvalidObjectIdException
  {
    // ERROR CHECK PARAMETERS
    // Check to see of anInterface is supported
    Object anObject = null;
    // Only the M11Component interface is served here; data and event interfaces go through
    // getInterface.
    if (anInterfaceID.equals(com.meldevo.m11.ds.arch.interfaces.M11Component.kOid))
      anObject = this;
    else
    {
      DEBUG.Log(kComponentName, "Invalid Instance", new ParameterDebugModel( anInterfaceID));
      throw new InvalidObjectIdException();
    }

    // RETURN
    return anObject;
  }

  /**
   * Gets the service to initialize the component
   */
  public void init(IPermanentStorage thePermanentStorage) throws com.meldevo.m11.arch.component.ComponentFailureException
  {
    // INITIALIZE ATTRIBUTES
    this.thePermanentStorage = thePermanentStorage;
    DEBUG.Trace("In Command File Runner:  In Init ");
    theTriggers = new Trigger();
  }

  /**
   * Gets the service to start the component
   */
  public void start() throws com.meldevo.m11.arch.component.ComponentFailureException
  {
    // INITIALIZE INTERNAL OBJECTS
    initialize_internal_objects();
    DEBUG.Trace("In command file runner:  Started ");
    // The synchronizer built in initialize_internal_objects begins at 1, stopped, and only this
    // line moves it to 2, running.
    theState.setState(M11ComponentSynchronizer.kRunningState); // running
  }

  /**
   * Gets the service to start the component
   */
  public void start(ITemporaryStorage theTemporaryStorage) throws ComponentFailureException
  {
      Vector cachedAttributes = theTemporaryStorage.getVector();

      // The vector order must match the order in which stop(ITemporaryStorage) stores the values:
      // state, triggers, executor, permanent storage.
      theState             = (M11ComponentSynchronizer) cachedAttributes.elementAt(0);
      theTriggers          = (Trigger) cachedAttributes.elementAt(1);
      theExecutor = (Executor) cachedAttributes.elementAt(2);
      thePermanentStorage = (PermanentStorage) cachedAttributes.elementAt(3);
      // start() builds a new Executor and a new stopped synchronizer, so the executor and state
      // just restored from the warm buffer are replaced here, and the triggers are pointed at the
      // new executor.
      start();
  }

  /**
   * Gets the service to stop the component
   */
  public void stop()
  {
    // The state is set first so get and set calls arriving during shutdown see a stopped component
    // before the triggers and executor are cleared.
    theState.setState(M11ComponentSynchronizer.kStoppedState); // stopped
    theDataSource = null;
    theTriggers.stop();
    theTriggers = null;
    theExecutor.stop();
    theExecutor = null;
  }

  /**
   * Gets the service to stop a component saving temporary attribute
   * values in the shutdown warm buffer.
   */
  public void stop(ITemporaryStorage theTemporaryStorage)
  {
      // The order of elements here is the order start(ITemporaryStorage) reads them back by index.
      Vector temp = new Vector();

      temp.addElement(theState);
      temp.addElement(theTriggers);
      temp.addElement(theExecutor);
      temp.addElement(thePermanentStorage);

      theTemporaryStorage.saveVector(temp);

      // stop() sets the references to null after they have been saved, and the saved vector still
      // holds the objects.
      stop();
  }

  /**
   * Gets the service to temporarily suspend the component
   */
  public void suspend()
  {
    theState.setState(M11ComponentSynchronizer.kSuspendedState); // suspended
  }

  /**
   * Gets the service to resume a previously suspended component
   */
  public void resume()
  {
    theState.setState(M11ComponentSynchronizer.kRunningState); // running
  }

  /**
   * Get the interface.  This interface is not static
   */
  public Object getInterface(ObjectId anInterfaceID)
              throws InvalidObjectIdException
  {
    // ERROR CHECK PARAMETERS
    // Check to see of anInterface is supported
    Object anObject = null;

    // Get the Interface
    if (anInterfaceID.equals(com.meldevo.m11.ds.arch.interfaces.DataSource.kOid))
      anObject = (Object) this;
    else if (anInterfaceID.equals(com.meldevo.m11.ds.arch.interfaces.EventConsumer.kOid))
      anObject = (Object) this.theTriggers;
    else if (anInterfaceID.equals(com.meldevo.m11.ds.arch.interfaces.DataConsumer.kOid))
      anObject = (Object) this;
    else
    {
      DEBUG.Log(kComponentName, "getInterface: bad interfac ID (anInterfaceID)",
                          new ParameterDebugModel( anInterfaceID));
      throw new InvalidObjectIdException("Interface Not Supported");
    }

    // RETURN
    return anObject;
  }

  /**
   * Get the component name of this component
   */
  public String getComponentName()
  {
    return kComponentName;
  }

  /**
   * Get the component ID of this component
   */
  public ComponentID getComponentID()
  {
    return new ComponentID(kComponentID);
  }

  /**
   * Get the component version of this component
   */
  public String getComponentVersion()
  {
    return kComponentVersion;
  }


  /**
   * Set the data source.  This call is made by the Data Service Manager
   */
  public void setDataSource(IDataSource aDataSource)
  {
    // SET THE DATA SOURCE OF THIS COMPONENT.
    theDataSource = aDataSource;
  }

  /**
   * Gets a value of a property
   */
  public GetResult get(ObjectId theOid)
               throws InvalidObjectIdException, CommunicationException
  {
    // ERROR CHECK INPUT PARAMETERS
    // Check to see if the state of this component allows for get
    GetResult anAnsweringObject = new GetResult();
    // Only state 2, running, answers; stopped (1) and suspended (3) both give an error result.
    if (theState.getState() == M11ComponentSynchronizer.kRunningState)
    {
      if (theOid.equals(com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects.kOid))
      {
        anAnsweringObject.setValue(theExecutor.getAllCommandFiles());
      }
      else
        anAnsweringObject.setError();
    }
    else
      anAnsweringObject.setError();

    return anAnsweringObject;
  }

  /**
   * Gets an availability, size, or deltas of a value of a property
   */
  public GetResult get(ObjectId theOid, int theType)
               throws InvalidObjectIdException, CommunicationException
  {
    // ERROR CHECK INPUT PARAMETERS

    GetResult anAnsweringObject = new GetResult();
    if (theState.getState() == M11ComponentSynchronizer.kRunningState)
    {
      switch (theType)
      {
        case 0:
              // Type 0 hands off to the plain get, so only the command object list Oid produces a
              // value.
              anAnsweringObject = get(theOid);
              break;

        case 1:
              anAnsweringObject.setValue(new Availability(true));
              break;

        case 2:
              anAnsweringObject = new GetResult();
              anAnsweringObject.setError();
              break;

        case 3:
              anAnsweringObject = new GetResult();
              anAnsweringObject.setError();
              break;

        // Types outside 0 to 3 throw, while a state other than running only sets an error on the
        // result.
        default:
                DEBUG.Log(kComponentName, "Get:  bad ID or type", new ParameterDebugModel(theOid, new Integer(theType)));
                throw new  InvalidObjectIdException();
      }
    }
    else
    {
      DEBUG. Log(kComponentName, "Get:  command file runner not initialized");
      anAnsweringObject.setError();
    }

    return anAnsweringObject;
  }

  /**
  * Gets the data value associated with a certain Oid
  */
  public GetResult get(ObjectId anObjectId, Object aValue) 
                  throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    throw new InvalidObjectIdException("This component does not support this method.");
  }
  
  /**
   * Sets an attribute value to a property, or performs a command.
   */
  public SetResult set(ObjectId theOid, Object aValue)
               throws InvalidValueException, InvalidObjectIdException,
                          CommunicationException
  {
    DEBUG.Trace("In command file runner: oid ");
    DEBUG.Trace(theOid.toString());
    // ERROR CHECK INPUT PARAMETERS
    // Check to see if the state of this component allows for Set
    CommandFile theCommandFile;
    SetResult reply = new SetResult();
    if (theState.getState() == M11ComponentSynchronizer.kRunningState)
    {
      if (theOid.equals(RegisterCommandToExecute.kOid))
      {
        DEBUG.Trace("In command file runner: Register For Notification: aValue ");
        theCommandFile = (CommandFile) aValue;
        theExecutor.addCommandFile(theCommandFile);
        VariableBinding binding = new VariableBinding(theCommandFile.getEventToExecuteOn(),
                                                      new Integer(theCommandFile.getInitialDelay()));
        theTriggers.addTrigger(binding);
        try
        {
          // The Executor's full table of command files is what gets saved here, and
          // initialize_internal_objects reads it back as a Hashtable of Vectors of CommandFile.
          thePermanentStorage.writeData(getComponentID(), kTriggersIdentifier, theExecutor.getAllCommandFiles());
          reply.setSuccessful(true);
        }
        catch (Exception theException)
        {
            // If the write fails, the in-memory registration is undone so the running state keeps
            // matching what is stored.
            theExecutor.removeCommand(theCommandFile);
            theTriggers.removeTrigger(binding);
            DEBUG.Log(kComponentName, "Set:  could not write to permanent storage (theBroadcaster.getAllRecipients())", new ParameterDebugModel(theExecutor.getAllCommandFiles()));
            reply.setSuccessful(false);
        }
      }
      else if (theOid.equals(UnRegisterCommandToExecute.kOid))
      {
        theCommandFile = (CommandFile) aValue;
        theExecutor.removeCommand(theCommandFile);
        VariableBinding binding = new VariableBinding(theCommandFile.getEventToExecuteOn(),
                                                      new Integer(theCommandFile.getInitialDelay()));
        theTriggers.removeTrigger(binding);
        try
        {
          // This writes the executor's command files under the same key that registration fills,
          // so what is stored always has the form initialize_internal_objects reads back.
          thePermanentStorage.writeData(getComponentID(), kTriggersIdentifier, theExecutor.getAllCommandFiles());
          reply.setSuccessful(true);
        }
        catch (Exception theException)
        {
            // If the write fails, the removal is reversed so memory and storage keep the same
            // registrations.
            theExecutor.addCommandFile(theCommandFile);
            theTriggers.addTrigger(binding);
            DEBUG.Log(kComponentName, "Set:  could not write to permanent storage (theTriggers.getTriggers())", new ParameterDebugModel(theTriggers.getTriggers()));
            reply.setSuccessful(false);
        }
      }
      else if (theOid.equals(ExecuteNow.kOid))
      {
        // aValue is actually an event, or the path of a command file to run now (the agent's
        // shutdown settings page tests a command file so)
        if (aValue instanceof String)
        {
          Vector theCommandFiles = new Vector();
          theCommandFiles.addElement(new CommandFile((String) aValue, ExecuteNow.kOid, 0, 0));
          new DelayedExecutor(theCommandFiles, new Event(ExecuteNow.kOid), 0, 0).start();
        }
        else
          theExecutor.executeNow((Event)aValue, 0);
        reply.setSuccessful(true);
      }
      else if (theOid.equals(CancelExecution.kOid))
      {
        // aValue is actually an Oid
        theExecutor.cancelExecution((ObjectId)aValue);
        reply.setSuccessful(true);
      }
      else
      {
        // Any Oid not matched above ends up here even while running, so the message also covers
        // unsupported Oids.
        DEBUG.Log(kComponentName, "Set:  command file runner not initialized");
        reply.setSuccessful(false);
      }
    }

    // When the state is not running, the reply is returned exactly as it was constructed, with no
    // success flag set by this method.
    return reply;
  }

  /**
   * Gets an enumeration of all the Oids supported by this component
   */
  public Enumeration getSupportedOids()
  {
    // GET THE LIST OF SUPPORTED OIDs
    Vector theOids = new Vector();
    theOids.addElement(com.meldevo.m11.ds.services.commandExecution.Group.kOid);

    // RETURN the LIST OF OIDs
    return theOids.elements();
  }

  /**
   * Initializes internal objecs for the Command File Runner
   */
  private void initialize_internal_objects() throws ComponentFailureException
  {
    // CREATE THE EXECUTOR
    DEBUG.Trace("In command file runner:  setting up executor");
    theExecutor = new Executor();

    // INITIALIZE TRIGGERS
    DEBUG.Trace("In command file runner:  initializing triggers");
    // The triggers must exist before this call; init() creates them, or start(ITemporaryStorage)
    // restores them from the warm buffer.
    theTriggers.setConsumer(theExecutor);

    // INITIALIZE THE STATE OF THE COMPONENT
    theState = new M11ComponentSynchronizer(M11ComponentSynchronizer.kStoppedState); // starts out stopped

    // GET THE LIST OF CURRENT TRIGGERS
    Hashtable cmdFiles = null;
    try {
        // A missing entry or an unexpected type lands in the catch below, so the component still
        // starts, only without the stored command files.
        cmdFiles = (Hashtable) thePermanentStorage.readData(getComponentID(), kTriggersIdentifier); 

        // GET ALL THE VECTORS
        Enumeration theVectorOfCommandFiles = cmdFiles.elements();

        // ITERATE THROUGH EACH VECTOR OF COMMAND FILES AND INITIALIZE THEIR TRIGGERS
        while (theVectorOfCommandFiles.hasMoreElements())
        {
          // GET THE REGISTERED FILES
          Vector theRegisteredFiles = (Vector) theVectorOfCommandFiles.nextElement();

        // ITERATE THROUGH THE FILES AND INITIALIZE THEIR TRIGGERS
        Enumeration theFiles = theRegisteredFiles.elements();
        while (theFiles.hasMoreElements())
        {
          // GET THE COMMAND FILE
          CommandFile theCommandFile = (CommandFile) theFiles.nextElement();

          // ADD THE COMMAND FILE TO THE EXECUTOR
          theExecutor.addCommandFile(theCommandFile);

          // ADD THE TRIGGER
          theTriggers.addTrigger(new VariableBinding(theCommandFile.getEventToExecuteOn(), new Integer(theCommandFile.getInitialDelay())));
        }
      }
    }
    catch (Exception theException) {
        DEBUG.Log(kComponentName, 
                "initialize_internal_objects:  could not read from permanent storage");
 
    }
  } // initialize_internal_objects

  // ATTRIBUTES

  // DATA SOURCE
  private IDataSource theDataSource = null;

  // COMPONENT NAME
  private static final String kComponentName = "CommandFileRunner";

  // ComponentID
  private static final String kComponentID   = "CommandFileRunner";
  
  // Permanent storage key for the triggers
  private static final String kTriggersIdentifier   = "Triggers";

  // CURRENT VERSION OF THIS COMPONENT
  private static final String kComponentVersion = "1.0.0";

  // STATE OF THE COMPONENT
  private M11ComponentSynchronizer theState = null;

  // TRIGGERS FOR THIS COMPONENT
  private Trigger theTriggers = null;

  // EXECUTOR OF COMMAND FILES
  private Executor theExecutor = null;
 
  // Permanentstorage
  private IPermanentStorage thePermanentStorage;

} //@endclass
