package com.meldevo.m11.arch.datasource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.RegistrationException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Routes get and set calls to the registered source whose OID is the closest match, after running
 * every matching validator on a set.
 */
public class DataBus implements IDataBus, IDataSource
{
    public
    DataBus()
    {
    }

    /** NON-JAVADOC -- COMMENT STYLE
     * Returns an enumeration of all IDataValidators that registered for
     * the ObjectId anObjectId via registerDataValidator(IDataValidator).
     * private <p>This operation locates all data validator objects associated
     * with the objectId anObjectId. A successful query will return an
     * enumeration of all valid validators, or an enumeration with zero items in
     * it if no matches are found.
     *
     * @param anObjectId The objectId for which the data validators are
     *                   retrieved.
     * @return EnumerationForm.iterator
     */
    private Enumeration
    findDataValidators(ObjectId anObjectId)
    {
        // All validators whose registered OIDs match are returned, not just the closest one.
        return theDataValidators.findAllMatches(anObjectId);
    }

    /** NON-JAVADOC -- COMMENT STYLE
     * Returns the IDataSource object for the ObjectID anObjectId.
     * private <p>This operation returns the most specific data source for the
     * objectId given by anObjectId. A successful query will return the selected
     * datasource for the given objectId. In the event that no datasource
     * matches, the method will return a null.
     *
     * @param anObjectId The objectId for which the data source is retrieved.
     * @return IDataSource
     */
    private IDataSource
    findSpecificDatasource(ObjectId anObjectId)
    {
        IDataSource theDatasource;

        // Closest match means the most specific registered OID that covers anObjectId; null if
        // none does.
        theDatasource =
            (IDataSource)theDataSources.findClosestMatch(anObjectId);

        return theDatasource;
    }

    /**
     * Gets the value associated with the given object ID.
     *
     * @param anObjectId ObjectId
     * @return GetResult
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     */
    public GetResult get(ObjectId anObjectId)
    throws InvalidObjectIdException, CommunicationException
    {
        GetResult theResult = null;
        IDataSource theDataSource;

        //Check if the anObjectId is equal to a specific data source provider.
        theDataSource = findSpecificDatasource(anObjectId);

        //If direct match has been found.
        if(theDataSource != null)
        {
            theResult = theDataSource.get(anObjectId);
        }
        else
        {
         // Raised when no registered source covers the OID, instead of returning null.
         throw new InvalidObjectIdException(2);
        }

        return theResult;
    }

    /*
     * Gets the information of the given type (see DataSourceGetType)
     * associated with the given object ID.
     */
    public GetResult get(ObjectId anObjectId, int getType)
    throws InvalidObjectIdException, CommunicationException
    {
        GetResult theResult = null;
        IDataSource theDataSource;
        theDataSource = findSpecificDatasource(anObjectId);
        
        if (theDataSource != null)
        {
            theResult = theDataSource.get(anObjectId, getType);
        }
        else
        {
            throw new InvalidObjectIdException(2);
        }

        return theResult;

    }

    /**
     * Gets the value associated with the given object ID and the specified type.
     *
     * @param anObjectId ObjectId
     * @param validValue Object -- given to ensure that it is a valid value for the parameter
     *
     * @return GetResult
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     */
    public GetResult get(ObjectId anObjectId, Object validValue)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        GetResult theResult = null;
        IDataSource theDataSource;
        theDataSource = findSpecificDatasource(anObjectId);
        if (theDataSource != null)
        {
            theResult = theDataSource.get(anObjectId, validValue);
        }
        else
        {
            throw new InvalidObjectIdException(2);
        }

