/*
 * Converts an alarm delay in either direction between SNMP TimeTicks (10 ms units) and a
 * one-character code, choosing the direction from the input and output classes. A shared instance
 * is exposed in the static field translator.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import org.snmp4j.smi.TimeTicks;

public class AlarmDelayTimeTranslator implements ITranslationMethod
{
   public static AlarmDelayTimeTranslator translator = new AlarmDelayTimeTranslator();

   /**
    * Translates between an alarm delay in TimeTicks and its one character code.
    * Delays below 3000 ticks map to "0", longer ones to "T".
    */
   @Override
   public Object translate(Object in, Class inputClass, Class outputClass)
   {
      Object out = null;

      // Any other class pairing, or an object whose actual class differs from inputClass, leaves
      // out as null.
      if ((inputClass == TimeTicks.class) && (outputClass == String.class) && (in.getClass() == TimeTicks.class)) {
         // value in ticks (10 ms)
         long minute = ((TimeTicks) in).getValue();
         // For example, 2999 ticks gives "0" and 3000 ticks gives "T".
         if (minute < 3000)
            out = new String("0");
         else
            out = new String("T");

      } else if ((inputClass == String.class) && (outputClass == TimeTicks.class) && (in.getClass() == String.class)) {
         // Only the first character is read, so an empty string throws from charAt(0), and any
         // unlisted code returns null.
         switch (((String) in).charAt(0)) {
         case ('0'):
            out = new TimeTicks(0L);
            break;
         case ('L'):
            out = new TimeTicks(0L);
            break;
         case ('N'):
            out = new TimeTicks(0L);
            break;
         case ('T'):
            out = new TimeTicks(3000L);
            break;
         default:
            break;
         }
      }

      return out;
   }
}
