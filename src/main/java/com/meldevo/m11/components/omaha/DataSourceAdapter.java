/*
 * Looks up IDataObject nodes by object id in an ObjectIdTree and forwards get and set calls to
 * them. buildObjectTree fills the tree with six nodes and has to run before lookups can succeed.
 * Each get or set first checks the synchronizer and throws CommunicationException unless it is
 * running. An id with no node throws InvalidObjectIdException, while a CommunicationException
 * raised by the node becomes an error or unsuccessful result. getSupportedOids reports only the
 * single Omaha group id, not the id of each node.
 */
package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.ds.services.omaha.Omaha;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves the Omaha object tree through the data-source interface. Every access is synchronized,
 * and data is served only while the synchronizer reports state 2.
 */
public class DataSourceAdapter implements IDataSource, IDataConsumer, IDataSourceContainer {

    private static final Logger logger = LogManager.getLogger(DataSourceAdapter.class);

    /**
     * The state of this synchronizer gates every get and set. It is supplied by the creator and is
     * only read here.
     */
    private M11ComponentSynchronizer theSynchronizer;
    /**
     * Set and returned through setDataSource and getDataSource. The get and set paths never read
     * it.
     */
    private IDataSource theDataSource;
    /**
     * Maps object ids to IDataObject nodes. It stays empty until buildObjectTree adds them, so
     * findNode returns null for every id before that.
     */
    private ObjectIdTree theSupportedObjects;
    /**
     * Handed to the FlexEventList node, which reads the UPS model, firmware, bitmask and card
     * flags from it on each read.
     */
    private OmahaComponent theOmahaComponent;

    DataSourceAdapter(M11ComponentSynchronizer aSynchronizer, OmahaComponent anOmahaComponent) {
        theSynchronizer = aSynchronizer;
        theDataSource = null;
        theSupportedObjects = new ObjectIdTree();
        theOmahaComponent = anOmahaComponent;
    }

    @Override
    public synchronized GetResult get(ObjectId anObjectId)
            throws InvalidObjectIdException, CommunicationException {

        // Created before the state check, so a caller receives it only in the running state.
        GetResult result = new GetResult();

        // state 2: the component is running
        if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {
            // An unknown id is an error for the caller. A communication failure while reading
            // becomes an error result instead.
            IDataObject data_object = (IDataObject) theSupportedObjects.findNode(anObjectId);
            // A null from findNode means no node is registered for this id, which also covers
            // calls made before buildObjectTree.
            if (data_object == null)
                throw new InvalidObjectIdException();

            try {
                Object result_val = data_object.getValue();
                result.setValue(result_val);
            }
            catch (CommunicationException e) {
                result.setError();
            }
        }
        else
            throw new CommunicationException();

        return (result);
    }

    /**
     * Get types are 0 value, 1 availability, 2 allowed values, 3 formatter. Any other type marks
     * an error and stores a null value.
     */
    @Override
    public synchronized GetResult get(ObjectId anObjectId, int aGetType)
            throws InvalidObjectIdException, CommunicationException {

        GetResult result = new GetResult();

        // Uses the same running-state gate and id lookup as the single-argument get. The only
        // difference is which node accessor is called.
        if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {
            IDataObject data_object = (IDataObject) theSupportedObjects.findNode(anObjectId);
            if (data_object == null)
                throw new InvalidObjectIdException();

            try {
                // Starts as null so the default branch still stores a value, null, after marking
                // the error.
                Object result_val = null;
                // For example, aGetType 1 on the FlexEventGroupList node yields
                // Availability.AVAILABLE, and 2 or 3 yield null because that node offers no
                // allowed values or formatter.
                switch (aGetType) {
                case 0:
                    result_val = data_object.getValue();
                    break;
                case 1:
                    result_val = data_object.getAvailability();
                    break;
                case 2:
                    result_val = data_object.getAllowedValues();
                    break;
                case 3:
                    result_val = data_object.getFormatter();
                    break;
                default:
                    result.setError();
                    break;
                }
                result.setValue(result_val);
            }
            catch (CommunicationException e) {
                result.setError();
            }
        }
        else
            throw new CommunicationException();

        return (result);
    }

    /**
     * Always throws; this component does not support gets with a value argument.
     */
    @Override
    public synchronized GetResult get(ObjectId anObjectId, Object aValue)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        // Thrown for every call, whatever the state or id. Even a registered id gets
        // InvalidObjectIdException here.
        throw new InvalidObjectIdException("This component does not support this method.");
    }

    @Override
    public synchronized SetResult set(ObjectId anObjectId, Object aValue)
            throws InvalidValueException, InvalidObjectIdException, CommunicationException {

        // Passed into the node's setValue, which decides success itself.
        SetResult result = new SetResult();
    
        if (theSynchronizer.getState() == M11ComponentSynchronizer.kRunningState) {
            IDataObject data_object = (IDataObject) theSupportedObjects.findNode(anObjectId);
            if (data_object == null)
                throw new InvalidObjectIdException();
    
            try {
                // The data object fills in the result itself. Only a communication failure is
                // mapped to unsuccessful here.
                data_object.setValue(aValue, result);
            }
            catch (CommunicationException e) {
                // Only CommunicationException is caught. The read-only list nodes mark the result
                // unsuccessful and then throw InvalidValueException, which is not caught here and
                // reaches the caller.
                result.setSuccessful(false);
            }
        }
        else
            throw new CommunicationException();

        return (result);
    }

    /**
     * Not gated by the synchronizer state. Each call builds a new one-element vector.
     */
    @Override
    public synchronized Enumeration<ObjectId> getSupportedOids() {
        Vector<ObjectId> supported_oids = new Vector<ObjectId>();
        supported_oids.addElement(Omaha.getGroup());
        return (supported_oids.elements());
    }

    @Override
    public synchronized void setDataSource(IDataSource aDataSource) {
        theDataSource = aDataSource;
    }

    @Override
    public synchronized IDataSource getDataSource() {
        return (theDataSource);
    }

    /**
     * Must run before any get or set, or every id lookup fails. The group number is passed only to
     * the application-reset node.
     */
    public void buildObjectTree(int aGroupNumber) {
        // ProductVersion and the two reset nodes receive this adapter itself.
        theSupportedObjects.addNode(Omaha.ProductVersion.getObjectId(), new ProductVersion(this));
        // FlexEventList needs the component because it rebuilds its event list from component data
        // on every getValue.
        theSupportedObjects.addNode(
                Omaha.FlexEventList.getObjectId(), new FlexEventList(theOmahaComponent));
        theSupportedObjects.addNode(
                Omaha.FlexEventGroupList.getObjectId(), new FlexEventGroupList());
        theSupportedObjects.addNode(
                Omaha.FlexEventActionList.getObjectId(), new FlexEventActionList());

        theSupportedObjects.addNode(
                Omaha.ResetApplicationToDefaults.getObjectId(),
                new ResetApplicationToDefaults(this, aGroupNumber));

        theSupportedObjects.addNode(
                Omaha.ResetEnvironmentToDefaults.getObjectId(),
                new ResetEnvironmentToDefaults(this));
    }
}
