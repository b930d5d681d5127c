package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.omaha.Omaha;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Omaha component adapts the Omaha service into the M11 architecture.
 * It listens for the event that signals that all components are in the
 * 'Started' state.  It builds the data objects appropriately, and initializes
 * the application to the "Application Defaults" when that is necessary.
 * <P>
 * It is responsible for building the 'Data Objects' that provide the representation
 * of the data through the services.<br>
 * It is responsible for changing the application defaults <br><br>
 */
public class OmahaComponent implements IComponent, IM11Component, IEventConsumer
{
	private static final Logger logger = LogManager.getLogger(OmahaComponent.class);
	
	/** a static string that can be used to create a ComponentID object. */
	private static final String kOmahaComponentName = "Omaha";

	/** a final string that can be used to get the version of the component. */
	private final static String kComponentVersion = "1.0.0";

	public static final String kDebugGroupId = "Omaha";

	/**
     * key value for permanent storage. indicates if default values have been
     * set.
     */
    public static final String kDefaultsSetFlag = "DefaultValuesSetFlag";

    /**
     * key value for permanent storage. indicates if the
     * Communication::CommunicationEstablished event has been logged.
     */
    public static final String kCommEstablishedSetFlag = "CommEstablishedSetFlag";
	
	/**
	 * key value for permanent storage. indicates if the environmental default
	 * values have been set.
     */
    public static final String kDefaultsEnvironmentSetFlag = "DefaultEnvironmentValuesSetFlag";

    public static final String kResourceBundleEventNameBasename = "com.meldevo.m11.components.omaha.i18n.OmahaEventNames";
    public static final String kResourceBundleEventDescBasename = "com.meldevo.m11.components.omaha.i18n.OmahaEventDescriptions";
    public static final String kResourceBundleGroupNamesBasename = "com.meldevo.m11.components.omaha.i18n.OmahaEventGroups";
    public static final String kResourceBundleEventActionNamesBasename = "com.meldevo.m11.components.omaha.i18n.OmahaEventActions";
    public static final int kGroupOne = 1;
	
	/** a reference to the synchronizer. */
	private M11ComponentSynchronizer theSynchronizer;

	/** a handle to the component's permanent storage */
	private IPermanentStorage thePermanentStorage;
	
    /** a reference to the datasource adapter */
    private DataSourceAdapter theDataSource;
    
    /** a vector holding the eventProducers. */
	private Vector<IEventProducer> theEventProducers;
	
    /** holds the model name of the UPS (as read from the data source) */
    private String theModelName = null;
    /** holds the firmware revision (as read from the data source) */
    private String theFirmwareRevision;
    /** holds the event selector bitmask (as read from the data source) */
    private String theEventSelectorBitmask = null;
    /** flag if environmental card is available */
    private boolean theEnvironmentalCardAvailability = false;
    /** flag if integrated environmental card is available */
    private boolean theIntegratedEnvCardAvailability = false;
    /** the packet repeater install group as read from perm storage */
    private Integer theInstallGroup = kGroupOne;	

	/** the timeout for a roundtrip of a request and response. */
	protected static final int kRequestTimeout = 1000;
	/**
	 * the number of times to retry sending a data request.
	 */
	protected static final int kRequestRetryCount = 3;
	
	
    /**
	 * constructor for an Omaha component. This constructor does not
	 * do anything other than create the component.
	 * 
	 */
	public OmahaComponent()
	{
		super();
		logger.debug("Omaha created");
		theSynchronizer = null;
		theDataSource = null;
		theEventProducers = new Vector<>();
	}

	public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException
	{
        if (oid == null)
        {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }

        Object result = null;
        // The only thing supported is access to the M11Component interface.
		if (oid.equals(M11Component.kOid))
        {
            result = this;
        }
        else
        {
            throw new InvalidObjectIdException();
        }
		
		return result;
	}

