package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.lib.microlink.Logger;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IValueValidator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class implements the generic device translator interface for USB power devices.
 */
public class USBDeviceTranslator implements IUSBDeviceTranslator
{
	
	private static final Logger theLogger = Logger.getLogger( USBDeviceTranslator.class );
	
	/**
	 * Fixed wait used by pingDevice; 10000 ms holds the calling thread for ten seconds on every
	 * call.
	 */
	private static final int		kDeviceResetInterval		= 10000;				// milliseconds
	
	private IConfiguration  		theConfiguration;
	private IPermanentStorage 	thePermanentStorage;
	private ComponentID     		theComponentID;

	private ApcUsb					theApcUsb;
	private UsbUps					theUps;

	private Vector					theUsbUpsDevices;
	/**
	 * Set only after a successful openPowerDevice and cleared by closeDevice, so closeDevice never
	 * touches a UPS that failed to open.
	 */
	private boolean					theDeviceIsOpened		= false;	// indicates, whether the device is opened
	/**
	 * Serialises every query, write and range read; lock and unlock must always be paired, which
	 * the finally blocks below guarantee.
	 */
	private	Mutex					theLock 						= new Mutex();// Mutex for device protection
	
	private HashMap					theOIDTable 		= new HashMap();	
	private	String					theDeviceID				= null;				// device id string
	
	/**
	 * Reusable byte buffer for the USB interface
	 */
	private byte[]					theReusableByteArray	= new byte[64];
	
	private IProtocolResourceLoader			theResourceLoader			= null;
	
	

	/**
	 * Constructor
	 */
	public USBDeviceTranslator(IConfiguration inputConfiguration, IProtocolResourceLoader resourceLoader)
	{
		theConfiguration 					= inputConfiguration; 
		thePermanentStorage 			= theConfiguration.getPermanentStorage();
		theComponentID 				= theConfiguration.getComponentId();
		
		
		theResourceLoader 			= resourceLoader;
		
		// now enumerate the devices and load the oid table . . .
		reset();
	}

	/**
	 * Implementation specific "setter" for device ID
	 * 
	 * @param deviceID Real device address, converted to a string
	 */
	public void setDeviceAddress(String deviceID)
	{
		theDeviceID = deviceID;
	} 


	/**
	 * Does a "forced" reset of the ApcUsb root (used to enumerate the devices). We should
	 * call this function to do a "partial" reset of the communication engine . . .
	 */
	public void reset()
	{
		// force reset of the ApcUsb root object and re-enumerate the devices
		if (null != theApcUsb)
		{
			theApcUsb.resetPowerDeviceList();
			theApcUsb = null;
		}
		
	    // enumerate devices
	    theUsbUpsDevices = enumerateDevices();

	    if (theLogger.isDebugEnabled())
	    {
	      theLogger.debug( "There are(is) " + theUsbUpsDevices.size() + " usb ups devices connected" );
	    }
	    
	    // reset the oid table
	    theOIDTable = OIDTableLoader.loadTable();
	}

	/**
	 * Enumerates all power devices. Returns Vector of all USB power device strings
	 */
	public java.util.Vector enumerateDevices()
	{
		// see, if we have previously created ApcUsb . . .
		if (null == theApcUsb)
		{
			// The root is created lazily and reused, so reset must null it first or the device
			// list would never be re-enumerated.
			theApcUsb = new ApcUsb( theResourceLoader );		// create a new root USB entry point
			theApcUsb.enumPowerDevices();										// enumerate all power devices
		}

		return theApcUsb.getAllDevices();
	}

	/** Opens the USB power device. Throws DeviceOpenException */
	public void openDevice()
		throws DeviceOpenException
  {
    // first of all we should see, if the device is already opened . . .
    if (theDeviceIsOpened == true)
    {
      // Repeated opens are harmless; a second lock holder does not reopen an already opened
      // device.
      return; // do nothing
    }

    // setDeviceAddress must be called before the first lock, otherwise every device operation
    // fails here.
    if (theDeviceID == null)
    {
      throw new DeviceOpenException("Device ID reference is null");
    }

    // we should try getting the device . . .
    try
    {
      // Any lookup failure, including theApcUsb being null, is folded into a DeviceOpenException
      // naming the device.
      theUps = theApcUsb.getPowerDevice(theDeviceID);
    }
    catch (Exception e)
    {
      if (theLogger.isDebugEnabled())
      {
        theLogger.debug("openDevice: " + theDeviceID + " not found\n " + e.toString());
      }
      throw new DeviceOpenException(theDeviceID + " not found");
    }

    // now go to see if everything is fine . . .
    if (theUps == null)
    {
      if (theLogger.isDebugEnabled())
      {
        theLogger.debug("openDevice: UPS reference is null");
      }
      throw new DeviceOpenException("UPS reference is null");
    }

    if (theUps.openPowerDevice() == false)
    {
      if (theLogger.isDebugEnabled())
      {
        theLogger.debug("openDevice: unable to open power device " + theDeviceID);
      }
      throw new DeviceOpenException("unable to open power device");
    }
    if (theLogger.isInfoEnabled())
    {
      theLogger.info("power device is open");
    }
    // set the flag for used device . . .
    theDeviceIsOpened = true;
  }

