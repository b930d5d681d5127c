/*
 * Maps object id strings to USB device paths through a table of USBRecord entries, and reads or
 * writes values on the UPS chosen by the stored device URL. reset drops and re-enumerates the
 * connected devices through ApcUsb and reloads the table. queryDevice, writeToDevice and
 * queryRange each follow the same order: lockDevice takes the Mutex and opens the device, the
 * table is consulted, and a finally block closes the device and releases the lock. Reads convert
 * the raw value to component format and then validate it, while writes validate the caller's value
 * and then convert it to device format.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.USBPowerSource.DataObjects.config.DeviceURL;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValueValidator;
import com.meldevo.m11.debug.M11Debug;

import java.util.HashMap;
import java.util.Vector;

/**
* USBDeviceTranslator is responsible for table lookup, data validation, and translation of input/output datas from the edges of the 
* USBPowerSource Component to the PowerSource Data Source and/or USB device. 
*
* <p> This class contains data that determines the mapping to the M1.1 Oid / value / (un)settablility for the 
* <code>IDeviceTranslator</code></p>
* @see IDeviceTranslator
*/

public class USBDeviceTranslator implements IDeviceTranslator 
{
	
   private IConfiguration theConfiguration;
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentID;

   //Our representation to a USB device
   private ApcUsb theApcUsb;
   private UsbUps theUps;
   private Vector theUsbUpsDevices;
   /**
    * True only between a successful openDevice and the next closeDevice; the lock and unlock pair
    * keeps it in step for table operations.
    */
   private boolean theDeviceIsOpened;
   private Mutex theLock;

   /**
    * Keyed by object id string with USBRecord values; each reset replaces the whole table with a
    * freshly loaded one.
    */
   private HashMap theOIDTable;
   private String theDeviceURL;

   /**
   * Ctor
   * @param config configuration object 
   */
   public USBDeviceTranslator(IConfiguration config) {
       
      theConfiguration = config;
      theDeviceIsOpened = false;
      theLock = new Mutex();
      theOIDTable = new HashMap();
      theDeviceURL = null;

      //initialize the Component framework objects
      thePermanentStorage = theConfiguration.getPermanentStorage();
      // Both framework objects are taken from the configuration before reset runs, so the table
      // loader can already use them through this object.
      theComponentID = theConfiguration.getComponentId();
      //setup corresponding usb device list
      reset();
  
   }
   
   /**
    * Only stores the URL; it takes effect the next time openDevice runs on a closed device, and an
    * open device keeps the UPS it already resolved.
    */
   public void setDeviceAddress(String aDeviceAddress) {
       theDeviceURL = aDeviceAddress;
   }

   /**
    * Clearing theApcUsb after resetting its list forces enumerateDevices to build a new ApcUsb and
    * enumerate again, so devices plugged in or removed since the last reset are seen.
    */
   public void reset() 
   {
       //reset device cache
       if (theApcUsb != null) {
           theApcUsb.resetPowerDeviceList();
           theApcUsb = null;
       }
      //setup corresponding USB device list
      theUsbUpsDevices = enumerateDevices();
      // The device count is logged only in development builds.
      if(M11Debug.Development) {
          M11Debug.log(new StringBuffer().append("There are(is) ").append(theUsbUpsDevices.size()).append(" usb ups devices connected").toString());
      }
      //load the key translation table
      theOIDTable = OIDTableLoader.loadTable(this);
   }

  
   /**
   * Enumerates the connected USB power devices (once per reset)
   * and returns the list of devices.
   */
   public Vector enumerateDevices()
   {
       // Enumeration happens only when no ApcUsb exists, so repeated calls between resets return
       // the list from the same ApcUsb without scanning the bus again.
       if (theApcUsb == null) {
           theApcUsb = new ApcUsb();
           theApcUsb.enumPowerDevices();
       }
       return theApcUsb.getAllDevices();
       
   }

   public void openDevice() throws DeviceOpenException
   {
       if (!theDeviceIsOpened) {
           // A URL is required because the USB id passed to getPowerDevice is extracted from it.
           if (theDeviceURL == null) throw new DeviceOpenException("Device URL reference is null");
           try {
               theUps = theApcUsb.getPowerDevice(DeviceURL.getUSBId(theDeviceURL));
           } catch (Exception e) {
               if (M11Debug.Development) M11Debug.log("openDevice: "+theDeviceURL+" not found\n "+e.toString());
               throw new DeviceOpenException(theDeviceURL+" not found");
           }
           if (theUps == null) {
               if(M11Debug.Development) M11Debug.log("openDevice: UPS reference is null");
               throw new DeviceOpenException("UPS reference is null");
           } 
           // If opening fails the flag stays false, so the next lockDevice retries the whole
           // lookup and open.
           if (!theUps.openPowerDevice()) {
               if (M11Debug.Development) M11Debug.log("openDevice: unable to open power device "+theDeviceURL);
               throw new DeviceOpenException("unable to open power device");
           }
           theDeviceIsOpened = true;
       }
   }

