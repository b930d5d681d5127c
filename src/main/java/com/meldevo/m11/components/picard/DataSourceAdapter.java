package com.meldevo.m11.components.picard;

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
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.services.picard.AgentTimestamp;
import com.meldevo.m11.ds.services.picard.BeginShutdown;
import com.meldevo.m11.ds.services.picard.CancelShutdownNow;
import com.meldevo.m11.ds.services.picard.Group;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.JavaVersion;
import com.meldevo.m11.ds.services.picard.LowBatteryNotify;
import com.meldevo.m11.ds.services.picard.OSShutdownStarting;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.m11.ds.services.picard.ShutdownNowInProgress;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Data source which maps the Picard object Ids to their data objects.
 */
public class DataSourceAdapter implements IDataSource, IDataConsumer, IDataSourceContainer
{
    /**
     * The application device component's application synchronizer.
     */
    private M11ComponentSynchronizer theSynchronizer;

    /**
     * The parent application data source.
     */
    private IDataSource theDataSource;

    /**
     * A tree of currently supported object Ids, mapped to their data objects.
     */
    private ObjectIdTree theSupportedObjects;

    /**
     * The Picard component for this component framework.
     */
    private PicardComponent thePicardComponent;

    /**
     * Our permanent storage.
     */
    private IPermanentStorage thePermanentStorage;

    /**
     * Constructor.
     *
     * @param a_theSynchronizer The synchronizer for the application that is
     * creating this Data Source.
     */
    DataSourceAdapter( M11ComponentSynchronizer a_theSynchronizer,
        PicardComponent a_thePicardComponent, IPermanentStorage a_permanentStorageInterface )
    {
        theSynchronizer = a_theSynchronizer;
        theDataSource = null;
        theSupportedObjects = new ObjectIdTree();
        thePicardComponent = a_thePicardComponent;
        thePermanentStorage = a_permanentStorageInterface;
    }

    /**
     * Implements IDataSource.get().
     *
     * @param a_theObjectId An ObjectId representing the object we want to
     * retrieve.
     *
     * @return a GetResult wrapping the value returned by the data object's
     * getValue().
     *
     * @throws InvalidObjectIdException is thrown if the object ID is not
     * recognized.
     * @throws CommunicationException is thrown if the synchronizer is not in
     * the running state (2).
     */
    public synchronized GetResult get( ObjectId a_theObjectId )
        throws InvalidObjectIdException, CommunicationException
    {
        IDataObject theDataObject;
        GetResult theGetResult = new GetResult();

        // Every request is refused with CommunicationException unless the synchronizer reports
        // state 2, the running state, so callers must be ready for this before and after the
        // component runs.
        if( theSynchronizer.getState() == 2 )
        {
            // The object Id tree is empty until buildObjectTree() runs, so until then every Id is
            // rejected as unknown.
            theDataObject = (IDataObject) theSupportedObjects.findNode
                ( a_theObjectId );
            if( null != theDataObject )
            {
                try
                {
                    theGetResult.setValue( theDataObject.getValue( a_theObjectId) );
                }
                catch( CommunicationException theCommunicationException )
                {
                    theGetResult.setError();
                }
            }
            else
            {
                throw( new InvalidObjectIdException() );
            }
        }
        else
        {
            throw( new CommunicationException() );
        }

        return( theGetResult );
    }

