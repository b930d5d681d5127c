package com.meldevo.m11.components.ProfileManager;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastAddress;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastType;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailServer;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailTarget;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailUsername;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.Group;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.PagingEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.ShutdownGuideline;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.SmtpAuthenticationEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.SmtpServerPassword;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.SmtpServerUsername;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ApplyProfile;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ApplyProfileQuietly;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.EncodedProfile;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ProfileExists;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  ProfileManager main class.
 */
public class ProfileManager implements IM11Component, IComponent, IDataSource, IDataConsumer
{
    /** Permanent Storage Interface */
    private IPermanentStorage thePermanentStorage = null;

    /** Started Flag */
    private boolean theStartedFlag = false;

    /** Profile Store reference */
    private ProfileStore theProfileStore = null;

    /** PicardConfigurator reference */
    private PicardConfigurator thePicardConfigurator = null;

    /** DataSource reference */
    private IDataSource theDataSource = null;

    /** Component Name */
    private static final String kComponentName = "ProfileManager";

    /** Component Version */
    private static final String kComponentVersion = "1.0";

    /** Component ID */
    private static final ComponentID kComponentId = new ComponentID(kComponentName);

    /**
     * This method returns an Object of the specified class type implemented
     * by this component.
     *
     * @param anOID The identification of the class of the Object to
     *         be returned.
     *
     * @return The Object that implements the specified class of
     *         this component.
     *
     * @throws InvalidObjectIdException An Invalid or un-recognized ObjectId.
     */
    public Object getInstanceOf(ObjectId anOID) throws InvalidObjectIdException
    {
        // Only the M11Component and Component OIDs are served here. DataSource, DataConsumer and
        // EventProducer are answered only by getInterface.
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Stays null only if an exception is thrown, since every accepted OID assigns this object.
        Object theReturn = null;

        // Null is checked first so that equals is never called on a null reference.
        if (anOID == null)
            throw new InvalidObjectIdException();
        else if (anOID.equals(M11Component.kOid))
            theReturn = this;
        else if (anOID.equals(Component.kOid))
            theReturn = this;
        else
            throw new InvalidObjectIdException();

        // When an exception is thrown above, this exit trace is skipped, leaving an enter with no
        // matching exit in the debug log. The same holds in every method here that throws.
        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return theReturn;
    }