	/** Closes the USB power device. Operation cannot fail */
	public void closeDevice()
	{
		// close the UPS device if it was opened
		if (theDeviceIsOpened)
		{
			// Closing happens on every unlock, so each query or write opens and closes the device
			// once.
			theUps.closePowerDevice();
		}
		// clear the flag
		theDeviceIsOpened = false;
		if( theLogger.isInfoEnabled() )
			theLogger.info( "power device is closed" );
	}

	/**
	 * Indicates, whether device is opened. This function should be used rather with caution!
	 */
	public boolean isDeviceOpen()
	{
		return theDeviceIsOpened;
	}

	/**
	 * Waits for the device reset interval; returns false if the wait was interrupted
	 */
	public boolean pingDevice()
	{
		boolean rv = true;
		
		try
		{
			// Blocks for the whole reset interval without touching the device; an interrupt ends
			// the wait early and yields false.
			Thread.sleep( kDeviceResetInterval );
		}
		catch (InterruptedException e)
		{
			// sleep aborted . . . 
			rv = false;
		}
		
		return rv;
	}
	
	
	
	/**
	 * Function for locking the device. The function "locks" the device and opens it. Throws DeviceClosedException and InterruptException
	 */
	public void lockDevice() 
		throws DeviceClosedException, InterruptException
	{
		// Acquired before opening, so the open itself happens under the lock.
		theLock.lock();		// acquire device mutex
		
		try
		{
			// If the open fails the mutex is released before rethrowing, since the caller's
			// finally with unlockDevice is never reached.
			openDevice();	// we open the device automatically
		}
		catch (DeviceOpenException e)
		{
			// in case a device does not open on a request to lock() we must throw here . . .
			theLock.unlock();
			throw new DeviceClosedException( e.getMessage() );
		}
	}

	/**
	 * Function for unlocking the device. The function closes the device and unlocks the Mutex
	 */
	public void unlockDevice()
	{
		// close device
		closeDevice();
		// unlock device
		theLock.unlock();
	}