	@Override
	public void init(IPermanentStorage permanentStorage) throws ComponentFailureException
	{
        // make sure that the perm storage is not null. If
        // it is, it is an illegal argument.
        if (permanentStorage == null)
        {
            throw new ComponentFailureException("Permanent storage can't be null.");
        }

        // save the permanent storage.
        thePermanentStorage = permanentStorage;
        // Storage and synchronizer must be in place before the adapter is built, because the
        // adapter is handed the synchronizer and this component and the object tree is built from
        // it below.
        theSynchronizer = new M11ComponentSynchronizer();
        theDataSource = new DataSourceAdapter(theSynchronizer, this );
        try
        {
            // read the installation group
            ComponentID p = new ComponentID("PacketRepeater");
            Object o = thePermanentStorage.readData(p, "InstallGroup");
            if (o instanceof Integer)
                theInstallGroup = (Integer)o;
        }
        catch (Exception ex) { }	// data not stored if 'PacketRepeater' does not exist
        
        // The tree is built with the install group read above, or with group one when the
        // PacketRepeater entry is missing, unreadable or not an Integer.
        theDataSource.buildObjectTree(theInstallGroup);
	}

	public void start()
	{
		// State codes used by this component are 1 stopped, 2 started and 3 suspended; resume
		// relies on the same numbers.
		theSynchronizer.setState(M11ComponentSynchronizer.kRunningState);	// started
	}

	public void start(ITemporaryStorage permanentStorage)
	{
        start();
	}

	@Override
	public void stop()
	{
		theSynchronizer.setState(M11ComponentSynchronizer.kStoppedState);	// stopped
	}

	public void stop(ITemporaryStorage temporaryStorage)
	{
        stop();
	}

	public void suspend()
	{
		theSynchronizer.setState(M11ComponentSynchronizer.kSuspendedState);	// suspended
	}

	public void resume()
	{
		// Only a suspended component is put back to started, so resume after stop leaves it
		// stopped.
		if (theSynchronizer.getState() == M11ComponentSynchronizer.kSuspendedState)
		{
			theSynchronizer.setState(M11ComponentSynchronizer.kRunningState);
		}
	}

	@Override
	public Object getInterface(ObjectId oid) throws InvalidObjectIdException
	{
		if (oid == null)
        {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }

        Object result = null;
		if (oid.equals(DataSource.kOid))
        {
            result = theDataSource;
        }
        else if (oid.equals(DataConsumer.kOid))
        {
            result = theDataSource;
        }
        else if (oid.equals(EventConsumer.kOid))
        {
            result = this;
        }
        else
        {
            throw new InvalidObjectIdException( "Unsupported interface." );
        }

        return result;
	}

    public ComponentID getComponentID()
    {
        return new ComponentID(kOmahaComponentName);
    }

	public String getComponentName()
    {
		return kOmahaComponentName;
	}

	public String getComponentVersion()
    {
		return kComponentVersion;
	}

	@Override
	public void registerEventProducer(IEventProducer producer) throws RegistrationException
	{
		if (producer == null)
        {
            throw new RegistrationException("EventProducer can't be null.");
        }
        theEventProducers.addElement( producer );
	}

	@Override
	public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException
	{
		if (producer == null)
        {
            throw new RegistrationException("EventProducer can't be null.");
        }
        theEventProducers.removeElement( producer );
	}

