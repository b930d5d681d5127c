package com.meldevo.m11.components.OSshutdownerlet;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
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
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.OSshutdownerlet.Formatters.OSshutdownerletNameFormatter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ID;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Name;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ShutdownerletDirectory;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  The OS Shutdownerlet subsumes the OS Shutdown component as well as the ShutdownError component.
 *
 *
 */
public class OSshutdownerlet implements IComponent, IM11Component,
    IDataSource, IDataConsumer
{

  /**
   * Returns this component for the M11Component oid.
   *
   *
   * @param oid type ObjectId
   * @exception InvalidObjectIdException
   * @return Object
   */
  public Object getInstanceOf(ObjectId oid)
      throws InvalidObjectIdException
  {
    Object returnValue = null;
    if(oid.equals(M11Component.kOid))
    {
      returnValue = this;
    }
    else
    {
      DEBUG.Log("OSshutdownerlet", "Invalid Instance",
          new ParameterDebugModel(oid));
      throw new InvalidObjectIdException();
    }
    return returnValue;
  }


  /**
   * Reads the saved settings from permanent storage and builds the list
   * of supported oids.
   *
   * @param thePs type IPermanentStorage
   */
  public void init(IPermanentStorage thePs)
  {
    thePermanentStorage = thePs;

    // get saved timeToExecute
    try
    {
      // If the read fails, the field keeps its default of 10; a stored value of the wrong type
      // also ends up here.
      theTotalTimeToExecute = (Integer) thePermanentStorage.readData(
          getComponentID(), kTotalExecutionTime);
    }
    catch(Exception e)
    {
      DEBUG.Log("OS Shutdownerlet",
          "Init:  could not read from permanent storage");
    }

    // get saved executionDelay
    try
    {
      // On failure the delay stays at its default of 10 seconds.
      theExecutionDelay = (Integer) thePermanentStorage.readData(
          getComponentID(), kExecutionDelay);
    }
    catch(Exception e)
    {
      DEBUG.Log("OS Shutdownerlet",
          "Init:  could not read from permanent storage");
    }

    //build list of supported oids
    theSupportedOids = new Vector();

    theSupportedOids.addElement(ID.kOid);
    theSupportedOids.addElement(Name.kOid);
    theSupportedOids.addElement(DelayBeforeExecuting.kOid);
    theSupportedOids.addElement(TimeToExecute.kOid);
    theSupportedOids.addElement(Shutdown.kOid);
  }


  /**
   *
   *
   * @exception ComponentFailureException
   * @see IComponent#start()
   */
  public void start() throws ComponentFailureException
  {
    String shutdownExeFileName;

    //Retrieve the file location of the component names.
    try
    {
      // The directory taken from the data source becomes the base path of the name formatter's
      // resource bundle.
      shutdownExeFileName
          = (String)theDataSource.get(ShutdownerletDirectory.kOid).getValue();
    }
    catch(Exception e)
    {
      DEBUG.Log("OSshutdownerlet", "start:  shutdownerlet get failed");
      // start fails before the component is enabled, so a component that failed to start is never
      // turned on here.
      throw(new ComponentFailureException(getComponentName()));
    }

    theOSshutdownerletNameFormatter
        = new OSshutdownerletNameFormatter(shutdownExeFileName);

    theComponentIsEnabled = true;
  }


  /**
   * Warm Start
   *
   *
   * @param ts type ITemporaryStorage
   * @exception ComponentFailureException
   */
  public void start(ITemporaryStorage ts) throws ComponentFailureException
  {
    start();

    // Restore values
    Vector savedData = ts.getVector();

    // Reads indexes 0 and 1 of the saved vector, the order stop(ITemporaryStorage) writes these two
    // values in.
    theTotalTimeToExecute = (Integer)savedData.elementAt(0);
    theExecutionDelay = (Integer)savedData.elementAt(1);
  }


  /**
   * Returns this component as a data source or a data consumer.
   *
   * @see IComponent#getInterface(ObjectId)
   */
  public Object getInterface(ObjectId id) throws InvalidObjectIdException
  {
    Object returnValue = null;

    if(id.equals(DataSource.kOid))
    {
      returnValue = this;
    }
    else if(id.equals(DataConsumer.kOid))
    {
      returnValue = this;
    }
    else //InvalidOid.
    {
      DEBUG.Log("OSshutdownerlet", "Bad Interface", new ParameterDebugModel(id));
      throw new InvalidObjectIdException();
    }

    return returnValue;
  }


  /**
   *
   *
   * @see IComponent#stop()
   */
  public void stop()
  {}


  /**
   * Warm Stop
   *
   *
   * @param ts type ITemporaryStorage
   */
  public void stop(ITemporaryStorage ts)
  {
    // Save values
    Vector savedData = new Vector();

    // The order here fixes the layout that the warm start reads back by index.
    savedData.addElement(theTotalTimeToExecute);
    savedData.addElement(theExecutionDelay);

    ts.saveVector(savedData);

    stop();
  }


  /**
   * Disables the component.
   *
   */
  public void suspend()
  {
    theComponentIsEnabled = false;
  }

  /**
   * Enables the component.
   *
   */
  public void resume()
  {
    theComponentIsEnabled = true;
  }

  /**
   *
   *
   * @return the component name for the os shutdownerlet
   * @see IComponent#getComponentName()
   */
  public String getComponentName()
  {
    return kOSshutdownerletName;
  }

  /**
   *
   *
   * @return the component ID for the os shutdownerlet
   * @see IComponent#getComponentID()
   */
  public ComponentID getComponentID()
  {
    return new ComponentID(kComponentId);
  }

  /**
   *
   *
   * @return the component version
   * @see IComponent#getComponentVersion()
   */
  public String getComponentVersion()
  {
    return kComponentVersion;
  }

  /**
   *
   *
   * @param oid type ObjectId
   * @param method type int
   * @exception InvalidObjectIdException
   * @return GetResult
   * @see IDataSource#get(ObjectId, int)
   */
  public GetResult get(ObjectId oid, int method) throws InvalidObjectIdException
  {
    GetResult returnValue = new GetResult();

    // When disabled, any method returns an empty GetResult without an error set.
    if(theComponentIsEnabled)
    {
      switch(method)
      {
      case 0: //synchronous get
        returnValue = get(oid);
        break;

      case 1: //Need to return an AvailabilityOk
        returnValue.setValue(new Availability(true));
        break;

      case 2:
        returnValue = new GetResult();
        //Does not support push model;
        returnValue.setError();
        break;

      // Method 3 only hands back the name formatter, which is null until start() has run.
      case 3:
        //!!! Not supported?  To be determined.
        if(oid.equals(Name.kOid))
        {
          returnValue.setValue(theOSshutdownerletNameFormatter);
        }
        else
        {
          throw(new InvalidObjectIdException());
        }
        break;

      default: //What should be thrown??
        DEBUG.Log("OSshutdownerlet", "Invalid Get code or Get type",
            new ParameterDebugModel(oid, new Integer(method)));
        throw new InvalidObjectIdException();
      }

    }
    //Need to return a FailedStatus for a get during an disabled state.
    return returnValue;
  }

  /**
   *
   *
   * @param oid type ObjectId
   * @return GetResult
   */
  public GetResult get(ObjectId oid)
  {
    GetResult returnValue = new GetResult();

    if(theComponentIsEnabled)
    {
      try
      {
        // These are separate checks, not an else chain; an oid that is not listed leaves the
        // result empty without an error.
        if(oid.equals(ID.kOid))
        {
          returnValue.setValue(OSshutdown.kOid);
        }

        if(oid.equals(Name.kOid))
        {
          returnValue.setValue(kOSshutdownerletName);
        }

        if(oid.equals(DelayBeforeExecuting.kOid))
        {
          returnValue.setValue(theExecutionDelay);
        }

        if(oid.equals(TimeToExecute.kOid))
        {
          returnValue.setValue(theTotalTimeToExecute);
        }
      }
      catch(Exception e)
      {
        DEBUG.Log("OSshutdownerlet", "Get failed",
            new ParameterDebugModel(oid));
        //returns with a failed status.
        returnValue.setError();
      }

    }
    else //If Oid is not the ID, return a failed Get.
    {
      // The ID stays readable while the component is suspended; every other oid fails.
      if(oid.equals(ID.kOid))
      {
        returnValue.setValue(OSshutdown.kOid);
      }
      else
      {
        returnValue.setError();
      }
    }

    return returnValue;
  }


  /**
   * Not a supported operation
   */
  public GetResult get(ObjectId oid, Object parameters)
      throws InvalidObjectIdException, CommunicationException,
      InvalidValueException
  {
    throw (new InvalidObjectIdException(
        "This component does not support this method."));
  }


  /**
   * Set method.
   */
  public SetResult set(ObjectId oid, Object newValue)
  {
    SetResult returnValue = new SetResult();

    if(theComponentIsEnabled)
    {
      // Shutdown is only accepted while the component is enabled; when suspended, set reports
      // failure and starts nothing.
      if(oid.equals(Shutdown.kOid))
      {
        try
        {
          // The command is the stored executable name followed by the total execution time as its
          // single argument, for example the name and "10".
          String[] executable =
              {
              getShutdownFileName()
              , theTotalTimeToExecute.toString()
              };

          DelayedOSShutdowner dos
              = new DelayedOSShutdowner(
              executable,
              theExecutionDelay.intValue(),
              "OSshutdownerlet");
          // The shutdown runs on its own thread, so success is reported once the thread starts,
          // before the command has run.
          dos.start();

          returnValue.setSuccessful(true);
        }
        catch(Exception e)
        {
          DEBUG.Log("OSshutdownerlet", "Set failed",
              new ParameterDebugModel(oid, newValue));

          //!!! Can neither test nor find documentation of value returned
          // for the failed OS Shutdown.
        }
      }
      else if(oid.equals(DelayBeforeExecuting.kOid))
      {
        // A value that is not an Integer throws ClassCastException here, and set does not catch
        // it.
        theExecutionDelay = (Integer)newValue;

        // Save Execution Delay
        try
        {
          // The new value is already in use even if it cannot be saved, so it is lost on the next
          // cold init.
          thePermanentStorage.writeData(getComponentID(), kExecutionDelay,
              theExecutionDelay);
        }
        catch(Exception e)
        {
          DEBUG.Log("OS Shutdownerlet",
              "Set:  could not write to permanent storage (theExecutionDelay)",
              new ParameterDebugModel(theExecutionDelay));
        }

        returnValue.setSuccessful(true);
      }
      else if(oid.equals(TimeToExecute.kOid))
      {
        // As with the delay, a value that is not an Integer throws here, and a failed save only
        // keeps the value in memory.
        theTotalTimeToExecute = (Integer)newValue;

        // Save Total Execution Time
        try
        {
          thePermanentStorage
              .writeData(getComponentID(), kTotalExecutionTime,
              theTotalTimeToExecute);
        }
        catch(Exception e)
        {
          DEBUG
              .Log(
              "OS Shutdownerlet",
              "Set:  could not write to permanent storage (theTotalTimeToExecute)",
              new ParameterDebugModel(theTotalTimeToExecute));
        }
        returnValue.setSuccessful(true);
      }
    }
    else
    {
      // Oids that are not listed fall through while enabled and return a result that was never
      // marked successful.
      returnValue.setSuccessful(false);
    }

    return returnValue;
  }

  /**
   *
   * @see com.meldevo.m11.arch.datasource.IDataSource#getSupportedOids()
   */
  public Enumeration getSupportedOids()
  {
    return(theSupportedOids.elements());
  }


  /**
   *  Sets the data source used to obtain the shutdownerlet directory.
   */
  public void setDataSource(IDataSource id)
  {
    theDataSource = id;
  }

  /**
   * Reads the name of the shutdown executable from permanent storage.
   *
   */
  public String getShutdownFileName() throws InvalidValueException
  {
    // Only StorageEntryException becomes InvalidValueException; other errors pass through to the
    // caller.
    String exeName = null;
    try
    {
      exeName = (String)thePermanentStorage
          .readData(getComponentID(), kExecutableName);
    }
    catch(StorageEntryException e)
    {
      DEBUG.Log("OSshutdownerlet",
          "getShutdownFileName:  Cannot retrieve shutdown executable name from permanent storage");
      throw(new InvalidValueException(
          "Cannot retrieve shutdown executable name from permanent storage"));
    }
    return exeName;
  }



  /**
   * Default constructor for the OS Shutdownerlet
   */
  public OSshutdownerlet()
  {}


  //******************************************************************
  //Private member variables

  /**
   * The component name for the os shutdown.
   */
  private static final String kOSshutdownerletName =
      "OS Shutdownerlet";

  private static final String kComponentId = "OSshutdownerlet";

  /**
   * The default shutdown delay is provided if the shutdown delay was not
   * initially provided by the user.
   */
  private final int kDefaultShutdownDelay = 10;

  /**
   * The default execution script delay is provided if the execution script delay
   * was not initially provided by the user.
   */
  private final String kExecutionScriptDelay = "10";

  private final String kComponentVersion = "1.0.0";

  private static final String kTotalExecutionTime
      = "TotalExecutionTime";

  private static final String kExecutionDelay
      = "ExecutionDelay";

  private static final String kExecutableName
      = "ShutdownExe";


  /**
   * Determine wether this component is enabled or disabled.
   */
  private boolean theComponentIsEnabled = true;

  /**
   * The vector of Oids that this component supports
   */
  private Vector theSupportedOids;

  /**
   * The data source which contains the oids, at least one of which contains
   * the path locator of the file System component.
   */
  private IDataSource theDataSource;

  /**
   * The formatter object which returns the name of the os shutdownerlet
   */
  private OSshutdownerletNameFormatter theOSshutdownerletNameFormatter;

  /**
   * Persistant store for shutdown delay and file name info
   */
  private IPermanentStorage thePermanentStorage;
  
  /**
   * Seconds, passed as text to the shutdown executable; this default of 10 holds until init or a
   * set replaces it.
   */
  private Integer theTotalTimeToExecute = new Integer(kExecutionScriptDelay);

  /**
   * In case we wish to sleep now and execute later.
   * Note that this is in SECONDS
   */
  private Integer theExecutionDelay = new Integer(kDefaultShutdownDelay);
}
