package com.meldevo.components.MicrolinkSlaveConfigData;

import com.meldevo.interfaces.IMicrolinkSlaveConfigData;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.SerializationCompressUtil;
import com.meldevo.util.IM11ConfigConstants;

import java.io.Serializable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the MicroLink slave needs to know of the UPS it talks to, read from the agent's permanent
 * storage (m11.cfg) for the agent's main program, the slave component and
 * the UPS signal generator: MicroLinkPowerSource's DeviceURL ("USB:..." or "RS232:...:port:...")
 * gives the port, its MasterDictionary the usage descriptors as MakeUsageDescriptorMap stores them
 * (compressed), its LynxDSPBypassCommanded the commanded bypass modifier, and the PicardComponent's
 * ProtocolId the protocol the UPS was found on.
 */
public class MicrolinkSlaveConfigurationData implements IMicrolinkSlaveConfigData
{
   private static final Logger theLogger = LogManager.getLogger( MicrolinkSlaveConfigurationData.class );

   /**
    * The keys below are entries of MicroLinkPowerSource in permanent storage.
    */
   private static final ComponentID kPowerSourceID = new ComponentID( "MicroLinkPowerSource" );
   private static final String kDeviceURLKey = "DeviceURL";
   private static final String kMasterDictionaryKey = "MasterDictionary";
   private static final String kBypassCommandedKey = "LynxDSPBypassCommanded";
   private static final String kUSB = "USB";

   private final IPermanentStorage thePermanentStorage;

   public MicrolinkSlaveConfigurationData( IPermanentStorage aPermanentStorage )
   {
      thePermanentStorage = aPermanentStorage;
   }

   @SuppressWarnings( "unchecked" )
   public Map<String, Serializable> getMicrolinkUsageMap()
   {
      Object dictionary = read( kPowerSourceID, kMasterDictionaryKey );
      try
      {
         // The dictionary may be stored compressed as byte[] or as the map itself. A missing entry
         // returns null. A failure to decompress, or a value that is not a Map, is logged and also
         // returns null.
         return (Map<String, Serializable>)( (dictionary instanceof byte[]) ? SerializationCompressUtil.byteArray2object( (byte[])dictionary ) : dictionary );
      }
      catch( Exception e )
      {
         theLogger.error( "getMicrolinkUsageMap() - the master dictionary cannot be read: " + e );
         return null;
      }
   }

   public boolean getIsUsbDevice()
   {
      // A missing or non-String DeviceURL reads as "", so the result is false rather than a
      // NullPointerException. The match ignores case, so "usb:..." counts.
      return getDeviceURL().toUpperCase().startsWith( kUSB );
   }

   /**
    * @return "USB" for a UPS on USB, else the serial port of the DeviceURL (its third field)
    */
   public String getPortName()
   {
      if( getIsUsbDevice() )
      {
         return kUSB;
      }
      // For "RS232:...:port:..." the third field is the port. A URL with fewer than three fields
      // gives "".
      String[] fields = getDeviceURL().split( ":" );
      return (fields.length > 2) ? fields[2] : "";
   }

   public Integer getLynxDspCommandedBypassModifierfromPS()
   {
      Object modifier = read( kPowerSourceID, kBypassCommandedKey );
      // Returns null when the entry is missing or is not an Integer.
      return (modifier instanceof Integer) ? (Integer)modifier : null;
   }

   public Integer getProtocolId()
   {
      Object id = read( IM11ConfigConstants.kPicardComponentID, IM11ConfigConstants.kProtocolId );
      // Returns null when the entry is missing or is not an Integer.
      return (id instanceof Integer) ? (Integer)id : null;
   }

   private String getDeviceURL()
   {
      Object url = read( kPowerSourceID, kDeviceURLKey );
      return (url instanceof String) ? (String)url : "";
   }

   private Object read( ComponentID aComponentID, String anEntry )
   {
      // Any storage exception is treated as a missing entry. Callers only ever see null.
      try
      {
         return thePermanentStorage.readData( aComponentID, anEntry );
      }
      catch( Exception e )
      {
         return null;
      }
   }
}
