package com.meldevo.m11.application;

import com.meldevo.components.AgentHSM.AgentHsmEngine;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.MicroLinkSlaveComponent;
import com.meldevo.components.MicrolinkSlave.UpsHSMSignalGenerator;
import com.meldevo.components.MicrolinkSlaveConfigData.MicrolinkSlaveConfigurationData;
import com.meldevo.components.listener.RuntimeChangeListener;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;
import com.meldevo.m11.arch.application.PermanentStorageFactory;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.util.SecureStorageLog4jLogger;
import com.meldevo.util.SecurityProvider;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public class PicardApplication implements Runnable, IAgentHsmStateTransitionListener
{
   /**
    * Runs before theLogger below is created, so Log4j picks up etc/log4j2.xml when it first
    * initializes. Moving this after the logger field would load the default configuration instead.
    */
   static
   {
      System.setProperty( "log4j.configurationFile", "etc/log4j2.xml" );
   }
   
   private static final Logger theLogger = LogManager.getLogger( PicardApplication.class );

   // Note, this holds the theApplication as a static object.  This is used for
   // handling Message Notifications.

   private static PicardApplication theApplication = null;
   private IPCBE_M11ComponentManager thePCBE_M11ComponentManager;
   private IMicroLinkSlave theMicroLinkSlaveComponent;
   private static IPermanentStorage thePermanentStorage;

   public static final int SERVICE_STOPPED = 1;

   private static String storageValue = "";
   
   private static final String kThreadName = "PCBE Agent Main Thread";

   // A shared object per instance used for keeping the main() loop waiting
   // forever unless an event comes in to notify all and wake up (see stop())
   private Boolean theSleepObject = true;

   // A flag to determine if Startup is complete or not.  This is used by
   // the executable to tell the Service Control Manager if the startup process
   // finished or not.
   private boolean theAllStartedFlag = false;

   // Config file used when the 'picard.configpath' system property is not set
   private final String kDefaultConfigFile = "m11.cfg";

   // The path to the agent config file.  Can be overridden using a system property
   private static String theConfigFilePath;

   private static String theINIFilePath = "pcssConfig.ini";

   private WatchDogThread theWatchDog;

   /**
    * Application Constructor
    */
   public PicardApplication()
   {
      if (M11Debug.Invocations)
      {
         M11Debug.enter(this);
      }

      // This class is very singleton-like, so lets save the Application pointer
      // so we can harvest it for certain scenarios
      theApplication = this;

      if (M11Debug.Invocations)
      {
         M11Debug.exit(this);
      }
   }

   public static void main( String[] args )
   {
      // Make the com.meldevo.lib logging level follow the root logger level,
      // but never stricter than INFO unless the root is stricter than WARN.
      Level rootLogLevel = LogManager.getRootLogger().getLevel();
      // Worked example: if the root is ERROR, it is more specific than WARN, so com.meldevo.lib
      // follows ERROR. If the root is DEBUG or INFO, com.meldevo.lib stays at INFO.
      Level looselimits = Level.INFO; 
      if( rootLogLevel.isMoreSpecificThan( Level.WARN ) )
         looselimits = rootLogLevel; 

      LoggerContext ctx = (LoggerContext)LogManager.getContext( false );
      Configuration config = ctx.getConfiguration();

      // Assumes log4j2.xml declares this logger name, since getLoggerConfig returns the nearest
      // ancestor configuration and the level would otherwise land on that ancestor.
      config.getLoggerConfig( "com.meldevo.lib" ).setLevel( looselimits );

      // Don't obscure all other logs with these lib logs.
      if( ! (new File( "info" )).exists() ) {
         config.getLoggerConfig( "com.meldevo.lib.microlink.MicroLinkSlaveHSM" ).setLevel( Level.WARN );
         config.getLoggerConfig( "com.meldevo.lib.microlink.MicroLinkTranslator" ).setLevel( Level.WARN );
         config.getLoggerConfig( "com.meldevo.lib.microlink.USBTranslator" ).setLevel( Level.WARN );
         config.getLoggerConfig( "com.meldevo.lib.microlink.SerialTranslator" ).setLevel( Level.WARN );
         config.getLoggerConfig( "com.meldevo.util.SecurityProvider" ).setLevel( Level.WARN );
         config.getLoggerConfig( "com.meldevo.lib.microlink.DeviceDescriptorParser" ).setLevel( Level.WARN );
      }
      // The level changes above take effect only after this call.
      ctx.updateLoggers();

      M11Debug.log( M11Debug.kSeverityCritical, "Legacy logging adapter enabled." );
      
      logSystemInformation();
      
      String agentType = System.getProperty( "picard.main.thread" );
      PicardApplication application = new PicardApplication();

      // Storage must exist before the credential reset, the HSM and the component manager, because
      // all of them are built on thePermanentStorage. On failure the process exits with status 1
      // before any component starts.
      if( !application.createPermanentStorage() )
      {
         theLogger.error( "Unable to load permanent storage m11.cfg.  If this file is corrupted you may need to re-install" );
         System.exit( 1 );
         return;
      }
      
      // Apply any credential reset from the INI file to the permanent storage.
      CredentialReset.resetPassword( theINIFilePath, thePermanentStorage );
      
      // Share the permanent storage with the upslink adapter
      UpslinkAdapterPermanentStorageFactory.INSTANCE.setPermanentStorage( thePermanentStorage );

      // The application registers as a listener so that stateTransitionNotify can set the
      // comms-established flag on the component manager.
      IAgentHsm hsm = new AgentHsmEngine( thePermanentStorage );
      hsm.registerStateChangeListener( application );

      IPCBE_M11ComponentManager pcbeComponentManager = new PCBE_M11ComponentManager( thePermanentStorage, hsm );
      
      MicrolinkSlaveConfigurationData microLinkSlaveConfigData = new MicrolinkSlaveConfigurationData( thePermanentStorage );
      UpsHSMSignalGenerator upsHSMSignalGenerator = new UpsHSMSignalGenerator( hsm, microLinkSlaveConfigData );
      IMicroLinkSlave microLinkSlaveComponent = new MicroLinkSlaveComponent( microLinkSlaveConfigData, hsm );
      // Both setters must run before any HSM transition can reach stateTransitionNotify, which
      // dereferences the component manager.
      application.setTheMicroLinkSlaveComponent( microLinkSlaveComponent );
      application.setPCBE_M11ComponentManager( pcbeComponentManager );
      
      pcbeComponentManager.setMicrolinkSlaveComponent( application.theMicroLinkSlaveComponent );

      RuntimeChangeListener runtimeChangeListener = new RuntimeChangeListener( hsm );
      
      theLogger.info( "Registering components interested in UPS Data" );
      // Listeners are added before startTranslator so that no UPS data update is delivered before
      // they are registered.
      microLinkSlaveComponent.addDataUpdateListener( upsHSMSignalGenerator );
      microLinkSlaveComponent.addDataUpdateListener( runtimeChangeListener );
      
      microLinkSlaveComponent.startTranslator();
      pcbeComponentManager.begin();

      theLogger.info( "Main thread mode = " + agentType );

      // If the main thread should run in a blocking mode, just call run,
      // otherwise create a new thread and run it in there and allow main
      // to terminate.
      if( null != agentType && agentType.equals( "blocking" ) )  // blocking main thread mode
      {
         application.run();
      }
      else   // non-blocking main thread mode
      {
         Thread ptThread = new Thread( application, kThreadName );
         ptThread.setDaemon( true );
         ptThread.start();
      }
   }
   
   private static void logSystemInformation()
   {
      theLogger.info( String.format( "Java Runtime: %s (version: %s)", 
            System.getProperty( "java.runtime.name", "na" ), 
            System.getProperty( "java.version", "na" ) ));
      
      theLogger.info( String.format( "Java Home: %s", 
            System.getProperty( "java.home", "na" ) ));
      
      theLogger.info( String.format( "JVM: %s (version: %s)", 
            System.getProperty( "java.vm.name", "na" ), 
            System.getProperty( "java.vm.version", "na" ) ));
      
      theLogger.info( String.format( "OS: %s (%s)", 
            System.getProperty( "os.name", "na" ), 
            System.getProperty( "os.arch", "na" ) ));
      
      theLogger.info( String.format( "Time Zone: %s", 
            System.getProperty( "user.timezone", "na" ) ));
      
      theLogger.info( String.format( "PCBE dir: %s", 
            System.getProperty( "user.dir", "na" ) ));  
      
      if( System.getProperty( "os.name", "na" ).equalsIgnoreCase( "linux" ) ) 
      {          
         // The text before '@' in the runtime name is logged as the pid. If the name has no '@',
         // nothing is logged.
         String pName = ManagementFactory.getRuntimeMXBean().getName();
         int ix = pName.indexOf( "@" );
         if( ix > -1 )
            try {
               theLogger.info( String.format( "JVM pid: %s", pName.substring( 0, ix ) ));
            } catch( Exception e ) {
            }   
      }            
   }

   private void setTheMicroLinkSlaveComponent( IMicroLinkSlave theMicroLinkSlaveComponent )
   {
      this.theMicroLinkSlaveComponent = theMicroLinkSlaveComponent;
   }

   /**
    * Creates the permanent storage and initializes the security provider with it.
    *
    * @return True if the permanent storage was created and holds data, False otherwise.
    */
   private boolean createPermanentStorage()
   {
      // Check the system properties for a path to the m11.cfg
      // file. Set it to the default m11.cfg if the property is not set.
      theConfigFilePath = System.getProperty( "picard.configpath" );

      // The resolved path is kept in theConfigFilePath and later passed to startAndWait. The
      // storage itself is created from storageValue.
      if( theConfigFilePath == null )
      {
         if( theLogger.isDebugEnabled() )
         {
            theLogger.debug( "System property 'picard.configpath' is not set, using default value" );
         }
         theConfigFilePath = kDefaultConfigFile;
      }

      try
      {
         // If Create throws, thePermanentStorage keeps its prior value, which is null on first
         // use, and that value is still handed to SecurityProvider.init below.
         thePermanentStorage = PermanentStorageFactory.Create( storageValue );
         theLogger.info( "Created thePermanentStorage" );
      }
      catch( Exception e )
      {
         theLogger.error( "createPermanentStorage() error: " + e.toString() );
      }

      // The logger is set before init so that messages logged during init go through Log4j.
      SecurityProvider.setLogger( new SecureStorageLog4jLogger( LogManager.getLogger( SecurityProvider.class ) ) );

      if( SecurityProvider.init( thePermanentStorage ) == false )
      {
         theLogger.error( "createPermanentStorage() init failed" );
         return false;
      }
      else
         theLogger.info( "init succeeded" );

      // A hash-backed storage counts as loaded only if it holds at least one entry. An empty or
      // null table means no configuration, so it returns false. Other storage types only need to
      // be non-null.
      if( thePermanentStorage instanceof HashPermanentStorage )
      {
         Hashtable<?, ?> hash = ((HashPermanentStorage) thePermanentStorage).dumpData();
         if( hash == null || hash.isEmpty() )
            return false;
         return true;
      }
      else
         return (thePermanentStorage != null);
   }

   public void run()
   {
      if( M11Debug.Invocations ) M11Debug.enter( this );

      try
      {
         // Blocks until the application is told to stop
         startAndWait( theConfigFilePath );

         theLogger.info( "" );
         theLogger.info( "Application Exited" );
         theLogger.info( "" );

         // Kill the JVM
         Runtime.getRuntime().exit( 0 );
      }
      catch( Exception e )
      {
         // Should never get here, but in case
         theLogger.error( "" );
         theLogger.error( "Application Start Failed" );
         theLogger.error( "" );
         theLogger.error( "Exception = " );
         theLogger.error( e.toString() );
         theLogger.error( "" );
      }

      if( M11Debug.Invocations ) M11Debug.exit( this );
   }

   /**
    * Requires that the constructor has already run, because theApplication is dereferenced without
    * a null check. Only SERVICE_STOPPED is acted on; other IDs are only logged.
    */
   public static void dispatchSCMEvent( int anEventID )
   {
      theLogger.info( "dispatchSCMEvent: anEventID=" + Integer.toString( anEventID ) );
      // Handle each SCM Event
      if( SERVICE_STOPPED == anEventID )
      {
         theLogger.warn( "dispatchSCMEvent: received SERVICE_STOPPED message" );

         // FinalShutdown is sent before the translator stops, so components receive it while UPS
         // communication is still up.
         if( null != theApplication.getPCBE_M11ComponentManager() )
         {
            // Send the FinalShutdown Event
            theLogger.info("Sending FinalShutdown event");
            Event tFinalShutdownEvent = new Event( FinalShutdown.kOid );
            theApplication.getPCBE_M11ComponentManager().sendEvent( tFinalShutdownEvent );
         }

         theApplication.theMicroLinkSlaveComponent.stopTranslator();
         // After this, getMicroLinkSlaveComponent returns null.
         theApplication.theMicroLinkSlaveComponent =null;
         // Let the main thread waiting in the synchronized block below go
         synchronized(theApplication.theSleepObject)
         {
            theApplication.theSleepObject.notifyAll();
         }
      }
   }

   /**
    * Signals the application executable if the startup process has finished
    * or not.
    *
    * @return True if all of the Application startup items completed, False otherwise.
    */
   public static boolean isStartupComplete()
   {
      // Stays false until a PicardApplication has been constructed and startAndWait has run.
      boolean toReturn = false;
      
      if (null != theApplication)
      {
         toReturn = theApplication.theAllStartedFlag;
      }
      theLogger.info("isStartupComplete() - returns: " + toReturn);
      return (toReturn);
   }

   /**
    * A Stop method that can be called lets the main thread go through and clean up
    * the associated resources
    */
   public void stop()
   {
      if(M11Debug.Invocations) M11Debug.enter(this);

      theLogger.info("Application.stop() - called");

      // Wake up the waiting main thread so it goes out and cleans up
      try
      {
         synchronized(theSleepObject)
         {
            theSleepObject.notifyAll();
         }
         // The watchdog is interrupted after the wake-up, so it is stopped even if the main thread
         // is already leaving.
         disableWatchDog();
      }
      catch (Exception e)
      {
         theLogger.debug("Application.stop()");
      }
      if(M11Debug.Invocations) M11Debug.exit(this);
   }

   public static void notifyPowerSuspend()
   {
      theLogger.warn( "Request received from OS to suspend." );
      // A set event followed immediately by a clear event delivers a single suspend notification
      // and leaves the OSPowerSuspend state cleared.
      Event tOSPowerSuspendSet = new Event( OSPowerSuspend.kOid );
      Event tOSPowerSuspendClear = new Event( OSPowerSuspend.kOid, false );
      // If the component manager is not yet set, both events are dropped.
      if( theApplication.getPCBE_M11ComponentManager() != null )
      {
         theApplication.getPCBE_M11ComponentManager().sendEvent( tOSPowerSuspendSet );
         theApplication.getPCBE_M11ComponentManager().sendEvent( tOSPowerSuspendClear );
         theLogger.warn( "OSPowerSuspend event sent." );
      }
   }

   private void startAndWait( String aConfigFilePath )
   {
      // The watchdog starts before startup is reported complete, so it is already running whenever
      // isStartupComplete returns true.
      enableWatchDog();
      
      theLogger.info( "Application has Finished Starting" );

      theApplication.theAllStartedFlag = true;
      try
      {
         // The main thread will now be waiting patiently for a signal to wake up
         synchronized(theSleepObject)
         {
            // There is no loop or condition check, so any wake-up, including a spurious one, ends
            // the wait and leads to JVM exit in run.
            theSleepObject.wait();
         }
      }

      // The sleeping main thread was awoken!
      catch (Exception e)
      {
         theLogger.debug("Application Terminated");
      }

      theLogger.debug("Application Terminated");
   }
   
   private void enableWatchDog()
   {
      // Stopping any existing watchdog first ensures at most one watchdog thread is referenced at
      // a time.
      disableWatchDog();
      theWatchDog = new WatchDogThread("WatchDog Thread");
      theWatchDog.start();
   }

   private void disableWatchDog()
   {
      if (theWatchDog != null)
      {
         theWatchDog.interrupt();
         theWatchDog = null;
      }
   }

   public static void notifyPowerResume()
   {
      theLogger.warn( "OS returned from suspend state." );
      // As with suspend, the resume event is sent set and then cleared.
      Event tOSPowerRestartFalse = new Event( OSPowerResume.kOid );
      Event tOSPowerResumeTrue = new Event( OSPowerResume.kOid, false );
      if( theApplication.getPCBE_M11ComponentManager() != null )
      {
         theApplication.getPCBE_M11ComponentManager().sendEvent( tOSPowerRestartFalse );
         theApplication.getPCBE_M11ComponentManager().sendEvent( tOSPowerResumeTrue);
         theLogger.warn( "Power resume, hibernation pending clear, and hibernation starting clear events sent." );
      }
   }

   public IMicroLinkSlave getMicroLinkSlaveComponent()
   {
      return theMicroLinkSlaveComponent;
   }
   
   public void setMicroLinkSlaveComponent( IMicroLinkSlave theMicroLinkSlaveComponent )
   {
      this.theMicroLinkSlaveComponent = theMicroLinkSlaveComponent;
   }

   private void setPCBE_M11ComponentManager( IPCBE_M11ComponentManager thePCBE_M11ComponentManager )
   {
      this.thePCBE_M11ComponentManager = thePCBE_M11ComponentManager;
   }

   private IPCBE_M11ComponentManager getPCBE_M11ComponentManager()
   {
      return thePCBE_M11ComponentManager;
   }

   @Override
   public void stateTransitionNotify( StateTransitionSignal aSignal )
   {
      theLogger.info( "stateTransitionNotify signal=" + aSignal );
      // Only these two transitions set the flag. Nothing in this class ever clears it.
      if( aSignal.equals( StateTransitionSignal.INIT_TO_COMM_EST ) || 
          aSignal.equals( StateTransitionSignal.XXX_TO_COMM_EST  )     )
         thePCBE_M11ComponentManager.setCommsEstablishedFlag( true );
   }
}