	@Override
	public Enumeration<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> v = new Vector<>();
		v.addElement(AllComponentsStarted.kOid);
        // model name, event selector, and firmware revision
		v.addElement(Communication.MonitoringStarted.getObjectId());
		v.addElement(Communication.CommunicationEstablished.getObjectId());
		v.addElement(Communication.CannotCommunicateResolved.getObjectId());
        // environmental card(s)
        v.addElement(EnvironmentalEvents.EnvironmentNoCommunicationSinceLastReboot.getObjectId());
        v.addElement(EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId());
        v.addElement(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId());
        v.addElement(EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId());
		return v.elements();        
	}

	@Override
	public void update(Event event)
	{
		// first check if the passed event is valid
		if (event != null && event.isActive())
	    {
			// get the objectid
	        ObjectId oid = event.getObjectId();
	        if (oid == null) return;		// invalid event passed !!
	
	        // check to see if the objectid is valid
	        if (oid.equals(AllComponentsStarted.kOid))
	        {
                updateDefaults(kCommEstablishedSetFlag);
	        }
	        else if (oid.equals(Communication.CommunicationEstablished.getObjectId()) 
			 ||  oid.equals(Communication.CannotCommunicateResolved.getObjectId())
			 		|| oid.equals(Communication.MonitoringStarted.getObjectId()))
	        {
			// get the datasource
	            IDataSource dataSource = theDataSource.getDataSource();
	
				// All three communication events re-read the model name, event selector and
				// firmware revision, so the cached values follow whatever the data source reports
				// last.
				try {
					// get the modelname
					theModelName = (String)((dataSource.get(Identification.ModelName.getObjectId()) ).getValue());

					// get the event selector bitmask
					Object obj = (dataSource.get(Identification.EventSelector.getObjectId())).getValue();
	
					// The selector arrives either as one mask string or as a Vector of masks; a
					// Vector is merged into a single string. Any other type leaves the previous
					// value in place.
					if (obj instanceof String) {
						logger.debug("Event Selector as aString");
						theEventSelectorBitmask = (String)obj;
					}
					else if (obj instanceof Vector) {
						logger.debug("Event Selector as Vector");
						theEventSelectorBitmask = BitmaskUtils.combineEventMasks((Vector) obj);
					}
	
					// Firmware revision is read in its own try so that a missing revision does not
					// stop the defaults from being applied below; on failure the previous revision
					// is kept and logged.
					try {
						// get the firmware version (may not exist!)
						GetResult gr = dataSource.get(Identification.FirmwareRevision.getObjectId());
						// A Vector revision is stored as its toString form, so callers see a
						// bracketed list rather than a single revision string.
						if (gr.getValue() instanceof Vector)
							theFirmwareRevision = ((Vector) gr.getValue()).toString();
						else
							theFirmwareRevision = (String)gr.getValue();
					}
					catch (Exception ex) {
						logger.warn("[update] can't get F/W rev :" + theFirmwareRevision , ex);
					}
					
					// Application defaults are applied before environmental ones, and each runs
					// only once per permanent-storage lifetime because of the stored flag.
					updateDefaults( kDefaultsSetFlag );		
		            updateDefaults( kDefaultsEnvironmentSetFlag );		

				} catch (CommunicationException ex) {
					// A communication failure is only logged at debug level and skips the
					// defaults, so they are retried on the next communication event.
					logger.debug("[update] " + ex.toString());
				} catch (Exception ex) {
					logger.error("[update] " + ex.toString(), ex);
				}
	        }
	        else if (oid.equals( EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId() ) ||
	        		oid.equals (EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId()))
	        {
	            // ok. an environmental probe is available
	            theEnvironmentalCardAvailability = true;
	        }
	        else if (oid.equals( EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId() ))
	        {
	        	// ok. an an integrated environmental card is available
	        	theIntegratedEnvCardAvailability = true;
	        	
	        	// now, cause flex events to be generated
	        	// ensure we have access to our repository
	            IDataSource dataSource = theDataSource.getDataSource();
	            
	        	try
	        	{
	        		// The value is discarded; the read itself is what makes the flex event list be
	        		// generated.
	        		dataSource.get(Omaha.FlexEventList.getObjectId());
	        	}
	        	catch (Exception e)
	        	{
		       		logger.error(e);	
	        	}
	        }
	    }
	}

	public String getUPSModel()
	{
		IDataSource dataSource = theDataSource.getDataSource();

		try {
			// get the modelname
			theModelName = (String)((dataSource.get(Identification.ModelName.getObjectId()) ).getValue());
		} catch (CommunicationException ex) {
			logger.debug("[update] " + ex.toString());
		} catch (Exception ex) {
			logger.error("[update] " + ex.toString(), ex);
		}
		return theModelName;
	}
	
	public String getFirmwareRevision()
	{
		return theFirmwareRevision;
	}
	
	public String getEventSelectorBitmask()
	{
		return theEventSelectorBitmask;
	}

    /**
     * a way for external classes (data objects) to determine if the environmental
     * card is available.
     * 
     * @return boolean 'true' if the environmental probe card has communicated with
     * the application.
     */
    public boolean isEnvironmentalCardAvailable() {

        return theEnvironmentalCardAvailability;
    }

    public boolean isIntegratedEnvCardAvailable() {
    	
    	return theIntegratedEnvCardAvailability;
    }

	
	/**
     * returns the value for the specified key stored in persistent storage
     * 
     * @param key
     *            the key
     * @return Boolean value
     */
    public Boolean getFlag(String key) {

        Boolean value = null;

        try {
            // Returns null when the flag was never written, storage fails, or the stored value is
            // not a Boolean; callers treat null like false.
            Object data = thePermanentStorage.readData(getComponentID(), key);
            if (data instanceof Boolean) {
                value = (Boolean) data;
            }
        } catch (Exception e) {
            // this error can be ignored, the flag may not have been stored yet.
            logger.warn("Error reading from permanent storage");
        }

        return value;
    }

 
    /**
     * set the flag associated with this key in persistent storage.
     * 
     * @param key The identifier 'key' for this flag.
     * @param newFlag The value to be set for this flag.
     * @return true for success. false failure.
     */
    public boolean setFlag(String key, Boolean newFlag) {

        boolean success = true;
        // Update permanent storage
        try {
            // A StorageEntryException is reported through the return value rather than thrown;
            // other exceptions propagate.
            thePermanentStorage.writeData(this.getComponentID(), key, newFlag);

        } catch (StorageEntryException e) {
            logger.error("Error writing to permanent storage: " + e.toString(), e);
            success = false;
        }

        return success;
    }
	

	private void updateDefaults( String key ) {
        
        Boolean flag = getFlag( key );
        // Null and false both mean the defaults for this key have not been applied yet.
        if ( flag == null || flag == false ) {
        	String text = "Omaha: Setting Default Values";
        	if (key.equals(kDefaultsEnvironmentSetFlag)) {
                text = "Omaha: Setting Environmental Default Values";
        	}
            logger.info(text);
            // The flag is set only when the defaults were set, so a failed reset is retried on
            // later events.
            if (setDefaults( key ))
                setFlag( key, true );
        }
    }

    /**
     * indicates if shutdown is supported by the UPS model (true) or not (false).<br>
     * The determination is made based on the packet repeater installation
     * group. If this number is greater than "1" then it is assumed that the model
     * does NOT support shutdown
     */
    public boolean isShutdownSupported()
    {
        boolean isShutdownSupported = true;
        
        // if the installation group could not be read then the group number
        // remains one, and shutdown is supported

        // if not in installation group 1 then set 'not supported'
        if (theInstallGroup > OmahaComponent.kGroupOne )
            isShutdownSupported = false;

        return isShutdownSupported;
    }

    /**
     * sets the default values for the passed flag key; returns false when they were not set.
     */	
    private boolean setDefaults( String flagKey ) {
        // Before init runs there is no adapter, so the call is silently ignored.
        if (theDataSource == null) return false;	// no action if no dataSource!?!?!

        try {
            SetResult result = null;
            // Log only the events defined for this UPS if CommFlag is needed
            // else reset the defaults
            if ( 0 == flagKey.compareTo ( kDefaultsEnvironmentSetFlag ) )
            {
            	result = theDataSource.set(Omaha.ResetEnvironmentToDefaults.getObjectId(), null);
            }
            else if ( 0 == flagKey.compareTo( kDefaultsSetFlag ) ) {
                result = theDataSource.set( Omaha.ResetApplicationToDefaults.getObjectId(), null);
            } else if ( 0 == flagKey.compareTo( kCommEstablishedSetFlag ) ) {
                // register the event to be recorded
                VariableBinding vb = new VariableBinding(
                        Communication.CommunicationEstablished.getObjectId(), Integer.valueOf(0));
                // Registers CommunicationEstablished with the event log, passing 0 as the binding
                // value.
                result = theDataSource.getDataSource().set(EventLoggingGroup.RegisterEventToLog.getObjectId(), vb);
            }

            // if the result is not successful, there is an error
            if (result != null && !result.wasSuccessful()) {
                logger.debug("Setting detauls failed");
                return false;
            }
        } catch (InvalidObjectIdException ex) 
        {
            logger.debug("unable to set objectID:" +  ex.getLocalizedMessage());
            return false;
        } catch (Exception ex) {
            logger.error("[DefaultValueSetThread] ", ex );
            return false;
        }
        return true;
    }
}