        return theResult;
    }

    /**
     * Returns an enumeration containing all the OIDs supported by this data source.
     *
     * @return EnumerationForm.iterator
     */
    public Enumeration
    getSupportedOids()
    {
        Enumeration itr;

        // theDataSources is set at construction and never cleared, so the empty branch is not
        // reached in practice.
        if(theDataSources != null)
        {
            itr = theSupportedOids.elements();
        }
        else
        {
            //In the event that there is no data source tree, return empty.
            itr = (new Vector(0,0)).elements();
        }

        return itr;
    }

    /**
     * A null source is silently ignored. Each OID is added to the tree and to the list, so
     * registering a source twice adds its OIDs to the list twice.
     */
    public void
    registerDataSource(IDataSource aDataSource)
    throws RegistrationException
    {
        //If the object input is valid.
        if (aDataSource != null)
        {
            Enumeration theSourceOids;
            theSourceOids = aDataSource.getSupportedOids();

            //While more supported OIDs available.
            while (theSourceOids.hasMoreElements())
            {
                ObjectId theOid = (ObjectId)theSourceOids.nextElement();
                // A later registration for the same OID goes through ObjectIdTree.addNode; which
                // source then wins depends on that method.
                theDataSources.addNode(theOid, aDataSource);
                theSupportedOids.addElement(theOid);
            }
        }

        return;
    }

    /**
     * @see com.meldevo.m11.arch.datasource.IDataBus#registerDataValidator(IDataValidator)
     */
    public void
    registerDataValidator(IDataValidator aValidator)
    throws RegistrationException
    {
        //If the object input is valid
        if (aValidator != null)
        {
            Enumeration theValidatedOids;
            theValidatedOids = aValidator.getValidatedOids();

            //While there are more validated OIDs available.
            while (theValidatedOids.hasMoreElements())
            {
                ObjectId theOid = (ObjectId)theValidatedOids.nextElement();
                theDataValidators.addNode(theOid, aValidator);
                this.theValidatedOids.addElement(theOid);
            }
        }

        return;
    }

    /**
     * Sets the value associated with the given object ID.
     *
     * @param anObjectId ObjectId
     * @param aValue Object
     * @return SetResult
     * @exception InvalidValueException
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     */
    public SetResult set(ObjectId anObjectId, Object aValue)
    throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        SetResult theResult = null;
        boolean isValid = true;
        //Determine if the new object is valid
        Enumeration theValidators = findDataValidators(anObjectId);

        // Stops at the first validator that rejects the value; the remaining validators are not
        // consulted.
        while(isValid == true && theValidators.hasMoreElements())
        {
            IDataValidator theIDataValidator = (IDataValidator)theValidators.nextElement();

            if(theIDataValidator.validate(anObjectId, aValue) == false)
            {
                isValid = false;
            }
        }
        // The source is looked up only after validation, so an invalid value on an unknown OID
        // reports InvalidValueException.
        if(isValid == true)
        {
            //Set invoked on the IDataSource object associated with the new value
            IDataSource theDataSource;
            theDataSource = findSpecificDatasource(anObjectId);

            if(theDataSource != null)
            {
                theResult = theDataSource.set(anObjectId, aValue);
            }
            else
            {
                throw new InvalidObjectIdException(2);
            }
        }
        else
        {
            // Thrown when any matching validator rejects the value.
            throw new InvalidValueException();
        }

        return theResult;
    }

    /**
     * Deletes the tree node for each OID, whichever source currently owns it, and removes one list
     * entry per OID.
     */
    public void
    unRegisterDataSource(IDataSource aDataSource)
    throws RegistrationException
    {
        //If the input object is valid.
        if(aDataSource != null)
        {
            Enumeration theSourceOids;
            theSourceOids = aDataSource.getSupportedOids();

            //While there are more supported OIDs available
            while (theSourceOids.hasMoreElements())
            {
                ObjectId theOid = (ObjectId)theSourceOids.nextElement();
                theDataSources.deleteNode(theOid);
                theSupportedOids.removeElement(theOid);
            }
        }

        return;
    }

    /**
     * @see com.meldevo.m11.arch.datasource.IDataBus#unRegisterDataValidator(IDataValidator)
     */
    public void
    unRegisterDataValidator(IDataValidator aValidator)
    throws RegistrationException
    {
        //If the input object is valid.
        if(aValidator != null)
        {
            Enumeration theSourceOids;
            theSourceOids = aValidator.getValidatedOids();

            //While there are more validated OIDs available.
            while (theSourceOids.hasMoreElements())
            {
                ObjectId theOid = (ObjectId)theSourceOids.nextElement();
                // Deleting a node by OID also removes any other validator registered at that same
                // OID.
                theDataValidators.deleteNode(theOid);
                theValidatedOids.removeElement(theOid);
            }
        }

        return;
    }

    /*Association*/
    /**
     * @link aggregation
     */
    private ObjectIdTree theDataValidators = new ObjectIdTree();
    private Vector theValidatedOids = new Vector();
    /* Association */
    /**
     * @link aggregation
     */
    private ObjectIdTree theDataSources = new ObjectIdTree();
    private Vector theSupportedOids = new Vector();
};
