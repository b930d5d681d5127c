/*
 * Keeps one device-backed value fresh by polling: updateData calls updateCachedValue, which reads
 * through getNonCachedData, which asks the device translator via queryDevice and checks the
 * value's type in isValidValue. When isCachedValueChanged reports a difference, the inherited
 * theCachedValue is overwritten and a single DataChange for theObjectId is handed back for callers
 * to publish. Cached reads and static allowed values come from ReadDataObject, and allowed values
 * fall back to the translator when no static list was given.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IAllowedValues;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.AllowedValuesList;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUpdatableDataObject;

import java.util.Vector;

import org.apache.log4j.Logger;

public class PollDataObject extends ReadDataObject implements IUpdatableDataObject
// "updateData()" polls the Device for this OID's value
{
   private static final Logger theLogger = Logger.getLogger(PollDataObject.class);
   
   /**
    * Source of live values and of fallback allowed values; when null, queryDevice returns null,
    * which isValidValue rejects, and getAllowedValues can offer only the static list.
    */
   protected IUSBDeviceTranslator theDeviceTranslator;

   /**
    * Constructor that the other three chain into; a null clazz becomes String in ReadDataObject
    * and a null allowedVal leaves no static list.
    */
   public PollDataObject(String name, ObjectId id, IUSBDeviceTranslator dt, boolean dynamicFlag, Class clazz, Object[] allowedVal)
   {
 super(name,id,clazz,allowedVal);
      theDeviceTranslator = dt;
      setDynamic(dynamicFlag);
      
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit 1");
   }
   
   public PollDataObject(String name, ObjectId id, IUSBDeviceTranslator dt, boolean dynamicFlag)
   {
      // Uses String values and no static allowed list, so allowed values can only come from the
      // translator.
      this(name,id,dt,dynamicFlag,String.class,null);
      
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit 2");
   }
   
   public PollDataObject(String name, ObjectId id, IUSBDeviceTranslator dt, Object[] allowedVal)
   {
 // Sets dynamicFlag to true; each chained constructor logs after the inner one returns, so this
 // overload logs exit 1 and then exit 3.
 this(name,id,dt,true,String.class,allowedVal);
      
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit 3");
   }
   
   public PollDataObject(String name, ObjectId id, IUSBDeviceTranslator dt)
   {
 // Passes a null allowed list, so building through here logs exit 1, exit 3 and exit 4 in that
 // order.
 this(name,id,dt,null);
      
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit 4");
   }

   /**
    * Reads the value straight from the device without reading or writing theCachedValue; with
    * isValidValue as defined here, a returned result holds a non-null value of theValueClass, and
    * anything else throws InvalidValueException.
    */
   public GetResult getNonCachedData(ObjectId optionIid)
                            throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      
      // make sure this oid is valid (attribute 0 = value)
 try
 {
    // Attribute 0 is the value attribute; isGettableData can itself throw, and both of its
    // exceptions are logged and rethrown unchanged.
    if (isGettableData(optionIid, 0) == false)
    {
       if (theLogger.isDebugEnabled()) theLogger.debug(getDataObjectName() + ": getNonCached non-gettable oid(" + optionIid + ")");
       throw new InvalidObjectIdException();
    }
 }
 catch (InvalidObjectIdException ioie)
 {
    if (theLogger.isDebugEnabled()) theLogger.debug(getDataObjectName() + ": getNonCached non-gettable oid(" + optionIid + ") invalid oid exception", ioie);
    throw ioie;
 }
 catch (CommunicationException ce)
 {
    if (theLogger.isDebugEnabled()) theLogger.debug(getDataObjectName() + ": getNonCached non-gettable oid(" + optionIid + ") due to communication exception", ce);
    throw ce;
 }
 
 //
 // retrieve value from the device
 //
 Object value = queryDevice(optionIid);
 
 // 
 // construct the result for this data object
 //
      GetResult result = new GetResult();
 // determine validity of the value
 if (isValidValue(optionIid, value) == true)
 {
    if (theLogger.isDebugEnabled())
    {
       if (value != null)
     theLogger.debug(getDataObjectName() + ": oid(" + optionIid + ") good value=" + value.getClass()  + "(" + value +")");
       else
     theLogger.debug(getDataObjectName() + ": oid(" + optionIid + ") good value=(" + value +")");
    }
    // Example: with theValueClass Integer and the device returning Integer 42, the result carries
    // 42.
    result.setValue(value);
    if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
    return result;
 }
 else
 {
    if (theLogger.isDebugEnabled())
    {
       if (value != null)
     theLogger.debug(getDataObjectName() + ": oid(" + optionIid + ") invalid value=" + value.getClass()  + "(" + value +")");
       else
     theLogger.debug(getDataObjectName() + ": oid(" + optionIid + ") invalid value=(" + value +")");
    }
    // Reached for a null value, as when no translator is set, or for a wrong type, such as a
    // String "42" when theValueClass is Integer.
    throw new InvalidValueException();
 }
   }
   
   
   /**
    * Returns null when the value is unchanged, otherwise a one-element Vector holding the
    * DataChange; it always polls theObjectId, the oid given at construction.
    */
   public Vector updateData()
               throws InvalidValueException, CommunicationException
   // ask the Device for our value
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      
      Vector eventList = null;
      
      DataChange dc = updateCachedValue(theObjectId);
      
      if (dc != null)
      {
    eventList = new Vector();
    eventList.addElement(dc);
      }
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return eventList;
   }
   
   /**
    * InvalidObjectIdException is logged and swallowed so null is returned, while
    * InvalidValueException and CommunicationException reach the caller and leave the cache as it
    * was.
    */
   protected DataChange updateCachedValue(ObjectId optionIid)
                          throws InvalidValueException, CommunicationException
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      
      Object newValue = null;
      DataChange dc = null;
      try
      {
    GetResult result = getNonCachedData(optionIid);
    if (result.hasError() == true)
    {
       // TBD: how to let the rest of the system know about the problem??
       throw new InvalidValueException();
    }
    newValue = result.getValue();
    
    if (isCachedValueChanged(optionIid,newValue) == true)
    {
       // The cache is written only when the value differs, so the DataChange carries the new
       // value; it is keyed by theObjectId whatever optionIid was passed.
       theCachedValue = newValue;
       // value has changed so construct a data change for this value
            dc = new DataChange(theObjectId, theCachedValue);
    }
      }
      catch (InvalidObjectIdException nfe)
      {
    theLogger.error(getDataObjectName() + " getNonCachedData exception from updateData", nfe);
      }
      
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return dc;
   }
   
   /**
    * The static list from ReadDataObject wins; only without one is the translator asked, and its
    * Vector is copied into an AllowedValuesList. A null Vector or any exception from the
    * translator leaves the result null, which getData turns into an error result.
    */
   protected IAllowedValues getAllowedValues(ObjectId optionIid)
   // go ask the Device Translator for a Vector of allowed objects, and then make a list
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      
      // try static first
      IAllowedValues iav = super.getAllowedValues(optionIid);
      if (iav == null && theDeviceTranslator != null)
      {
    try
    {
       Vector v = theDeviceTranslator.getAllowedValues(optionIid.toString());
       if (v != null)
       {
          Object oa[] = new Object[v.size()];
          AllowedValuesList avl = new AllowedValuesList();
          avl.setList(v.toArray(oa));
          iav = avl;
          if (theLogger.isDebugEnabled()) theLogger.debug(getDataObjectName() + ": allowed values from DT=" + v);
       }
    }  
    catch (Exception e)
    {
    }
      }
      
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return iav;
   }
   
   /**
    * Accepts a value only when it is non-null and of theValueClass or a subclass; with Number as
    * the class, an Integer passes and a String fails.
    */
   protected boolean isValidValue(ObjectId optionIid, Object value)
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      boolean valid = false;
      
      // don't allow null values
      if ((value == null) || (theValueClass.isAssignableFrom(value.getClass()) != true))
      {
    if (theLogger.isDebugEnabled())
    {
       if (value == null) theLogger.debug(getDataObjectName() + ": null value not allowed");
       else theLogger.debug(getDataObjectName() + ": value is type " + value.getClass() + ". expected to be type " + theValueClass.getName()); 
    }
      }
      else 
    valid = true;
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return valid;
   }
   
   /**
    * Example: cached null and new "A" gives true; cached "A" and a separate "A" gives false
    * through equals; two nulls are the same reference and give false; cached "A" and new null
    * gives true.
    */
   protected boolean isCachedValueChanged(ObjectId optionIid, Object newValue)
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      boolean changed = false;
      
      // two nulls count as unchanged; otherwise compare with equals
      if ((theCachedValue != newValue) &&
      ((theCachedValue == null) ||
       (theCachedValue.equals(newValue) == false)))
    changed = true;
      
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return changed;
   }
   

   /**
    * The oid is passed in its string form; the three declared exceptions are rethrown as they are
    * and any other Exception is wrapped in CommunicationException, so callers only see declared
    * types. With no translator it returns null.
    */
   protected Object queryDevice(ObjectId optionIid)
                      throws InvalidValueException, InvalidObjectIdException, CommunicationException
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      Object value = null;

      if (theDeviceTranslator != null) 
      {
    try
    {
       value = theDeviceTranslator.queryDevice(optionIid.toString());
    }
    catch (InvalidValueException ive)
    {
       throw ive;
    }
    catch (InvalidObjectIdException ioie)
    {
       throw ioie;
    }
    catch (CommunicationException ce)
    {
       throw ce;
    }
    catch (Exception e)
    {
       throw new CommunicationException(e);
    }
      }
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return value;
   }
   
   
    
}
