package com.meldevo.m11.components.Shutdownerlets.NotesShutdownerlet;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.components.Shutdownerlets.NotesShutdownerlet.Formatters.NotesShutdownerletNameFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.LotusNotes;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.AskConfigAgain;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Available;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.CancelShutdownerletRun;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Enabled;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ID;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Name;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.RecommendConfig;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ShutdownerletDirectory;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;
import com.meldevo.util.OEMDebug.OEMDebug;
import com.meldevo.util.thread.DelayedExeRunner;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This component provides shutdown services for Lotus Notes by calling
 * a native DLL to provide application specific shutdown services.
 */
public class NotesShutdownerlet implements IComponent, IM11Component, IDataSource,
    IDataConsumer
{
  //Constants
  private static final String kNotesShutdownerletName = "Lotus Notes";
  private static final String kComponentId = "NotesShutdownerlet";
  private final String kComponentVersion = "1.0.0";

  //Flag used to indicate if the component can receive requests
  private boolean                    theComponentIsEnabled = true;

  //Component permanent storage keys
  private static final String kTotalExecutionTime        = "TotalExecutionTime";
  private static final String kExecutionDelay            = "ExecutionDelay";
  private static final String kShutdownExe               = "ShutdownExe";
  private static final String kEnabledState              = "Enabled";
  private static final String kDLLName                   = "DLLName";
  private static final String kDLLPath                   = "DLLPath";
  private static final String kShutdownerletCompId       = "Shutdownerlets";
  private static final String kAskAgain                  = "AskAgain";

  //Default component configuration settings
  private final String  kDefaultTotalTimeToExecute = "60";
  private final int     kDefaultExecutionDelay     = 0;
  private final boolean kDefaultAvailableState     = false;
  private final boolean kDefaultEnabledState       = false;
  private final String  kDefaultShutdownExe        = "appshut.exe";
  private final String  kDefaultDLLName = "ShutdownNotes";
  private final boolean kDefaultAskAgain = true;

  //Component configuration settings
  private Integer theTotalTimeToExecute            = new Integer       (kDefaultTotalTimeToExecute);
  private Integer theExecutionDelay                = new Integer       (kDefaultExecutionDelay);
  private Boolean theAvailableState                = new Boolean       (kDefaultAvailableState);
  private Boolean theEnabledState                  = new Boolean       (kDefaultEnabledState);
  private String  theExecutableName                = kDefaultShutdownExe;
  private String  theDLLName                       = kDefaultDLLName;
  private String  theDLLPath                       = "";
  private Boolean theAskAgain                      = new Boolean (kDefaultAskAgain);

    //OIDs supported by this component
  private Vector                     theSupportedOids;

  //IDataSource object use to interface to the Data Union
  private IDataSource                        theDataSource;

  //Object used to format the name that appears for the Shutdownerlet in the data union
  private NotesShutdownerletNameFormatter theNotesShutdownerletNameFormatter;

  private IPermanentStorage          thePermanentStorage;

  private Vector                     theDelayedExes = new Vector ();

  public Object getInstanceOf (ObjectId anInterfaceID)
      throws InvalidObjectIdException
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    Object theReturnValue = null;


    if (anInterfaceID.equals (M11Component.kOid))
    {
      theReturnValue = this;

      if (M11Debug.Invocations)
      {
        M11Debug.exit (this);
      }
    }
    else
    {
      if (M11Debug.Verbose)
      {
        M11Debug.log (M11Debug.kSeverityVerbose, "Invalid anIntefaceID request");
      }

      throw new InvalidObjectIdException();
    }
  return theReturnValue;
  }

  public void init (IPermanentStorage aPermanentStorage)
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    //Get a handle to the permanent storage mechanism
    thePermanentStorage = aPermanentStorage;

    // Reads that succeed but return null replace the defaults with null, and later unboxing in set
    // or getRecommendState would then throw.
    try {
      // Each setting is read on its own so one missing or mistyped entry falls back to its default
      // without affecting the others; a failed cast also lands in the catch and keeps the default.
      theTotalTimeToExecute = (Integer)thePermanentStorage.readData(getComponentID(), kTotalExecutionTime);
    } catch (Exception thisException) {
      //No configuration stored for time to execute shutdown, use defaults
      if (M11Debug.Verbose)
      {
        M11Debug.log (M11Debug.kSeverityVerbose, "Could not read total execution time.  Using default of " +
                                                 theTotalTimeToExecute);
      }
    }

    try {
      theExecutionDelay = (Integer)thePermanentStorage.readData(getComponentID(), kExecutionDelay);
    } catch (Exception thisException) {
      //No configuration stored for execution delay, use defaults
      if (M11Debug.Verbose)
      {
        M11Debug.log (M11Debug.kSeverityVerbose, "Could not read execution delay.  Using default of " +
                                                 theExecutionDelay);
      }
    }

    try {
      // The exe name and DLL path are read under the shared Shutdownerlets component ID, while the
      // other settings use this component's own ID.
      theExecutableName = (String)thePermanentStorage.readData(getShutdownerletCompID(), kShutdownExe);
    } catch (Exception thisException) {
      //No configuration stored for exe name, use defaults
      if (M11Debug.Verbose)
      {
        M11Debug.log (M11Debug.kSeverityVerbose, "Could not read exe name.  Using default of " +
                                                 theExecutableName);
      }
    }

    try {
      theEnabledState = (Boolean)thePermanentStorage.readData(getComponentID(), kEnabledState);
    } catch (Exception thisException) {
      //No configuration stored for enabled state, use defaults
      if (M11Debug.Verbose)
      {
        M11Debug.log (M11Debug.kSeverityVerbose, "Could not read enabled delay.  Using default of " +
                                                 theEnabledState);
      }
    }

    try {
      theAskAgain= (Boolean)thePermanentStorage.readData(getComponentID(), kAskAgain);
    } catch (Exception thisException) {
      //No configuration stored for do not ask again flag, use defaults
      if (M11Debug.Verbose)
      {
        M11Debug.log (M11Debug.kSeverityVerbose, "Could not read Ask Again Value.  Using default of " +
                                                 theAskAgain);
      }
    }

    try {
      theDLLName = (String)thePermanentStorage.readData(getComponentID(), kDLLName);
    } catch (Exception thisException) {
      //No DLL Name, use default value
      if (M11Debug.Verbose)
      {
         M11Debug.log (M11Debug.kSeverityVerbose, "Could not read DLL Name.  Using default of " + theDLLName);
      }
    }

    try {
      theDLLPath = (String)thePermanentStorage.readData(getShutdownerletCompID(), kDLLPath);
    } catch (Exception thisException) {
      //No DLL Path, use default value
      if (M11Debug.Verbose)
      {
         M11Debug.log (M11Debug.kSeverityVerbose, "Could not read DLL Path.  Using default of " + theDLLPath);
      }
    }

    // Only UnsatisfiedLinkError is caught, so a missing library or native method leaves
    // theAvailableState at its default of false and init still completes.
    try
    {

      //Initialize the DLL and determine if Notes is installed on this machine.
      LoadDLL(theDLLName);
      boolean isInstalled = IsInstalled();
      theAvailableState = new Boolean(isInstalled);

      if (M11Debug.Verbose)
      {
        M11Debug.log (M11Debug.kSeverityVerbose, "Notes available state is " + theAvailableState);
      }
    }
    catch (UnsatisfiedLinkError DLLException)
    {
      if (M11Debug.Critical)
      {
        M11Debug.log("Unable to determine install status for Notes.  Exception: " + DLLException);
      }
      if (OEMDebug.OEM)
      {
        OEMDebug.log("Unable to determine install status for Notes.  Exception: " + DLLException);
      }
    }

    //Load the list of oids supported by this component
    //Add all the supported oids
    theSupportedOids = new Vector ();

    // getSupportedOids returns an enumeration over this vector, so it must only be called after
    // init.
    theSupportedOids.addElement (Available.kOid);
    theSupportedOids.addElement (DelayBeforeExecuting.kOid);
    theSupportedOids.addElement (Enabled.kOid);
    theSupportedOids.addElement (ID.kOid);
    theSupportedOids.addElement (Name.kOid);
    theSupportedOids.addElement (Shutdown.kOid);
    theSupportedOids.addElement (TimeToExecute.kOid);
    theSupportedOids.addElement (RecommendConfig.kOid);
    theSupportedOids.addElement (OSShutdownType.kOid);

    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }
  }

  public void start () throws ComponentFailureException
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    //Get the shutdownerlet directory name from the data union
    try
    {

      // start() fails outright when the directory name cannot be read, since the name formatter
      // depends on it.
      GetResult theGetResult = theDataSource.get (ShutdownerletDirectory.kOid);

      String theDirectoryName = (String)theGetResult.getValue ();

      //Create the object used to format the name for display
      theNotesShutdownerletNameFormatter = new NotesShutdownerletNameFormatter (theDirectoryName);
      // Re-enabling here lets a restart undo an earlier suspend().
      theComponentIsEnabled = true;

    }
    catch (Exception theException)
    {
      if (M11Debug.Critical)
      {
        M11Debug.log ("Could not locate Shutdownerlet directory");
      }

      if (com.meldevo.util.OEMDebug.OEMDebug.OEM)
      {
        OEMDebug.log ("Could not locate Shutdownerlet directory");
      }

      throw new ComponentFailureException(getComponentName());
    }

    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }
  }

  public void start (ITemporaryStorage thePreviousRun)
      throws ComponentFailureException
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    try
    {
      Vector theData = thePreviousRun.getVector ();

      // The elements are read from indexes 0 to 2, in the order stop(ITemporaryStorage) saves
      // the three values.
      theTotalTimeToExecute = (Integer)theData.elementAt(0);
      theExecutionDelay     = (Integer)theData.elementAt(1);
      theEnabledState       = (Boolean)theData.elementAt(2);

      // The restored values are assigned before start(), so a failure inside start() still leaves
      // them in place.
      start ();
    }
    catch (ClassCastException theException)
    {
      if (M11Debug.Critical)
      {
        M11Debug.log ("Could not restart the component");
      }

      if (OEMDebug.OEM)
      {
        OEMDebug.log ("Could not restart the component");
      }

      throw new ComponentFailureException (getComponentName());
    }
    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }
  }

  public Object getInterface (ObjectId anInterfaceID)
      throws InvalidObjectIdException
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    Object theReturnValue = null;


    if (anInterfaceID.equals (DataSource.kOid))
    {
      theReturnValue = this;
    }
    else if (anInterfaceID.equals (DataConsumer.kOid))
    {
      theReturnValue = this;
    }
    else
    {
      //No supported ID requested
      if (M11Debug.Verbose)
      {
        M11Debug.log (M11Debug.kSeverityVerbose, "Bad interface ID " + anInterfaceID);
      }

      throw new InvalidObjectIdException("Interface Not Supported");
    }

    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }

    return theReturnValue;
  }

  public void stop ()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }
  }

  public void stop (ITemporaryStorage theTemporaryStorage)
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    //Save off the previous component configuration
    Vector theData = new Vector ();

    // The order saved here is total time, delay, enabled state, and start(ITemporaryStorage)
    // depends on that order.
    theData.addElement (theTotalTimeToExecute);
    theData.addElement (theExecutionDelay);
    theData.addElement (theEnabledState);

    theTemporaryStorage.saveVector (theData);

    stop ();
    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }
  }

  public void suspend ()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }
    theComponentIsEnabled = false;
    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }
  }


  public void resume ()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }
    theComponentIsEnabled = true;
    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }
  }

  public String getComponentName ()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
      M11Debug.exit (this);
    }

    return kNotesShutdownerletName;
  }

  public ComponentID getComponentID ()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
      M11Debug.exit (this);
    }

    return new ComponentID (kComponentId);
  }

  public ComponentID getShutdownerletCompID ()
  {
    return new ComponentID (kShutdownerletCompId);
  }

  public String getComponentVersion ()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
      M11Debug.exit (this);
    }

    return kComponentVersion;
  }

  public GetResult get (ObjectId anOid,
                        int      aGetType)
      throws InvalidObjectIdException
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    //Create a Get Result object
    GetResult theGetResult = new GetResult ();
    Availability theAvailability;

    // When the component is suspended no branch runs and the freshly created GetResult is returned
    // with neither a value nor an error set.
    if (theComponentIsEnabled)
    {
      //Based on the Get type, perform the appropriate
      //get operation
      switch (aGetType)
      {
        // Get type 0 delegates to get(ObjectId), which reports failures through the result's error
        // flag instead of throwing.
        case 0:
          //Return the current value of the oid
          theGetResult = get (anOid);
          break;

        case 1:
          // Availability is always reported as true while enabled, no matter which oid is asked
          // for.
          theAvailability = new Availability (true);
          theGetResult.setValue (theAvailability);
          break;

        case 2:
          //This component does not support notification requests
          theGetResult = new GetResult();
          theGetResult.setError();
          break;

        case 3:
          //Check if a Name get operation is being requested.
          if (anOid.equals (Name.kOid))
          {
            // The formatter is only created in start(), so a name request of this type made before
            // a successful start returns null as its value.
            theGetResult.setValue (theNotesShutdownerletNameFormatter);
          }
          else
          {
            // Any other ObjectID is treated as an invalid ObjectID
            throw new InvalidObjectIdException();
          }
          break;

        default:
          //Notify caller of Invalid Get Type. If the access mode is not found, treat it as an invalid access mode
          if (M11Debug.Verbose)
          {
            M11Debug.log (M11Debug.kSeverityVerbose, "Invalid get type");
          }
          // An unknown get type is reported as an invalid object ID, because this interface has no
          // separate exception for a bad access mode.
          throw new InvalidObjectIdException();
      }    //end case
    }    //end if component is enabled

    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }

    return theGetResult;
  }

  public GetResult get (ObjectId anOid)
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    //Create the result object to be returned
    GetResult theGetResult = new GetResult ();

    if (theComponentIsEnabled)
    {
      //Each oid should be a unique value so do not need an enumeration to get
      //through the if statment to find the valid Oid
      try
      {
        if (anOid.equals (ID.kOid))
        {
          theGetResult.setValue (LotusNotes.kOid);
        }
        else if (anOid.equals (Name.kOid))
        {
          theGetResult.setValue (NotesShutdownerlet.kNotesShutdownerletName);
        }
        else if (anOid.equals (Available.kOid))
        {
          theGetResult.setValue (theAvailableState);
        }
        else if (anOid.equals (Enabled.kOid))
        {
          theGetResult.setValue (theEnabledState);
        }
        else if (anOid.equals (DelayBeforeExecuting.kOid))
        {
          theGetResult.setValue (theExecutionDelay);
        }
        else if (anOid.equals (TimeToExecute.kOid))
        {
          theGetResult.setValue (theTotalTimeToExecute);
        }
        else if (anOid.equals (OSShutdownType.kOid))
        {
          theGetResult.setValue (OSshutdown.kOid);
        }
        else if (anOid.equals (RecommendConfig.kOid))
        {
          // The recommendation is computed on each request, so it follows the current available,
          // enabled and ask-again values.
          theGetResult.setValue (getRecommendState());
        }
        else
        {
          //Get failed. Unsupported OID
          if (M11Debug.Development)
          {
            M11Debug.log (M11Debug.kSeverityDevelopment, "Unsupported OID");
          }

          // Thrown only to reach the catch below, so an unsupported oid ends as an error result
          // and never leaves this method.
          throw new InvalidObjectIdException();
        }
      }
      catch (Exception theException)
      {
        //Get failed. Unable to access data
        if (M11Debug.Development)
        {
          M11Debug.log (M11Debug.kSeverityDevelopment, "Get failed");
        }
        theGetResult.setError();
      }
    }
    else
    {
      //Component is not enabled to return data
      if (M11Debug.Development)
      {
        M11Debug.log (M11Debug.kSeverityDevelopment, "Component not enabled");
      }

      //Get failed. Component Not Enabled
      theGetResult.setError();
    }

    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }

    return theGetResult;
  }

  public GetResult get (ObjectId anOid,
                        Object   aParameter)
    throws InvalidObjectIdException
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
      M11Debug.exit (this);
    }

    //This method is not supported by this component. Notify caller.
    throw new InvalidObjectIdException("Component does not support this method.");
  }


  public SetResult set (ObjectId  anOid,
                        Object    aValue)
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
    }

    //Create the result object to be returned
    SetResult theSetResult = new SetResult ();
    //Execute set if component is enabled
    if (theComponentIsEnabled)
    {
      if (anOid.equals (Shutdown.kOid))
      {
        try
        {
          // When the shutdownerlet is disabled nothing is launched, yet the set still reports
          // success, so callers cannot tell a skipped shutdown from a started one.
          if (theEnabledState)
          {
            // The path is joined straight onto the name with no separator, so a configured DLL
            // path must end with its own separator; with the default empty path this yields
            // "ShutdownNotes.dll".
            String AppToShutdown = theDLLPath + theDLLName + ".dll";
            String[]  cmd = { theExecutableName, AppToShutdown};

            //Add exe to delay queue, even if delay is zero
            DelayedExeRunner delayedExe = new DelayedExeRunner (cmd, theExecutionDelay, kComponentId);
            delayedExe.start();
            theDelayedExes.add (delayedExe);
          }
          theSetResult.setSuccessful(true);
        }
        catch (Exception theException)
        {
          if (M11Debug.Critical)
          {
            M11Debug.log ("Failed to initiate shutdown");
          }

          if (OEMDebug.OEM)
          {
            OEMDebug.log ("Failed to initiate shutdown");
          }
          theSetResult.setSuccessful(false);
        }
      }

      //Set the configuration data for the component
      else if (anOid.equals (Enabled.kOid))
      {
        //Store the new enabled state to permanent storage
        try
        {
          // The field is assigned before the write, so if storage fails the in-memory value has
          // already changed even though the set reports failure; a wrong value type fails at the
          // cast and leaves the field unchanged.
          theEnabledState = (Boolean)aValue;
          thePermanentStorage.writeData(getComponentID(), kEnabledState, theEnabledState);
          theSetResult.setSuccessful(true);
        }
        catch (Exception theException)
        {
          if (M11Debug.Critical)
          {
            M11Debug.log ("Could not write enabled state to permanent storage");
          }

          if (OEMDebug.OEM)
          {
            OEMDebug.log ("Could not write enabled state to permanent storage");
          }
          theSetResult.setSuccessful(false);
        }
      }

      else if (anOid.equals (DelayBeforeExecuting.kOid))
      {
        //Store the new execution delay to permanent storage
        try
        {
          // Same ordering as the enabled state: the cast happens before the field changes, and the
          // write happens after it.
          theExecutionDelay = (Integer)aValue;
          thePermanentStorage.writeData(getComponentID(), kExecutionDelay, theExecutionDelay);
          theSetResult.setSuccessful(true);
        }
        catch (Exception theException)
        {
          if (M11Debug.Critical)
          {
            M11Debug.log ("Could not write execution delay to permanent storage");
          }

          if (OEMDebug.OEM)
          {
            OEMDebug.log ("Could not write execution delay to permanent storage");
          }
          theSetResult.setSuccessful(false);
        }
      }

      else if (anOid.equals (TimeToExecute.kOid))
      {
        //Store the new maximum execution time to permanent storage
        try
        {
          theTotalTimeToExecute = (Integer)aValue;
          thePermanentStorage.writeData(getComponentID(), kTotalExecutionTime, theTotalTimeToExecute);
          theSetResult.setSuccessful(true);
        }
        catch (Exception theException)
        {
          if (M11Debug.Critical)
          {
            M11Debug.log ("Could not write execution time to permanent storage");
          }

          if (OEMDebug.OEM)
          {
            OEMDebug.log ("Could not write execution time to permanent storage");
          }
          theSetResult.setSuccessful(false);
        }
      }

      else if (anOid.equals (AskConfigAgain.kOid))
      {
        //Set and store the "Do not ask recommend configuration again" flag to permanent storage
        try
        {
          // Setting this to false stops getRecommendState from ever recommending configuration
          // again.
          theAskAgain = (Boolean)aValue;
          thePermanentStorage.writeData(getComponentID(), kAskAgain, theAskAgain);
          theSetResult.setSuccessful(true);
        }
        catch (Exception theException)
        {
          if (M11Debug.Development)
          {
            M11Debug.log ("Could not write Do not ask again value to permanent storage");
          }

          theSetResult.setSuccessful(false);
        }
      }

      else if (anOid.equals (CancelShutdownerletRun.kOid))
      {
        //Cancel all active threads waiting to initiate an exe
      //If an exe could not be cancelled, return false
      // in the set result.
        boolean cancelledExes = cancelShutdowns();
        // True when every running launch was cancelled, or when nothing was pending.
        theSetResult.setSuccessful (cancelledExes);
      }

      else
      {
        //The oid was not applicable to the set operation
        if (M11Debug.Development)
        {
          M11Debug.log (M11Debug.kSeverityDevelopment, "Received set for an unsupported oid: " + anOid);
        }

        //Set failed
        theSetResult.setSuccessful(false);
      }
    }
    else
    {
      //Component is not enabled to return data
      if (M11Debug.Development)
      {
        M11Debug.log (M11Debug.kSeverityDevelopment, "Component not enabled");
      }

      //Set failed. Component not enabled
      theSetResult.setSuccessful(false);
    }

    if (M11Debug.Invocations)
    {
      M11Debug.exit (this);
    }

    return theSetResult;
  }


  public Enumeration getSupportedOids ()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
      M11Debug.exit (this);
    }

    return theSupportedOids.elements ();
  }


  public void setDataSource (IDataSource theDataSourceOfDataUnion)
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter (this);
      M11Debug.exit (this);
    }

    theDataSource = theDataSourceOfDataUnion;
  }

  private void LoadDLL(String dllName) throws UnsatisfiedLinkError
  {
    // System.loadLibrary adds the platform prefix and suffix itself, so the name is given without
    // ".dll".
    System.loadLibrary(dllName);
  }

  private Boolean getRecommendState()
  {
    Boolean RecommendConfiguration = new Boolean (false);
    // A configuration is recommended only when Notes is detected, the shutdownerlet is still
    // disabled, and the user has not turned off asking.
    if (theAvailableState.booleanValue() && !theEnabledState.booleanValue() &&
        theAskAgain.booleanValue())
    {
      RecommendConfiguration = new Boolean (true);
    }

    return RecommendConfiguration;
  }

  //Method to cancel pending shutdown exes
  //Returns
  //  TRUE if no processes were active or were able to be cancelled.
  //  FALSE if a process could not be cancelled
  private boolean cancelShutdowns()
  {
    boolean cancelStatus = true;
    DelayedExeRunner aRunner = null;

    //Cancel all running exes
    Iterator runningExes = theDelayedExes.iterator();
    // Runners that have already finished are skipped, but they are still dropped from the list
    // below.
    while ((runningExes != null) && runningExes.hasNext())
    {
      aRunner = (DelayedExeRunner)runningExes.next();
      if (aRunner.isRunning())
      {
        if (!aRunner.cancelExe())
        {
          //An exe could not be cancelled, return false for cancel status
          cancelStatus = false;
        }
      }
    }
    //Clear all delayed exes from the vector, even if they were not running
    theDelayedExes.removeAllElements();

    return cancelStatus;
  }

  //Native method definition
  private native boolean IsInstalled();
}
