/*
 * Routes data requests for a fixed set of object IDs to per-OID data objects held in an
 * ObjectIdTree that buildObjectTree fills during construction. get and set first check the
 * synchronizer shared with AliComponent: any state but 2 throws CommunicationException, an OID
 * without a node throws InvalidObjectIdException, and a CommunicationException raised by the data
 * object is folded into the returned result. The adapter passes itself to most data objects as
 * their IDataSourceContainer, so they reach whatever setDataSource stores later. get, set and the
 * data source accessors are synchronized on the adapter, so they run one at a time.
 */
package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.ObjectIdTree;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.Consolidator.GUID;
import com.meldevo.m11.ds.Consolidator.SystemSecurity;

import java.util.Enumeration;
import java.util.Vector;

public class DataSourceAdapter implements IDataSource, IDataConsumer, IDataSourceContainer
{
    /**Enumerated state of the component*/
    private M11ComponentSynchronizer theSynchronizer;

    /**DataSource each objectId belongs to*/
    private IDataSource theDataSource;

    /**ObjectId to DataObject tree for each objectId*/
    private ObjectIdTree theSupportedObjects;
    /**
     * Passed to the data objects that take a ComponentID, so they key their stored values by the
     * owning component.
     */
    private ComponentID theAliComponent;
    private IPermanentStorage thePermanentStorage;


    /**
     * constructor
     * @param theSynchronizer reference to M11ComponentSynchronizer
     * @param theAliComponent reference for componentId
     * @param thePermanentStorage reference for this component's permanent storage
     */
    DataSourceAdapter( M11ComponentSynchronizer theSynchronizer, ComponentID theAliComponent,
                IPermanentStorage thePermanentStorage )
    {
        // The synchronizer is not created here; it is the instance made in AliComponent.init,
        // whose state start and stop change.
        this.theSynchronizer = theSynchronizer;
        // Stays null until setDataSource is called, so data objects that read it through
        // getDataSource get null before then.
        theDataSource = null;
        theSupportedObjects = new ObjectIdTree();
        this.theAliComponent = theAliComponent;
        this.thePermanentStorage = thePermanentStorage;

        // The tree is filled before the constructor returns, and the data object constructors run
        // now too; for example, FeatureLevel reads its stored level from permanent storage at this
        // point.
        buildObjectTree();
    }

    /*
     * @see com.meldevo.m11.arch.datasource.IDataConsumer#get(ObjectId)
     */
    public synchronized GetResult get( ObjectId anOid ) throws InvalidObjectIdException, CommunicationException
    {
        GetResult  theReturnResult =  new GetResult();

        //if it's not running (state 2), there is a communication error
        if ( theSynchronizer.getState() == 2 )
        {
            // findNode returns the data object registered for the OID; the cast to IDataObject
            // holds for every node that buildObjectTree adds.
            IDataObject theObject = (IDataObject) theSupportedObjects.findNode( anOid );
            if ( null != theObject )
            {
                try
                {
                    theReturnResult.setValue( theObject.getValue( anOid ) );
                }
                catch ( CommunicationException e )
                {
                    // A CommunicationException from the data object marks the result as an error
                    // instead of propagating, whereas the adapter's own not-running case throws.
                    theReturnResult.setError();
                }
            }
            else
            {
                //throw an exception if the OID is invalid
                throw new InvalidObjectIdException();
            }
        }
        else
        {
            //throw an exception if the component is not running
            throw new CommunicationException();
        }

        return theReturnResult;
    }

    /*
     * @see com.meldevo.m11.arch.datasource.IDataConsumer#get(ObjectId, int)
     */
    public synchronized GetResult get( ObjectId anOid, int aValueType )
                throws InvalidObjectIdException, CommunicationException
    {
        GetResult  theReturnResult =  new GetResult();

        //if it's not running (state 2), there is a communication error
        if ( theSynchronizer.getState() == 2 )
        {
            IDataObject theObject = (IDataObject) theSupportedObjects.findNode( anOid );
            if ( null != theObject )
            {
                try
                {
                    // 0 = value, 1 = availability, 2 = allowed values, 3 = formatter
                    switch( aValueType )
                    {
                        case 0:
                            theReturnResult.setValue( theObject.getValue( anOid ) );
                            break;
                        case 1:
                            theReturnResult.setValue( theObject.getAvailability( anOid ) );
                            break;
                        case 2:
                            theReturnResult.setValue( theObject.getAllowedValues( anOid ) );
                            break;
                        case 3:
                            theReturnResult.setValue( theObject.getFormatter( anOid ) );
                            break;
                        // Any other type, such as 4 or -1, gives an error result with a null value
                        // rather than an exception.
                        default:
                            theReturnResult.setError();
                            theReturnResult.setValue( null );
                    }
                }
                catch ( CommunicationException e )
                {
                    theReturnResult.setError();
                }
            }
            else
            {
                //throw an exception if the OID is invalid
                throw new InvalidObjectIdException();
            }
        }
        else
        {
            //throw an exception if the component is not running
            throw new CommunicationException();
        }

        return theReturnResult;
    }

    /*
     * @see com.meldevo.m11.arch.datasource.IDataConsumer#get(ObjectId, Object)
     */
    public synchronized GetResult get( ObjectId anOid, Object aTransactionData )
                        throws InvalidObjectIdException, CommunicationException
    {
        GetResult  theReturnResult =  new GetResult();
        // This overload neither checks the running state nor looks up the OID; it returns an error
        // result whatever the OID and transaction data are.
        theReturnResult.setError();
        return theReturnResult;
    }

