/*
 * Builds and runs the power-source aggregation component. init reads the aggregation mode from the
 * NetworkManagementCard configuration section, builds the matching event and data rule managers
 * around one shared aggregator state, and links an EventBusAggregator to a DataBusAggregator. It
 * registers both with the PowerSourceManager in slot 0 and loads exactly one power source
 * component from psaggregator.m11. start and stop act on that slot-0 manager, and stop also
 * unloads it, so init must run before start or getInterface. getInterface returns either this
 * object or the M11-side endpoints of the two bus aggregators.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.validation.StringSetValidator;

import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PSAggregator implements IM11Component, IComponent
{
  private static final Logger log = LogManager.getLogger(PSAggregator.class);
  private static final String kComponentName = "PSAggregator";
  private static final ComponentID kComponentID = new ComponentID(
    kComponentName);
  private static final String kComponentVersion = "1.0.0";
  // Name of power source component ini file
  protected static final String kPSAggregator_File = "psaggregator.m11";
  /**
   * Bundle used only when the mode is "parallel"; every other outcome uses the multiple bundle,
   * which is protected so the advanced subclass can select it too.
   */
  private static final String kParallelResourceBundleBasename =
    "com.meldevo.m11.components.psaggregator.i18n.PSAggregatorParallel";
  protected static final String kMultipleResourceBundleBasename =
    "com.meldevo.m11.components.psaggregator.i18n.PSAggregatorMultiple";
  /**
   * Resource bundle base name for the selected aggregation mode
   */
  protected static String resourceBundleName;
  /**
   * Created in init to load the power source components listed in kPSAggregator_File.
   */
  protected ComponentFactory thePowerSourceComponentFactory = null;
  /**
   * Null until init runs; the DataConsumer and DataSource branches of getInterface dereference it.
   */
  protected DataBusAggregator theDataBusAggregator = null;
  /**
   * Null until init runs; the EventProducer and EventConsumer branches of getInterface dereference
   * it.
   */
  protected EventBusAggregator theEventBusAggregator = null;
  /**
   * Starts as true; init overwrites it from the enrolWithNMC key, which also defaults to true, and
   * the no-argument start passes it on.
   */
  protected boolean enrolWithNMC = true;
  protected ServiceManager services;
  
  /**
   * Constructor
   */
  public PSAggregator()
  {
    log.debug("PSAggregator()");
  }

  /**
   * Synchronized static accessors guard the one name shared by all instances.
   */
  public static synchronized void setResourceBundleName(String name){resourceBundleName = name;};
  public static synchronized String getResourceBundleName(){return resourceBundleName;};

  /**
   * Return an instance of the requested object $PARAM
   *    ObjectId oid - id of object to return
   * $RETURN
   *    Object - instance of the requested object
   * $THROWS
   *    InvalidObjectIdException - Unknown object id requested
   */
  public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException
  {
    if (oid == null)
        throw new InvalidObjectIdException("ObjectId can't be null.");

    Object returnObject = null;
    // The M11Component and Component OIDs both resolve to this object; any other OID is logged and
    // rejected.
    if (oid.equals(M11Component.kOid))
        returnObject = this;
    else if(oid.equals(Component.kOid))
        returnObject = this;
    else
    {
        log.warn("Invalid Instance " + oid.toString());
        throw new InvalidObjectIdException();
    }
    return returnObject;
  }

  /**
   * Initialize the agent
   * $PARAM
   *    IPermanentStorage thePermanentStorage - permanent repository of read-only information
   *                                            needed to run the component.
   * $THROWS
   *    ComponentFailureException - Unable to initialize the agent
   */
  @Override
  public void init(IPermanentStorage thePermanentStorage) throws ComponentFailureException
  {
    log.debug("init");
    
    if(thePermanentStorage == null)
    {
      throw new ComponentFailureException("Permanent storage can't be null.");
    }

    // Kept in the field so that start and the subclass listener can reach the configuration after
    // init.
    services = ServiceManager.getInstance();
    String mode = null;

	  // The validator's default comes from getDefaultMode, so a subclass override also changes the
	  // fallback used here.
	  StringSetValidator validator = new StringSetValidator(getDefaultMode());
	  validator.add("parallel");
	  validator.add("redundant");
	  validator.add("single");

	  try
	  {
		  // If the read throws one of the caught exceptions, the mode falls back to
		  // getDefaultMode, which is "parallel" in this class.
		  mode = services.getConfigurationManager().getString("NetworkManagementCard",
				  "mode", validator);
	  }
	  catch (IllegalArgumentException | NoSuchElementException | ConversionException e)
	  {
		  log.error(e);
		  mode = getDefaultMode();
	  }

    enrolWithNMC = services.getConfigurationManager().getBoolean("NetworkManagementCard", "enrolWithNMC", true);

    EventAggregatorRuleManager theRuleManager = null;
    // The comparison ignores case, and the null check means a missing mode falls through to the
    // final branch.
    if(mode != null && mode.equalsIgnoreCase("parallel") == true)
    {
      log.debug("Switching to Parallel from:" + mode);
      setResourceBundleName(kParallelResourceBundleBasename);

      theRuleManager = new EventAggregatorRuleManagerParallel(services);
      // The data rule manager receives the event rule manager's aggregator state, so the event and
      // data sides read and update the same state.
      theDataBusAggregator = new DataBusAggregator(new DataAggregatorRuleManagerParallel(theRuleManager.getTheAggregatorState(), services));
    }
    else if(mode != null && mode.equalsIgnoreCase("redundant") == true)
    {
      log.debug("Switching to redundant from:" + mode);
      setResourceBundleName(kMultipleResourceBundleBasename);

      theRuleManager = new EventAggregatorRuleManagerRedundant(services);
      theDataBusAggregator = new DataBusAggregator(new DataAggregatorRuleManagerRedundant(theRuleManager.getTheAggregatorState(), services));
    }
    else
    {
      // This branch catches "single" as well as any unrecognised value; both get the redundant
      // rule managers and the multiple bundle.
      log.error("Invalid aggregation mode.  Using Multiple as default");
      setResourceBundleName(kMultipleResourceBundleBasename);

      theRuleManager = new EventAggregatorRuleManagerRedundant(services);
      theDataBusAggregator = new DataBusAggregator(new DataAggregatorRuleManagerRedundant(theRuleManager.getTheAggregatorState(), services));
    }

    theEventBusAggregator = new EventBusAggregator(theRuleManager);
    theEventBusAggregator.setDataBusAggregator(theDataBusAggregator);
    // The returned instance is ignored; later code fetches it with getCurrentInstance(0).
    PowerSourceManager.getInstance(0, thePermanentStorage, theEventBusAggregator, theDataBusAggregator, theRuleManager.getTheAggregatorState(), services);

    // create power source components
    thePowerSourceComponentFactory = new ComponentFactory();
    thePowerSourceComponentFactory.setComponentFile(kPSAggregator_File);
    Vector thePowerSources = thePowerSourceComponentFactory.createAll();
    // Zero components and two or more both fail, and by then the slot-0 manager has already been
    // registered.
    if(thePowerSources.size() != 1)
    {
      throw new ComponentFailureException("Exactly 1 PowerSource must be found in the power source component directory");
    }
    PowerSourceManager thePowerSourceManager = PowerSourceManager.getCurrentInstance(0);
    if(thePowerSourceManager != null)
    {
      thePowerSourceManager.addComponents(thePowerSources);
    }

    // Counts keys that start with "IP_", do not end in "_Outlet" or "_Outlets", and have a
    // non-empty value; for example IP_1=host, IP_2 empty and IP_1_Outlets=3 give a count of 1.
    int ipCount = 0;

    for (String key : services.getConfigurationManager().getSectionKeys("NetworkManagementCard"))
    {
      if(key.startsWith("IP_") && !key.endsWith("_Outlet") && !key.endsWith("_Outlets"))
      {
        try
        {
          String ipValue = services.getConfigurationManager().getString("NetworkManagementCard", key);

          if(ipValue != null && ipValue.equals("") == false)
          {
            ++ipCount;
          }
        }
        catch(ConversionException ce)
        {
          // A value that fails conversion is logged and not counted.
          log.error(ce);
        }

      }
    }
    if(thePowerSourceManager != null)
    {
      thePowerSourceManager.setNumberOfComponents(ipCount);
    }
  }

  /**
   * Base default; PSAggregatorForAdvanced overrides it to "advanced".
   */
  protected String getDefaultMode() {
	return("parallel");
  }

  /**
   * Start the psaggregator
   * $THROWS
   *    ComponentFailureException - Unable to start the power source
   */
  public void start() throws ComponentFailureException
  {
	  // Uses the flag that init read; if init has not run, it is still true.
	  start(enrolWithNMC);
  }

  public void start(boolean enrolWithNMC) throws ComponentFailureException
  {
    log.debug("start()");

    PowerSourceManager thePowerSourceManager = PowerSourceManager.getCurrentInstance(0);
    // Does nothing when no slot-0 manager exists, for example before init or after stop.
    if(thePowerSourceManager != null)
    {
      thePowerSourceManager.start(enrolWithNMC);
    }
      
  }

  /**
   * Start power source component
   * $THROWS
   *    ComponentFailureException - Unable to start the power source
   */
  public void start(ITemporaryStorage theTempStorage) throws ComponentFailureException
  {
    log.debug("start(ITemporaryStorage)");
    // The temporary storage is ignored.
    start();
  }

  /**
   * Stop the agent
   */
  @Override
  public void stop()
  {
    log.debug("stop()");

    PowerSourceManager thePowerSourceManager = PowerSourceManager.getCurrentInstance(0);
    if(thePowerSourceManager != null)
    {
      thePowerSourceManager.stop();
      // Unloading after stopping means a second stop finds no manager and does nothing, and a
      // later init registers a fresh one.
      PowerSourceManager.unloadInstance(0);
    }
  }

  /**
   * Stop the agent
   */
  public void stop(ITemporaryStorage theTempStorage)
  {
    stop();
  }

  /**
   * IComponent notifies IComponent implementer that it is suspended.
   */
  public void suspend()
  {
    // suspend and resume only log; neither affects the power source manager.
    log.debug("suspend()");
  }

  /**
   * IComponent notifies implementer that it is unsuspended
   */
  public void resume()
  {
    log.debug("resume()");
  }

  /**
   * Return interfaces supported by the agent
   * $PARAM
   *    ObjectId oid - id of interface to return
   * $RETURN
   *    Object - instance of the class that supports this interface
   * $THROWS
   *    InvalidObjectIdExeption - Invalid object id requested.
   */
  @Override
  public Object getInterface(ObjectId oid) throws InvalidObjectIdException
  {
    if (oid == null)
        throw new InvalidObjectIdException("ObjectId can't be null.");

    Object returnObject = null;
    if (oid.equals(M11Component.kOid))
    {
        returnObject = this;
    }
    else if (oid.equals(Component.kOid))
    {
        returnObject = this;
    }
    else if(oid.equals(DataConsumer.kOid))
    {
        // The data-side interfaces come from the data bus aggregator and the event-side ones from
        // the event bus aggregator, which init must have created.
        returnObject = theDataBusAggregator.getM11SideDataConsumer();      
    }
    else if(oid.equals(EventProducer.kOid))
    {
        returnObject = theEventBusAggregator.getM11SideEventProducer();      
    }
    else if(oid.equals(DataSource.kOid))
    {
        returnObject = theDataBusAggregator.getM11SideDataSource();     
    }
    else if(oid.equals(EventConsumer.kOid))
    {
        returnObject = theEventBusAggregator.getM11SideEventConsumer();
    }
    else
    {
        throw new InvalidObjectIdException("Interface Not Supported");
    }
    return returnObject;
  }

  public String getComponentName()
  {
    return kComponentName;
  }

  /**
   * $RETURN
   *    The ComponentID of the class.
   */
  public ComponentID getComponentID()
  {
    return kComponentID;
  }

  /**
   * $RETURN
   *    The IComponent version number
   */
  public String getComponentVersion()
  {
    return kComponentVersion;
  }
}
