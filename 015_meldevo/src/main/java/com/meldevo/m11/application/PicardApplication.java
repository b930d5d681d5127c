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
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;
import com.meldevo.m11.ds.events.internalEvents.shutdown.FinalShutdown;
import com.meldevo.util.CompabilityObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * <p>Description: Application entry point. Configures logging, creates the
 *      permanent storage, the agent HSM, the component manager and the
 *      MicroLink slave component, then runs until it is told to stop.
 *      </p>
 */
public class PicardApplication implements Runnable, IAgentHsmStateTransitionListener {

    private static final Logger theLogger = Logger.getLogger(PicardApplication.class);

    private static PicardApplication theApplication = null;          // instance var reference is used in static methods
    private IPCBE_M11ComponentManager thePCBE_M11ComponentManager;
    private IMicroLinkSlave theMicroLinkSlaveComponent;
    private IPermanentStorage thePermanentStorage;

    // Used to notify the SCM that shutdown has been done
    public static final int SERVICE_STOPPED = 1;

    // Storage Value
    private static String storageValue = "";

    // Picard Java Main Thread
    private static final String kThreadName = "PCBE Agent Main Thread";

    // Sleep object used for stopping this thread
    private Boolean theSleepObject = new Boolean(true);
    private boolean theAllStartedFlag = false;

    /**
     * Default config file if system property 'picard.configpath' is not set
     */
    private final String kDefaultConfigFile = "m11.cfg";

    /**
     * configuration file name
     */
    private static String theConfigFilePath;

    private WatchDogThread theWatchDog;

    public PicardApplication() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Save the instance pointer but do nothing else at creation time
        theApplication = this;

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        // Instantiate the logger
        DOMConfigurator.configure("etc/log4j.xml");
        // Root level comes from etc/log4j.xml; if that file sets no root level, getLevel() returns
        // null and the next line throws.
        Level logLevel = Logger.getRootLogger().getLevel();
        Level libLogLevel = Level.INFO;

        // The library loggers under com.meldevo.lib stay at INFO unless the root is WARN or coarser,
        // in which case they follow the root. For example, a DEBUG root still leaves the library
        // at INFO, while an ERROR root sets it to ERROR.
        if(logLevel.isGreaterOrEqual(Level.WARN)){
            libLogLevel=logLevel;
        }

        Logger.getLogger("com.meldevo.lib").setLevel(libLogLevel);

        // Specific Logging Levels for Components goes here
        if (!new File("info").exists()) {
            // When no file named "info" exists in the working directory, these MicroLink loggers
            // are held at WARN. Creating that file leaves them at the com.meldevo.lib level set
            // above.
            Logger.getLogger("com.meldevo.lib.microlink.MicroLinkSlaveHSM").setLevel(Level.WARN);
            Logger.getLogger("com.meldevo.lib.microlink.MicroLinkTranslator").setLevel(Level.WARN);
            Logger.getLogger("com.meldevo.lib.microlink.USBTranslator").setLevel(Level.WARN);
            Logger.getLogger("com.meldevo.lib.microlink.SerialTranslator").setLevel(Level.WARN);

        }
        M11Debug.log(M11Debug.kSeverityCritical,"Legacy logging adapter enabled.");
        logSystemInformation();


        // This is read before any component is created, but it is only used after begin(). Any
        // value other than "blocking", including an unset property, selects the daemon-thread
        // path.
        String MainThread = System.getProperty("picard.main.thread");
        // Instantiate the application
        PicardApplication theApp = new PicardApplication();

        // Instantiate the Permanent Storage System
        theApp.createPermanentStorage();

        // Instantiate the AgentHSM
        IAgentHsm theAgentHsm = new AgentHsmEngine(theApp.thePermanentStorage);


        // The listener is registered before the component manager is stored on theApp. A state
        // transition fired in this gap would reach stateTransitionNotify while
        // thePCBE_M11ComponentManager is still null.
        theAgentHsm.registerStateChangeListener(theApp);

        // Instantiate the PCBE Manager (Real Comms Agent)
        IPCBE_M11ComponentManager pcbem11componentManager = new PCBE_M11ComponentManager(theApp.thePermanentStorage, theAgentHsm);
        MicrolinkSlaveConfigurationData m11data = new MicrolinkSlaveConfigurationData(theApp.thePermanentStorage);