    /**
     * This method initializes the component.
     *
     * @param aPersistentMemory PersistentMemory object
     *
     * @throws ComponentFailureException Non-recoverable Component Failure
     */
    public void init(IPermanentStorage aPersistentMemory)
        throws ComponentFailureException
    {
        // init must precede start, stop and setDataSource, since each of them relies on the store
        // or configurator created here. The store is built first because the configurator is
        // constructed from it.
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Save the Permanent Storage
        thePermanentStorage = aPersistentMemory;

        // Now initialize the Profile Store
        theProfileStore = new ProfileStore(this, thePermanentStorage);

        // Now create an instance of the PicardConfigurator
        thePicardConfigurator = new PicardConfigurator(theProfileStore);

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * This method instructs the component to begin operation of the
     * services it has to offer.
     *
     * @throws ComponentFailureException Non-recoverable Component Failure
     */
    public void start() throws ComponentFailureException
    {
        // This only raises the flag. get and set then dereference theProfileStore, so init must
        // have run first or those calls fail with NullPointerException.
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Raise the Started Flag
        theStartedFlag = true;

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * This method instructs the component to begin operation of the
     * services it has to offer.  It is passed a reference to volatile
     * storage to facilitate dependency resolution.
     *
     * @param aTemporaryStorage Provided upon component startup.
     *
     * @throws ComponentFailureException Non-recoverable Component Failure
     */
    public void start(ITemporaryStorage aTemporaryStorage)
        throws ComponentFailureException
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // The temporary storage is not used; startup is the same as the no-argument form.
        start();

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * This method instructs the component to terminate operation of the
     * services it has to offer.
     */
    public void stop()
    {
        // The flag is lowered before the configurator is stopped, so from here on get and set take
        // their not-started branches. thePicardConfigurator is null until init has run.
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Set the Started Flag
        theStartedFlag = false;

        // Stop the PicardConfigurator Thread
        thePicardConfigurator.stop();

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * This method instructs the component to terminate operation of the
     * services it has to offer.
     *
     * @param aTemporaryStorage Notify component of an upcoming impending
     *         shutdown or startup of other component(s), do whatever the
     *         component needs.
     */
    public void stop(ITemporaryStorage aTemporaryStorage)
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // The temporary storage is not used; shutdown is the same as the no-argument form.
        stop();

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * This method instructs the component to suspend operation of the
     * services it has to offer.
     */
    public void suspend()
    {
        // No state changes, so the started flag stays raised and get and set keep serving requests
        // after a suspend.
        if (M11Debug.Critical)
            M11Debug.log("Unsupported M11 Interface method called");
    }

    /**
     * This method instructs the component to resume operation of the
     * services it has to offer.
     */
    public void resume()
    {
        // Like suspend, this only logs; a component that was stopped stays stopped.
        if (M11Debug.Critical)
            M11Debug.log("Unsupported M11 Interface method called");
    }

    /**
     * This method returns an Object of the specified interface type implemented
     * by this component.
     *
     * @param anOID The identification of the interface of the Object to
     *         be returned.
     *
     * @return The Object that implements the specified interface of
     *         this component.
     *
     * @throws InvalidObjectIdException An Invalid or un-recognized ObjectId.
     */
    public Object getInterface(ObjectId anOID) throws InvalidObjectIdException
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Every recognised interface except EventProducer is served by this object. EventProducer
        // is delegated to the PicardConfigurator, so before init that request returns null instead
        // of throwing.
        Object theReturn = null;

        // Check for a Null Pointer
        if (anOID == null)
        {
            // Report the error
            if (M11Debug.Critical)
                M11Debug.log("Called with anInterfaceID of null");

            // Throw an InvalidObjectIdException
            throw new InvalidObjectIdException();
        }

        // Now check which interface is requested
        if (anOID.equals(M11Component.kOid))
            theReturn = this;
        else if (anOID.equals(Component.kOid))
            theReturn = this;
        else if (anOID.equals(DataSource.kOid))
            theReturn = this;
        else if (anOID.equals(DataConsumer.kOid))
            theReturn = this;
        else if (anOID.equals(EventProducer.kOid))
            theReturn = thePicardConfigurator;
        else
            throw new InvalidObjectIdException("Interface Not Supported");

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return theReturn;
    }

    /**
     * This method surfaces the publicly known name of the component for the
     * purposes of identification at the highest level.
     *
     * @return Component Name
     */
    public String getComponentName()
    {
        // Name, ID and version are constants, so these getters return the same values before init
        // and after stop.
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        return kComponentName;
    }

    /**
     * This method exposes the ComponentId
     *
     * @return ComponentId
     */
    public ComponentID getComponentID()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        return kComponentId;
    }

    /**
     * This method exposes the version of the component.  The implementation
     * provided in this class simply returns the default version defined
     * earlier in the class.
     *
     * @return component version.
     */
    public String getComponentVersion()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        return kComponentVersion;
    }