	/**
	 * the function that gets the allowed values of an object
	 */
	public java.util.Vector getAllowedValues( java.lang.String oid )
		throws InvalidObjectIdException
	{
		java.util.Vector returnedVector = null;
		
		// An unknown oid throws, but a known oid without a value validator returns null rather
		// than an empty Vector.
		USBRecord theRecord = (USBRecord)theOIDTable.get( oid );
		if (null == theRecord)
		{
			if (theLogger.isInfoEnabled())
			{
				theLogger.info("DeviceTranslator.getAllowedValues-invalid object id" + oid.toString());
			}
			throw new InvalidObjectIdException();
		}
		// get the validator
		Object theValidator = theRecord.getValidator();
		// check, if the validator is present and of proper type
		if (theValidator != null)
		{
			if (theValidator instanceof IValueValidator)
			{
				// it's fine, a Value validator, we good access the values
				Object []values = ((IValueValidator)theValidator).getAllowedValues();
				if (values != null)
				{
					returnedVector = new Vector( values.length );
					for( int i = 0; i < values.length; i++ )
						returnedVector.addElement( values[i] );
				}
			}
			else
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("not a VALUE validator");
				}
			}
		}
		else
		{
			if (theLogger.isInfoEnabled())
			{
				theLogger.info("no validator present");
			}
		}

		return returnedVector;
	}

	/**
	 * This function implements query for a data value. The function throws DeviceClosedException, DeviceLockException, InvalidValueException and InvalidObjectIdException
	 */
	public Object queryDevice( java.lang.String oid )
		throws DeviceClosedException, DeviceLockException, InvalidValueException, InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException
	{
		Object theValue = null;

		// lock the device first. automatically opens it
		try
		{
			// Must stay outside the try below: a failed lock must not reach unlockDevice, which
			// would release a mutex this thread does not hold.
			lockDevice ();
		}
		catch( InterruptException e )
		{
			if( theLogger.isInfoEnabled() )
				theLogger.info("DeviceTranslator.queryDevice(" + oid.toString() + ") - lockDevice interrupted");
			throw new DeviceLockException( e.getMessage() );
		}
		
		try
		{
			// get an object from object identifier table
			USBRecord theRecord = (USBRecord)theOIDTable.get( oid );
			if (theRecord == null)
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("DeviceTranslator.queryDevice(" + oid.toString() + ") - invalid object oid");
				}
				throw new InvalidObjectIdException();
			}
			// set the value to contain the data
			theValue = theUps.get( theRecord.getPath(), theRecord.getType() );
			// throw exception if, say, value is null
			if (theValue == null)
			{
				throw new CommunicationException();
			}
			// convert data if the converter is present
			IConverter theConverter = (IConverter)theRecord.getConverter();
			if (theConverter != null)
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("converting data");
				}
				// Conversion runs before validation on reads, so validators check component format
				// values.
				theValue = theConverter.convertToComponentFormat( theValue );
			}
			else
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("no converter present");
				}
			}

			// now that we got the data, we just need to check it . . .
			IValidator theValidator = (IValidator)theRecord.getValidator();
			if (theValidator != null)
			{
				// now, if validation fails . . .
				if (theValidator.validateValue(theValue) != true)
				{
					// indicate we might have the problem here . . .
					if (theLogger.isInfoEnabled())
					{
						theLogger.info("DeviceTranslator.queryDevice(" + oid.toString() + ") - validation failed");
					}
					throw new InvalidValueException();
				}
				else
				{
					if (theLogger.isInfoEnabled())
					{
						theLogger.info("validation passed: " + oid.toString() + " = " + theValue);
					}
				}
			}
			else
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("no validator present");
				}
			}
		}
		finally
		{
			// unlock the device
			unlockDevice ();
		}

		return theValue;
	}

	/**
	 * This function implements write operation. It writes data to the device. The function throws DeviceClosedException, DeviceLockException, 
	 * InvalidValueException et. al.
	 */
	public void writeToDevice( java.lang.String oid, java.lang.Object value )
		throws DeviceClosedException, DeviceLockException, InvalidValueException, InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException
	{
		// lock the device first
		try
		{
			lockDevice ();
		}
		catch( InterruptException e )
		{
			if( theLogger.isInfoEnabled() )
				theLogger.info( "DeviceTranslator.writeToDevice(" + oid + ") - lockDevice interrupted");
			throw new DeviceLockException( e.getMessage() );
		}

		// if we're here, we've obtained a device lock and want to carry on
		try
		{
			
			// get the object from the table
			USBRecord theRecord= (USBRecord)theOIDTable.get( oid );

			// a null object means invalid oid
			if (theRecord == null)
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("DeviceTranslator.writeToDevice(" + oid + ") - invalid object oid");
				}
				throw new InvalidObjectIdException ();
			}

			// validate the value
			if (!validateValue (theRecord, oid, value))
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("DeviceTranslator.writeToDevice(" + oid + ") - validation failed");
				}
				throw new InvalidValueException ();
			}
			else
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("DeviceTranslator.writeToDevice(" + oid + ") - validation passed");
				}
			}
			// convert data if the converter is present
			IConverter theConverter = (IConverter)theRecord.getConverter();
			if (theConverter != null)
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("DeviceTranslator.writeToDevice(" + oid + ") - converting data");
				}

				// to device value
				value = theConverter.convertToDeviceFormat( value );
			}
			else
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("DeviceTranslator.writeToDevice(" + oid + ") - no converter present");
				}
			}

			// write the value to the device
			if (theUps.set( theRecord.getPath(), value.toString(), theRecord.getType() ) == false )
			{
				throw new CommunicationException();
			}
		}
		finally
		{
			// unlock the device
			unlockDevice ();
		}
	}

	/**
	 * This function is used to obtain the valid range for a device value
	 */
	public Object queryRange( String oid )
		throws DeviceClosedException, DeviceLockException, InvalidObjectIdException
	{
		// the return object
		Integer[] returnedValue = null;

		// lock the device first
		try
		{
			lockDevice ();
		}
		catch( InterruptException e )
		{
			if( theLogger.isInfoEnabled() )
				theLogger.info( "DeviceTranslator.queryRange(" + oid.toString() + ") - lockDevice interrupted" );
			throw new DeviceLockException( e.getMessage() );
		}
		
		try
		{
			// get the object from the table
			USBRecord theRecord = (USBRecord)theOIDTable.get( oid );

			// a null object means invalid oid
			if (theRecord == null)
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("DeviceTranslator.writeToDevice(" + oid.toString() + ") - invalid object oid");
				}
				throw new InvalidObjectIdException ();
			}
			
			// Index 0 holds the minimum and index 1 the maximum, matching the selector passed to
			// getRange.
			Integer[] theReturnRange = new Integer[ 2 ];		// two integers - valid range
			//
			// the minimum
			//
			Object theValue = theUps.getRange( theRecord.getPath(), 0 );
			// A missing or non-Integer bound returns null; the finally block still unlocks the
			// device.
			if( theValue == null || !( theValue instanceof Integer ) ) return null;
			theReturnRange[ 0 ] = (Integer) theValue;
			//
			// the maximum
			//
			theValue = theUps.getRange( theRecord.getPath(), 1 );
			if( theValue == null || !( theValue instanceof Integer ) ) return null;
			theReturnRange[ 1 ] = (Integer) theValue;
			
			// the value is "good"
			returnedValue = theReturnRange;
		}
		finally
		{
			// unlock the device
			unlockDevice ();
		}

		return returnedValue;
	}

	/**
	 * This function is used to validate value against its oid. Returns true if value is validated
	 */
	public boolean validateValue( String oid, Object value )
	{
		// An unknown oid gives a null record, which the helper reports as invalid rather than
		// throwing.
		return validateValue( (USBRecord)theOIDTable.get( oid ), oid, value );
	}
	
	
	/**
	 * Releases the USB root object
	 */
	protected void finalize()
	{
		// Same release as reset, so the native device list is freed when the translator is
		// collected.
		if (null != theApcUsb)
		{
			theApcUsb.resetPowerDeviceList();
			theApcUsb = null;
		}
	}

	/**
	 * This protected helper function is used to validate value against its validator implementation
	 */
	protected boolean validateValue( USBRecord theRecord, String oid, Object value )
	{
		boolean returnedValidity = false;

		try
		{
			// a null object means invalid oid
			if (theRecord != null)
			{
				IValidator theValidator;

				// the object has been found. get its validator
				if ((theValidator = (IValidator)theRecord.getValidator()) != null)
				{
					// good, validate the value
					returnedValidity = theValidator.validateValue( value );
				}
				else
				{
					// if there's no validator, allow us to continue the data flow
					returnedValidity = true;
					if (theLogger.isInfoEnabled())
					{
						theLogger.info("DeviceTranslator.validateValue(" + oid + ") - no validator present");
					}
				}
			}
			else
			{
				if (theLogger.isInfoEnabled())
				{
					theLogger.info("DeviceTranslator.validateValue(" + oid + ") - invalid object oid");
				}
			}
		}
		catch( Exception e )
		{
			// A validator that throws is treated as a failed validation instead of propagating.
			if( theLogger.isInfoEnabled() ) theLogger.error("DeviceTranslator.validateValue(" + oid + ") - exception", e);
		}

		if (theLogger.isInfoEnabled())
		{
			theLogger.info("DeviceTranslator.validateValue(" + oid + ") - validation " + (returnedValidity ? "passed" : "failed"));
		}

		return returnedValidity;
	}
	
	/**
	 * Unlike query and write, this does not take the lock or open the device; the caller must hold
	 * lockDevice.
	 */
	public void writeMultiByteMessage (byte[] aData) throws CommunicationException
	{
		boolean theResult = false;
		theResult = theUps.writeMultiByteMessage( aData );

		if (theResult == false )
		{
			throw new CommunicationException();
		}		
		
	}
	
	public void writeSingleByteCommand (byte aByte) throws CommunicationException
	{
		boolean theResult = false;
		theResult = theUps.writeSingleByteCommand( aByte );

		if (theResult == false )
		{
			throw new CommunicationException();
		}		
		
	}
	
	public byte[] readMicrolinkRow() throws IOException, TimeoutException {
		byte[] rawOut = null; 
		// Copies the whole buffer capacity, so the result length equals the native buffer size
		// regardless of its position or limit.
		ByteBuffer jnaOut = theUps.readMicrolinkRow();
		if(jnaOut != null) {
		   rawOut = new byte[jnaOut.capacity()];
		   jnaOut.get(rawOut);
		} else {
		   throw new IOException("native readMicrolinkRow returned null");
		}
		return rawOut;
	}

	public short getProductID() {
		return 0;
	}

	public short getVendorID() {
		return 0;
	}

	
}
