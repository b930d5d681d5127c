package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IConfiguration;

/**
 * A basic data structure class holding the permanent storage and the
 * component id, implemented with some set and get methods to expose
 * the underlying structure.
 */

public class Configuration implements IConfiguration
{
    /**
     * Package-private fields, so classes in this package can read and write them directly besides
     * the accessors.
     */
    IPermanentStorage thePermStorage;
    ComponentID theComponentId;

   public Configuration(IPermanentStorage aPermStorage, ComponentID anId)
   {
      thePermStorage = aPermStorage;
      theComponentId = anId;
   }

   /**
    * Both fields stay null until the setters are called.
    */
   public Configuration()
   {
   }
   
   public void setPermanentStorage(IPermanentStorage aPermStorage)
   {
      thePermStorage = aPermStorage;
   }

   public IPermanentStorage getPermanentStorage()
   {
      return thePermStorage;
   }

   public void setComponentId(ComponentID anId)
   {
      theComponentId = anId;
   }

   public ComponentID getComponentId()
   {
      return theComponentId;
   }
}
