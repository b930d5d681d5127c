package com.meldevo.m11.components.picard;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.picard.BeginShutdown;
import com.meldevo.m11.ds.services.picard.CancelShutdownNow;
import com.meldevo.m11.ds.services.picard.LowBatteryNotify;
import com.meldevo.m11.ds.services.picard.OSShutdownStarting;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.m11.ds.services.picard.ShutdownNowInProgress;
import com.meldevo.m11.ds.services.picard.StopComponent;

import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ShutdownHandler handles the shutdown requests set via the M11 data source and passes
 * them on to the shutdown handler data model.
 */

public class ShutdownHandler extends Thread implements IDataObject {

    private static final Logger theLogger = LogManager.getLogger( ShutdownHandler.class );

    private ShutdownNow theShutdownNow; // the latest shutdownNow
    private PicardComponent thePicardComponent;
    private DataSourceAdapter theDataSourceAdapter;

    private boolean theShutdownNowInProgressFlag = false;
    private boolean theHibernationInProgressFlag = false;
    private boolean theLowBatteryFlag = false;
    private boolean theHardShutdownFlag = false;
    private boolean theShutdownBeginFlag = false;
    private boolean theQuitFlag = false;

    private String theHostName = null;
    private long theShutdownStartTime = 0;
    private int theSequenceNumber = 0;

    private final long kTimerInterval = 5000; // 5 secs
    private final long kNoDelay = 0;          // no delay
    private final long kMinutesToMS = 60000;   // minute to ms
    private final long kSecondsToMS = 1000;   // second to milliseconds
    private final Integer kHardShutdownDelay = 10000;

    private Timer theTimer;

    // new Shutdown Handler
    private IShutdownHandler newShutdownHandler;

    /**
     Constructor - Creates a ShutdownHandler.
     */
    ShutdownHandler( PicardComponent thePicardComponent,
                     DataSourceAdapter theDataSourceAdapter
    ) {
        if ( M11Debug.Invocations ) {
            M11Debug.enter( this );
        }

        this.thePicardComponent = thePicardComponent;
        this.theDataSourceAdapter = theDataSourceAdapter;
        // Marked daemon before start so this thread never keeps the JVM alive; setDaemon after
        // start would throw IllegalThreadStateException.
        this.setDaemon( true );
        // The thread starts before newShutdownHandler is looked up, so run() and any early caller
        // can see that field still null.
        this.start();

        if ( M11Debug.Invocations ) {
            M11Debug.exit( this );
        }

        // Always true here, since the field starts null; if the registry has no model the field
        // stays null and every later get or set that reaches it throws NullPointerException.
        if ( null == newShutdownHandler ) {
            newShutdownHandler = DataModelRegistry.getDataModel( IShutdownHandler.class );
            if ( newShutdownHandler == null ) {
                M11Debug.log( "Cannot retrieve the new Shutdown Handler data model" );
            }
        }
    }

    /**
     Get the value, start commands are not done via this way so just return.
     * */
    @Override
    public Object getValue( ObjectId aId ) throws CommunicationException {
        if ( M11Debug.Invocations ) M11Debug.enter( this );

        Object result = null;
        // Both reads just delegate to the data model; any other id returns null.
        if ( ShutdownNowInProgress.kOid.equals( aId ) ) {
            theLogger.info( "Shutdownhandler - ShutdownNowInProgress.kOid SHOULD NOT BE CALLED!" );
            result = new ShutdownNowInProgress( newShutdownHandler.getShutdownNowInProgress() );
        } else if ( ShutdownNow.kOid.equals( aId ) ) {
            theLogger.info( "Shutdownhandler - ShutdownNow.kOid SHOULD NOT BE CALLED!" );
            result = newShutdownHandler.getShutdownNow();
        }

        if ( M11Debug.Invocations ) M11Debug.exit( this );
        return result;
    }


    /**
     overloaded method. just call it locally
     */
    @Override
    public Object getValue( ObjectId aId, Object arg ) throws CommunicationException {
        if ( M11Debug.Invocations ) M11Debug.enter( this );
        if ( M11Debug.Invocations ) M11Debug.exit( this );
        // The extra argument is ignored; the result is the same as getValue(aId).
        return ( getValue( aId ) );
    }