   public void closeDevice()
   {   
       // The flag is cleared even when nothing was open, so calling this on a closed device
       // changes nothing else.
       if (theDeviceIsOpened) theUps.closePowerDevice();
       theDeviceIsOpened = false;
   }
   

   /**
   * See IDeviceTranslator.
   */
   public boolean isDeviceOpen() {
       return theDeviceIsOpened;
   }

   /**
    * Does not contact the device: it waits one second and reports false only if the thread is
    * interrupted during that wait.
    */
   public boolean pingDevice()
   {
       boolean success = true;
       try {
           Thread.sleep(1000);
       } catch (InterruptedException ie) {
           success = false;
       }
       return success;
   }

   public void lockDevice() throws DeviceClosedException, InterruptException 
   {
       theLock.lock();
       try {
           // On success the caller holds both the lock and an open device and must call
           // unlockDevice; on open failure the lock is released before throwing so other callers
           // are not blocked.
           openDevice();
       } catch (DeviceOpenException de) {
           theLock.unlock();
           throw new DeviceClosedException(de.getMessage());
       }
   }
   
   public void unlockDevice() 
   {
       // Closing before unlocking means the next lock holder reopens the device, picking up any
       // URL set in between.
       closeDevice();
       theLock.unlock();
   }

   /**
   * See IDeviceTranslator.
   */
   public Vector getAllowedValues(String aOid) 
                                    throws InvalidObjectIdException
   {
      Vector theVector = null;
      //lookup up the corresponding USB device value / key
      USBRecord ur = (USBRecord)theOIDTable.get(aOid);
      if(ur == null) {  
          if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.getAllowedValues-invalid object id").append(aOid.toString()).toString());
          throw new InvalidObjectIdException();
      }
      Object validator = ur.getValidator();
      // A known id whose validator is absent or not an IValueValidator yields null, not an empty
      // Vector; an unknown id throws instead.
      if ((validator == null) || !(validator instanceof IValueValidator)) {
          return theVector;
      }

   
      // The allowed values are copied into the Vector in the order the validator returns them.
      Object[] allowedValues = ((IValueValidator) validator).getAllowedValues();
      theVector = new Vector(allowedValues.length);
      for (int i=0; i<allowedValues.length; i++) {
          theVector.addElement(allowedValues[i]);
      }
      
      return theVector;
   }


   /**
   * See IDeviceTranslator.
   */
   public Object queryDevice(String aOid)
       throws DeviceClosedException, DeviceLockException, InvalidValueException, InvalidObjectIdException, CommunicationException
   {
       Object theQueriedValue = null;     
       Object theRawValue = null;
       USBRecord rec;
       //lock the device (open it etc)
       try {
           lockDevice();
       } catch (InterruptException ie) {
           if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.queryDevice(")
                                                       .append(aOid.toString()).append(") - lockDevice interrupted").toString());
           // The interruption came while acquiring the lock, before the try block, so no unlock is
           // attempted here.
           throw new DeviceLockException(ie.getMessage());
       }
 
       //Use table to grab values
       try {
           rec = (USBRecord) theOIDTable.get(aOid);
           if (rec == null) {  //invalid Oid
               if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.queryDevice(")
                                                    .append(aOid.toString()).append(") - invalid object oid").toString());
               throw new InvalidObjectIdException();
           }
           theRawValue = theUps.get(rec.getPath(), rec.getType());
           // A null reading is treated as a communication failure rather than a valid empty value.
           if (theRawValue == null) throw new CommunicationException();
           IConverter converter = (IConverter) rec.getConverter();
           if (converter != null) {
               theQueriedValue = converter.convertToComponentFormat(theRawValue);
           } else {
               theQueriedValue = theRawValue;
           }
           //run the value thru a validator
           IValidator validator = (IValidator) rec.getValidator();
           if (validator != null) {
               // Validation runs on the converted, component format value; a failure throws, but
               // the finally block still closes and unlocks.
               if (!validator.validateValue(theQueriedValue)) {
                 if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.queryDevice(")
                                                    .append(aOid.toString()).append(") - validation failed").toString());
                 if(M11Debug.Development) M11Debug.log( new StringBuffer().append("Raw Data: ").append(theRawValue.toString()).append(" Formatted data: ").append(theQueriedValue.toString()).toString());

                   throw new InvalidValueException();
               }
           }
       } finally {
           // Runs for every outcome after the lock is held, including invalid ids, failed reads
           // and failed validation.
           unlockDevice();
       }
       return theQueriedValue;
   }


