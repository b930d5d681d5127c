package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates the UPS's nominal output voltage usage to the uL AC voltage setting bitfield,
 * with the voltage to bit table of the serial adapter's VoltageACSettingTranslator; a write
 * of one bit sets the voltage it stands for.
 */
public class VoltageSettingTranslator extends BitFieldTranslator
{
   /**
    * Voltage to uL bit. The bits do not follow voltage order, for example 115 V is bit 18. Each
    * bit appears once, so the reverse lookup in writeData finds at most one voltage.
    */
   private final Map<Integer, Integer> theVoltageBits = new HashMap<Integer, Integer>();

   public VoltageSettingTranslator(String uLUsage, String theUSBUsage)
   {
      super(uLUsage, theUSBUsage);
      theVoltageBits.put(100, 0);
      theVoltageBits.put(110, 11);
      theVoltageBits.put(115, 18);
      theVoltageBits.put(120, 1);
      theVoltageBits.put(125, 19);
      theVoltageBits.put(200, 2);
      theVoltageBits.put(208, 3);
      theVoltageBits.put(220, 4);
      theVoltageBits.put(230, 5);
      theVoltageBits.put(240, 6);
   }

   @Override
   public void setULBits(IUsbUps ups)
        throws Exception
   {
      Object voltage = ups.get(theUSBUsage, 1);
      // A reply that is not an Integer, or a voltage not in the table, sets no bit.
      Integer bit = voltage instanceof Integer ? theVoltageBits.get(voltage) : null;
      if (bit != null)
      {
         uLBitfield.setBit(bit);
      }
   }

   @Override
   public boolean writeData(IUsbUps ups, char[] data)
   {
      // A bit position not in the table, or null, matches no entry and the write returns false.
      Integer bit = Utils.convertCharArrayToBitPosition(data);
      for (Map.Entry<Integer, Integer> entry : theVoltageBits.entrySet())
      {
         if (entry.getValue().equals(bit))
         {
            // The voltage is sent as decimal text, for example bit 5 sends "230".
            return ups.set(theUSBUsage, entry.getKey().toString(), 1);
         }
      }
      return false;
   }
}
