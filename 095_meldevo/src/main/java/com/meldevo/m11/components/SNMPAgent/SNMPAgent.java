package com.meldevo.m11.components.SNMPAgent;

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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.Snmp.Group;
import com.meldevo.m11.ds.services.Snmp.MinimumReportSeverity;
import com.meldevo.m11.ds.services.Snmp.SnmpEnabled;
import com.meldevo.m11.ds.services.Snmp.SnmpTrapsEnabled;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implement the SNMP Agent Component.
 * 
 */
public class SNMPAgent implements IM11Component, IComponent, IDataSource
{
    /**
     * Human readable component name.
     */
    private static final String kComponentName = "SNMPAgent";

    /**
     * Component ID.
     */
    public static final ComponentID kComponentID = new ComponentID(kComponentName);

    /**
     * Component version.
     */
    private static final String kComponentVersion = "1.0.0";

    /**
     * Permanent Storage Entry string names
     */
    private static final String kSnmpEnabledEntry = "SnmpEnabled";

    /**
     * Key under which the traps-enabled flag is stored in permanent storage; set() writes it and
     * init() reads it.
     */
    private static final String kSnmpTrapsEnabledEntry = "SnmpTrapsEnabled";

    /**
     * Key for the minimum trap severity. set() keeps the stored value in the range 0 to 4.
     */
    private static final String kMinimumReportedTrapSeverityEntry = "MinimumReportedTrapSeverity";

    /**
     * <code>theSnmpEnabled</code> Carries the status of the SNMP Service
     */
    private boolean theSnmpEnabled = true;

    /**
     * <code>theSnmpTrapsEnabled</code> Carries the status of the SNMP Traps
     * generation.
     */
    private boolean theSnmpTrapsEnabled = true;

    /**
     * <code>theMinimumReportedTrapSeverity</code> Minimum severity for Traps.
     */
    private int theMinimumReportedTrapSeverity = 0;

    /**
     * Permanent Storage reference.
     */
    private IPermanentStorage thePermanentStorage;

    /**
     * Connnection Manager reference.
     */
    private SNMPConnectionManager theConnectionManager;

    /**
     * Request Translator reference.
     */
    private RequestTranslator theRequestTranslator;

    /**
     * Trap Generator reference.
     */
    private TrapGenerator theTrapGenerator;

    /**
     * Quit flag
     */
    private boolean theQuitFlag;

    /**
     * Gets an Instance of the SubComponentObject
     * M11 Specific Method.
     * 
     * @param anInstanceId The Object ID of the object instance that is being
     *            requested.
     * @return runtime reference to the object instance.
     * @exception InvalidObjectIdException throws is OID point to an unknown
     *                object instance
     */
    public Object getInstanceOf(final ObjectId anInstanceId)
    throws InvalidObjectIdException
    {
        Object anInstance = null;

        if (anInstanceId == null)
        {
            throw new InvalidObjectIdException();
        }

        if (anInstanceId.equals(M11Component.kOid))
        {
            anInstance = this;
        }
        else if (anInstanceId.equals(Component.kOid))
        {
            anInstance = this;
        }

        else
        {
            DEBUG.Log(kComponentName, "Invalid Instance", new ParameterDebugModel(anInstanceId));
            throw new InvalidObjectIdException();
        }

        return (anInstance);
    }