    /**
     * This will pass on any parameters from the client.
     */
    @Override
    public void setValue( ObjectId aId, Object aData, SetResult aResult )
            throws InvalidValueException, CommunicationException {
        if ( M11Debug.Invocations ) M11Debug.enter( this );


        // Only ShutdownNow, CancelShutdownNow and StopComponent are acted on; three other ids
        // throw, and any unknown id is ignored with aResult left untouched.
        if ( ShutdownNow.kOid.equals( aId ) ) {       // shutdown requested via the M11 side
            handleShutdownNowSet( aData, aResult );
        } else {
            if ( OSShutdownStarting.kOid.equals( aId ) ) {
                String message = "Shutdownhandler - OSShutdownStarting.kOid not supported!";
                theLogger.error( message );
                throw new InvalidValueException( message );
            } else if ( CancelShutdownNow.kOid.equals( aId ) ) {
                handleCancelShutdownNowSet( aResult );
            } else if ( BeginShutdown.kOid.equals( aId ) ) {
                String message = "Shutdownhandler - BeginShutdown.kOid not supported!";
                theLogger.error( message );
                throw new InvalidValueException( message );
            } else if ( LowBatteryNotify.kOid.equals( aId ) ) {
                String message = "Shutdownhandler - LowBatteryNotify.kOid not supported!";
                theLogger.error( message );
                throw new InvalidValueException( message );
            } else if ( StopComponent.kOid.equals( aId ) ) {
                handleStopComponent( aResult );
            }
        }
        if ( M11Debug.Invocations ) M11Debug.exit( this );
    }

    /**
     * Returns availablity of the requested object.
     */
    @Override
    public IAvailability getAvailability( ObjectId aId ) {
        if ( M11Debug.Invocations ) M11Debug.enter( this );
        if ( M11Debug.Invocations ) M11Debug.exit( this );
        // Reports every id as available, whether or not it is handled.
        return new Availability( true );  // don't do anything for now
    }


    /**
     * Returns allowed values, of any, for the given object ID.  Since our
     * objects take any data we return null
     */
    @Override
    public IAllowedValues getAllowedValues( ObjectId aId ) {
        if ( M11Debug.Invocations ) M11Debug.enter( this );
        if ( M11Debug.Invocations ) M11Debug.exit( this );
        return null;
    }


    /**
     * Returns formatter for the given object id, if any.  No formatters
     * need to be returned for this data source but override the method
     * to return null explicitly.
     */
    @Override
    public IFormatter getFormatter( ObjectId aId ) {
        if ( M11Debug.Invocations ) M11Debug.enter( this );
        if ( M11Debug.Invocations ) M11Debug.exit( this );
        return null;
    }

    /**
     * The body is empty, so the thread ends right after start; synchronized here only holds the
     * monitor for that instant.
     */
    @Override
    public synchronized void run() {


        // nothing to do here
    }



    /**
     Handle stop a component, just save stop flag.
     */
    private void handleStopComponent( SetResult aResult ) {
        if ( M11Debug.Invocations ) M11Debug.enter( this );


        // Only records the request; nothing shown reads theQuitFlag.
        theQuitFlag = true;
        aResult.setSuccessful( true );
        if ( M11Debug.Invocations ) M11Debug.exit( this );

    }

    /**
     Cancel the warn request.
     */
    private void handleCancelShutdownNowSet( SetResult aResult ) {

    	newShutdownHandler.handleCancelShutdownNowSet ();
        aResult.setSuccessful( true );
    }

    /**
     Perform the warn request.
     */
    private void handleShutdownNowSet( Object data, SetResult aResult ) throws InvalidValueException {

        // kick the set on the shutdown handler data model
        if ( data instanceof ShutdownNow ) {
            try {
                newShutdownHandler.handleShutdownNowSet (( ShutdownNow ) data );
                aResult.setSuccessful( true );	
            } catch ( DataModelException e ) {
                // The exception is swallowed; the caller only sees the failed result.
                aResult.setSuccessful( false );
            }
        }
    }
}
