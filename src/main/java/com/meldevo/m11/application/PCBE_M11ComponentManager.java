package com.meldevo.m11.application;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.m11.arch.application.Directory;
import com.meldevo.m11.arch.datasource.DataBus;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.EventBus;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.m11component.M11ComponentManager;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The agent's component manager: it holds the agent's UPS state machine for the components,
 * which reach it through getInstance(), and begin() starts the M11 components of comps.m11 on
 * their data and event buses, as the M11 host does.
 */
public class PCBE_M11ComponentManager implements IPCBE_M11ComponentManager
{
   private static final Logger theLogger = LogManager.getLogger( PCBE_M11ComponentManager.class );

   private static PCBE_M11ComponentManager theInstance = null;

   private final IPermanentStorage thePermanentStorage;
   private final IAgentHsm theAgentHsm;
   private EventBus theEventBus;
   private boolean theCommsEstablishedFlag = false;
   private IMicroLinkSlave theMicrolinkSlaveComponent;

   /**
    * The last one made is the one getInstance() hands out.
    */
   public PCBE_M11ComponentManager( IPermanentStorage aPermanentStorage, IAgentHsm anAgentHsm )
   {
      thePermanentStorage = aPermanentStorage;
      theAgentHsm = anAgentHsm;
      synchronized( PCBE_M11ComponentManager.class )
      {
         theInstance = this;
      }
   }

   /**
    * @return the component manager, or null before the agent has made it
    */
   public static synchronized PCBE_M11ComponentManager getInstance()
   {
      return theInstance;
   }

   public IAgentHsm getAgentHsm()
   {
      return theAgentHsm;
   }

   /**
    * The MicroLink slave the agent talks to the UPS through (MicroLinkPowerSource and its data models).
    */
   public void setMicrolinkSlaveComponent( IMicroLinkSlave aMicrolinkSlaveComponent )
   {
      theMicrolinkSlaveComponent = aMicrolinkSlaveComponent;
   }

   public IMicroLinkSlave getMicrolinkSlaveComponent()
   {
      return theMicrolinkSlaveComponent;
   }

   public void setCommsEstablishedFlag( boolean aFlag )
   {
      theLogger.info( "comms established: " + aFlag );
      theCommsEstablishedFlag = aFlag;
   }

   /**
    * Creates the components that comps.m11 lists and starts them, then tells them all that they
    * have started.
    */
   public void begin()
   {
      // The Directory is made for its constructor's effect and is not kept.
      new Directory( thePermanentStorage );
      DataBus dataBus = new DataBus();
      EventBus eventBus = new EventBus();

      M11ComponentManager componentManager = new M11ComponentManager();
      componentManager.init( dataBus, eventBus, thePermanentStorage );

      Vector components = new ComponentFactory().createAll();
      theLogger.info( "Created " + components.size() + " components" );
      componentManager.addM11Components( components );
      componentManager.start();

      // The bus is published only after start(), so sendEvent() drops events while the components
      // are still being started.
      synchronized( this )
      {
         theEventBus = eventBus;
      }
      // This event is sent after the bus is published, so another thread's sendEvent() can reach
      // the components ahead of it.
      eventBus.update( new Event( AllComponentsStarted.kOid ) );
   }

   /**
    * Sends the event to the components; it is dropped before begin().
    */
   public void sendEvent( Event anEvent )
   {
      // The bus is read under the lock but used outside it, so update() runs without holding this
      // manager's lock.
      EventBus eventBus;
      synchronized( this )
      {
         eventBus = theEventBus;
      }
      if( eventBus != null )
         eventBus.update( anEvent );
      else
         theLogger.warn( "sendEvent: the components are not started, event dropped" );
   }
}