    /**
     * Initialize the component.
     * 
     * @param aPermanentStorage provide access to permanent storage
     * @exception ComponentFailureException throws is operation failed
     */
    public void init(final IPermanentStorage aPermanentStorage)
    throws ComponentFailureException
    {
        thePermanentStorage = aPermanentStorage;
        theConnectionManager = new SNMPConnectionManager();
        theRequestTranslator = new RequestTranslator();
        theTrapGenerator = new TrapGenerator();

        theConnectionManager.setRequestTranslator(theRequestTranslator);
        theConnectionManager.setTrapGenerator(theTrapGenerator);

        try
        {
            // A missing entry, a failed read or a value of the wrong type lands in the catch
            // block, so every setting falls back to its field default and init never fails.
            theSnmpEnabled = ((Boolean) thePermanentStorage.readData(getComponentID(),
                    kSnmpEnabledEntry)).booleanValue();
        }
        catch (Exception e)
        {
            theSnmpEnabled = true;
        }

        try
        {
            theSnmpTrapsEnabled = ((Boolean) thePermanentStorage.readData(getComponentID(),
                    kSnmpTrapsEnabledEntry)).booleanValue();
        }
        catch (Exception e)
        {
            theSnmpTrapsEnabled = true;
        }

        try
        {
            // The stored value is not range-checked here, so a value outside 0..4 written by other
            // code is used as it is.
            theMinimumReportedTrapSeverity = ((Integer) thePermanentStorage.readData(getComponentID(),
                    kMinimumReportedTrapSeverityEntry)).intValue();
        }
        catch (Exception e)
        {
            theMinimumReportedTrapSeverity = 0;
        }
    }

    /**
     * Start the component.
     * 
     * @exception ComponentFailureException throws is operation failed
     */
    public void start() throws ComponentFailureException
    {
        // Traps only run while the service runs. With SNMP disabled, neither the connection
        // manager nor the trap generator is started, whatever the traps flag holds.
        if (theSnmpEnabled)
        {
            theConnectionManager.start();
            if (theSnmpTrapsEnabled)
            {
                // The severity threshold is pushed into the generator before it is enabled, so no
                // event is filtered with a stale threshold.
                theTrapGenerator.setMinimumReportSeverity(theMinimumReportedTrapSeverity);
                theTrapGenerator.start();
            }
        }
    }

    /**
     * Start the component.
     * 
     * @param aTempStorage temporary storage
     * @exception ComponentFailureException throws is operation failed
     */
    public void start(final ITemporaryStorage aTempStorage)
    throws ComponentFailureException
    {
        start();
    }

    /**
     * Stop the component.
     */
    public void stop()
    {
        // Stopping happens only once. After the first stop() this method does nothing, and start()
        // does not clear the flag.
        if (!theQuitFlag)
        {
            theQuitFlag = true;

            // The trap generator is disabled before its sessions are closed, so update() does not
            // send on a session that is closing.
            theTrapGenerator.stop();
            theConnectionManager.stop();
        }
    }

    /**
     * Stop the component.
     * 
     * @param aTempStorage temporary storage
     */
    public void stop(final ITemporaryStorage aTempStorage)
    {
        stop();
    }

    /**
     * Suspend the component.
     */
    public void suspend()
    {
    }

    /**
     * Resume the component.
     */
    public void resume()
    {
    }

    /**
     * Get component interface.
     * 
     * @param anInterfaceID interface identifier
     * @return reference to the interface
     * @exception InvalidObjectIdException throws is OID point to an unknown
     *                interface
     */
    public Object getInterface(final ObjectId anInterfaceID)
    throws InvalidObjectIdException
    {
        Object anInterface = null;

        if (anInterfaceID == null)
        {
            throw new InvalidObjectIdException();
        }

        if (anInterfaceID.equals(M11Component.kOid))
        {
            anInterface = this;
        }
        else if (anInterfaceID.equals(Component.kOid))
        {
            anInterface = this;
        }
        else if (anInterfaceID.equals(DataConsumer.kOid))
        {
            // DataConsumer and EventConsumer requests return the helper objects built in init().
            // Before init() they return null.
            anInterface = theRequestTranslator;
        }
        else if (anInterfaceID.equals(DataSource.kOid))
        {
            anInterface = this;
        }
        else if (anInterfaceID.equals(EventConsumer.kOid))
        {
            anInterface = theTrapGenerator;
        }
        else
        {
            DEBUG.Log(kComponentName, "getInterface: bad interfac ID (anInterfaceID)",
                    new ParameterDebugModel(anInterfaceID));
            throw new InvalidObjectIdException("Interface Not Supported");
        }

        return anInterface;
    }

