package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.arch.ObjectId;

/**
 * <code>DataChange</code> is a structure pairing an ObjectId with a value.
 */
public class DataChange
{
    /**
     * Neither field is checked for null and both are fixed after construction.
     */
    private ObjectId theObjectId;

    private Object theValue;

    public DataChange(ObjectId anObjectId, Object aValue)
    {
        theObjectId = anObjectId;
        theValue = aValue;
    }

   /**
    *  This method exposes the private ObjectId associated with this object.
    * @return the theObjectId
    */
   public ObjectId getObjectId()
   {
      return theObjectId;
   }

   /**
    * This method exposes the private value associated with this object.
    *  
    * @return the theValue
    */
   public Object getValue()
   {
      return theValue;
   }

}