        // Create UPS HSM Signal Generator
        UpsHSMSignalGenerator theUpsHSMSignalGenerator = new UpsHSMSignalGenerator(theAgentHsm, m11data);

        // Instantiate MicroLink IO Thread
        IMicroLinkSlave theMicroLinkSlaveComponent = new MicroLinkSlaveComponent(m11data, theAgentHsm);
        // This stores the same instance that the local variable refers to. The component manager
        // below reads it through theApp, so the local and the field must stay the same object.
        theApp.setTheMicroLinkSlaveComponent(theMicroLinkSlaveComponent);

        // Save off because it is needed in the shutdown method
        theApp.setPCBE_M11ComponentManager(pcbem11componentManager);

        // Set the MicroLink so the PCBE Manager can access it
        pcbem11componentManager.setMicrolinkSlaveComponent(theApp.theMicroLinkSlaveComponent);

        // Listener for runtime changes reported in the UPS data
        RuntimeChangeListener theRuntimeChangeListener = new RuntimeChangeListener(theAgentHsm);
        // Register to recieve Comm Change Signals from Microlink Slave Translater (Observer)
        theLogger.info("Registering components interested in UPS Data");
        // Both listeners are added before startTranslator(), so neither can miss the first data
        // update from the translator thread.
        theMicroLinkSlaveComponent.addDataUpdateListener(theUpsHSMSignalGenerator);
        theMicroLinkSlaveComponent.addDataUpdateListener(theRuntimeChangeListener);
        // Start Translator Thread
        theMicroLinkSlaveComponent.startTranslator();

        // Begin initialization and processing
        pcbem11componentManager.begin();

        theLogger.info("Main thread mode = "  + MainThread);