    /**
     * Get component name.
     * 
     * @return component name
     */
    public String getComponentName()
    {
        return (kComponentName);
    }

    /**
     * Get component identifier.
     * 
     * @return component identifier
     */
    public ComponentID getComponentID()
    {
        return (kComponentID);
    }

    /**
     * Get component version.
     * 
     * @return component version
     */
    public String getComponentVersion()
    {
        return (kComponentVersion);
    }

    /**
     * Get an object from the data source.
     * 
     * @param anId object identifier of the object to retrieve
     * @return object value
     */
    public GetResult get(final ObjectId anId)
    throws InvalidObjectIdException, CommunicationException
    {
        GetResult aResult = new GetResult();

        if (anId == null)
        {
            throw new InvalidObjectIdException();
        }

        if (anId.equals(SnmpEnabled.kOid))
        {
            aResult.setValue(new Boolean(theSnmpEnabled));
        }
        else if (anId.equals(SnmpTrapsEnabled.kOid))
        {
            aResult.setValue(new Boolean(theSnmpTrapsEnabled));
        }
        else if (anId.equals(MinimumReportSeverity.kOid))
        {
            aResult.setValue(new Integer(theMinimumReportedTrapSeverity));
        }
        else
        {
            throw new InvalidObjectIdException();
        }

        return aResult;
    }

    /**
     * The parameter is ignored; this lookup is the same as get(anId).
     */
    public GetResult get(final ObjectId anId, final Object aParameter)
    throws InvalidObjectIdException, CommunicationException
    {
        return get(anId);
    }

    /**
     * Gets the value of an object in the data source according to an age
     * criteria: 0 returns the current value, 1 returns the availability,
     * 2 and 3 return an error result.
     * 
     * @param anId object identifier of the object to retrieve
     * @param aRequiredAge age criteria
     * @return object value
     */
    public GetResult get(final ObjectId anId, final int aRequiredAge)
    throws InvalidObjectIdException, CommunicationException
    {
        GetResult aResult = new GetResult();

        switch (aRequiredAge)
        {
        case 0:

            // Age 0 can still throw InvalidObjectIdException for an unknown OID. Ages 1 to 3 never
            // check the OID.
            aResult = get(anId);
            break;

        case 1:

            aResult.setValue(new Availability(true));
            break;

        case 2:

            aResult = new GetResult();
            aResult.setError();
            break;

        case 3:

            aResult = new GetResult();
            aResult.setError();
            break;

        default:

            // An age other than 0 to 3 is reported as an invalid object id, not as an invalid
            // value.
            throw new InvalidObjectIdException();
        }

        return (aResult);
    }

    /**
     * Set an object value in the data source.
     * 
     * @param anId object identifier of the object to retrieve
     * @param aValue new value for the object
     * @return set result
     * @exception InvalidValueException thrown if invalid value is provided
     */
    public SetResult set(final ObjectId anId, final Object aValue)
    throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        SetResult aResult = new SetResult();