    /**
     * This method sets the data source to be used to retrieve information.
     *
     * @param theS a reference to a DataSource object.
     */
    public void setDataSource(IDataSource theS)
    {
        // This dereferences the configurator and store, so calling it before init throws
        // NullPointerException. The same source is passed to both so they read from one place.
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Save the DataSource reference
        theDataSource = theS;

        // Set the DataSource in the PicardConfigurator
        thePicardConfigurator.setDataSource(theDataSource);

        // Set the DataSource in the ProfileStore
        theProfileStore.setDataSource(theDataSource);

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /* --------- DataSource interface implementation -------------- */

    /**
     * Request the object associated with the ObjectId passed in
     *
     * @param anOID the ObjectId of the property being requested
     *
     * @return the GetResult object containing the result of the request.
     *
     * @throws InvalidObjectIdException Invalid ObjectId was specified.
     * @throws CommunicationException Something went wrong getting value.
     */
    public GetResult get(ObjectId anOID)
        throws InvalidObjectIdException, CommunicationException
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Before start this result stays unfilled apart from the error flag set below.
        GetResult theReturn = new GetResult();

        // Log the details
        if (M11Debug.M11)
            M11Debug.logGet(this, anOID, theReturn);

        // The log call above receives theReturn before it is filled. The null check and OID lookup
        // sit inside this branch, so before start, or after stop, even a null or unknown OID gets
        // an error result instead of an exception.
        if (theStartedFlag)
        {
            // Check for a NULL ObjectId
            if (anOID == null)
            {
                // Throw an InvalidObjectIdException
                throw new InvalidObjectIdException();
            }
            else if (anOID.equals(EmailEnabled.kOid))
                theReturn.setValue(new Boolean(theProfileStore.getEmailEnabled()));
            else if (anOID.equals(EmailTarget.kOid))
                theReturn.setValue(theProfileStore.getEmailTarget());
            else if (anOID.equals(EmailServer.kOid))
                theReturn.setValue(theProfileStore.getEmailServer());
            else if (anOID.equals(EmailUsername.kOid))
                theReturn.setValue(theProfileStore.getEmailUsername());
            else if (anOID.equals(SmtpAuthenticationEnabled.kOid))
                theReturn.setValue(theProfileStore.getSmtpAuthenticationEnabled());
            else if (anOID.equals(SmtpServerUsername.kOid))
                theReturn.setValue(theProfileStore.getSmtpServerUsername());
            else if (anOID.equals(SmtpServerPassword.kOid))
                theReturn.setValue(theProfileStore.getSmtpServerPassword());
            else if (anOID.equals(BroadcastEnabled.kOid))
                theReturn.setValue(new Boolean(theProfileStore.getBroadcastEnabled()));
            else if (anOID.equals(BroadcastAddress.kOid))
                theReturn.setValue(theProfileStore.getBroadcastAddress());
            else if (anOID.equals(BroadcastType.kOid))
                theReturn.setValue(new Integer(theProfileStore.getBroadcastType()));
            else if (anOID.equals(ShutdownGuideline.kOid))
                theReturn.setValue(new Integer(theProfileStore.getShutdownGuideline()));
            else if (anOID.equals(ProfileExists.kOid))
                theReturn.setValue(new Boolean(theProfileStore.getProfileExists()));
            else if (anOID.equals(EncodedProfile.kOid))
                theReturn.setValue(theProfileStore.getEncodedProfile());
            else if (anOID.equals(PagingEnabled.kOid))
                theReturn.setValue(new Boolean(theProfileStore.getPagingEnabled()));
            else
            {
                // Throw an InvalidObjectIdException
                throw new InvalidObjectIdException();
            }
        }
        else
        {
            // A stopped component answers with an error result rather than throwing, so callers
            // must check the result as well as catch exceptions.
            theReturn.setError();
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return theReturn;
    }

    /**
     * Request the object associated with the ObjectId passed in
     *
     * This method is to be used to by one I/O Manager to request
     * information from this component so multiple I/O Managers
     * can use this component and use distinct initiator objects for
     * tracking the callers.
     *
     * @param anOID the ObjectId of the property being requested
     * @param anInitiator the opaque Object used for to track the initiator
     *
     * @return the GetResult object containing the result of the request.
     *
     * @throws InvalidObjectIdException Invalid ObjectId was specified.
     * @throws CommunicationException Something went wrong getting value.
     */
    public GetResult get(ObjectId anOID, Object anInitiator)
        throws InvalidObjectIdException, CommunicationException
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // anInitiator is ignored, so every caller reads the same shared profile state through the
        // plain get.
        GetResult theResult = get(anOID);

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return theResult;
    }

    /**
     * Request the object associated with the ObjectId passed in
     *
     * This get method has a parameter that specifies
     * notification if the value associated with the ObjectId
     * changes.
     * @param anOID the ObjectId of the property being requested
     * @param aNotificationOption the notification option
     *
     * @return the GetResult object containing the result of the request
     *
     * @throws InvalidObjectIdException Invalid ObjectId was specified.
     * @throws CommunicationException Something went wrong getting value.
     */
    public GetResult get(ObjectId anOID, int aNotificationOption)
        throws InvalidObjectIdException, CommunicationException
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        GetResult theReturn = new GetResult();

        // Log the details
        if (M11Debug.M11)
            M11Debug.logGet(this, anOID, aNotificationOption, theReturn);

