/*
 * Tracks four contact inputs both as one packed register value and as per-contact positions, and
 * publishes a change for each contact that moves. getNonCachedData builds the register by querying
 * each contact id in turn and packing the answers through ContactPositionsRegisterData. updateData
 * compares the new register with theCachedCPValue contact by contact and swaps both caches only
 * when something changed. getData answers the aggregate id from theCachedValue and each contact id
 * from theCachedCPValue, so the two caches must always be replaced together.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.contacts.ContactPosition1;
import com.meldevo.m11.ds.environment.contacts.ContactPosition2;
import com.meldevo.m11.ds.environment.contacts.ContactPosition3;
import com.meldevo.m11.ds.environment.contacts.ContactPosition4;
import com.meldevo.m11.ds.environment.contacts.ContactPositionsRegisterData;

import java.util.Vector;

public class ContactPositions extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
  private IDeviceTranslator theDeviceTranslator;
  /**
   * Packed register value for the aggregate id. It is null until an update reports a change, and
   * getData treats it as the initialisation flag for every supported id.
   */
  private Integer theCachedValue = null;
  /**
   * Per-contact view that matches theCachedValue. It starts as a default-built object so that
   * updateData has something to compare the first poll against.
   */
  private ContactPositionsRegisterData theCachedCPValue;

  private static final String kDataObjectName = "ContactPositions";
  private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactPositions.kOid;
  /**
   * Order matters: array index i is the contact index passed to ContactPositionsRegisterData, so
   * reordering the entries would change which contact each id reads.
   */
  private static final ObjectId[] kContactId = {
    ContactPosition1.kOid,
    ContactPosition2.kOid,
    ContactPosition3.kOid,
    ContactPosition4.kOid
  };
  private static final int kNumContactIds = kContactId.length;

  public ContactPositions(IDeviceTranslator deviceTranslator)
  {
    this.theCachedCPValue = new ContactPositionsRegisterData();
    this.theDeviceTranslator = deviceTranslator;
    setDataObjectName(kDataObjectName);
    setDynamic(true);
    addSupportedOid(kObjectId);
    for ( int i=0; i<kNumContactIds; i++ )
      addSupportedOid(kContactId[i]);
  }

  public GetResult getData(ObjectId oid, int attribute)
      throws InvalidObjectIdException,
             NotInitializedException
  {
    if (!supportsOid(oid))
    {
      DEBUG.Trace("ContactPositions invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();

    switch (attribute)
    {
      case 0:
      	// Contact ids are also refused until the aggregate value exists, even though
      	// theCachedCPValue is already built.
      	if (theCachedValue == null) 
      		throw new NotInitializedException();
      	if (oid.equals(kObjectId))
      	  result.setValue( theCachedValue );
      	else
      	{
      	  // When no contact id matches, the result is returned with no value set.
      	  for ( int i=0; i<kNumContactIds; i++ )
      	  {
      	    if (oid.equals(kContactId[i]))
      	    {
    	        result.setValue( theCachedCPValue.getContactPosition(i) );
    	        break;
      	    }
      		}
      	}
		// Returns directly from case 0 instead of breaking, which has the same effect as reaching
		// the final return.
		return result;

      case 1:
		result.setValue((theCachedValue == null) ? kNotAvailable : kAvailable);
        break;

      case 3:
        result.setValue(new TranslatingFormatter(this));
        break;

      default:
        result.setError();
    }

    return result;
  }

  /**
   * For the aggregate id, the register is rebuilt from four separate device queries, so it is not
   * one atomic snapshot. Any single contact id is queried on its own. The final value must be an
   * Integer.
   */
  public GetResult getNonCachedData(ObjectId oid)
      throws InvalidObjectIdException,
             CommunicationException,
             InvalidValueException
  {
    if (!supportsOid(oid))
    {
      DEBUG.Trace("ContactPositions invalid oid exception");
      throw new InvalidObjectIdException();
    }
    GetResult result = new GetResult();
    Object value = null;

    try
    {
      if (oid.equals(kObjectId))
      {
        ContactPositionsRegisterData tempCPValue=new ContactPositionsRegisterData();
        for ( int i=0; i<kNumContactIds; i++ )
        {
          // A non-Integer reply throws ClassCastException here, and the catch below maps it to
          // InvalidValueException.
          Integer tempValue = (Integer) theDeviceTranslator.queryDevice( kContactId[i].toString() );
          tempCPValue.updateContact(i, tempValue);
        }
        value = tempCPValue.getRegisterData();
      }
      else {
        value = theDeviceTranslator.queryDevice( oid.toString() );
      }
    }
    catch (Exception e)
    {
      // Declared exceptions are rethrown unchanged and keep their messages. Other failures become
      // new exceptions that carry e.toString() as the message.
      if ( e instanceof InvalidValueException )
        throw (InvalidValueException)e;
      else if ( e instanceof InvalidObjectIdException )
        throw (InvalidObjectIdException)e;
      else if ( e instanceof ClassCastException )
        throw new InvalidValueException(e.toString());
      else
        throw new CommunicationException(e.toString());
    }

    if ( value instanceof Integer ) {
      result.setValue(value);
    }
    else
    {
      throw new InvalidValueException();
    }
    return result;
  }

  public Vector updateData()
      throws InvalidValueException,
             CommunicationException
  {
	Integer tempValue = null;
	Vector dataUpdates = null;
	ContactPositionsRegisterData tempCPValue=null;

	try
	{
	  tempValue = (Integer)getNonCachedData(kObjectId).getValue();
	  tempCPValue = new ContactPositionsRegisterData(tempValue);
	  for ( int i=0; i<kNumContactIds; i++ )
	  {
	    // A non-zero return from isContactChanged counts as a change, and each changed contact
	    // yields its own DataChange carrying the new position.
	    if (theCachedCPValue.isContactChanged(tempCPValue,i) != 0)
	    {
	      if (null == dataUpdates)
	        dataUpdates = new Vector();
	      dataUpdates.addElement(new DataChange(kContactId[i],
	              tempCPValue.getContactPosition(i)) );
	    }
	  }
	}
	catch (InvalidObjectIdException oide)
	{
	  // An id rejection during polling is reported as a communication failure, while a bad cast is
	  // reported as a value error.
	  throw new CommunicationException( oide.getMessage() );
	}
	catch (ClassCastException cce)
	{
	  throw new InvalidValueException( cce.getMessage() );
    }

    // Caches are replaced only when some contact changed, and the aggregate change is appended
    // after the per-contact ones. If nothing changed, the method returns null and both caches keep
    // their old values. That includes a null theCachedValue when the first poll matches the
    // default register.
    if (null != dataUpdates)
    {
      theCachedValue = tempValue;
      theCachedCPValue = tempCPValue;
      dataUpdates.addElement(new DataChange(kObjectId, theCachedValue));
    }

    return dataUpdates;
  }

}
