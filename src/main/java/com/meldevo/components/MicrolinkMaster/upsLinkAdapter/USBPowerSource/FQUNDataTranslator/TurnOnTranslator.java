package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.components.USBPowerSource.IUsbUps;

/**
 * Translates a turn-on countdown usage of the UPS: it reads as a number, and a uL write
 * (the turn-on command) sets the usage to the translator's turn-on value (0: turn on now,
 * -1: no turn-on pending).
 */
public class TurnOnTranslator extends FloatTranslator
{
   private final int theTurnOnValue;

   public TurnOnTranslator(String uLUsage, String theUSBUsage, int aTurnOnValue)
   {
      super(uLUsage, theUSBUsage);
      theTurnOnValue = aTurnOnValue;
   }

   @Override
   public boolean writeData(IUsbUps ups, char[] data)
   {
      // The data written is ignored: every write sends the fixed turn-on value. A translator built
      // with 0, for example, turns on at once.
      return ups.set(theUSBUsage, String.valueOf(theTurnOnValue), 1);
   }
}
