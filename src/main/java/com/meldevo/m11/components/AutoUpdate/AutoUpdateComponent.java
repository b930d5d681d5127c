/*
 * Exposes an automatic update service to the M11 framework as a component and data source. init
 * builds an AutoUpdater from permanent storage, registers it as the IAutoUpdate data model, and
 * restores the saved enabled flag. start and stop drive that updater. get and set route each
 * object id either to the in-memory flag or to the updater, and setting the flag saves it and
 * starts or stops the updater. init must run before any other call, since start, stop, get and set
 * all use the updater, and set also uses the storage.
 */
package com.meldevo.m11.components.AutoUpdate;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IAutoUpdate;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.AutoUpdate.AutoUpdateEnabled;
import com.meldevo.m11.ds.services.AutoUpdate.CheckForUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.IsUpdateAvailable;
import com.meldevo.m11.ds.services.AutoUpdate.LaunchUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.UpdateDescription;
import com.meldevo.m11.ds.services.AutoUpdate.UpdateInterval;

import java.util.Enumeration;
import java.util.Vector;

/**
* This component provides automatic "push" update capability for M11 apps.
*/
public class AutoUpdateComponent implements IM11Component, IComponent, IDataSource
{
  private static final String kComponentName = "AutoUpdate";
  /**
   * The component id also serves as the owner key when the enabled flag is read from and written
   * to permanent storage.
   */
  static final ComponentID kComponentID      = new ComponentID(kComponentName);
  private static final String kComponentVersion = "1.0.0";

  /**
   * Entry name under which the enabled flag is kept in permanent storage, paired with
   * kComponentID.
   */
  private static final String kAutoUpdateEnabledEntry = "AutoUpdateEnabled";

  /**
   * Holds true until init reads the stored value; get and set work on this field rather than
   * reading storage again.
   */
  private boolean theAutoUpdateEnabled    = true;
  private IPermanentStorage thePermanentStorage;
  private AutoUpdater theAutoUpdater;
 
  private String theUpdateDescription;

  // -----------------------------------------------------------------------------------------------
  // M11Component interface...
  // -----------------------------------------------------------------------------------------------
  public Object getInstanceOf(ObjectId object_id) throws InvalidObjectIdException
  {
    // Validate...
    if (object_id == null)
       throw new InvalidObjectIdException();

    Object the_object = null;
    // Only the two component ids resolve here, and both return this component; any other id
    // throws, including DataSource, which getInterface does accept.
    if (object_id.equals(M11Component.kOid))
      the_object = this;

    else if (object_id.equals(Component.kOid))
      the_object = this;

    else
      throw new InvalidObjectIdException();

    return the_object;

  } // ..getInstanceOf

  // -----------------------------------------------------------------------------------------------
  // Component<SC> interface...
  // -----------------------------------------------------------------------------------------------
  public void init(IPermanentStorage permanent_storage) throws ComponentFailureException
  {
	// The updater is created before the flag is read, so it exists even when the read fails; stop,
	// get and set depend on it being non-null.
	theAutoUpdater = new AutoUpdater(permanent_storage);
	// the web pages read the check's result as the update data model
	DataModelRegistry.addDataModel(IAutoUpdate.class, theAutoUpdater);
	
    thePermanentStorage = permanent_storage;
    try
    {
      // Any exception here leaves the flag true, including a missing entry, a stored null whose
      // unboxing throws NullPointerException, or a non-Boolean value that raises
      // ClassCastException.
      theAutoUpdateEnabled = 
      ((Boolean)thePermanentStorage.readData(getComponentID(), kAutoUpdateEnabledEntry)).booleanValue();
    }
    catch (Exception e)
    {
      theAutoUpdateEnabled = true;	//we default to true
    }
  }
  public void start() throws ComponentFailureException 
  {
    // While disabled, start does nothing; the updater is then started only by setting
    // AutoUpdateEnabled to true through set.
    if (theAutoUpdateEnabled)
      theAutoUpdater.start();
  }
  public void start(ITemporaryStorage temporary_storage) throws ComponentFailureException
  {
     start();
  } 
  public void stop() 
  {
	// Unlike start, stop reaches the updater whether or not auto update is enabled.
	theAutoUpdater.stop();
  }
  public void stop(ITemporaryStorage temporary_storage)
  {
    stop();
  }
  public void suspend() {}
  public void resume() {}
  public Object getInterface(ObjectId object_id) throws InvalidObjectIdException 
  {
    // Validate...
    if (object_id == null)
      throw new InvalidObjectIdException();

    // Try to get the interface...
    Object the_interface = null;
    // Component, M11Component and DataSource resolve to this object, while DataConsumer and
    // EventProducer resolve to the updater created in init.
    if (object_id.equals(M11Component.kOid))
      the_interface = this;

    else if (object_id.equals(Component.kOid))
      the_interface = this;

    else if (object_id.equals(DataConsumer.kOid))
      the_interface = theAutoUpdater;
    
    else if (object_id.equals(EventProducer.kOid))
    	the_interface = theAutoUpdater;
   
    else if (object_id.equals(DataSource.kOid))
      the_interface = this;

    // None found, so throw an exception...
    else 
      throw new InvalidObjectIdException("Interface Not Supported");

    // Return the interface...
    return the_interface;

  } // ..getInterface
  public String getComponentName() 
  { return kComponentName; }
  public ComponentID getComponentID() {
    return kComponentID;
  }
  public String getComponentVersion() 
  { return kComponentVersion; }

