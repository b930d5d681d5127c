package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.DataObjects.SimpleSignalingCommunicator;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectRunner;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceThreadable;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/////////////////////////////////////////////////////////////
// DataObjectRunner is a class which runs thread to manage data objects.
// It provides start() and stop() method to control data objects.
// It manages data objects bookkeeping.

class DataObjectRunner implements IDataObjectRunner, IPowerSourceThreadable {

    /**
     * Storage and component ID are read once in the constructor; the update interval is not
     * re-read when the thread restarts.
     */
    private IPermanentStorage thePermanentStorage;
    private IStateMonitor theStateMonitor;
    private final static String kUpdateInterval = "UpdateInterval";

    //Minimum update interval
    private final static int kMinUpdateInterval = 20;

    private final static int kDefaultUpdateInterval = 20;

    /**
     * kResyncCount is not read by any code in this class; the invalid-response limit below is the
     * literal 5.
     */
    private final static int kResyncCount = 5;

    private final static String kThreadName
            = "Data Object Runner Thread";

    private ComponentID theComponentId;
    private PowerSourceThread theThread = null;
    private Integer theUpdateInterval;
    /**
     * Counts InvalidValueExceptions in a row from updateData; a successful update resets it to 0.
     */
    private int theInvalidResponseCount = 0;

    /**
     * Work queue: threadEntry takes the head and re-appends dynamic objects at the tail, so the
     * list acts as a round robin. Access goes through the synchronized methods.
     */
    private Vector theDataObjects = new Vector();

    private final static int kSmartCounterLimit = 300000;
    private final static int kSimpleCounterLimit = 3000000;
    private int theThreadCounter = 0;
    /**
     * Only controls how often the "running..." log line appears. With a 20 ms tick, 300000 ticks
     * is roughly 100 minutes between lines.
     */
    private int theCounterLimit = kSmartCounterLimit;

    /**
     * Creates a DataObjectRunner
     * @param aConfiguration - configuration providing permanent storage and component ID
     * @param aMonitor - the state monitor
     */
    public DataObjectRunner(IConfiguration aConfiguration, IStateMonitor aMonitor) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        theStateMonitor = aMonitor;
        thePermanentStorage = aConfiguration.getPermanentStorage();
        theComponentId = aConfiguration.getComponentId();


        try {
            theUpdateInterval = (Integer) thePermanentStorage.readData(
                    theComponentId,
                    kUpdateInterval);

            // A stored value below the minimum is replaced by the default, so the thread never
            // ticks faster than every 20 ms. A value of 0 or a negative value also ends up as 20.
            if (theUpdateInterval.intValue() < kMinUpdateInterval) {
                theUpdateInterval = new Integer(kDefaultUpdateInterval);
            }

        } catch (StorageEntryException e) {
            //If readData fails, value falls back to the default interval
            theUpdateInterval = new Integer(kDefaultUpdateInterval);
        }


        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

    }

    /**
     * A null object is silently ignored, so the queue never holds null. Duplicates are allowed and
     * get updated once per pass each.
     */
    public synchronized void insert(IUpdatable theObject) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (theObject != null) {
            theDataObjects.add(theObject);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }  // end of insert

    private synchronized IUpdatable remove() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // get first element, and remove it
        IUpdatable retObject = null;

        try {
            // On an empty Vector, remove(0) throws ArrayIndexOutOfBoundsException, which is
            // swallowed so the caller gets null. An empty queue is therefore normal and not an
            // error.
            retObject = (IUpdatable) theDataObjects.remove(0);
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return retObject;
    }  // end of remove


    /**
     * reset - remove all objects from the list
     */
    private synchronized void reset() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        theDataObjects.clear();  // remove all objects from vector

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }  // end of reset


    /**
     * Start calling updateData method of data object in a thread.
     * If this is already started, it stops and clears all data objects first.
     * But it does not affect simple signaling.
     */
    public void start() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // firstElement() throws NoSuchElementException when the list is empty. A running thread
        // may have an empty queue, so the head is only read when an element is present.
        if (theThread != null) {
            Object theFirst = null;
            synchronized (theDataObjects) {
                if (!theDataObjects.isEmpty()) {
                    theFirst = theDataObjects.firstElement();
                }
            }
            // A simple signaling runner is left running on restart. Stopping it would clear its
            // queue through reset().
            if (theFirst instanceof SimpleSignalingCommunicator) {
                if (OEMDebug.OEM) {
                    OEMDebug.log("SimplesignalingCommunicator is running, do not restart DataObjectRunner.");
                }
                return;
            } else {
                // stop() also clears the queue, so any objects inserted before this restart are
                // lost.
                stop();
            }
        }

        try {
            // The empty-list exception is swallowed here, and the counter limit stays at its
            // previous value. The limit is never set back to kSmartCounterLimit.
            if (((IUpdatable) theDataObjects.firstElement()) instanceof SimpleSignalingCommunicator) {
                theCounterLimit = kSimpleCounterLimit;
            }
        } catch (Exception e) {
        }

        if (OEMDebug.OEM) {
            OEMDebug.log("DataObjectRunner thread start :" + theDataObjects.size());
        }

        theThread
                = new PowerSourceThread(this, theUpdateInterval.longValue(),
                kThreadName);
        theThread.start();

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }  // end of start

    /**
     * Stop calling updateData method of data object
     */
    public synchronized void stop() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (theThread != null) {
            theThread.interrupt();
            theThread = null;
            if (OEMDebug.OEM) {
                OEMDebug.log("stop");
            }
        }

        // Clearing after the interrupt means a later start() begins with an empty queue.
        reset();

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }  // end of stop


    /**
     * Each tick updates at most one object, so with N objects each one is refreshed about every N
     * ticks.
     */
    public void threadEntry() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        IUpdatable theObject = null;

        // Objects are left in the queue while communication is not established. They are not
        // dropped, only delayed.
        if (theThread != null && !theThread.isInterrupted()
                && theStateMonitor.isCommEstablishedState()) {

            try {
                // The object is removed before it is updated. If updateData throws something other
                // than InvalidValueException, the object is not re-inserted and is lost from the
                // queue.
                theObject = remove();

                if (theObject != null) {
                    // Holding the monitor during updateData keeps stop() and insert() from running
                    // in the middle of an update.
                    synchronized (this) {
                        theObject.updateData();
                    }
                    
                    theInvalidResponseCount = 0;
                }
            } catch (InvalidValueException e) {
                theInvalidResponseCount++;

                //After more than 5 invalid responses in a row, or an EepromParams error, report the device as lost
                if (theInvalidResponseCount > 5
                        || (e.getMessage() != null && e.getMessage().equals("EepromParams"))) {
                    if (OEMDebug.OEM) {
                        OEMDebug.log("Communication will be lost. Invalid response. " + theInvalidResponseCount);
                    }
                    theInvalidResponseCount = 0;
                    theStateMonitor.dataChangeNotify(DetectDevice.kOid,
                            new Integer(2)); // 2 means the device is not connected
                }
            }

            // The check is repeated after the update because stop() may have run during it.
            // Re-inserting then would leave an object in the cleared queue.
            if (theThread != null && !theThread.isInterrupted() && theObject != null && theObject.isDynamic()) {
                insert(theObject);
            }
        }

        // We are still running
        theThreadCounter++;
        if (theThreadCounter > theCounterLimit) {
            theThreadCounter = 0;
            if (OEMDebug.OEM) {
                OEMDebug.log(theDataObjects.size() + ": running...");
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

}  // end of class