        // Only option 0 reads a value. Option 1 reports availability, options 2 and 3 give an
        // error result, and any other number throws InvalidObjectIdException even when anOID
        // itself is valid.
        switch (aNotificationOption)
        {
            case 0 :
                // Get the value
                theReturn = get(anOID);
                break;
            case 1 :
                // Availability is reported as true without looking at anOID or the started flag,
                // so a null or unknown OID still gets this answer.
                theReturn.setValue(new Availability(true));
                break;
            case 2 :
                // A fresh GetResult replaces the one handed to the log call above, so the logged
                // object is not the one returned.
                theReturn = new GetResult();
                theReturn.setError();
                break;
            case 3 :
                theReturn = new GetResult();
                theReturn.setError();
                break;
            default :
                throw new InvalidObjectIdException();
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return theReturn;
    }

    /**
     * Set the object associated with the ObjectId to the passed in Value
     *
     * @param anOID the ObjectId of the property being set
     * @param aValue the object to be assigned to the ObjectId
     *
     * @return SetResult with success or failure of the set
     *
     * @throws InvalidValueException Data value string is not valid.
     * @throws InvalidObjectIdException Invalid ObjectId was specified.
     * @throws CommunicationException Something went wrong getting value.
     */
    public SetResult set(ObjectId anOID, Object aValue)
        throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Left unsuccessful until one of the branches below sets it. For the ApplyProfile requests
        // it is handed to the configurator instead of being set here.
        SetResult theReturn = new SetResult();

        // Log the details
        if (M11Debug.M11)
        {
            // Keep the SMTP password out of the debug log
            Object theLoggedValue = ((anOID != null) && anOID.equals(SmtpServerPassword.kOid)) ? "********" : aValue;
            // theReturn has not been filled yet when it is logged. The password mask is chosen
            // from anOID alone, so even a null or non-String password value is logged as
            // asterisks.
            M11Debug.logSet(this, anOID, theLoggedValue, theReturn);
        }