  // -----------------------------------------------------------------------------------------------
  // 'IDataSource' interface methods that 'AutoUpdateComponent' inherits
  // -----------------------------------------------------------------------------------------------

 /**
  *
  * @see com.meldevo.m11.arch.datasource.IDataSource#get(ObjectId)
  */
  public GetResult get(ObjectId object_id) throws InvalidObjectIdException, CommunicationException 
  {
    GetResult the_get_result = new GetResult();

    if (object_id == null)
      throw new InvalidObjectIdException();

    if (object_id.equals(AutoUpdateEnabled.kOid))
        the_get_result.setValue(new Boolean(theAutoUpdateEnabled));
    
    else if (object_id.equals(IsUpdateAvailable.kOid)) 
    {      
      // When disabled, false is reported without asking the updater, so a stale result from an
      // earlier check is never exposed.
      if (theAutoUpdateEnabled)
      {
        boolean update_available = theAutoUpdater.isUpdateAvailable();
	    the_get_result.setValue(new Boolean(update_available));
      }
	  else
	  {
        // AutoUpdate is disabled, hence an update will never be available
	  	the_get_result.setValue(Boolean.FALSE);
	  }
    }
    else if (object_id.equals(UpdateInterval.kOid))
    {
      // The interval comes from the updater whatever the enabled flag says.
      the_get_result.setValue(new Integer(theAutoUpdater.getUpdateInterval()));
    }            
    else if (object_id.equals(UpdateDescription.kOid)) 
    {
      String description = theAutoUpdater.getUpdateDescription();
      // A null description is reported as an error result rather than as a null value.
      if (description != null)
        the_get_result.setValue(description);
      else
        the_get_result.setError();
    }
    else
      throw new InvalidObjectIdException();

    return the_get_result;

  } // ..get()

  /**
   *
   * @see com.meldevo.m11.arch.datasource.IDataSource#get(ObjectId, Object)
   */
  public GetResult get(ObjectId object_id, Object account_info) throws InvalidObjectIdException, CommunicationException 
  { 
    // No account info required for AutoUpdate
    return get(object_id);

  } // ..get()

  /**
   *
   * @see com.meldevo.m11.arch.datasource.IDataSource#get(ObjectId, int)
   */
  public GetResult get(ObjectId object_id, int operation_option) throws InvalidObjectIdException, CommunicationException 
  {
    GetResult the_get_result = new GetResult();

    // Option 0 delegates to plain get, option 1 reports availability true for any id, options 2
    // and 3 give error results, and any other option throws; object_id is checked only on option
    // 0.
    switch (operation_option)
    {
      case 0:
        the_get_result = get(object_id);
        break;
      case 1:
      {
        Availability availability = new Availability(true);
        the_get_result.setValue(availability);
        break;
      }
      case 2:
      {
        the_get_result = new GetResult();
        the_get_result.setError();
        break;
      }
      case 3:
      {
        the_get_result = new GetResult();
        the_get_result.setError();
        break;
      }
      default:
        throw new InvalidObjectIdException();
    }
    return the_get_result;

  } // ..get()

