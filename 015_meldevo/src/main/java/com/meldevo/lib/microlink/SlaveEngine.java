/*
 * Builds and runs the event framework that hosts the MicroLink slave state machine.
 * startSlaveEngine creates a TickGenerator at 10 ms per tick, then a QFJManager driven by it with
 * a 120-entry signal setup and a 10-event pool, then the MicroLinkSlaveHSM. The ticker thread
 * starts only after the state machine reports it was added, and any failure tears everything down
 * through stopSlaveEngine. queueMessage hands messages to the state machine while it exists and
 * rejects them otherwise.
 */
package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IMicroLinkSlaveClient;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.debug.M11Debug;
import com.melrerio.qf.QEvent;
import com.melrerio.qf.QFJManager;
import com.melrerio.qf.QFJService;
import com.melrerio.qf.TickGenerator;

public class SlaveEngine
{
   private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(SlaveEngine.class);
   private static final int kMillisPerTick = 10;
   private Thread theHsmTimerThread = null;
   private QFJService theQFMicroLinkService = null;
   private TickGenerator theTicker;
   private MicroLinkSlaveHSM theMicroLinkSlaveHSM = null;
   private IMicroLinkSlaveClient theUpdateClient;
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentId;

   /**
    *
    * @param pUpdateClient
    */
   public SlaveEngine(
      IMicroLinkSlaveClient pUpdateClient, IPermanentStorage pPermanentStorage, ComponentID pid)
   {
      theUpdateClient = pUpdateClient;
      thePermanentStorage = pPermanentStorage;
      theComponentId = pid;
   }

   /**
    * Creates the ticker thread once. The null check keeps repeated calls from starting a second
    * thread, and stopSlaveEngine clears the reference so a later start can create a new one.
    */
   private void startTimer()
   {
      if( theHsmTimerThread == null )
      {
         // we do this to slave service thread gets it's timer...
         theHsmTimerThread = new Thread( theTicker);
         theHsmTimerThread.setName("MicroLinkSlave HSM Timer Ticker");
         theHsmTimerThread.start();
      }
   }



   public void startSlaveEngine(
      ICommParameters params, IProtocolResourceLoader pProtocolResourceLoader)
   {
      boolean success = false;

      if (M11Debug.Development)
         M11Debug.log("Starting SlaveEngine");

      int maxSignals= 120;
      int maxEventPool=10;


      theTicker =
        new TickGenerator( kMillisPerTick );

        theQFMicroLinkService =
        new QFJManager(theTicker);
      theQFMicroLinkService.init( MicroLinkHSMSignals.MAX_SIG, maxSignals );
      theQFMicroLinkService.initPool( QEvent.class, maxEventPool );

      try
      {
         theMicroLinkSlaveHSM = new MicroLinkSlaveHSM(
            theQFMicroLinkService,
            10, theUpdateClient, params, thePermanentStorage, theComponentId, pProtocolResourceLoader);
         if (M11Debug.Development)
            M11Debug.log("Created the MicroLinkSlaveHSM, attempting to start...");
         // The timer starts only when waitForAdd returns true; a false result or any exception
         // leaves success false.
         if (theMicroLinkSlaveHSM.waitForAdd())
         {
            startTimer();
            success = true;
         }
      }
      catch (Exception e)
      {
         logger.error(e.toString());
      }

      // Cleanup can run on partial setup because stopSlaveEngine null-checks each piece before
      // touching it.
      if (!success)
      {
         logger.error( "Create Slave HSM failed. ");
         stopSlaveEngine();
      }
      else if (M11Debug.Development)
         M11Debug.log("MicroLinkSlaveHSM started OK");
   }

   public void stopSlaveEngine()
   {
      // Each step is null-checked, so this can run after a failed start, a successful one, or no
      // start at all.
      if( (theTicker != null) && (theQFMicroLinkService != null) )
      {
         theTicker.unRegisterService( theQFMicroLinkService );
      }
      if( theMicroLinkSlaveHSM != null )
      {
         theMicroLinkSlaveHSM.stopAndCleanup();
         theMicroLinkSlaveHSM = null;
      }

      // stop timer thread
      if( theHsmTimerThread != null )
      {
         // Interrupts the ticker thread and drops the reference so startTimer may create a fresh
         // thread later.
         theHsmTimerThread.interrupt();
         theHsmTimerThread = null;
      }
   }

   /**
    *
    * @param pMessage
    */
   public void queueMessage( MicroLinkSetMessage pMessage )
   {
      if( theMicroLinkSlaveHSM != null )
      {
         theMicroLinkSlaveHSM.queueMessage( pMessage );
      }
      else if( pMessage != null )
      {
         // With no state machine running, the message is marked unsuccessful with code 2 instead
         // of being queued; a null message is ignored.
         pMessage.setSuccessful( false, Integer.valueOf( 2 ) );
      }
   }
}
