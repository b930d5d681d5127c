package com.meldevo.m11.components.stdpowersource;

import java.util.Hashtable;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Polls the NMC for a control token after a turn-off request. The token is handed to the consumer
 * only if access is granted before the power source starts turning off.
 */
public class TurnOffAdapterThread extends Thread
{
    private static final Logger logger = LogManager.getLogger( TurnOffAdapterThread.class );
    private static final String kAccessGranted = "0";
    private static final int kMaxRetries = 4;

    private IAdapterAccessConsumer theAdapterAccessConsumer;
    private SecureHttpTransportAdapter theDataSource;
    private boolean theFinished = false;
    private PowerSourceComponent thePowerSourceComponent;
    private int theWaitTime = 0;
    private PendingRequest theRequest;
    
    public TurnOffAdapterThread(SecureHttpTransportAdapter dataSrce, IAdapterAccessConsumer secSession, PendingRequest request, PowerSourceComponent psComp)
    {
        super();
        theDataSource = dataSrce;
        theAdapterAccessConsumer = secSession;
        thePowerSourceComponent = psComp;
        theRequest = request;
        theWaitTime = 1000 * 2; // wait for 2 seconds before access
    }

    private boolean isPowerSourceTurningOff()
    {
        return thePowerSourceComponent.isTurnOffPending();
    }
    @Override
    public void run()
    {
        Hashtable controlTable = null;
        Object controlSession = null;
        String grantStatus = "";
        int retryCount = 0;
        // The random id only tags the log lines, so that concurrent threads for the same NMC can
        // be told apart.
        Random rndm = new Random( System.currentTimeMillis() );
        int reqId = rndm.nextInt( 1000 );
        String nmcString = thePowerSourceComponent.getNMCAddressStr() + "|" + Integer.toString( reqId );
        logger.debug( nmcString + " Turn off thread started (" + Integer.toString( theWaitTime ) + ")" );
        // wait before the first attempt to give the turn off request time to take effect
        try{Thread.sleep( theWaitTime );}catch(InterruptedException e){/*ignore*/};
        // graduated wait for token grant from the NMC
        while(grantStatus != null && !grantStatus.equals(kAccessGranted) && retryCount <= kMaxRetries && !isPowerSourceTurningOff()){
            // we keep trying as long as
            //   - the UPS is still not turning off
            // and
            //   - we didn't receive the grant token
            //   - we haven't tried more than the max retry count
            // wait before asking for confirmation
            try{Thread.sleep( theWaitTime );}catch(InterruptedException e){/*ignore*/};
            if( !isPowerSourceTurningOff() ){
                logger.debug( nmcString + " Power source is not yet turning off" );
                try{
                    // fetch the access grant status
                    controlTable = theDataSource.getControlSet();
                    logger.debug( nmcString + " Got control set" );
                    grantStatus = (String) controlTable.get( "CI" );
                    if( grantStatus != null ){
                        logger.debug( nmcString + " Tried to get token (" + grantStatus + ")" );
                    }
                    else{
                        logger.debug( nmcString + " Tried to get token (null)" );
                    }
                }
                catch ( Exception e ){
                    logger.error( nmcString + " Exception trying to get token - ", e );
                }
            }
            retryCount++;
        }
        logger.debug( nmcString + " got Token after:" + retryCount );
        // A turn-off that is already under way ends here as "not granted" and never calls
        // tokenGranted.
        if( controlTable != null && grantStatus != null && grantStatus.equals(kAccessGranted) ){
            logger.debug( nmcString + " Access granted" );
            // access was granted, so get the actual session info for the turn off
            controlSession = controlTable.get( "CS" );
            // The table is cleared only after the session value has been read out of it.
            controlTable.clear(); // do not keep the token around longer than needed
            theAdapterAccessConsumer.tokenGranted( (String) controlSession, theRequest );
        }
        else{
            logger.error( nmcString + " Access not granted. Turn off will NOT proceed." );
        }
        // we are done
        theFinished = true;
    }

    public boolean isFinished()
    {
        return theFinished;
    }
}