        if ((null != MainThread) && MainThread.equals("blocking")) {
            // If "picard.main.thread" system property == "blocking",
            // run the PCBE application on the main thread.  The
            // main thread will block in the PCBE application until a
            // dispatchSCMEvent() method call comes in with a "stop" event.
            // The process will exit after this happens.

            theApp.run();
        } else {
            // By default, spawn off a separate thread on which to run
            // the application.  Run this thread as a daemon.

            Thread mainThread = new Thread(theApp, kThreadName);
            // As a daemon, this thread does not keep the JVM alive by itself. In this mode
            // something else has to keep the process running after main returns.
            mainThread.setDaemon(true);
            mainThread.start();
        }
    }

    /**
     * Log initial information about the environment
     */
    private static void logSystemInformation() {
        theLogger.info(String.format("Java Runtime: %s (version: %s)",
                                        System.getProperty("java.runtime.name", "na"),
                                        System.getProperty("java.version", "na")));

        theLogger.info(String.format("Java Home: %s",
                                        System.getProperty("java.home", "na")));

        theLogger.info(String.format("JVM: %s (version: %s)",
                                        System.getProperty("java.vm.name", "na"),
                                        System.getProperty("java.vm.version", "na")));

        theLogger.info(String.format("OS: %s (%s)",
                                        System.getProperty("os.name", "na"),
                                        System.getProperty("os.arch", "na")));

        theLogger.info(String.format("Time Zone: %s",
                                        System.getProperty("user.timezone", "na")));
        
        theLogger.info(String.format("PCBE dir: %s",
                                        System.getProperty("user.dir", "na")));

        // We use runtime MXBean only on Linux.
        if (System.getProperty("os.name", "na").equalsIgnoreCase("linux")) {
            String pName = ManagementFactory.getRuntimeMXBean().getName();
            // The name has the form pid@host; log the part before '@'.
            int pid_index = pName.indexOf("@");
            // If the name has no '@', nothing is logged. When '@' is the first character, an empty
            // pid is logged.
            if (pid_index > -1) {
                try {
                    theLogger.info(String.format("JVM pid: %s", pName.substring(0, pid_index)));
                } catch (Exception e) {
                    //Eat the exception.
                }
            }
        }
    }

    private void setTheMicroLinkSlaveComponent(IMicroLinkSlave theMicroLinkSlaveComponent) {
        this.theMicroLinkSlaveComponent = theMicroLinkSlaveComponent;
    }

    /**
     * This must run before the AgentHsmEngine and the configuration data are built, because both
     * receive thePermanentStorage. If Create throws, the field stays null and that null is passed
     * on.
     */
    private void createPermanentStorage() {
        //read picard config file path from system property
        theConfigFilePath = System.getProperty("picard.configpath");

        // use default file name if system property is not set
        if (theConfigFilePath == null) {
            if (theLogger.isDebugEnabled()) {
                theLogger.debug("System property 'picard.configpath' is not set, using default value");
            }
            theConfigFilePath = kDefaultConfigFile;
        }

        // The stored file is converted in place before storage creation, so the factory never sees
        // the old serialized format.
        verifyAndUpdateConfigFile(theConfigFilePath);

        try {
            // The factory receives storageValue, not theConfigFilePath. storageValue is an empty
            // static that nothing here assigns.
            thePermanentStorage = PermanentStorageFactory.Create(storageValue);
            theLogger.info("Created thePermanentStorage");
        } catch (Exception ex) {
            theLogger.error("createPermanentStorage() error: " + ex.toString());
        }
    }

    @Override
    public void run() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Call Start and Wait; exit the process once it returns
        try {
            // startAndWait only returns after theSleepObject is notified. The process then exits
            // with status 0, which also ends the daemon threads.
            startAndWait(theConfigFilePath);
            theLogger.info("");
            theLogger.info("Application Exited");
            theLogger.info("");
            Runtime rt = Runtime.getRuntime();
            // Runtime.exit does not return normally, so the exit trace below is only logged when
            // startAndWait throws.
            rt.exit(0);
        } catch (Exception e) {
            theLogger.error("");
            theLogger.error("Application Start Failed");
            theLogger.error("");
            theLogger.error("Exception = ");
            theLogger.error(e.toString());
            theLogger.error("");
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * @param anEventID
     */
    public static void dispatchSCMEvent(int anEventID) {
        theLogger.info("dispatchSCMEvent: anEventID=" + Integer.toString(anEventID));
        // Any event ID other than SERVICE_STOPPED is only logged. This assumes the constructor has
        // already run, because theApplication is dereferenced without a null check.
        if (PicardApplication.SERVICE_STOPPED == anEventID) {
            theLogger.warn("dispatchSCMEvent: received SERVICE_STOPPED message");
            if (null != theApplication.getPCBE_M11ComponentManager()) {
                theLogger.info("Sending FinalShutdown event");
                Event theShutdownEvent = new Event(FinalShutdown.kOid);
                theApplication.getPCBE_M11ComponentManager().sendEvent(theShutdownEvent);
            }
            // Notify the microlink slave translator about the stoppage.
            theApplication.theMicroLinkSlaveComponent.stopTranslator();
            theApplication.theMicroLinkSlaveComponent = null;
            // Waking the waiter in startAndWait makes run() call Runtime.exit.
            synchronized (theApplication.theSleepObject) {
                theApplication.theSleepObject.notifyAll();
            }
        }
    }

    public static boolean isStartupComplete() {
        boolean retVal = false;
        if (null != theApplication) {
            // This reads false until startAndWait sets the flag. The field is not volatile and is
            // read from other threads.
            retVal = theApplication.theAllStartedFlag;
        }
        theLogger.info("isStartupComplete() - returns: " + retVal);
        return retVal;
    }

    public void stop() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Notify the world
        theLogger.info("Application.stop() - called");

        // Notify the main thread
        try {

            // This wakes startAndWait without sending FinalShutdown or stopping the translator.
            // Those steps happen only in dispatchSCMEvent.
            synchronized (theSleepObject) {
                theSleepObject.notifyAll();
            }
            disableWatchDog();
        } catch (Exception ex) {
            theLogger.debug("Application.stop()");
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    public static void notifyPowerSuspend() {
        // Notify the world
        theLogger.warn("Request received from OS to suspend.");

        //
        // Send "suspended" and hibernation clear events
        //
        Event theSuspendedEvent = new Event(OSPowerSuspend.kOid);
        // The same OID is sent twice. The second event is built with the extra false argument to
        // carry the hibernation-clear variant.
        Event theHibernationEvent = new Event(OSPowerSuspend.kOid, false);

        //
        // Do not send message if communications/queues have not be created
        //
        if (theApplication.getPCBE_M11ComponentManager() != null) {
            theApplication.getPCBE_M11ComponentManager().sendEvent(theSuspendedEvent);
            theApplication.getPCBE_M11ComponentManager().sendEvent(theHibernationEvent);
            theLogger.warn("OSPowerSuspend event sent.");
        }
    }

    /**
     * @param anArgsFileName
     */
    private void startAndWait(String anArgsFileName) {

        // (Re)start the watchdog
        enableWatchDog();

        // Log the startup
        theLogger.info("Application has Finished Starting");

        //Set all started flag to true.A boolean variable defined in the top
        //which would judge whether the application has started sucessfully.
        theApplication.theAllStartedFlag = true;

        // Go to sleep until a stop() method call from a different thread
        // Interrupts this thread's waiting.
        try {
            //wait until notify
            synchronized (theSleepObject) {
                // A plain wait() with no condition loop: any notify, or a spurious wakeup, ends
                // the wait and leads to exit. A notify that arrives before wait() begins is lost.
                theSleepObject.wait();
            }
        } catch (Exception e) {
            theLogger.debug("Application Terminated");
        }

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("Application Terminated");
        }

    }

    private void verifyAndUpdateConfigFile(String aFilePath) {
        // default way to parse the config file, but does not work with format change
        boolean makeCompatible = false;
        try {
            // This probe read uses the current format only to detect a class mismatch. The stream
            // is not closed here.
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(aFilePath));
            ois.readObject(); //This line may trigger a InvalidClassException
        } catch (InvalidClassException ice) {
            // Only InvalidClassException triggers the rewrite. A missing or unreadable file is
            // logged and left untouched.
            makeCompatible = true;
            // we were unable to read the config file because its format has changed
            theLogger.info("Old m11.cfg file, starting upgrade. Exception: ", ice);
        } catch (Exception e) {
            // This also covers the case where the file does not exist yet, so startup continues
            // without a config file.
            theLogger.error("Can not read M11.cfg file: ", e);
            return;
        }

        //Open the config file and replace it with content using the new storage format.
        if (makeCompatible) {
            try {
                // create the old format
                ObjectInputStream ois = new CompabilityObjectInputStream(new FileInputStream(aFilePath));
                Object theStoredEntry = ois.readObject();
                ois.close();

                // store the content in the new format
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(aFilePath));
                oos.writeObject(theStoredEntry);
                oos.close();
            } catch (Exception e) {
                theLogger.error("Can not update M11.cfg to new format", e);
            }
        }

    }

    private void enableWatchDog() {
        disableWatchDog();
        theWatchDog = new WatchDogThread("WatchDog Thread");
        theWatchDog.start();
    }

    private void disableWatchDog() {
        if (theWatchDog != null) {
            theWatchDog.interrupt();
            theWatchDog = null;
        }
    }

    public static void notifyPowerResume() {
        // Notify the world
        theLogger.warn("OS returned from suspend state.");

        //
        // Clear "suspended" and hibernation
        //
        Event theSuspendedEvent = new Event(OSPowerResume.kOid);
        Event theHibernationEvent = new Event(OSPowerResume.kOid, false);

        //
        // Do not send message if communications/queues have not be created
        //

        if (theApplication.getPCBE_M11ComponentManager() != null) {
            theApplication.getPCBE_M11ComponentManager().sendEvent(theSuspendedEvent);
            theApplication.getPCBE_M11ComponentManager().sendEvent(theHibernationEvent);
            theLogger.warn("Power resume, hibernation pending clear, and hibernation starting clear events sent.");
        }
    }

    public IMicroLinkSlave getMicroLinkSlaveComponent() {
        return this.theMicroLinkSlaveComponent;
    }

    public void setMicroLinkSlaveComponent(IMicroLinkSlave aMlsc) {
        this.theMicroLinkSlaveComponent = aMlsc;
    }

    /**
     * @param thePCBE_M11ComponentManager the thePCBE_M11ComponentManager to
     * set
     */
    private void setPCBE_M11ComponentManager(IPCBE_M11ComponentManager thePCBE_M11ComponentManager) {
        this.thePCBE_M11ComponentManager = thePCBE_M11ComponentManager;
    }

    /**
     * @return the thePCBE_M11ComponentManager
     */
    private IPCBE_M11ComponentManager getPCBE_M11ComponentManager() {
        return thePCBE_M11ComponentManager;
    }

    public void stateTransitionNotify(StateTransitionSignal signal) {
        theLogger.info("stateTransitionNotify signal=" + signal);
        // Only these two transitions set the flag. No transition ever clears it here.
        if (signal.equals(StateTransitionSignal.INIT_TO_COMM_EST) ||
                signal.equals(StateTransitionSignal.XXX_TO_COMM_EST)) {
            thePCBE_M11ComponentManager.setCommsEstablishedFlag(true);
        }
    }
}