    /**
     * This method supports getting the Availability, Allowed Values, and Data
     * Format descriptions along with the Object Value.
     *
     * @param a_theObjectId An ObjectId representing the object we want to
     * retrieve.
     * @param a_theGetSpecifier 0 for the Object Value, 1 for the Availability,
     * 2 for the Allowed Values, 3 for the Data Format.
     *
     * @return a GetResult wrapping the requested value.
     *
     * @throws InvalidObjectIdException is thrown if the object ID is not
     * recognized.
     * @throws CommunicationException is thrown if the synchronizer is not in
     * the running state (2).
     */
    public synchronized GetResult get( ObjectId a_theObjectId, int a_theGetSpecifier )
        throws InvalidObjectIdException, CommunicationException
    {
        IDataObject theDataObject;
        GetResult theGetResult = new GetResult();

        if( theSynchronizer.getState() == 2 )
        {
            theDataObject = (IDataObject) theSupportedObjects.findNode( a_theObjectId );
            if( null != theDataObject )
            {
                try
                {
                    Object theValue = null;

                    // Specifiers 0 to 3 select value, availability, allowed values or formatter;
                    // any other number marks the result as an error.
                    switch( a_theGetSpecifier )
                    {
                        case 0:
                            theValue = theDataObject.getValue( a_theObjectId );
                            break;

                        case 1:
                            theValue = theDataObject.getAvailability( a_theObjectId );
                            break;

                        case 2:
                            theValue = theDataObject.getAllowedValues( a_theObjectId );
                            break;

                        case 3:
                            theValue = theDataObject.getFormatter( a_theObjectId );
                            break;

                        default:
                            // The null value is still stored after the error flag is set, so the
                            // caller gets an error result that carries no value.
                            theGetResult.setError();
                            break;
                    }
                    // Data objects may return null for allowed values and formatter, as
                    // CommandFileList does, and that null is passed straight into the result.
                    theGetResult.setValue( theValue );
                }
                catch( CommunicationException theCommunicationException )
                {
                    theGetResult.setError();
                }
            }
            else
            {
                throw( new InvalidObjectIdException() );
            }
        }
        else
        {
            throw( new CommunicationException() );
        }

        return( theGetResult );
    }

    /**
     * This method implements the IDataSource.get( ObjectId, Object ) method.
     *
     * @param a_theObjectId An ObjectId representing the object we want to
     * retrieve.
     * @param a_theAuxObject A parameter for the object, supplied with the
     * get() call.
     *
     * @return a GetResult wrapping the value returned by the data object's
     * getValue().
     *
     * @throws InvalidObjectIdException is thrown if the object ID is not
     * recognized.
     * @throws CommunicationException is thrown if the synchronizer is not in
     * the running state (2).
     */
    public synchronized GetResult get( ObjectId a_theObjectId, Object a_theAuxObject )
        throws InvalidObjectIdException, CommunicationException
    {
        IDataObject theDataObject;
        GetResult theGetResult = new GetResult();

        if( theSynchronizer.getState() == 2 )
        {
            theDataObject = (IDataObject) theSupportedObjects.findNode( a_theObjectId );
            if( null != theDataObject )
            {
                try
                {
                    // The auxiliary object goes to the data object as it is; CommandFileList, for
                    // one, ignores it and behaves as a plain get.
                    theGetResult.setValue( theDataObject.getValue( a_theObjectId, a_theAuxObject ) );
                }
                catch( CommunicationException theCommunicationException )
                {
                    theGetResult.setError();
                }
            }
            else
            {
                throw( new InvalidObjectIdException() );
            }
        }
        else
        {
            throw( new CommunicationException() );
        }

        return( theGetResult );
    }

    /**
     * Implements IDataSource.set().
     *
     * This method will throw a CommunicationException if the set() is done
     * while the synchronizer is not in the running state.
     *
     * @param a_theObjectId An ObjectId representing the object we want to
     * set.
     *
     * @return a SetResult if the value is successfully set, with the isSuccessful
     * flag set to true.
     */
    public synchronized SetResult set( ObjectId a_theObjectId, Object a_theValue )
        throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        IDataObject theDataObject;
        SetResult theSetResult = new SetResult();

        if( theSynchronizer.getState() == 2 )
        {
            theDataObject = (IDataObject) theSupportedObjects.findNode( a_theObjectId );
            if( null != theDataObject )
            {
                try
                {
                    // The data object fills in the shared SetResult itself; an
                    // InvalidValueException, such as CommandFileList's read-only refusal, passes
                    // out to the caller unchanged.
                    theDataObject.setValue( a_theObjectId, a_theValue, theSetResult );
                }
                catch( CommunicationException theCommunicationException )
                {
                    // A communication failure during a set is reported as an unsuccessful
                    // SetResult instead of an exception.
                    theSetResult.setSuccessful( false );
                }
            }
            else
            {
                throw( new InvalidObjectIdException() );
            }
        }
        else
        {
            throw( new CommunicationException() );
        }

