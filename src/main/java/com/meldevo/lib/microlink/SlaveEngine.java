/*
 * Builds and tears down the runtime for a MicroLink slave state machine. startSlaveEngine creates
 * a 10 ms tick generator, a queue manager driven by it, a translator that is handed this engine,
 * and the HSM. It then starts the ticker thread once the HSM reports it was added. stopSlaveEngine
 * undoes these steps and copes with a partial start, which is why startSlaveEngine calls it on
 * failure. While the HSM field is set, queueMessage and sendShutdownStartedSignal forward to it,
 * so that field is the state that tells whether the engine is running.
 */
package com.meldevo.lib.microlink;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.lib.microlink.interfaces.IMicroLinkSlaveClient;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;
import com.melrerio.qf.QEvent;
import com.melrerio.qf.QFJManager;
import com.melrerio.qf.QFJService;
import com.melrerio.qf.TickGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SlaveEngine 
{
    private static final Logger theLogger = LogManager.getLogger(SlaveEngine.class);

    /**
     * Tick period in milliseconds, given both to the tick generator and to the HSM so the HSM's
     * timing matches how often the queues are serviced.
     */
    private static final int kMillisPerTick = 10;

    /**
     * Thread that runs theTicker; null means no ticker thread is running, which both startTimer
     * and stopSlaveEngine rely on.
     */
    private Thread theHsmTimerThread = null;
    private QFJService theQFMicroLinkService = null;
    private TickGenerator theTicker = null;
    private MicroLinkSlaveHSM theMicroLinkSlaveHSM = null;
    private IMicroLinkSlaveClient theUpdateClient = null;
    private IMicroLinkTranslator theMicroLinkTranslator;

    public SlaveEngine( IMicroLinkSlaveClient pInUpdateClient )
    {
        theUpdateClient = pInUpdateClient;
    }

    /**
     * Starts the ticker on its own thread at most once. The null guard stops repeated calls from
     * creating a second thread until stopSlaveEngine clears the field.
     */
    private void startTimer()
    {
        if ( theHsmTimerThread == null )
        {

            theHsmTimerThread = new Thread( theTicker );
            theHsmTimerThread.setName( "MicroLinkSlave HSM Timer Ticker" );
            theHsmTimerThread.start();
        }
    }

    public void startSlaveEngine( ICommParameters pInParameters, IProtocolResourceLoader pInResourceLoader )
    {
        boolean lRetval = false;

        if ( theLogger.isDebugEnabled() )
            theLogger.debug( "startSlaveEngine() - called" ) ;

        // The queue manager is sized for 120 entries and an event pool of 10 QEvents; both are set
        // up before the translator and HSM are built on this service.
        final int kMaxNumberOfQueueEntries = 120                              ;
        final int kMicroLinkQueueDepth = 10                              ;
        theTicker = new TickGenerator( kMillisPerTick ); //timer thread.  How often does the ticker wake up to service the Qs
        theQFMicroLinkService = new QFJManager( theTicker );         				// microlink Q manager and service   
        theQFMicroLinkService.init( MicroLinkHSMSignals.MAX_SIG, kMaxNumberOfQueueEntries );
        theQFMicroLinkService.initPool( QEvent.class, kMicroLinkQueueDepth ); 			// Events need a pool  

        try                                                                     // Catch exceptions
        {
            theMicroLinkTranslator = new MicroLinkTranslator( theQFMicroLinkService, this, pInParameters, pInResourceLoader );
            theMicroLinkSlaveHSM = new MicroLinkSlaveHSM( theMicroLinkTranslator, theQFMicroLinkService, kMillisPerTick, theUpdateClient );

            if (theLogger.isDebugEnabled())
                theLogger.debug("Created the MicroLinkSlaveHSM, attempting to start...");

            // Success is decided here alone: the ticker thread starts only if the HSM reports it
            // was added. Otherwise lRetval stays false and the engine is torn down below.
            if ( theMicroLinkSlaveHSM.waitForAdd() )                                       // Wait for success or failure
            {
                startTimer();
                lRetval = true;
            }
            
			// This check runs whether or not waitForAdd succeeded.
			if (pInParameters.getProtocolId() == 4 && !theMicroLinkTranslator.getIsLinuxInstall()) 
	    	//Only start the watchdog for protocol 4 when not on Linux
            {
            	if (theLogger.isDebugEnabled())
                    theLogger.debug("Starting HSM watchdog");
            	theMicroLinkSlaveHSM.startHsmWatchDog(); 
            }
            else
            {
                if (theLogger.isDebugEnabled())
                    theLogger.debug("NOT starting HSM watchdog");
            }
        }
        catch ( Exception e )                                             // Log it
        {
            // An exception thrown before waitForAdd succeeds leaves lRetval false, so it also
            // leads to the cleanup below.
            theLogger.error( e.toString() );
        }
        if ( !lRetval )                                                     // Check for success
        {
            theLogger.error( "Create Slave HSM failed. " ) ;                                 // Log it
            stopSlaveEngine() ;                                              // Tidy up
        }
        else
        {

            if (theLogger.isDebugEnabled())
                theLogger.debug( "MicroLinkSlaveHSM started OK");
        }
    }
    
    /**
     * Each step is guarded by a null check, so this works after a partial start. The service is
     * unregistered from the ticker first so the ticker stops driving it before the translator and
     * HSM are terminated. The timer thread is interrupted last and its field cleared so startTimer
     * can create a new one.
     */
    public void stopSlaveEngine()
    {

        theLogger.trace( "Preparing to stopSlaveEngine" );

        if ( ( theTicker != null ) && ( theQFMicroLinkService != null ) )	// Check for startup in process
            theTicker.unRegisterService( theQFMicroLinkService );               // Deregister the service

        theLogger.trace( "Stopping theMicroLinkTranslator" );

        if ( theMicroLinkTranslator != null )
            theMicroLinkTranslator.term();

        theLogger.trace( "Stopping theMicroLinkSlaveHSM" );

        if ( theMicroLinkSlaveHSM != null )
        {
            theMicroLinkSlaveHSM.stopAndCleanup();                                    // Tell the QF and HSM to clean up
            theMicroLinkSlaveHSM = null;
        }
        
        theLogger.trace( "Stopping theHsmTimerThread" );
        
        if ( theHsmTimerThread != null )
        {
            theHsmTimerThread.interrupt();                                    	// End the timer thread
            theHsmTimerThread = null;
        }

    }

    /**
     * Without a running HSM the message is not queued; it is marked unsuccessful at once with
     * status 2 instead.
     */
    public void queueMessage( MicroLinkSetMessage pInMessage )
    {
        if( theMicroLinkSlaveHSM != null )
            theMicroLinkSlaveHSM.queueMessage( pInMessage );
        else if( pInMessage != null )
            pInMessage.setSuccessful( false, 2 );
    }
    
    public void sendShutdownStartedSignal( )
    {
        theMicroLinkSlaveHSM.sendShutdownStartedSignal( );
    }

}
