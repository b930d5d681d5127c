/*
 * Holds the read side of a data object: one cached value, the class that value must match, and an
 * optional static allowed-values list, and answers getData requests for four attributes from that
 * state. theCachedValue stays null until a subclass fills it; while it is null the value attribute
 * throws NotInitializedException and availability reports kNotAvailable. Subclasses change
 * behaviour by overriding the protected getters that getData dispatches to.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IAllowedValues;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.AllowedValuesList;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.NotInitializedException;

import org.apache.log4j.Logger;

public abstract class ReadDataObject extends BaseDataObject implements IReadableDataObject
// base class for a DataObject capable of READ access
{  
   private static final Logger theLogger = Logger.getLogger(ReadDataObject.class);
   
   /**
    * Oid this object serves; registered as supported in the constructor when non-null.
    */
   protected ObjectId   theObjectId;
   /**
    * Null means no value has been read yet; getCachedValue and getAvailability both key off it,
    * and subclasses such as PollDataObject write it.
    */
   protected Object   theCachedValue = null;
   
   // class of the value this object returns
   protected Class theValueClass;
   
   // static allowed values, if any were given
   protected IAllowedValues theAllowedValues;
   
   /**
    * A null valueClass becomes String; avList is wrapped in an AllowedValuesList only when
    * non-null, so theAllowedValues otherwise stays null.
    */
   public ReadDataObject(String objName, ObjectId id, Class valueClass, Object[] avList)
   // ctor
   {
      // The name is not set yet at this point, so objName is logged directly.
      if (theLogger.isInfoEnabled()) theLogger.info(objName +  ": enter");
      
      theObjectId = id;
      theValueClass = valueClass;

      // default to String values
      if (theValueClass == null) theValueClass = String.class;
      
      // create an AllowedValues object that is a List
      if (avList != null)
      {
       AllowedValuesList avl = new AllowedValuesList();
       avl.setList(avList);
    theAllowedValues = avl;
      }
      
      setDataObjectName(objName);

      // register this data object's oid 
      if (theObjectId != null) addSupportedOid(theObjectId);

      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit 1");
   }

   public ReadDataObject(String objName, ObjectId id)
   {
      // Uses String values and no static allowed list.
      this(objName, id, String.class, null);

      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit 2");
   }
   
   public ReadDataObject(String objName, ObjectId id, Object[] avList)
   {
      // Uses String values with the given static allowed list.
      this(objName, id, String.class, avList);

      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit 3");
   }
   
   /**
    * Missing allowed values or formatter give an error result rather than an exception, while the
    * value attribute throws NotInitializedException before the first read.
    */
   public GetResult getData(ObjectId optionIid, int objAttr)
                      throws InvalidObjectIdException, NotInitializedException
   // returns a GetResult object for IID and object attribute
   // (0 = value, 1 = availability, 2 = allowed values, 3 = formatter);
   // unsupported attribute codes give an error result
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      
      // make sure this oid is valid
      try
      {
    if (isGettableData(optionIid, objAttr) == false)
    {
       if (theLogger.isDebugEnabled()) theLogger.debug(getDataObjectName() + ": getCached non-gettable oid(" + optionIid + ")");
       throw new InvalidObjectIdException();
    }
      }
      catch (InvalidObjectIdException ioie)
   {
      if (theLogger.isDebugEnabled()) theLogger.debug(getDataObjectName() + ": getCached non-gettable oid(" + optionIid + ") invalid oid exception", ioie);
      throw ioie;
   }
      catch (CommunicationException ce)
      {
    if (theLogger.isDebugEnabled()) theLogger.debug(getDataObjectName() + ": getCached non-gettable oid(" + optionIid + ") due to communication exception", ce);
    // getData does not declare CommunicationException, so a communication failure while checking
    // the oid is rethrown as InvalidObjectIdException wrapping it.
    throw new InvalidObjectIdException(ce);
      }
      
      // construct the result for this data object
      GetResult gr = new GetResult();
      switch (objAttr)
      {
      case 0:
          // grab the cached value
    gr.setValue(getCachedValue(optionIid));
    break;
      case 1:
    gr.setValue(getAvailability(optionIid));
    break;
      case 2:
    IAllowedValues iav = getAllowedValues(optionIid);
    if (iav == null) gr.setError();
    else gr.setValue(iav);
    break;
      case 3:
    IFormatter formatter = getValueFormatter(optionIid);
    if (formatter == null) gr.setError();
    else gr.setValue(formatter);
    break;
      default:
         gr.setError();
    break;
      }

      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return gr;
   }
   
   /**
    * Throws rather than returning null, so a GetResult for attribute 0 never carries a null value.
    */
   protected Object getCachedValue(ObjectId optionIid)
                   throws NotInitializedException
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      if (theCachedValue == null) throw new NotInitializedException();
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return theCachedValue;
   }

   /**
    * Example: before the first successful read this gives kNotAvailable, and after one it gives
    * kAvailable.
    */
   protected Availability getAvailability(ObjectId optionIid)
   // availability determines whether this data is available by some criteria
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      // if value not available then not available
      return (theCachedValue == null) ? kNotAvailable : kAvailable;
   }

   protected IFormatter getValueFormatter(ObjectId optionIid)
   // no default formatter
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return null;
   }
   
   /**
    * PollDataObject calls this first and asks its translator only when it returns null.
    */
   protected IAllowedValues getAllowedValues(ObjectId optionIid)
   // default is to return the static list forthrightly
   {
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": enter");
      
      IAllowedValues iav = null;
      if (theAllowedValues != null) 
      {
    iav = theAllowedValues;
    if (theLogger.isDebugEnabled())
    {
       if (iav.isList() == true) theLogger.debug(getDataObjectName() + ": static allowed values list=" + iav.getList());
       else theLogger.debug(getDataObjectName() + ": static allowed values range=" + iav.getRangeMin() + "-" + iav.getRangeMax());
    }
      }
      
      if (theLogger.isInfoEnabled()) theLogger.info(getDataObjectName() + ": exit");
      return iav;
   }
   
}