        return( theSetResult );
    }

    /**
     * This method will return an enumeration of the object Ids which are
     * supported by this Data Source.
     *
     * @return An enumeration of the object Ids which are supported by this
     * Data Source.
     */
    public synchronized Enumeration getSupportedOids()
    {
        // Only these two Ids are advertised, though buildObjectTree() registers many more that
        // get() and set() still accept.
        Vector theObjectIdVector = new Vector();

        theObjectIdVector.addElement( Group.kOid );
        theObjectIdVector.addElement( com.meldevo.m11.ds.Consolidator.DevBuild.kOid );

        return( theObjectIdVector.elements() );
    }

    /**
     * This method will set the parent application Data Source.
     *
     * @param a_theDataSource The parent application Data Source object.
     */
    public synchronized void setDataSource( IDataSource a_theDataSource )
    {
        // Data objects built with this adapter as their container, such as CommandFileList, read
        // the parent data source through getDataSource(), so they fail until this is set.
        theDataSource = a_theDataSource;
    }

    /**
     * This method will return the data source object for the application.
     *
     * @return The data source object for the application.
     */
    public synchronized IDataSource getDataSource()
    {
        return( theDataSource );
    }

    /**
     * This method will construct the object Id tree to support this friendly
     * data consumer.
     */
    public void buildObjectTree()
    {
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.FlexEventList.kOid, new FlexEventList( thePicardComponent ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.ResetApplicationToDefaults.kOid, new ResetApplicationToDefaults( this ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.ProductVersion.kOid, new ProductVersion( thePermanentStorage, thePicardComponent.getComponentID() ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.CommandFileList.kOid, new CommandFileList( this ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.DataLogDisplayList.kOid, new DataLogDisplayList( thePicardComponent ) );
        theSupportedObjects.addNode( InverterShutoffType.kOid, new ShutdownType( thePicardComponent ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.OSDescription.kOid, new OSDescription( thePermanentStorage, thePicardComponent.getComponentID() ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.OSName.kOid, new OSName( thePermanentStorage, thePicardComponent.getComponentID() ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.OSVersion.kOid, new OSVersion( thePermanentStorage, thePicardComponent.getComponentID() ) );
        theSupportedObjects.addNode( AgentTimestamp.kOid, new CurrentTimestamp( this ) );

        // One shutdown handler instance serves all the shutdown-related Ids below, so their state
        // is shared among them.
        ShutdownHandler theShutdownHandler = new ShutdownHandler( thePicardComponent, this);
        // The handler is named like a thread, so this name is the one it carries while running.
        theShutdownHandler.setName( "Shutdownhandler Thread" );
        theSupportedObjects.addNode( ShutdownNow.kOid, theShutdownHandler );
        theSupportedObjects.addNode( ShutdownNowInProgress.kOid, theShutdownHandler );
        theSupportedObjects.addNode( OSShutdownStarting.kOid, theShutdownHandler );
        theSupportedObjects.addNode( CancelShutdownNow.kOid, theShutdownHandler );
        theSupportedObjects.addNode( BeginShutdown.kOid, theShutdownHandler );
        theSupportedObjects.addNode( LowBatteryNotify.kOid, theShutdownHandler );
        theSupportedObjects.addNode( UPSFeatureMask.kOid, new DetermineFeatureData( this ) );

        theSupportedObjects.addNode( com.meldevo.m11.ds.services.picard.DisplayLanguage.kOid, new DisplayLanguage( this ) );
        theSupportedObjects.addNode( com.meldevo.m11.ds.Consolidator.DevBuild.kOid, new DevBuild( this ) );
        theSupportedObjects.addNode( JavaVersion.kOid, new JREVersion() );
    }
}