        // A null id throws NullPointerException here, because this method has no null check like
        // get().
        if (anId.equals(SnmpEnabled.kOid))
        {
            if (aValue instanceof Boolean)
            {
                boolean enable = ((Boolean) aValue).booleanValue();

                // note that you cannot re-initialize the underlying SNMP
                // service,
                // so if you disable and then re-enable, we have to start the
                // TrapGenerator (if appropriate) and Server with the components
                // current
                // configuration and presumably updated permanent storage entry.
                if (enable && (enable != theSnmpEnabled))
                {
                    try
                    {
                        // Storage is written before the field changes. If the write throws, the
                        // field and the running services stay as they were and the result is
                        // unsuccessful.
                        thePermanentStorage.writeData(getComponentID(), kSnmpEnabledEntry, Boolean.TRUE);
                        theSnmpEnabled = true;

                        // The traps flag is checked again at this point, so traps restart only if
                        // they were enabled while the service was off.
                        theConnectionManager.start();
                        if (theSnmpTrapsEnabled)
                        {
                            theTrapGenerator.setMinimumReportSeverity(theMinimumReportedTrapSeverity);
                            theTrapGenerator.start();
                        }
                        aResult.setSuccessful(true);
                    }
                    catch (Exception e)
                    {
                        aResult.setSuccessful(false);
                    }
                }
                else if (enable != theSnmpEnabled)
                {
                    try
                    {
                        thePermanentStorage.writeData(getComponentID(), kSnmpEnabledEntry, Boolean.FALSE);
                        theSnmpEnabled = false;

                        // Both the generator and the connection manager stop, even though stop()
                        // above only runs once through the quit flag.
                        theTrapGenerator.stop();
                        theConnectionManager.stop();
                        aResult.setSuccessful(true);
                    }
                    catch (Exception e)
                    {
                        aResult.setSuccessful(false);
                    }
                }
            }
            else
            {
                throw new InvalidValueException();
            }
        }
        else if (anId.equals(SnmpTrapsEnabled.kOid))
        {
            if (aValue instanceof Boolean)
            {
                boolean enable = ((Boolean) aValue).booleanValue();

                if (enable && (enable != theSnmpTrapsEnabled))
                {
                    try
                    {
                        thePermanentStorage.writeData(getComponentID(), kSnmpTrapsEnabledEntry, Boolean.TRUE);
                        theSnmpTrapsEnabled = true;
                        // Traps are enabled now only if the service itself is running. Otherwise
                        // the flag is just saved, and enabling SNMP later starts the generator.
                        if (theSnmpEnabled)
                        {
                            theTrapGenerator.setMinimumReportSeverity(theMinimumReportedTrapSeverity);
                            theTrapGenerator.start();
                        }
                        aResult.setSuccessful(true);
                    }
                    catch (Exception e)
                    {
                        aResult.setSuccessful(false);
                    }
                }
                else if (enable != theSnmpTrapsEnabled)
                {
                    try
                    {
                        thePermanentStorage.writeData(getComponentID(), kSnmpTrapsEnabledEntry, Boolean.FALSE);
                        theSnmpTrapsEnabled = false;

                        theTrapGenerator.stop();
                        aResult.setSuccessful(true);
                    }
                    catch (Exception e)
                    {
                        aResult.setSuccessful(false);
                    }
                }
            }
            else
            {
                throw new InvalidValueException();
            }

        }
        else if (anId.equals(MinimumReportSeverity.kOid))
        {
            if (aValue instanceof Integer)
            {
                int f = ((Integer) aValue).intValue();

                // Accepted severities are 0 to 4 inclusive. For example, 5 and -1 throw before
                // anything is stored.
                if ((f < 0) || (f > 4))
                {
                    throw new InvalidValueException();
                }

                try
                {
                    thePermanentStorage.writeData(getComponentID(), kMinimumReportedTrapSeverityEntry,
                            new Integer(f));
                    theMinimumReportedTrapSeverity = f;
                    // The new threshold takes effect at once, even while traps are disabled.
                    theTrapGenerator.setMinimumReportSeverity(theMinimumReportedTrapSeverity);
                    aResult.setSuccessful(true);
                }
                catch (Exception e)
                {
                    aResult.setSuccessful(false);
                }
            }
            else
            {
                throw new InvalidValueException();
            }

        }
        else
        {
            throw new InvalidObjectIdException();
        }

        return aResult;
    }

    public Enumeration getSupportedOids()
    {
        Vector supportedOids = new Vector();

        // Only the group OID is listed, not the three leaf OIDs that get() and set() handle.
        supportedOids.addElement(Group.kOid);

        return supportedOids.elements();
    }

}
