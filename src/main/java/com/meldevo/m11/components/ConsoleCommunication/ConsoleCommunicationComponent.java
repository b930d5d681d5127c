package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

/**
 * Component for providing connections to consoles
 * and allowing console to access M11 data.  Also 
 * manages console settings.
 */
public class ConsoleCommunicationComponent 
	implements IComponent, IM11Component {

    /**
     * This name is also used as the debug group id and as the component id.
     */
    final static String kComponentName = "Ali";
    final static ComponentID kComponentId = new ComponentID(kComponentName);
	
	/**
	 * Version info
	 */
	private static final String kComponentVersion = "1.0.0";
	
	/**
	 * Debug Group Id
	 */
	public static final String kDebugGroupId = kComponentName;
	/**
	 * Communcation Connection Manager
	 */
	private ConsoleCommunicationManager theConsoleCommManager;
	/**
	 * Communication Manager Thread
	 */
	private Thread theConsoleCommManagerThread;

	/**
	 * Initialize the component. 
	 * This creates a ConsoleCommunicationManager and its thread. 
	 */
	public void init(IPermanentStorage storage) throws ComponentFailureException {
        if (M11Debug.Invocations){M11Debug.enter(this);}
		theConsoleCommManager = new ConsoleCommunicationManager();
		// The thread is only created here; nothing runs until start is called, and start before
		// init fails on the null thread.
		theConsoleCommManagerThread = new Thread(theConsoleCommManager, this.getClass().toString());
        if (M11Debug.Invocations){M11Debug.exit(this);}
	}

	/**
	 * Start accepting console connections. 
	 */
	public void start() throws ComponentFailureException {
        if (M11Debug.Invocations){M11Debug.enter(this);}
		// A Thread can be started only once, so calling start twice without a fresh init throws
		// IllegalThreadStateException.
		theConsoleCommManagerThread.start();
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return;
	}

	/**
	 * Start accepting console connections. 
	 */
	public void start(ITemporaryStorage storage) throws ComponentFailureException {
        if (M11Debug.Invocations){M11Debug.enter(this);}
		this.start();
        if (M11Debug.Invocations){M11Debug.exit(this);}
	}

	/**
	 * Stop the Communications Manager and its associated 
	 * connections.
	 */
	public void stop() { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
		if ( theConsoleCommManager != null ) { 
			// The manager is stopped before its thread is interrupted, and both fields are cleared
			// so a second stop does nothing.
			theConsoleCommManager.stop();
			theConsoleCommManager = null;
		}
		if ( theConsoleCommManagerThread != null ) {
			// Interrupting only wakes the thread if it is blocked; the manager's own stop is what
			// ends its work.
			theConsoleCommManagerThread.interrupt(); 
			theConsoleCommManagerThread = null;
		}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return;
	}

	/**
	 * Stop the Communications Manager and its associated 
	 * connections.
	 */
	public void stop(ITemporaryStorage storage) { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
		this.stop();
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return;
	}

	/**
	 * Suspend - this is not supported 
	 */
	public void suspend() { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return;
	}

	/**
	 * Resume - this is not supported
	 */
	public void resume() {
        if (M11Debug.Invocations){M11Debug.enter(this);}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return;
	}

	/**
     * Returns the interface for the given oid. Throws 
     * InvalidObjectIdException if oid is not an Interface 
     * that is supported by this component.
     * Currently Supported Interfaces:
     *   DataConsumer
     *   DataSource
     *   EventConsumer
     *   EventProducer
     *
     * @param     oid
     */
    public Object getInterface(ObjectId oid) throws InvalidObjectIdException {
        if (M11Debug.Invocations){M11Debug.enter(this);}
    	Object obj = null;
		// All four supported interfaces are served by the same manager object; after stop this
		// returns null for them.
		if ( oid.equals(DataConsumer.kOid) ) { 
			obj = theConsoleCommManager;
		} else if ( oid.equals(EventConsumer.kOid) ) { 
			obj = theConsoleCommManager;
		} else if ( oid.equals(EventProducer.kOid) ) { 
			obj = theConsoleCommManager;
		} else if ( oid.equals(DataSource.kOid) ) { 
			obj = theConsoleCommManager;
        } else {
			// An unsupported oid throws before the exit trace runs, so the debug trace shows an
			// enter without an exit.
			throw new InvalidObjectIdException();
		}

        if (M11Debug.Invocations){M11Debug.exit(this);}
		return obj;
    }

	/**
     * Returns this component if oid names a supported instanceOf 
     * Interface, otherwise null.
     * Currently Supported Interfaces:
     *   IM11Component
	 *
     * @param     oid
     * @return    Object
     */
     public Object getInstanceOf(ObjectId oid) {
        if (M11Debug.Invocations){M11Debug.enter(this);}
        Object obj = null;
        // Any other oid gives null instead of an exception, unlike getInterface.
        if ( oid.equals(M11Component.kOid) ) { 
            obj = this;
        }
        // This returns without the matching exit trace call that the other methods make.
        return obj;
    }
    
	/**
	 * Gets component name
	 */
	public String getComponentName() { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return kComponentName;
	}
	
	/**
	 * Gets component version
	 */
	public String getComponentVersion() {
        if (M11Debug.Invocations){M11Debug.enter(this);}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return kComponentVersion; 
	}
	
	/**
	 * Gets component id
	 */
	public ComponentID getComponentID() { 
        if (M11Debug.Invocations){M11Debug.enter(this);}
        if (M11Debug.Invocations){M11Debug.exit(this);}
		return kComponentId; 
	}
}