  /**
   *
   * @see com.meldevo.m11.arch.datasource.IDataSource#set(ObjectId, Object)
   */
  public SetResult set(ObjectId object_id, Object proposed_value) throws InvalidValueException, InvalidObjectIdException, CommunicationException 
  {
    SetResult the_set_result = new SetResult();

    if (object_id == null) throw new InvalidObjectIdException();
    
    if (object_id.equals(AutoUpdateEnabled.kOid)) 
    {
      // The exact class must be Boolean; a null proposed_value throws NullPointerException from
      // getClass instead of InvalidValueException.
      if (proposed_value.getClass() != Boolean.class) throw new InvalidValueException();
      
      boolean new_value = ((Boolean)proposed_value).booleanValue();      
      
      // Only a change of state acts: re-sending the current value writes nothing and leaves the
      // updater alone, yet success is still reported.
      if (theAutoUpdateEnabled)
      {          	
        if (new_value == false)
        {
          // The field is changed before the write, and write failures are swallowed, so the new
          // state holds for this run even if it was not saved.
          theAutoUpdateEnabled = false;     

          try
          {
            thePermanentStorage.writeData(getComponentID(), kAutoUpdateEnabledEntry, new Boolean(theAutoUpdateEnabled));
          }
          catch (Exception exc)
          { 
          }
          // The updater is stopped only after the flag is cleared, so a get arriving meanwhile
          // already reports no update.
          theAutoUpdater.stop();
   
        }
      }
      else
      {
        if (new_value == true)
        {
          theAutoUpdateEnabled = true;
        
          try
          {
            thePermanentStorage.writeData(getComponentID(), kAutoUpdateEnabledEntry, new Boolean(theAutoUpdateEnabled));
          }
          catch (Exception exc)
          { 
           
          }
          // Started after the flag is set, matching the check in start().
          theAutoUpdater.start();
            
        }       
      }      
      
      the_set_result.setSuccessful(true);      
    }
    else if (object_id.equals(UpdateInterval.kOid))
    {
      // Exact Integer class required, as for the Boolean flag; the updater alone decides whether
      // the interval is accepted.
      if (proposed_value.getClass() != Integer.class) throw new InvalidValueException();
      int interval = ((Integer)proposed_value).intValue();
      boolean success = theAutoUpdater.setUpdateInterval(interval);
      the_set_result.setSuccessful(success);
    }
    else if (object_id.equals(CheckForUpdate.kOid))
    {
      // checkNow runs first, so the number from getUpdateAvailable reflects this check; it is
      // returned as the extra value of a result whose success is always true.
      theAutoUpdater.checkNow();
      boolean value = true;
      Integer sizeObj = new Integer(theAutoUpdater.getUpdateAvailable());
      the_set_result.setSuccessful(value, sizeObj);
    }
    else if (object_id.equals(LaunchUpdate.kOid))
    {
      // launchUpdate is called only when the updater reports an update; otherwise the result is
      // false. The enabled flag is not consulted here.
      if ( theAutoUpdater.isUpdateAvailable())
	  {
	  	if ( theAutoUpdater.launchUpdate())
          the_set_result.setSuccessful(true);
        else
          the_set_result.setSuccessful(false);
	  }
	  else
	  {
        the_set_result.setSuccessful(false);
	  }
    }
    else
      throw new InvalidObjectIdException();

    return the_set_result;

  } // ..set()

  /**
   *
   * @see com.meldevo.m11.arch.datasource.IDataSource#getSupportedOids()
   */
  public Enumeration getSupportedOids()
  {
    // The six ids are those that get(ObjectId) or set accept; CheckForUpdate and LaunchUpdate work
    // only through set, and IsUpdateAvailable and UpdateDescription only through get.
    Vector the_object_ids = new Vector();
    the_object_ids.addElement(AutoUpdateEnabled.kOid);
    the_object_ids.addElement(CheckForUpdate.kOid);
    the_object_ids.addElement(IsUpdateAvailable.kOid);
    the_object_ids.addElement(LaunchUpdate.kOid);
    the_object_ids.addElement(UpdateInterval.kOid);
    the_object_ids.addElement(UpdateDescription.kOid);
    return the_object_ids.elements();

  } // ..getSupportedOids
}
