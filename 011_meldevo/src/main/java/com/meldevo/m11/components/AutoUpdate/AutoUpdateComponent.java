/*
 * Exposes an auto-update facility to the M11 framework, both as a component with a lifecycle and
 * as a data source whose values are addressed by object ids. init creates the AutoUpdater and
 * restores the persisted enabled flag. start and stop forward to that updater, and start does so
 * only while the flag is set. get and set dispatch on the object id, and setting the enabled flag
 * persists it and starts or stops the updater. Because start, stop, get and set all use
 * theAutoUpdater, init must run before any of them.
 */
package com.meldevo.m11.components.AutoUpdate;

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

public class AutoUpdateComponent implements IM11Component,
                                            IComponent,
                                            IDataSource {

    private static final String kComponentName           = "AutoUpdate";
    /**
     * Besides naming the component, this id is the key under which the enabled flag is read from
     * and written to permanent storage.
     */
    static final         ComponentID kComponentID        = new ComponentID(kComponentName);
    private static final String kComponentVersion        = "1.0.0";
    private static final String kAutoUpdateEnabledEntry  = "AutoUpdateEnabled";

    /**
     * In-memory copy of the persisted flag; it gates start() and the IsUpdateAvailable and
     * UpdateDescription reads.
     */
    private boolean             theAutoUpdateEnabled     = true;
    private IPermanentStorage   thePermanentStorage;

    private AutoUpdater         theAutoUpdater;

	private String theUpdateDescription;
    

/***************************************************
 * M11Component Interface Methods
 * ***************************************************/
    public Object getInstanceOf(ObjectId objectId) throws InvalidObjectIdException {
		Object result = null;
			
		// Null is rejected before equals is called; only the M11Component and Component ids
		// resolve, and both resolve to this object.
		if (objectId == null) {
			throw new InvalidObjectIdException();
		}
			
		if (objectId.equals(M11Component.kOid)) {
			result = this;
		} else if (objectId.equals(Component.kOid)) {
			result = this;
		} else {
			throw new InvalidObjectIdException();
		}
			
		return result;
	}


/***************************************************
 * IComponent Interface Methods
 * ***************************************************/
    /**
     * init
     * 
     * @param permanentStorage
     * @exception ComponentFailureException
     */
    public void init(IPermanentStorage permanentStorage) throws ComponentFailureException {
        // The updater is built before the flag is read, so it exists even when the read below
        // fails.
        theAutoUpdater = new AutoUpdater(permanentStorage);
        thePermanentStorage = permanentStorage;
        
        // Retrieve last stored update status and start if enabled
        try {
             // The cast expects a Boolean to be stored; a missing entry, a wrong type or a storage
             // error all land in the catch, which leaves auto-update enabled.
             theAutoUpdateEnabled = ((Boolean)
                    thePermanentStorage.readData(getComponentID(), kAutoUpdateEnabledEntry)).
                        booleanValue();
        } catch (Exception e) {
            theAutoUpdateEnabled = true;    // default to enabled if data not in PermStore
        }
    }

    public void start() throws ComponentFailureException {
        // When disabled, start does nothing; the updater is started later only by a set of
        // AutoUpdateEnabled to true.
        if (theAutoUpdateEnabled) {
            theAutoUpdater.start();
        }
    	}

    /**
     * The temporary storage is ignored, and stop(ITemporaryStorage) behaves the same way.
     */
    public void start(ITemporaryStorage tempStorage) throws ComponentFailureException {
        this.start();
    	}

    public void stop() {
        // The updater is stopped whether or not it was started, for example when the flag was off
        // at start.
        theAutoUpdater.stop();
    	}

    public void stop(ITemporaryStorage tempStorage) {
        this.stop();
    	}

    /**
     * suspend and resume leave the updater untouched.
     */
    public void suspend() {
    	}

    public void resume() {
		}


    /**
     * This method's functionality is to return the requested object.
     * The object requested must be "ready" for use by the requestor.
     *
     * @param oid - the object identifier for the requested object.
     * @return A pointer to the requested object.
     * @exception InvalidObjectIdException if the object identifier was
     *              unknown to this object.
     **/
    public Object getInterface(ObjectId oid) throws InvalidObjectIdException {
                        
        Object theResult = null;
        if (oid == null) // make sure we have a legal ObjectId (protects Null.equals() bug)
        {
            throw new InvalidObjectIdException();
        }

        /** 
         *  Special Oids
        **/
        if(oid.equals(M11Component.kOid))
        {
            theResult = this;
        }
        else if(oid.equals(Component.kOid))
        {
            theResult = this;
        }
        /** 
         *  IDataConsumer Oid
        **/
        else if(oid.equals(DataConsumer.kOid))
        {
            // Consumer and event-producer requests are answered by the AutoUpdater itself, so
            // callers of those interfaces deal with the updater directly rather than with this
            // component.
            theResult = theAutoUpdater;  
        }
        /** 
         *  IEventProducer Oid
        **/
        else if(oid.equals(EventProducer.kOid))
        {
            theResult = theAutoUpdater;
        }

        /** 
         *  IDataSource Oid
        **/
        else if(oid.equals(DataSource.kOid))
        {
            // Set the result to Self
            theResult = this;
        }

        else
        {
            // Five ids resolve here, compared with the two that getInstanceOf accepts.
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        return(theResult);
    }


/***************************************************
 * IDataSource Interface Methods
 * ***************************************************/
    public String getComponentName() {
    	return kComponentName;
    	}

    public ComponentID getComponentID() {
        return kComponentID;
    	}

    public String getComponentVersion() {
        return kComponentVersion;
		}

    
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
		GetResult theResult = new GetResult();
        if (oid == null) // make sure we have a legal ObjectId (protects Null.equals() bug)
        {
            throw new InvalidObjectIdException();
        }

       if (oid.equals(AutoUpdateEnabled.kOid)) {
        	  theResult.setValue(new Boolean(theAutoUpdateEnabled));
        	  }
		else if (oid.equals(IsUpdateAvailable.kOid)) {
		    // While auto-update is disabled, false is reported without consulting the updater.
		    if (theAutoUpdateEnabled == true) {
		        theResult.setValue(new Boolean(theAutoUpdater.isUpdateAvailable()));
		    } else {
        	       theResult.setValue(Boolean.FALSE);
        	  }
    	}
		else if(oid.equals(UpdateInterval.kOid))
		{
			  // The interval is read from the updater regardless of the enabled flag.
			  theResult.setValue(new Integer(theAutoUpdater.getUpdateInterval()));
		}
        else if(oid.equals(UpdateDescription.kOid))
        {
            String updateDesc = theAutoUpdater.getUpdateDescription();
            // Either a null description or disabled auto-update produces an error result instead
            // of a value.
            if ((updateDesc != null) && theAutoUpdateEnabled)    
                theResult.setValue(updateDesc);
            else
                theResult.setError();
        }
            
        else
        {
            throw new InvalidObjectIdException();
        }
        return(theResult);
		}

    public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException {
        // The extra value argument is ignored.
        return this.get(oid);
		}

    public GetResult get(ObjectId oid, int attribute) throws InvalidObjectIdException, CommunicationException {
        GetResult theResult = new GetResult();
       // Attribute 0 delegates to get(oid); 1 returns Availability(true); 2 and 3 return error
       // results; any other number throws InvalidObjectIdException. Cases 1 to 3 never inspect
       // oid, so get(anyOid, 1) yields Availability(true) even for ids that get(oid) would reject.
       switch(attribute)
                {
                case 0:             /** Get The Value Of This Object **/
                    theResult = get(oid);
                    break;

                case 1:             /** Answer If We Have Access To This Object Or Not **/
                    theResult.setValue(new Availability(true));
                    break;

                case 2:             /** Answer If This Object Can Be Read Or Not **/
                    theResult = new GetResult();
                    theResult.setError();
                    break;

                case 3:             /** Answer If This Object Can Be Written or Not **/
                    theResult = new GetResult();
                    theResult.setError();
                    break;

                default:
                    throw new InvalidObjectIdException();
                }

        return theResult;
		}

    public SetResult set(ObjectId oid, Object value) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        SetResult theResult = new SetResult();
        if (oid == null) // make sure we have a legal ObjectId (protects Null.equals() bug)
        {
            throw new InvalidObjectIdException();
        }

        if (oid.equals(AutoUpdateEnabled.kOid))
        {
            // The exact-class check accepts only a Boolean and throws InvalidValueException for
            // anything else.
            if(value.getClass() != Boolean.class)
            {
                throw new InvalidValueException();
            }
            boolean val = ((Boolean)value).booleanValue();
            // Action is taken only on a change of state. For example, if the flag is enabled and
            // val is false, the flag becomes false, is persisted and the updater stops. Setting
            // true while already enabled changes nothing but still reports success.
            if (theAutoUpdateEnabled == true) {
                // was enabled, make it OFF
                if (val == false) {
                    theAutoUpdateEnabled = false;
                    // Write failures are swallowed while the in-memory flag and the updater still
                    // change. The next init therefore reads whatever was stored before, or
                    // defaults to enabled.
                    try {
                        thePermanentStorage.writeData(getComponentID(), kAutoUpdateEnabledEntry, new Boolean(theAutoUpdateEnabled));
                    } catch (Exception e) {
                    }
                    theAutoUpdater.stop();
                }
            } else {
                // was disabled, make it ON
                if (val == true) {
                    theAutoUpdateEnabled = true;
                    try {
                        thePermanentStorage.writeData(getComponentID(), kAutoUpdateEnabledEntry, new Boolean(theAutoUpdateEnabled));
                    } catch (Exception e) {
                    }
                    theAutoUpdater.start();
                }
            }
            // Success is reported whether or not the state changed or the write succeeded.
            theResult.setSuccessful(true);
        }
        else if(oid.equals(UpdateInterval.kOid))
        {
            if(value.getClass() != Integer.class)
            {
                throw new InvalidValueException();
            }
            int val = ((Integer)value).intValue();
            // Whether the interval is accepted is decided by the updater; its boolean result
            // becomes the success flag.
            theResult.setSuccessful(theAutoUpdater.setUpdateInterval(val));
        }
        else if(oid.equals(CheckForUpdate.kOid))
        {
            theAutoUpdater.checkNow();
            // The availability value is read after checkNow has been called and is returned as an
            // Integer alongside the success flag.
            theResult.setSuccessful(true, new Integer(theAutoUpdater.getUpdateAvailable()));
        }
        else if(oid.equals(LaunchUpdate.kOid))
        {
            // A launch is attempted only when the updater reports an available update, and unlike
            // the reads it is not gated on the enabled flag.
            if (theAutoUpdater.isUpdateAvailable()) {
                if (theAutoUpdater.launchUpdate()) {
                    theResult.setSuccessful(true);
                } else {
                    theResult.setSuccessful(false);
                    // nothing happened
                }
            } else {
                theResult.setSuccessful(false);
                // nothing happened
            }
        }
            
        else
        {
            throw new InvalidObjectIdException();
        }

        return theResult;
		}
    
    /**
     * Six ids are listed, but the directions differ. IsUpdateAvailable and UpdateDescription are
     * handled only by get. CheckForUpdate and LaunchUpdate are handled only by set.
     * AutoUpdateEnabled and UpdateInterval are handled by both.
     */
    public Enumeration getSupportedOids() {
        Vector oids = new Vector();
        oids.addElement(AutoUpdateEnabled.kOid);
        oids.addElement(CheckForUpdate.kOid);
        oids.addElement(IsUpdateAvailable.kOid);
        oids.addElement(LaunchUpdate.kOid);
        oids.addElement(UpdateInterval.kOid);
        oids.addElement(UpdateDescription.kOid);
    
        return oids.elements();
    	}

}