        // As in get, nothing is validated while stopped. Any OID and value, including null, yields
        // an unsuccessful result and nothing is stored.
        if (theStartedFlag)
        {
            // Check for a NULL ObjectId
            if (anOID == null)
            {
                // Throw an InvalidObjectIdException
                throw new InvalidObjectIdException();
            }
            else if (anOID.equals(EmailEnabled.kOid))
            {
                // Ensure that it is a Boolean
                if ((aValue != null) && (aValue.getClass() == Boolean.class))
                {
                    // The exact class test accepts only a Boolean. A String such as "true" is
                    // rejected rather than converted, and the same rule applies to the String and
                    // Integer checks below.
                    theReturn.setSuccessful(theProfileStore.setEmailEnabled(((Boolean) aValue).booleanValue()));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(EmailTarget.kOid))
            {
                // Ensure that it is a String
                if ((aValue != null) && (aValue.getClass() == String.class))
                {
                    theReturn.setSuccessful(theProfileStore.setEmailTarget((String) aValue));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(EmailServer.kOid))
            {
                // Ensure that it is a String
                if ((aValue != null) && (aValue.getClass() == String.class))
                {
                    theReturn.setSuccessful(theProfileStore.setEmailServer((String) aValue));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(EmailUsername.kOid))
            {
                // Ensure that it is a String
                if ((aValue != null) && (aValue.getClass() == String.class))
                {
                    theReturn.setSuccessful(theProfileStore.setEmailUsername((String) aValue));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(SmtpAuthenticationEnabled.kOid))
            {
                // Ensure that it is a Boolean
                if ((aValue != null) && (aValue.getClass() == Boolean.class))
                {
                    theReturn.setSuccessful(theProfileStore.setSmtpAuthenticationEnabled(((Boolean) aValue).booleanValue()));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(SmtpServerUsername.kOid))
            {
                // Check for a valid empty value
                if (aValue == null)
                {
                    // SMTP username and password are the only properties where null is accepted;
                    // it is stored as an empty string. Every other property rejects null with
                    // InvalidValueException.
                    theReturn.setSuccessful(theProfileStore.setSmtpServerUsername(""));
                }
                else
                {
                    // Ensure that it is a String
                    if ((aValue != null) && (aValue.getClass() == String.class))
                    {
                        theReturn.setSuccessful(theProfileStore.setSmtpServerUsername((String) aValue));
                    }
                    else
                        throw new InvalidValueException();
                }
            }
            else if (anOID.equals(SmtpServerPassword.kOid))
            {
                // Check for a valid empty value
                if (aValue == null)
                {
                    theReturn.setSuccessful(theProfileStore.setSmtpServerPassword(""));
                }
                else
                {
                    // Ensure that it is a String
                    if ((aValue != null) && (aValue.getClass() == String.class))
                    {
                        theReturn.setSuccessful(theProfileStore.setSmtpServerPassword((String) aValue));
                    }
                    else
                        throw new InvalidValueException();
                }
            }
            else if (anOID.equals(BroadcastEnabled.kOid))
            {
                // Ensure that it is a Boolean
                if ((aValue != null) && (aValue.getClass() == Boolean.class))
                {
                    theReturn.setSuccessful(theProfileStore.setBroadcastEnabled(((Boolean) aValue).booleanValue()));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(BroadcastAddress.kOid))
            {
                // Ensure that it is a String
                if ((aValue != null) && (aValue.getClass() == String.class))
                {
                    theReturn.setSuccessful(theProfileStore.setBroadcastAddress((String) aValue));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(BroadcastType.kOid))
            {
                // Ensure that it is an Integer
                if ((aValue != null) && (aValue.getClass() == Integer.class))
                {
                    // Only an Integer passes here; a Long, Short or numeric String throws
                    // InvalidValueException.
                    theReturn.setSuccessful(theProfileStore.setBroadcastType(((Integer) aValue).intValue()));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(ShutdownGuideline.kOid))
            {
                // Ensure that it is an Integer
                if ((aValue != null) && (aValue.getClass() == Integer.class))
                {
                    // Setting a shutdown guideline also marks the profile as existing. Because &&
                    // short-circuits, setProfileExists runs only when setShutdownGuideline
                    // returned true, and the result is successful only if both calls succeed.
                    theReturn.setSuccessful(theProfileStore.setShutdownGuideline(((Integer) aValue).intValue())
                        && theProfileStore.setProfileExists(true));
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(ApplyProfile.kOid))
            {
                // Ensure that it is an encoded String
                if ((aValue != null) && (aValue.getClass() == String.class))
                {
                    // Start the ApplyProfile Thread
                    thePicardConfigurator.startApplyProfileThread((String) aValue, false, theReturn);
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(ApplyProfileQuietly.kOid))
            {
                // Ensure that it is an encoded String
                if ((aValue != null) && (aValue.getClass() == String.class))
                {
                    // Start the ApplyProfile Thread
                    thePicardConfigurator.startApplyProfileThread((String) aValue, true, theReturn);
                }
                else
                    throw new InvalidValueException();
            }
            else if (anOID.equals(PagingEnabled.kOid))
            {
                // Ensure that it is a Boolean
                if ((aValue != null) && (aValue.getClass() == Boolean.class))
                {
                    theReturn.setSuccessful(theProfileStore.setPagingEnabled(((Boolean) aValue).booleanValue()));
                }
                else
                    throw new InvalidValueException();
            }
            else
            {
                // Throw an InvalidObjectIdException
                throw new InvalidObjectIdException();
            }
        }
        else
        {
            // Both ApplyProfile requests also end here when stopped, so no configurator thread is
            // started.
            theReturn.setSuccessful(false);
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return theReturn;
    }

    /**
     * This method returns the complete list of named properties of this
     * component.
     *
     *
     * @return a Enumeration of properties supported by this component.
     */
    public Enumeration getSupportedOids()
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Only the two group OIDs are listed, not the individual Config and Control properties
        // that get and set accept.
        Vector theReturn = new Vector();
        theReturn.addElement(Group.kOid);
        // The Control group is fully qualified because the simple name Group already refers to the
        // imported Config group.
        theReturn.addElement(com.meldevo.m11.ds.Consolidator.PowerProfile.Control.Group.kOid);

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        // A new Vector is built on each call, so changes a caller makes to one result never reach
        // another caller.
        return theReturn.elements();
    }
}