   /**
   * See IDeviceTranslator.
   */
   public void writeToDevice(String aOid, Object aValue)
         throws DeviceClosedException, DeviceLockException, InvalidValueException, InvalidObjectIdException, CommunicationException
   {

       Object useValue = null;
       USBRecord rec;

       //lock the device (open it etc)
       try {
           lockDevice();
       } catch (InterruptException ie) {
           if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.writeToDevice(")
                                                    .append(aOid.toString()).append(") - lockDevice interrupted").toString());
           throw new DeviceLockException(ie.getMessage());
       }

       //Set over USB using table
       try {
 
           //find the record by aOid
           rec = (USBRecord) theOIDTable.get(aOid);
           if (rec == null) {
               if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.writeToDevice(")
                                                       .append(aOid.toString()).append(") - invalid object oid").toString());
               throw new InvalidObjectIdException();
           }
           //VALIDATE to see if current value is okay for the device
           IValidator validator = (IValidator) rec.getValidator();
           if (validator != null) {
               // The caller's value is checked in component format before any conversion, so
               // validators on the write path see the same format as on the read path.
               if (!validator.validateValue(aValue)) {
                  if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.writeToDevice(")
                                                     .append(aOid.toString()).append(") - validation failed").toString());
                   throw new InvalidValueException();
               }
           }
           IConverter converter = (IConverter) rec.getConverter();
           if (converter != null) {
               useValue = converter.convertToDeviceFormat(aValue);
           } else {
               useValue = aValue;
           }
           //send to the device
           boolean status = theUps.set(rec.getPath(), useValue.toString(), rec.getType());
           if (!status) throw new CommunicationException();
       } finally {
           unlockDevice();
       }

      return;
   }

   /**
   * Query the minimum and maximum of the value according to aOid.
   * @param aOid the object id to query
   */   
   public Object queryRange( String aOid)
         throws DeviceClosedException, DeviceLockException, InvalidObjectIdException
   {
      //lock the device (open it etc)
        Integer[] theQueriedValue = null;
        try {
            lockDevice();
        } catch (InterruptException ie) {
           if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.queryRange(")
                                                    .append(aOid.toString()).append(") - lockDevice interrupted").toString());
            throw new DeviceLockException(ie.getMessage());
        }
 

        try {
            //Use OID Table to find the record
            USBRecord rec = (USBRecord) theOIDTable.get(aOid);
            if(rec == null) {  
               if(M11Debug.Development) M11Debug.log( new StringBuffer().append("DeviceTranslator.writeToDevice(")
                                                       .append(aOid.toString()).append(") - invalid object oid").toString());
                throw new InvalidObjectIdException();
            }
	     // Result is {min, max} from getRange indexes 0 and 1; for min 10 and max 50 it returns
	     // [10, 50].
	     theQueriedValue = new Integer[2];
            // Get Min and Max Value
	     Object checkMin  = theUps.getRange(rec.getPath(), 0);
	     // The maximum is fetched only when the minimum is an Integer, and if either bound is
	     // missing or not an Integer the whole result becomes null, for example min 10 with a
	     // non-Integer max gives null.
	     if ((checkMin != null) && (checkMin instanceof Integer)) {
                theQueriedValue[0] = (Integer)checkMin;
                Object checkMax = theUps.getRange(rec.getPath(), 1);
                if ((checkMax != null) && (checkMax instanceof Integer)) {
                	theQueriedValue[1] =(Integer)checkMax;
			} else {
				theQueriedValue = null;
			}
            } else {
               theQueriedValue = null;
            }
        } finally {
            // Closes and unlocks even when the id is unknown or a bound is rejected.
            unlockDevice();
        }
        return theQueriedValue;
   }


      
   protected void finalize(){
       // Releases the enumerated device list in the same way reset does when this translator is
       // finalized.
       if (theApcUsb != null) {
          theApcUsb.resetPowerDeviceList(); 
          theApcUsb = null;
       }
   }

}
