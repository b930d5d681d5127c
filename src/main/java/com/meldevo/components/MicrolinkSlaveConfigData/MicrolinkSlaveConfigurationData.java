package com.meldevo.components.MicrolinkSlaveConfigData;

import com.meldevo.interfaces.IMicrolinkSlaveConfigData;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.SerializationCompressUtil;

import java.io.Serializable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The MicroLink slave's settings, read from the agent's permanent storage under the
 * MicroLinkPowerSource component: the master dictionary that MakeUsageDescriptorMap puts there
 * (compressed, or the map itself), the port the UPS is on ("USB" for a UPS on USB), and the Lynx
 * DSP's commanded bypass modifier.
 */
public class MicrolinkSlaveConfigurationData implements IMicrolinkSlaveConfigData
{
   private static final Logger theLogger = LogManager.getLogger( MicrolinkSlaveConfigurationData.class );

   private static final ComponentID kComponentID = new ComponentID( "MicroLinkPowerSource" );
   private static final String kUsbPort = "USB";

   private final IPermanentStorage thePermanentStorage;

   public MicrolinkSlaveConfigurationData( IPermanentStorage aPermanentStorage )
   {
      thePermanentStorage = aPermanentStorage;
   }

   /**
    * @return the stored value, or null when the storage has none
    */
   private Object read( String anEntryName )
   {
      Object value = null;
      try
      {
         value = thePermanentStorage.readData( kComponentID, anEntryName );
      }
      catch( Exception e )
      {
         theLogger.info( "no " + anEntryName + " in permanent storage: " + e );
      }
      return value;
   }

   @SuppressWarnings( "unchecked" )
   public Map<String, Serializable> getMicrolinkUsageMap()
   {
      Object dictionary = read( "MasterDictionary" );
      try
      {
         if( dictionary instanceof byte[] )
            dictionary = SerializationCompressUtil.byteArray2object( (byte[]) dictionary );
         return (Map<String, Serializable>) dictionary;
      }
      catch( Exception e )
      {
         theLogger.error( "the master dictionary in permanent storage can not be read: " + e );
         return null;
      }
   }

   public String getPortName()
   {
      Object port = read( "SerialPort" );
      return port != null ? port.toString() : kUsbPort;
   }

   public boolean getIsUsbDevice()
   {
      return kUsbPort.equalsIgnoreCase( getPortName() );
   }

   public Integer getLynxDspCommandedBypassModifierfromPS()
   {
      Object modifier = read( "LynxDspCommandedBypassModifier" );
      return modifier instanceof Integer ? (Integer) modifier : null;
   }
}