    /*
     * @see com.meldevo.m11.arch.datasource.IDataConsumer#set(ObjectId, Object)
     */
    public synchronized SetResult set( ObjectId anOid, Object aValue )
            throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        SetResult theReturnResult =  new SetResult();
        //If the component is not running (state 2), then a CommunicationException will be thrown.
        if ( theSynchronizer.getState() == 2 )
        {
            IDataObject theObject = (IDataObject) theSupportedObjects.findNode( anOid );
            if ( null != theObject )
            {
                try
                {
                    // The data object fills in the SetResult itself. An InvalidValueException it
                    // throws, as read-only objects such as DevBuild do, is not caught here and
                    // reaches the caller.
                    theObject.setValue( anOid, aValue, theReturnResult );
                }
                catch ( CommunicationException e )
                {
                    // Only a communication failure is turned into an unsuccessful result; the
                    // SetResult is still returned to the caller.
                    theReturnResult.setSuccessful( false );
                }
            }
            //If the OID is invalid, then a InvalidObjectIdException will be thrown.
            else
            {
                throw new InvalidObjectIdException();
            }
        }
        else
        {
            throw new CommunicationException();
        }
        return theReturnResult;
    }

    /*
     * @see com.meldevo.m11.arch.datasource.IDataConsumer#getSupportedOids()
     */
    public synchronized Enumeration getSupportedOids()
    {
        //make sure entry exist in DataSource for each OID!
        Vector theSupportedVector = new Vector();
        // These twelve OIDs match the nodes added in buildObjectTree; an OID listed here without a
        // node would make get and set throw InvalidObjectIdException.
        theSupportedVector.addElement( com.meldevo.m11.ds.Consolidator.ProductVersion.kOid );
        theSupportedVector.addElement( com.meldevo.m11.ds.Consolidator.OSDescription.kOid );
        theSupportedVector.addElement( com.meldevo.m11.ds.Consolidator.OSVersion.kOid );
        theSupportedVector.addElement( SystemSecurity.kOid );
        theSupportedVector.addElement( com.meldevo.m11.ds.Consolidator.DevBuild.kOid );
        theSupportedVector.addElement( com.meldevo.m11.ds.services.picard.OSName.kOid );
        // Two separate OSVersion OIDs are listed, one from Consolidator and one from picard, and
        // each has its own OSVersion data object in the tree.
        theSupportedVector.addElement( com.meldevo.m11.ds.services.picard.OSVersion.kOid );
        theSupportedVector.addElement( com.meldevo.m11.ds.services.picard.DisplayLanguage.kOid );
        theSupportedVector.addElement( com.meldevo.m11.ds.services.picard.NodeLevel.kOid );
        theSupportedVector.addElement( com.meldevo.m11.ds.services.picard.FeatureLevel.kOid );
        theSupportedVector.addElement( com.meldevo.m11.ds.services.picard.ResetApplicationToDefaults.kOid );
        theSupportedVector.addElement( GUID.kOid );
        return  theSupportedVector.elements();
    }

    /*
     * @see com.meldevo.m11.arch.datasource.IDataSource#setDataSource(IDataSource)
     */
    public synchronized void setDataSource( IDataSource aDataSource )
    {
        // Synchronized on the same monitor as get and set, so the data source is never swapped
        // while a request is running.
        theDataSource = aDataSource;
    }

    /*
     * @see com.meldevo.m11.components.Ali.IDataSourceContainer#getDataSource()
     */
    public synchronized IDataSource getDataSource()
    {
        return theDataSource;
    }

    /**
     * fills out the data ObjectTree found in this adapter
     */
    public void buildObjectTree()
    {
        // Depending on their constructors, data objects receive either the permanent storage with
        // the component ID, this adapter as their container, or the adapter together with the
        // storage.
        theSupportedObjects.addNode( com.meldevo.m11.ds.Consolidator.ProductVersion.kOid, 
                    new ProductVersion( thePermanentStorage, theAliComponent ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.Consolidator.OSDescription.kOid, 
                    new OSDescription( thePermanentStorage, theAliComponent ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.Consolidator.OSVersion.kOid, 
                    new OSVersion( this ) );
        theSupportedObjects.addNode( SystemSecurity.kOid,
                    new SecurityManager( this ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.Consolidator.DevBuild.kOid,
                    new DevBuild( this ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.OSName.kOid,
                    new OSName( this ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.OSVersion.kOid,
                    new OSVersion( this ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.DisplayLanguage.kOid,
                    new DisplayLanguage( this ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.NodeLevel.kOid,
                    new NodeLevel( this, thePermanentStorage ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.FeatureLevel.kOid,
                    new FeatureLevel( this, thePermanentStorage ) );
        // This node receives the reset request that AliComponent's background thread sends when
        // the defaults flag is missing or false.
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.ResetApplicationToDefaults.kOid,
                    new ResetApplicationToDefaults( this ) );
        // The GUID OID is served by ServerUniqueID, which gets the storage and the component ID
        // rather than the adapter.
        theSupportedObjects.addNode( GUID.kOid,
                    new ServerUniqueID( thePermanentStorage, theAliComponent ) );
    
    }

}
