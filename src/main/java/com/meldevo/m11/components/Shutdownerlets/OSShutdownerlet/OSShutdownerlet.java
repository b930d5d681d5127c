package com.meldevo.m11.components.Shutdownerlets.OSShutdownerlet;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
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
import com.meldevo.m11.components.Shutdownerlets.OSShutdownerlet.Formatters.OSShutdownerletNameFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.shutdownerlets.ExecutionDelayChanged;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.shutdownGroup.HardShutdownNow;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Available;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.CancelShutdownerletRun;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Enabled;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ID;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Name;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.ShutdownerletDirectory;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;
import com.meldevo.util.OEMDebug.OEMDebug;
import com.meldevo.util.thread.DelayedExeRunner;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class OSShutdownerlet implements IComponent, IM11Component, IDataSource, IDataConsumer, IEventProducer
{
	
	private static final String kOSShutdownerletName = "OS Shutdownerlet";
	private static final String kComponentId  = "OSShutdownerlet";
	private static final String kOldComponentId  = "OSshutdownerlet";
	private final String kComponentVersion = "1.0.0";
	/******
	 * Use a working variable to indicate if the component is Enabled or not
	 */
	private boolean theComponentIsEnabled = true;
	//Shutdown type: 1 selects the hibernate executable, 2 adds the power-off flag
	private Integer theShutdownType = new Integer(0);
	private static final String kTotalExecutionTime = "TotalExecutionTime";
	private static final String kExecutionDelay     = "ExecutionDelay";
	private static final String kShutdownExe        = "ShutdownExe";
	private static final String kHibernateExe       = "HibernateExe";
	private static final String kEnabledState       = "Enabled";
	private String theExecutableKeyName = kShutdownExe;
	//Total delay time and time to execute initial conditions. 
	private final String kDefaultTotalTimeToExecute = "60";
    private final int kDefaultExecutionDelay = 60;
	private final int kHardShutdownDelay = 10;
    //Availability and enable states
    private final boolean kDefaultAvailableState = false;
	private final boolean kDefaultEnabledState = false;
	//Flag passed to the executable for shutdown type 2
	private static final String kPowerOffFlag = "1";
	//Execution delay data objects
	//Total time to execute:  Value.Type
	private Integer theTotalTimeToExecute = new Integer(kDefaultTotalTimeToExecute);
	//Execution delay:  Value.Type
	private Integer theExecutionDelay = new Integer(kDefaultExecutionDelay);
	//Availability:  Value.Type
	private Boolean theAvailableState = new Boolean(kDefaultAvailableState);
	//Enabled state:  Value.Type
	private Boolean theEnabledState = new Boolean(kDefaultEnabledState);
	private static boolean theDLLLoaded = false;
	//Interface supported protocols.
	private Vector theSupportedOids;
	private IDataSource theDataSource;
	private OSShutdownerletNameFormatter theOSShutdownerletNameFormatter;
	private IEventConsumer theEventConsumer;
	private IPermanentStorage	thePermanentStorage;
	private Vector theDelayedExes = new Vector();
	
	
	
	//******************************************************************************
	//  This method returns the reference to the object in the component
	//******************************************************************************
	public Object  getInstanceOf(ObjectId    id) throws InvalidObjectIdException
	{
		
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		Object  obj = null;
		
		
		if (id.equals(M11Component.kOid))
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
			return this;
		}
		else
		{
			if (M11Debug.Critical)
			{
				M11Debug.log("Invalid Instance");
			}
			throw new InvalidObjectIdException();
		}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.m11component.IM11Component#init(com.meldevo.m11.arch.storage.IPermanentStorage)
	 */
	public void init(IPermanentStorage storage) 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		boolean available = false;
		thePermanentStorage = storage;	
		try
		{
			// Only StorageEntryException, meaning there is no entry, sets the migration flag. Any
			// other failure keeps the default of 60 and skips migration.
			theTotalTimeToExecute = (Integer) thePermanentStorage.readData(getComponentID(),kTotalExecutionTime);
		}
		catch (StorageEntryException e)
		{
            available = true;
		}
        catch (Exception e) 
        {
				if (M11Debug.Development)
				{
					M11Debug.log("Init:  could not read from permanent storage");
				}
        }
        
        // check to see if there is an OSshutdownerlet entry
        if(available)
        {
            // No entry under the current ID may mean the value was saved under the old ID, which
            // differs only in case. Read it from there, then remove it and write it under the
            // current ID. If any step throws, the value read so far stays in memory and the catch
            // below only logs.
            try
            {
            	// check to see if there is an OSshutdownerlet entry
                theTotalTimeToExecute = (Integer) thePermanentStorage.readData(new ComponentID(kOldComponentId),
                                               kTotalExecutionTime);
                //remove theTotalTimeToExecute for kOldComponentId
                thePermanentStorage.removeData(new ComponentID(kOldComponentId), kTotalExecutionTime);
                
                //save theTotalTimeToExecute to kComponentId
                thePermanentStorage.writeData(getComponentID(), kTotalExecutionTime, theTotalTimeToExecute);
                available = false; //data is available, do nothing
            }
            catch (Exception e) 
            {
				if (M11Debug.Development)
				{
					M11Debug.log("Init:  could not read from permanent storage");
				}
				available = false; //data is not available.
            }
        }
		
		// Reset the flag so the ExecutionDelay lookup below starts clean and is not affected by
		// the TotalExecutionTime result.
		available = false;
		
		/* Do for ExecutionDelay also */
		try
		{
			// Same pattern as above. A missing entry falls back to the old ID, and any other
			// failure keeps the default delay of 60.
			theExecutionDelay = (Integer) thePermanentStorage.readData(getComponentID(),kExecutionDelay);
		}
		catch (StorageEntryException e)
		{
            available = true;
		}
        catch (Exception e) 
        {
				if (M11Debug.Development)
				{
					M11Debug.log("Init:  could not read from permanent storage");
				}
        }
        
        // check to see if there is an OSshutdownerlet entry
        if(available)
        {
            // Migrate ExecutionDelay from the old ID the same way: read, remove, then write under
            // the current ID.
            try
            {
                theExecutionDelay = (Integer) thePermanentStorage.readData(new ComponentID(kOldComponentId),
                                               kExecutionDelay);
                //remove theExecutionDelay for kOldComponentId
                thePermanentStorage.removeData(new ComponentID(kOldComponentId), kExecutionDelay);
                
                //save theExecutionDelay to kComponentId
                thePermanentStorage.writeData(getComponentID(), kExecutionDelay, theExecutionDelay);
                available = false; //data is available, do nothing
            }
            catch (Exception e) 
            {
				if (M11Debug.Development)
				{
					M11Debug.log("Init:  could not read from permanent storage");
				}
				available = false; //data is not available.
            }
        }		
		
		/* Set up the supported OID vector */
		theSupportedOids = new Vector();
		theSupportedOids.addElement(ID.kOid);
		theSupportedOids.addElement(Name.kOid);
		theSupportedOids.addElement(DelayBeforeExecuting.kOid);
		theSupportedOids.addElement(TimeToExecute.kOid);		
		theSupportedOids.addElement(Shutdown.kOid);
		theSupportedOids.addElement(OSShutdownType.kOid);
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	public void start() throws ComponentFailureException 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		Object temp;
		String shutdownerletName;
		try
		{
			// The directory value must be a String. Any failure, including a bad cast, is turned
			// into ComponentFailureException.
			temp = theDataSource.get(ShutdownerletDirectory.kOid).getValue();
			shutdownerletName = (String) temp;
		}
		catch(Exception e)
		{
			if(M11Debug.Critical)
			{
				M11Debug.log("start:  shutdownerlet get failed");
			}
			throw new ComponentFailureException(getComponentName());
		}

		/* Format the name to something user friendly */
		theOSShutdownerletNameFormatter = new OSShutdownerletNameFormatter(shutdownerletName);
		
		/* Indicate the component is Enabled */
		theComponentIsEnabled = true;

		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	public void start(ITemporaryStorage    storage) throws ComponentFailureException
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// start() runs first, so a failure to read the shutdownerlet directory aborts before the
		// temporary storage is read.
		start();

		// The vector must hold at least two elements, or elementAt throws. Element 0 is taken as
		// the total time to execute and element 1 as the execution delay.
		Vector	myInstValues = storage.getVector();
		theTotalTimeToExecute = (Integer) myInstValues.elementAt(0);
		theExecutionDelay = (Integer) myInstValues.elementAt(1);

		if (OEMDebug.OEM)
		{
			OEMDebug.log("OSshutdownerlet started. (OSshutdownerlet)");
		}
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	/**
	 * The data source, data consumer and event producer roles are all served by this same object.
	 */
	public Object  getInterface(ObjectId id) throws InvalidObjectIdException
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		Object  obj = null;
		
		if (id.equals(DataSource.kOid))
		{
			obj = this;
		}
		else if (id.equals(DataConsumer.kOid))
		{
			obj = this;
		}
		else if (id.equals(EventProducer.kOid))
		{
			obj = this;
		}
		else
		{
			throw new InvalidObjectIdException();
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return obj;
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.m11component.IM11Component#stop()
	 */
	public void stop() 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	public void stop(ITemporaryStorage    storage)
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		// The values are saved in this order: total time to execute first, then execution delay.
		Vector	myInstValues = new Vector();
		myInstValues.addElement(theTotalTimeToExecute);
		myInstValues.addElement(theExecutionDelay);
		storage.saveVector(myInstValues);
		
		stop();
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	//******************************************************************************
	//  This method disables the component
	//******************************************************************************
	public void suspend()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		/* Indicate the component is disabled */
		theComponentIsEnabled = false;
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}
	//******************************************************************************
	//  This method enables the component.
	//******************************************************************************
	public void resume()
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		/* Indicate the component is Enabled */
		theComponentIsEnabled = true;
		
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentName()
	 */
	public String getComponentName() 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return kOSShutdownerletName;
	}


	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentID()
	 */
	public ComponentID getComponentID() 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		// Permanent storage entries are keyed by this ID, so changing kComponentId would orphan
		// any saved values.
		return new ComponentID(kComponentId);
	}


	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.component.IComponent#getComponentVersion()
	 */
	public String getComponentVersion() 
	{
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return kComponentVersion;
	}


	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.event.IEventProducer#registerEventConsumer(com.meldevo.m11.arch.event.IEventConsumer)
	 */
	public void registerEventConsumer(IEventConsumer    consumer)
			throws RegistrationException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		// Only one consumer is kept. Registering again replaces the previous one.
		theEventConsumer = consumer;
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}


	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.event.IEventProducer#unRegisterEventConsumer(com.meldevo.m11.arch.event.IEventConsumer)
	 */
	public void unRegisterEventConsumer(IEventConsumer consumer)
			throws RegistrationException 
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// The consumer is cleared whatever argument is passed, since only one consumer is held.
		theEventConsumer = null;
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}

	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, int)
	 */
    public GetResult    get(
    		ObjectId    id,
			int			type
		) throws InvalidObjectIdException
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		GetResult	result = new GetResult();

		// if this class is disabled, an empty result is returned
		if(theComponentIsEnabled == true)
		{
			/* result is not null, which means the component is Enabled
			 * and therefore available
			 */
			switch(type)
			{
				//Always get value and check for availability and enabled states.
				case 0:
					result = get(id);
					break;
					
				case 1:
		 			result.setValue(new Availability(true));
					break;
					
				case 2:
				{
					/* empty result to indicate that get is not implemented */
					result = new GetResult();
					result.setError();
				}
						
				break;
				
				case 3:
				{
					if(id.equals(Name.kOid))
					{
						result.setValue(theOSShutdownerletNameFormatter);
					}
					else
					{
						// Type 3 supports only Name. Every other ID throws instead of returning an
						// error result.
						throw new InvalidObjectIdException();
					}
				}
	
				break;
	
				default:
					if(M11Debug.Development)
					{
						M11Debug.log("Invalid Get code or Get type");
					}
					throw new InvalidObjectIdException();
			}

		}
    	
       	if(M11Debug.Invocations)
		{
    		M11Debug.exit(this);
		}

        return(result);
	}

	public GetResult    get(ObjectId    id)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
       	GetResult result = new GetResult();

		/* Only return the actual Get results if the component is Enabled */
		if(theComponentIsEnabled == true)
		{
			try
			{
				if(id.equals(ID.kOid))
				{
					//Get the id we are dealing with.
					result.setValue(OSshutdown.kOid);
				}
				else
				{
					// Get the name of the shutdownerlet
					if(id.equals(Name.kOid))
					{
						result.setValue(kOSShutdownerletName);
					}
					else
					{
						// Get the availability of the shutdownerlet
						if(id.equals(Available.kOid))
						{
		 					result.setValue(theAvailableState);
						}
						else
						{
							if(id.equals(Enabled.kOid))
							{
								result.setValue(theEnabledState);
							}
							else
							{
								if(id.equals(DelayBeforeExecuting.kOid))
								{
									result.setValue(theExecutionDelay);
								}
								else
								{
									if(id.equals(TimeToExecute.kOid))
									{
										result.setValue(theTotalTimeToExecute);
									}
									else
									{
										if(id.equals(Available.kOid))
										{
											result.setValue(new Boolean("true"));
										}
										else
										{
											result.setError();
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				if(M11Debug.Development)
				{
					M11Debug.log("Get failed");
				}
				result.setError();
			}
		}
		else
		{
			// The ID stays readable while the component is suspended, so the shutdownerlet can
			// still be identified. Every other ID returns an error result.
			if(id.equals(ID.kOid))
            {
                result.setValue(OSshutdown.kOid);
            }
            else
            {
        		/* Pass up the empty result */
    			result.setError();
            }
		}
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		return(result);
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, java.lang.Object)
	 */
	public GetResult get(ObjectId id, Object arg) 
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		// Getting with an argument is never supported for any ID.
		throw new InvalidObjectIdException(
				"This component does not support this method.");
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.arch.datasource.IDataSource#set(com.meldevo.m11.arch.ObjectId, java.lang.Object)
	 */
	public SetResult set(ObjectId    id,
			  Object      value)
			  throws InvalidObjectIdException
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		SetResult	result = new SetResult();

		if( theComponentIsEnabled == true)
		{
    		// Shutdown uses the configurable execution delay, while HardShutdownNow uses the fixed
    		// 10 seconds.
    		if(id.equals(Shutdown.kOid))
    		{
				if (performShutdown(theExecutionDelay.intValue()))
				{
                   	result.setSuccessful(true);
                }
                else 
                {
					if(M11Debug.Critical)
					{
						M11Debug.log("Set failed on " + id);
					}
					result.setSuccessful(false);
				}
            }
			else
			{
				// Set the delay before the OS is powered off
				if(id.equals(DelayBeforeExecuting.kOid))
				{
					// A value that is not an Integer throws ClassCastException out of set. If
					// saving fails, the new delay still stays in memory and the set still reports
					// success.
					theExecutionDelay = (Integer) value;
					
					if (OEMDebug.OEM)
					{
						OEMDebug.log("Delay before execution set: " + theExecutionDelay);
					}
                    
                    /* Save the Execution Delay */
                    try
                    {
                        thePermanentStorage.writeData(getComponentID(), kExecutionDelay, theExecutionDelay);
                    }
                    catch (Exception e)
                    {
                        if (M11Debug.Critical)
                        {
                            M11Debug.log("Set: Could not write to the permanent storage (theExecutionDelay)");
                        }
                        if (M11Debug.Critical)
                        {
                            M11Debug.log(e);
                        }
                        if (OEMDebug.OEM)
					    {
						    OEMDebug.log("Set: Could not write to the permanent storage (theExecutionDelay)");
						}
                        if (OEMDebug.OEM)
					    {
						    OEMDebug.log(e);
						}                        
                    }
					
                    //Throw an event that ExecutionDelay has been changed                
					if (theEventConsumer == null)
					{
						if (OEMDebug.OEM)
						{
							OEMDebug.log("Event Consumer is null - ExecutionDelayChanged event cannot be thrown");
						}                        
					}
					else
					{
						if (OEMDebug.OEM)
						{
							OEMDebug.log("ExecutionDelayChanged event thrown");
						}
						theEventConsumer.update(new Event(ExecutionDelayChanged.kOid, true));
					}
					                    
					result.setSuccessful(true);
				}
				else
				{
                    // Set the total time to execute of an os shutdown
                    if (id.equals(TimeToExecute.kOid))
                    {
                        // As with the delay, a storage failure is only logged, and the set still
                        // succeeds with the new value held in memory.
                        theTotalTimeToExecute = (Integer) value;

                        /* Save the Total Time to Execute */
                        try
                        {
                            thePermanentStorage.writeData(getComponentID(), kTotalExecutionTime, theTotalTimeToExecute);
                        }
                        catch (Exception e)
                        {
                            if (M11Debug.Critical)
                            {
                                M11Debug.log("Set:  could not write to permanent storage (theTotalTimeToExecute)");
                            }
                        }
                        
                        result.setSuccessful(true);
                    }
                    else if(id.equals(OSShutdownType.kOid))
                    {
                    	// The value is parsed from its string form, so a non-numeric value throws
                    	// NumberFormatException out of set. Type 1 selects the hibernate
                    	// executable key. Every other number, 2 included, selects the shutdown
                    	// executable.
                    	Integer shutdownType = new Integer(value.toString());
                    	theShutdownType = shutdownType;
                    	//Get the executable name to pickup
                    	if (theShutdownType.intValue() == 1)
                    	{
							theExecutableKeyName = kHibernateExe;                    	    
                    	}
						else
						{
							theExecutableKeyName = kShutdownExe;	                    	    
						}
                    	result.setSuccessful(true);
                    }
                    else if(id.equals(HardShutdownNow.kOid))
                    {
						if (performShutdown(kHardShutdownDelay))
						{
                           	result.setSuccessful(true);
                        }
                        else 
                        {
							if(M11Debug.Critical)
							{
								M11Debug.log("Set failed on " + id);
							}
							result.setSuccessful(false);
	                    }
                    }
                    else if(id.equals(CancelShutdownerletRun.kOid))
                    {
						// Succeeds only if every still-running delayed runner could be cancelled.
						result.setSuccessful (cancelShutdowns());
                    }
                    else
				    {
					    if (M11Debug.Development)
					    {
					        M11Debug.log(M11Debug.kSeverityDevelopment,"Unsupported OID"+ id);
					    }
					    // Unknown IDs throw only while the component is enabled. When it is
					    // disabled, every ID gets an unsuccessful result instead.
					    throw new InvalidObjectIdException();
				    } 
				}
			

			}
		}
		else // if( theComponentIsEnabled == true)
		{
			// A suspended component never launches or cancels shutdowns and never changes
			// settings.
			result.setSuccessful(false);
		}

		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}

		return(result);
	}

	/**
	 * Returns a list of all OID's that this datasource supports
	 *
	 * @return Enumeration with a collection of OID's supported by this
	 *         datasource.
	 */
	public Enumeration getSupportedOids()
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}

		// theSupportedOids is created in init, so this must not be called before init.
		return(theSupportedOids.elements());
	}

	/**
	 * Provides a reference to the IDataSource object that collects IDataSource
	 *    objects registered with this component for distribution to other
	 *    components requesting services from this protocol.
	 *
	 * @param dataSource  Reference to the the OS Shutdownerlet's IDataSource.
	 */
	public void setDataSource(IDataSource dataSource)
	{
		if(M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		theDataSource = dataSource;
		if(M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

    public String getShutdownFileName() throws InvalidValueException
    {
        if(M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        //Attempt to retrieve the executable from the permanent storage
        String shutdownFilename="";
        try {                    
            // The key is whichever executable was chosen by the last OSShutdownType set, which is
            // ShutdownExe by default. A missing entry becomes InvalidValueException, which makes
            // performShutdown report failure.
            shutdownFilename = (String) thePermanentStorage.readData(getComponentID(),theExecutableKeyName);                    
        } catch (StorageEntryException e)
		{
            //No file is in permanent storage -- Cannot Shutdown
            if(M11Debug.Critical)
            {
                M11Debug.log("getShutdownFileName:  Cannot retrieve shutdown executable name from permanent storage");
            }
            throw new InvalidValueException("Cannot retrieve shutdown executable name from permanent storage");
        }
                   
        if(M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
        return shutdownFilename;	    
	}
    /* OS dependent shutdown!!!
	 *
	 *
     * Perform the OS Shutdownerlet shutdown.
	 * This method is OS dependent
	 */
	private boolean performShutdown(int delay)
	{
		boolean success = false;

		try
		{
			// The second argument is an empty string except for shutdown type 2, which passes the
			// power-off flag.
			String[] command = new String[2];
			//retrieve the filename
			command[0] = getShutdownFileName();
			command[1] = "";
			//Pass the power-off flag for shutdown type 2
			if (theShutdownType.intValue() == 2)
			{
				command[1] = kPowerOffFlag;
			} 
			//Launch a Delayed Exe Runner with appropriate delay
			DelayedExeRunner der = new DelayedExeRunner(command,delay,"OSShutdownerlet");
			der.start();
			// The runner is kept so that CancelShutdownerletRun can reach it. The list only
			// shrinks when cancelShutdowns runs.
			theDelayedExes.add(der);
			success = true;			
        }
		catch(Exception e)
		{
			if (OEMDebug.OEM)
			{
				OEMDebug.log(e);
			}
		}

		return(success);
	}
		
	private boolean cancelShutdowns()
	{
		boolean result = true;
		Iterator iter = theDelayedExes.iterator();
		// Only runners that are still running are cancelled. If any cancel fails, the result is
		// false.
		while(iter!=null && iter.hasNext())
		{
			DelayedExeRunner der = (DelayedExeRunner) iter.next();
			if(der.isRunning())
			{
				if (!der.cancelExe())
				{
					result = false;
				}
			}
		}
		//delete all elements
		theDelayedExes.removeAllElements();		
		return result;		
	}		
	
}
