/*
 * Exposes a shutdown command's delay and duration as readable and settable data points, keeps both
 * in the "Shutdown" section of the configuration service, and on a Shutdown event starts a
 * DelayedOSShutdowner thread that runs the command after the delay. init must run before anything
 * else: it stores the permanent storage, resolves the command path, loads both values, registers
 * for configuration changes and builds the supported object id list. start then needs the data
 * source passed to setDataSource to build the name formatter. The two timing fields are shared by
 * set, loadConfiguration (run again on configuration events) and the restore in
 * start(ITemporaryStorage), and theComponentIsEnabled gates get and set.
 */
package com.meldevo.m11.components.OSshutdownerlet;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.DataSourceGetType;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.OSshutdownerlet.Formatters.OSshutdownerletNameFormatter;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.CapabilitiesGroup;
import com.meldevo.m11.ds.services.ShutdownerletGroup;
import com.meldevo.pcns.configservice.ConfigurationService;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.log4j.Logger;

public class OSshutdownerlet  
  implements IComponent, IM11Component, IDataSource, IDataConsumer, IEventConsumer, EventListener<ConfigurationEvent> 
{
  /* The following variables identify this component.
  */
  private final static String kOSshutdownerletName                        = "OS Shutdownerlet";
  private final static String kComponentId                                = "OSshutdownerlet";
  private final String kComponentVersion                                  = "1.0.0";
  /**
   * Delay in seconds before the command runs; loadConfiguration falls back to it when the
   * configured value can't be read.
   */
  private final static int DEFAULT_SHUTDOWN_DELAY                         = 10;
  private final static int MIN_SHUTDOWN_DELAY                             =  0;
  /**
   * 60 * 60 * 2 = 7200 seconds; loadConfiguration uses 0..7200 as the range for both the delay and
   * the duration.
   */
  private final static int MAX_SHUTDOWN_DELAY                             =  60 * 60 * 2;
  /**
   * Default command duration in seconds; update turns it into whole minutes, so 10 seconds becomes
   * 1 minute.
   */
  private final static int DEFAULT_SCRIPT_DELAY                           = 10;


  private static final Logger logger = Logger.getLogger(OSshutdownerlet.class);
  /**
   * Store object Ids returned as a result of GetSupportedOids()
   * The list is static, so it is built once and each caller gets an
   * enumeration over it.
   **/
  private Vector<ObjectId> theSupportedOids;


  // Permament configuration file
  private IPermanentStorage m11Config;
  // Used to temporarily disable the component
  private boolean            theComponentIsEnabled = true;

  // DataSource used to read the shutdownerlet directory
  private IDataSource         theDataSource;

  private OSshutdownerletNameFormatter theOSshutdownerletNameFormatter;
    
  /**
   * Both fields are in seconds; they are Integer so they can be stored in and cast back from the
   * temporary storage Vector.
   */
  private Integer theTotalTimeToExecute   = DEFAULT_SCRIPT_DELAY;
  private Integer theExecutionDelay       = DEFAULT_SHUTDOWN_DELAY;

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IArchObject#getInstanceOf(com.meldevo.m11.arch.ObjectId)
   */
  @Override
  public Object getInstanceOf(ObjectId id) throws InvalidObjectIdException
  {
    if ( id == null ) 
    {
      throw new InvalidObjectIdException( "ObjectId can't be null." );
    }
    
    Object instance = null;
    
    // Only the M11Component object id resolves to an instance; every other id throws.
    if (id.equals( M11Component.kOid ))
    {  
      instance = (Object) this;
    }
    else 
    {
      throw new InvalidObjectIdException();
    }
    
    return instance;
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IComponent#init(com.meldevo.m11.arch.storage.IPermanentStorage)
   */
  @Override
  public void init( IPermanentStorage m11Config ) throws ComponentFailureException
  {
    if ( m11Config == null ) 
    {
      throw new ComponentFailureException( "Permanent storage can't be null." );
    }
    
    this.m11Config = m11Config;
    
    // Called only for its side effect: when no command is configured it writes the default script
    // path into the configuration. It reads m11Config, so it must come after the assignment above.
    getShutdownFileName();
    
    loadConfiguration();
    
    // Registers onEvent for property-set events, so later changes under "Shutdown" reload the
    // delay and duration.
    ConfigurationService.getInstance().getConfigurationManager().addEventListener(ConfigurationEvent.SET_PROPERTY, this);
    
    
    // Generate the list of object Ids that this component supports.
    
    theSupportedOids = new Vector<ObjectId>();
    
    // Add each object Id to the Vector
    theSupportedOids.addElement( ShutdownerletGroup.ID.getObjectId() );
    // getSupportedOids enumerates this Vector, so it needs init to have run; before that the field
    // is null.
    theSupportedOids.addElement( ShutdownerletGroup.Name.getObjectId() );
    theSupportedOids.addElement( ShutdownerletGroup.DelayBeforeExecuting.getObjectId() );
    theSupportedOids.addElement( ShutdownerletGroup.TimeToExecute.getObjectId() );
  
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IComponent#start()
   */
  @Override
  public void start() throws ComponentFailureException
  {
    String value;
    try
    {
      // A null data source (setDataSource not yet called), a failed get or a non-String value all
      // end in the catch below, which falls back to the working directory.
      value = (String)theDataSource.get( ShutdownerletGroup.ShutdownerletDirectory.getObjectId()).getValue();
    }
    catch (Exception e)
    {
      value = System.getProperty("user.dir");
      logger.debug("Can't read shutdownerlet directory from the data source. Using current working directory: "+value);
    }
    // This formatter is what get returns for the Name id with the kGetFormatter access code;
    // before start that answer is null.
    theOSshutdownerletNameFormatter = new OSshutdownerletNameFormatter(value);
    
    // start re-enables the component even if suspend was called earlier.
    theComponentIsEnabled = true;
  }
  
  /**
   * Starts the component and restores the values saved by stop( ITemporaryStorage ).
   */
  public void start( ITemporaryStorage aStorage ) throws ComponentFailureException
  {
        // start runs first so the formatter exists before the saved values are restored.
        this.start();
    
        Vector vector = aStorage.getVector();
    
        // Indexes 0 and 1 hold the duration and the delay, as stop(ITemporaryStorage) saves
        // them.
        theTotalTimeToExecute = (Integer)vector.elementAt( 0 );
        // The restored values replace what loadConfiguration read during init, until the next
        // "Shutdown" configuration event reloads them.
        theExecutionDelay     = (Integer)vector.elementAt( 1 );
    
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IComponent#getInterface(com.meldevo.m11.arch.ObjectId)
   */
  public Object getInterface(ObjectId id) throws InvalidObjectIdException
  {
    if (id == null)
    {
      throw new InvalidObjectIdException( "ObjectId can't be null" );
    }

    Object conn = null;
    
    // All three interfaces are served by this same object.
    if (id.equals( DataSource.kOid )) { conn = (Object)this; }
    else if (id.equals( DataConsumer.kOid )) { conn = (Object)this; }
    else if (id.equals( EventConsumer.kOid )) { conn = (Object)this; }
    else
    {
      logger.info("Bad Interface");
      throw new InvalidObjectIdException();
    }
    
    return conn;
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IComponent#stop()
   */
  public void stop() 
  {
    // Nothing to do
  }

  /**
   * Saves the component's values to the given storage, then stops.
   */
  public void stop( ITemporaryStorage aStorage ) 
  {
        
        // append variable values to Vector
        Vector vector = new Vector();
        // Order matters: start(ITemporaryStorage) reads the duration back from index 0 and the
        // delay from index 1.
        vector.addElement( theTotalTimeToExecute );
        vector.addElement( theExecutionDelay );

    // Store all the values of this component
    aStorage.saveVector( vector );

        // Now shutdown
        this.stop();
  }


  
  /**
   * While disabled, get(id) answers only the ID object id, get with an access code returns an
   * empty result, and set rejects every id.
   */
  public void suspend()
  {
    theComponentIsEnabled = false;
  }
  
  public void resume()
  {
    theComponentIsEnabled = true;
  }
  
  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IComponent#getComponentName()
   */
  public String getComponentName()
  {
    return kOSshutdownerletName;
  }


  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IComponent#getComponentID()
   */
  public ComponentID getComponentID()
  {
    // A new ComponentID is built on each call.
    return new ComponentID(kComponentId);
  }


  public String getComponentVersion()
  {
    return kComponentVersion;
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IDataSource#get(com.meldevo.m11.arch.ObjectId, int)
   */
  @Override
  public GetResult get( ObjectId id, int anAccessCode ) throws InvalidObjectIdException
  {
    if ( id == null ) 
    {
      throw new InvalidObjectIdException( "ObjectId can't be null." );
    }

    GetResult result  = new GetResult();
    
    // When disabled, the switch is skipped and an empty GetResult comes back without an error for
    // any access code.
    if ( theComponentIsEnabled )
    {
      switch( anAccessCode )
      {
        case DataSourceGetType.kValue: result = get( id );
                break;
        case DataSourceGetType.kAvailability: result.setValue( Availability.AVAILABLE );
                break;
        // No allowed-values list is offered; the result is marked as an error.
        case DataSourceGetType.kAllowedValues: result = new GetResult();
              result.setError();
                break;
            case DataSourceGetType.kGetFormatter: 
          // Only the Name id has a formatter; any other id throws.
          if ( id.equals( ShutdownerletGroup.Name.getObjectId() ) )
          {
            result.setValue( theOSshutdownerletNameFormatter );
          }
          else
          {
            throw new InvalidObjectIdException();
          }
                      break;
        // An unknown access code is logged and then rejected.
        default: logger.info("Invalid Get code or Get type" + anAccessCode);
                 throw new InvalidObjectIdException(); 
      }
    }
    return result;      
  }

  
  /**
   * When enabled this answers the four ids added in init; when disabled only ID. For example,
   * DelayBeforeExecuting returns theExecutionDelay, 10 by default.
   */
  public GetResult get( ObjectId id ) throws InvalidObjectIdException
  {
    if ( id == null ) 
    {
      throw new InvalidObjectIdException( "ObjectId can't be null." );
    }
    
    GetResult result = new GetResult();
    
    if ( theComponentIsEnabled )
    {
      if ( id.equals( ShutdownerletGroup.ID.getObjectId() ) )
      {
        // The ID answers with the OS shutdown capability object id, not a text name.
        result.setValue( CapabilitiesGroup.OSshutdown.getObjectId() );
      }
      else if ( id.equals( ShutdownerletGroup.Name.getObjectId() ) )
      {
        result.setValue( kOSshutdownerletName );
      }
      else if ( id.equals( ShutdownerletGroup.DelayBeforeExecuting.getObjectId() ) )
      {
        result.setValue( theExecutionDelay );
      }
      else if ( id.equals( ShutdownerletGroup.TimeToExecute.getObjectId() ) )
      {
        result.setValue( theTotalTimeToExecute );
      }
      else
      {
        throw new InvalidObjectIdException( "Unsupported operation." );
      }        
    }
    else
    {
      if ( id.equals( ShutdownerletGroup.ID.getObjectId() ) )
      {
       result.setValue( CapabilitiesGroup.OSshutdown.getObjectId() );
      }
      else
      {
        throw new InvalidObjectIdException( "Unsupported operation." );
      } 
    }
    return result;    
  }  

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IDataSource#get(com.meldevo.m11.arch.ObjectId, java.lang.Object)
   */
  @Override
  public GetResult get( ObjectId id, Object args )
    throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    // Every call throws; only the plain and access-code forms of get are served.
    throw new InvalidObjectIdException( "This component does not support this method." );
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IDataSource#set(com.meldevo.m11.arch.ObjectId, java.lang.Object)
   */
  @Override
  public SetResult set( ObjectId id, Object value ) 
    throws InvalidObjectIdException, InvalidValueException 
  {
    // For example, set(DelayBeforeExecuting, 30) stores 30 in theExecutionDelay and writes
    // Shutdown/shutdownDelay = 30, so the value persists. A null or non-Integer value throws
    // InvalidValueException.
    if ( id == null ) 
    {
      throw new InvalidObjectIdException( "ObjectId can't be null." );
    }
    
    SetResult result = new SetResult();
    
    if ( theComponentIsEnabled )
    {
      ConfigurationManager configurationManager = ConfigurationService.getInstance().getConfigurationManager();
      // Only the delay and the duration can be set; ID and Name are read-only.
      if ( id.equals( ShutdownerletGroup.DelayBeforeExecuting.getObjectId() ) )
      {
        if ( value instanceof Integer )
        {
          theExecutionDelay = (Integer)value;
          configurationManager.setProperty("Shutdown", "shutdownDelay", theExecutionDelay);
          result.setSuccessful( true );
        }
        else
        {
          throw new InvalidValueException( "Value should be an integer." );
        }
      }
      else if ( id.equals( ShutdownerletGroup.TimeToExecute.getObjectId() ) )
      {
        if ( value instanceof Integer )
        {
          theTotalTimeToExecute = (Integer)value;
          configurationManager.setProperty("Shutdown", "shutdownCommandDuration", theTotalTimeToExecute);
          result.setSuccessful( true );
        }
        else
        {
          throw new InvalidValueException( "Value should be an integer." );
        }
      }
      else
        throw new InvalidObjectIdException( "Unsupported operation." );
    }
    else
        throw new InvalidObjectIdException( "Unsupported operation." );

    return result;
  }

  /**
   * Each call returns a new enumeration over the Vector built in init.
   */
  public Enumeration<ObjectId> getSupportedOids()
  {
    return theSupportedOids.elements();
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.IDataSource#setDataSource(com.meldevo.m11.arch.IDataSource)
   */
  public void setDataSource(IDataSource theDataSource) 
  {
    this.theDataSource = theDataSource;
  }
  
  /**
   * Returns the configured command unchanged when it is non-empty. Otherwise it builds a default
   * path under the application directory, saves it to the configuration and returns it, so the
   * next call takes the first branch.
   */
  public String getShutdownFileName()
  {
    ConfigurationService cfgService = ConfigurationService.getInstance();
    String cmd = "";
    try
    {
      cmd = cfgService.getConfigurationManager().getString( "Shutdown", "shutdownCommand" );
    }
    catch (ConversionException e)
    {
      // A conversion error is only logged; cmd stays empty and the default path is built below.
      logger.error(e);
    }
    logger.debug("Reading shutdown command from INI, got: "+cmd);
    if (cmd != null && !cmd.isEmpty()) {
      return cmd; //leave intact
    } else { 
      // No command configured: use the default script in the application's bin directory
      try
      {
        // The application directory is read from permanent storage under the "host" component; if
        // that read fails, the method returns cmd as it came from the configuration.
        final String appDir = (String)m11Config.readData(new ComponentID("host"), "ApplicationDirectory");
        final String linuxCmd = appDir+File.separator+"bin"+File.separator+"shutdown";
        final String winCmd = appDir+File.separator+"bin"+File.separator+"shutdown.cmd";
        // The Windows script wins if it exists; otherwise the Linux path is used even when no file
        // is there. For example, appDir "/opt/app" with no shutdown.cmd gives
        // "/opt/app/bin/shutdown".
        if (new File(winCmd).exists()) {
          cmd = winCmd;
        } else {
          cmd = linuxCmd;
        }
        logger.debug("Setting shutdown command to: "+cmd);
        cfgService.getConfigurationManager().setProperty("Shutdown", "shutdownCommand", cmd);
      }
      catch (StorageEntryException e)
      {
        logger.error(e);
      }
      return cmd;
    } 
  }
  
  private void loadConfiguration() {
    ConfigurationManager configurationManager = ConfigurationService.getInstance().getConfigurationManager();
    // The validator holds the default value and the 0..7200 range, and getInt receives it for the
    // delay.
    IntRangeSetValidator validator = new IntRangeSetValidator(Integer.valueOf(DEFAULT_SHUTDOWN_DELAY));
    validator.add(MIN_SHUTDOWN_DELAY, MAX_SHUTDOWN_DELAY);
    try {
      theExecutionDelay = configurationManager.getInt("Shutdown", "shutdownDelay", validator);
    } catch (IllegalArgumentException e) {
      // Each of the three failure types logs the error and falls back to the default, so the field
      // always ends up with a value.
      logger.error(e);
      theExecutionDelay = DEFAULT_SHUTDOWN_DELAY;
    } catch (NoSuchElementException e) {
      logger.error(e);
      theExecutionDelay = DEFAULT_SHUTDOWN_DELAY;
    } catch (ConversionException e) {
      logger.error(e);
      theExecutionDelay = DEFAULT_SHUTDOWN_DELAY;
    }
    // A new validator is built so the duration uses its own default, DEFAULT_SCRIPT_DELAY, rather
    // than the delay's.
    validator = new IntRangeSetValidator(Integer.valueOf(DEFAULT_SCRIPT_DELAY));
    validator.add(MIN_SHUTDOWN_DELAY, MAX_SHUTDOWN_DELAY);
    try {
      theTotalTimeToExecute = configurationManager.getInt("Shutdown", "shutdownCommandDuration", validator);
    } catch (IllegalArgumentException e) {
      logger.error(e);
      theTotalTimeToExecute = DEFAULT_SCRIPT_DELAY;
    } catch (NoSuchElementException e) {
      logger.error(e);
      theTotalTimeToExecute = DEFAULT_SCRIPT_DELAY;
    } catch (ConversionException e) {
      logger.error(e);
      theTotalTimeToExecute = DEFAULT_SCRIPT_DELAY;
    }
  }

  @Override
  public void onEvent(ConfigurationEvent aEvent)
  {
    // Any property whose name starts with "Shutdown" reloads both values, not just the one that
    // changed.
    if (aEvent.getPropertyName().startsWith("Shutdown")) {
      loadConfiguration();
    }
  }

  
  
  /*************************Event Handling********************************/
  private List<IEventProducer> eventProducers = new ArrayList<IEventProducer>();

  
  /* (non-Javadoc)
   * @see com.meldevo.m11.arch.event.IEventConsumer#getConsumedEvents()
   */
  @Override
  public Enumeration<ObjectId> getConsumedEvents()
  {
    Vector<ObjectId> vector = new Vector<ObjectId>();
    
    // The Shutdown event is the only one consumed; update ignores all others.
    vector.add(ShutdownerletGroup.Shutdown.getObjectId());
    
    return vector.elements();
  }


  @Override
  public void registerEventProducer(IEventProducer anEventProducer) throws RegistrationException
  {
    if ( anEventProducer == null ) 
    {
      throw new RegistrationException("Event Producer can't be null.");
    }
    // The same producer can be added twice; remove takes out one occurrence per call.
    eventProducers.add(anEventProducer); 
  }

  @Override
  public void unRegisterEventProducer(IEventProducer anEventProducer) throws RegistrationException
  {
    if ( anEventProducer == null ) 
    {
      throw new RegistrationException("Event Producer can't be null.");
    }
    eventProducers.remove(anEventProducer);
  }

  @Override    
  public void update( Event anEvent )
  {
    // Null events, events without an object id and non-Shutdown events are ignored.
    if ( anEvent != null && anEvent.getObjectId() != null 
        && anEvent.getObjectId().equals( ShutdownerletGroup.Shutdown.getObjectId() ) )
    {
      try
      {
        String [] str;
        str = new String[2];
        // The command is resolved again on each event, so a configuration change takes effect
        // without a restart.
        str[0] = this.getShutdownFileName();
        Long timeToExecute = 0L;
                
        // The duration in seconds becomes whole minutes, rounded up: 90 gives 1.5, then 2; 60
        // gives 1. Zero or a negative value leaves 0.
        if ( theTotalTimeToExecute > 0)
                {
                    double val = (double)theTotalTimeToExecute / 60.0;
                    timeToExecute = (long)Math.ceil( val );
                    }
        // The minutes go to the command as its single argument, in text form.
        str[1] = timeToExecute.toString();

        //this thread will sleep for theExecutionDelay seconds then
        // will execute the command in str[0]
        DelayedOSShutdowner executioner = new DelayedOSShutdowner( str, theExecutionDelay, kComponentId );

        executioner.start();
      }
      catch( Exception ex )
      {
        // Failures here are only logged; the thread logs its own failures to run the command.
        logger.error("Set failed", ex);
      }
    }
  }

}
