package com.meldevo.m11.components.MicroLinkPowerSource.protocols.multi;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolTranslatorClient;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.MicroLinkProtocolTranslator;

import org.apache.log4j.Logger;

/**
 * This implementation is created for use with Devices that support USB.   It is
 * similar to the BaseMultiProtocolTranslator class but includes an instance of
 * a MicroLink Protocol Translator, as well, in the set of supported translators.
 */

final public class USBProtocolTranslator extends BaseMultiProtocolTranslator
{
   private static final Logger theLogger = Logger.getLogger(USBProtocolTranslator.class);

   private IProtocolResourceLoader theResourceLoader = null;

   public USBProtocolTranslator(IProtocolTranslatorClient aClient, IPermanentStorage aPermStorage, ComponentID anId, Object aMutex,
                                IProtocolResourceLoader aResourceLoader)
   {
      super(aClient, aPermStorage, anId, aMutex);
      theResourceLoader = aResourceLoader;
   }

   /**
    * Constructs an array of all the Protocol Translators supported by
    * an instance of this class.
    * @return the array
    */
   @Override
   protected ISubprotocolTranslator[] initSupportedPTs()
   {
      // The base array must have at least three slots, or the assignment to slot 2 throws
      // ArrayIndexOutOfBoundsException.
      ISubprotocolTranslator[] aPTArray = super.initSupportedPTs();

      // The MicroLink translator is handed this object as its client, so its callbacks come back
      // through this multi-protocol translator rather than the caller's client.
      ISubprotocolTranslator usbPT = new MicroLinkProtocolTranslator(this, thePermanentStorage, theComponentId, theMutex, theResourceLoader);

      // A translator that reports itself unsupported is dropped and slot 2 keeps whatever the base
      // class put there.
      if (usbPT.isSupported())
      {
         // slot 2 holds the USB translator
         aPTArray[2] = usbPT;
      }

      return aPTArray;
   }

}
