package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;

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
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.HashMap;
import java.util.Vector;

/**
 * The IDeviceTranslator is an interface in the PowerSource component
 * which hides all communication specific details of the USB device.
 * It's the technology specific implementation detail that deals with
 * the specific language of the device of interest (eg. usb, sms, ilsDriver)
 *
 */
public class USBDeviceTranslator implements IDeviceTranslator
{

    private IConfiguration theConfiguration;

    private HashMap theOIDTable;

    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentID;

    // USB access to the power devices
    private IApcUsb theApcUsb;

    private IUsbUps theUps;

    // Flag used to determine if the device has been previously opened
    private boolean theDeviceIsOpened = false;
    private String theDeviceURL;
    private Vector theUsbUpsDevices;

    // Used to lock the translator layer for device
    private Mutex theLock;

    /** Constructor
     *
     *  @param theConfiguration the IConfiguration interface
     */
    public USBDeviceTranslator(IConfiguration theConfiguration)
    {
        theLock = new Mutex();
        theOIDTable = new HashMap();
        theDeviceURL = null;
        this.theConfiguration = theConfiguration;

        thePermanentStorage = this.theConfiguration.getPermanentStorage();
        theComponentID = this.theConfiguration.getComponentId();

        // Enumerates the devices and loads the OID table at once, so the lookups work before the
        // detector calls reset().
        reset();

    } // end of constructor
    /**
     * Method --> public void setDeviceAddress(String theDeviceURL)
     * @param   theDeviceURL   : Stringified device address
     * @return  void
     *
     * This method makes the corresponding translator known for which device the
     * translator is going to translate.  This method must be called before
     * having the translator open a devices connection.
     */
    public void setDeviceAddress(final String theDeviceURL)
    {
        this.theDeviceURL = theDeviceURL;
    } // end of setDeviceAddress()

    /**
     * Method --> public void reset()
     * @return  void
     *
     * This method resets the power device list, re-enumerates all devices
     * of interest and reloads the OID table.
     */
    public void reset()
    {
        if (theApcUsb != null)
        {
            // Drops the previous ApcUsb so enumerateDevices() builds a new one and scans again.
            // The OID table is then reloaded.
            theApcUsb.resetPowerDeviceList();
            theApcUsb = null;
        }

        theUsbUpsDevices = enumerateDevices();

        if (OEMDebug.OEM)
        {
            OEMDebug.log("There are(is) " + theUsbUpsDevices.size() +
                         " usb ups devices connected");
        }

        theOIDTable = OIDTableLoader.loadTable(this);
    } // end of reset()

    /**
     * Method --> public Vector enumerateDevices()
     * @return  A Vector containing the UsbUps devices found.
     *
     * This method returns a list of all the connected USB power devices,
     * enumerating them first if that has not been done yet.
     */
    public Vector enumerateDevices()
    {
        // The enumeration is cached in theApcUsb until reset(). Repeated calls return the same
        // scan without touching the bus.
        if (theApcUsb == null)
        {
            theApcUsb = ApcUsbFactory.INSTANCE.getApcUsb();
            theApcUsb.enumPowerDevices();

        }
        return theApcUsb.getAllDevices();

    } // end of enumerateDevices

    /**
     * Method --> public void openDevice()
     * @return  void
     *
     * This method is called to open the communications link between the calling
     * PowerSource component and the device.  A "setDeviceAddress" must be called in this
     * interface prior to this routine.  An exception is thrown upon failure detailing
     * why the translator failed to open the device.
     */
    public void openDevice() throws DeviceOpenException
    {
        // Opening is idempotent while the device is already open.
        if (theDeviceIsOpened)
        {
            return;
        }

        if (theDeviceURL == null)
        {
            throw new DeviceOpenException("Device URL reference is null");
        }

        try
        {
            // Looks the device up by the USB id taken from the URL set by setDeviceAddress(). A
            // failed lookup is reported as DeviceOpenException, keeping only the URL.
            theUps = theApcUsb.getPowerDevice(DeviceURL.
                    getUSBId(theDeviceURL));
        }
        catch (Exception e)
        {
            if (M11Debug.Development)
            {
                M11Debug.log("openDevice: " + theDeviceURL + " not found\n " +
                             e.toString());
            }
            throw new DeviceOpenException(theDeviceURL + " not found");
        }

        if (theUps == null)
        {
            if (M11Debug.Development)
            {
                M11Debug.log("openDevice: UPS reference is null");
            }
            throw new DeviceOpenException("UPS reference is null");
        }

        if (!theUps.openPowerDevice())
        {
            if (M11Debug.Development)
            {
                M11Debug.log("openDevice: unable to open power device " +
                             theDeviceURL);
            }
            throw new DeviceOpenException("unable to open power device");
        }
        theDeviceIsOpened = true;
    } // end of openDevice()

    public void closeDevice()
    {
        if (theDeviceIsOpened)
        {
            theUps.closePowerDevice();
        }
        theDeviceIsOpened = false;
    }

    /**
     * Method --> public void forceDeviceClosed()
     *
     * Method to force the power device closed, this will discard whatever lock
     * is currently set for the device
     */
    public void forceDeviceClosed()
    {
        // Waits for the lock first, so a forced close never closes the device under a caller that
        // is still using it.
        theLock.lock();
        unlockDevice();

    }

    /**
     * Method --> public boolean isDeviceOpen()
     * @return  true if a device is currently opened by the translator, else
     *          false
     */
    public boolean isDeviceOpen()
    {
        return theDeviceIsOpened;
    } // end of isDeviceOpen()

    /**
     * Method --> public boolean pingDevice()
     * @return  false if the wait was interrupted, else true.
     *
     * A routine that places a short wait into the calling thread
     * so it doesn't just spin endless on a device which can't respond.
     */
    public boolean pingDevice()
    {
        final long SLEEP_MPA = 1000;
        boolean deviceResponded = true;


        try
        {
            Thread.sleep(SLEEP_MPA);
        }
        catch (InterruptedException e)
        {
            deviceResponded = false;
        }
        return deviceResponded;
    } // end of pingDevice()

    /**
     * Method --> public void lockDevice()
     * @return  void
     *
     * This method grants permission for one caller to be the sole requester of the
     * device at one instance and opens the device.  If the device cannot be
     * opened, the lock is released and a DeviceClosedException is thrown.
     */
    public void lockDevice() throws DeviceClosedException, InterruptException
    {
        // If opening fails, the lock is released before the exception is thrown, so the caller
        // must not call unlockDevice() in that case.
        theLock.lock();
        try
        {
            openDevice();
        }
        catch (DeviceOpenException e)
        {
            theLock.unlock();
            throw new DeviceClosedException(e.getMessage());
        }
    } // end of lockDevice()

    /**
     * Method --> public void unlockDevice()
     * @return  void
     *
     * Method to be called by all "queryDevice(), writeToDevice(), and queryRange()"
     * routines to indicate it is finish.
     */
    public void unlockDevice()
    {
        closeDevice();
        theLock.unlock();
    } // end of unlockDevice()

    /**
     * Method --> public Vector getAllowedValues(String objectId)
     * @param  objectId    : The object identification
     * @return Return a Vector containing all valid values, or null if the
     *         record has no value validator
     * @exception InvalidObjectIdException : unknown object id
     *
     * Method to return a Vector containing all valid values associated with a
     * specific object identification.
     */
    public Vector getAllowedValues(String objectId) throws
            InvalidObjectIdException
    {
        Vector v = null;
        USBRecord rec = (USBRecord) theOIDTable.get(objectId);

        if (rec == null)
        {
            if (OEMDebug.OEM)
                OEMDebug.log(objectId.toString() + " -invalid object id");
            if (M11Debug.Development)
                M11Debug.log("DeviceTranslator.getAllowedValues-invalid object id" + objectId.toString());

            throw new InvalidObjectIdException();
        }

        Object obj = rec.getValidator();
        // Returns null, not an empty Vector, when the record has no validator or its validator
        // does not list values.
        if ((obj != null) && (obj instanceof IValueValidator))
        {
            Object[] oa = ((IValueValidator) obj).getAllowedValues();
            v = new Vector(oa.length);
            for (int i = 0; i < oa.length; i++)
            {
                v.addElement(oa[i]);
            } // end of for
        } // end of if
        return v;
    } // end of getAllowedValues()

    /**
     * Method --> public Object queryDevice(String objectId)
     * @return  Returns the value read from the device for the requested id,
     *          converted to component format if the record has a converter.
     * @param  objectId   : The object identification
     * @exception InvalidObjectIdException  : unknown object id
     *
     * This is the workhorse request routine that allows for access to any device
     * via any assigned identification (not descriptive names).  Upon a request
     * by ID, the translator must accede if able or throw an exception if the
     * request could not be met.
     */
    public Object queryDevice(String objectId) throws DeviceClosedException,
            DeviceLockException, InvalidValueException, InvalidObjectIdException,
            CommunicationException
    {
        Object o = null, oRet = null;

        // The lock is taken outside the try that holds the finally. If locking fails,
        // unlockDevice() is never reached, which would otherwise release a lock this caller does
        // not hold.
        try
        {
            lockDevice();
        }
        catch (InterruptException ie)
        {

            if (OEMDebug.OEM)
                OEMDebug.log(objectId.toString() + " - lockDevice interrupted");

            if (M11Debug.Development)
                M11Debug.log("DeviceTranslator.queryDevice(" + objectId.
                             toString() + ") - lockDevice interrupted");
            throw new DeviceLockException(ie.getMessage());

        } // end of catch

        try
        {
            USBRecord rec = (USBRecord) theOIDTable.get(objectId);

            if (rec == null)
            {
                if (OEMDebug.OEM)
                    OEMDebug.log(objectId.toString() + " - invalid object oid");

                if (M11Debug.Development)
                    M11Debug.log("DeviceTranslator.queryDevice(" + objectId.
                                 toString() + ") - invalid object oid");

                throw new InvalidObjectIdException();
            }

            o = theUps.get(rec.getPath(), rec.getType());

            // A null read from the device is treated as a communication failure, not as an empty
            // value.
            if (o == null)
            {
                throw new CommunicationException();
            } // end of if

            // Apply converter
            IConverter converter = (IConverter) rec.getConverter();
            if (converter != null)
            {
                oRet = converter.convertToComponentFormat(o);

            } // end of if
            else
            {
                oRet = o;
            } // end of else

            // Validate
            IValidator validator = (IValidator) rec.getValidator();
            // Validation runs on the converted value, so the validator's ranges are in component
            // units.
            if (validator != null && !validator.validateValue(oRet))
            {
                if (OEMDebug.OEM)
                    OEMDebug.log(objectId.toString() +
                                 "- validation failed. Raw Data: " +
                                 o.toString() + " Formatted data: " +
                                 oRet.toString());

                if (M11Debug.Development)
                    M11Debug.log("DeviceTranslator.queryDevice(" + objectId.
                            toString() + ") - validation failed");

                if (M11Debug.Development)
                    M11Debug.log("Raw Data: " + o.toString() +
                                 " Formatted data: " + oRet.toString());

                throw new InvalidValueException();
            }

        } // end of try
        finally
        {

            unlockDevice();

        } // end of finally

        return oRet;
    } // end of queryDevice()




    /**
     * Method --> public void writeToDevice(String pathId, Object aValue)
     * @return  void
     * @param  pathId                   : The object identification
     * @param  aValue                   : A generic Java.lang Object (i.e. Boolean,
     *                                    String, Integer, Long, Double, Float, or Short]
     *                                    which corresponds to a acceptable M11
     *                                    command to that specific device type
     * @exception InvalidObjectIdException  : unknown object id
     *
     * This is the workhorse write routine that allows for access to any device
     * via an assigned provided identification (not descriptive names).  Upon a command
     * by ID, the translator must accede if able or throw an exception if the
     * request could not be met.
     */
    public void writeToDevice(String pathId, Object aValue) throws
            DeviceClosedException, DeviceLockException, InvalidValueException,
            InvalidObjectIdException, CommunicationException
    {
        try
        {
            lockDevice();
        }
        catch (InterruptException ie)
        {
            if (OEMDebug.OEM)
                OEMDebug.log(pathId.toString() + " - lockDevice interrupted");

            if (M11Debug.Development)
                M11Debug.log("DeviceTranslator.writeToDevice(" + pathId.
                             toString() + ") - lockDevice interrupted");

            throw new DeviceLockException(ie.getMessage());

        } // end of catch

        try
        {
            USBRecord rec = (USBRecord) theOIDTable.get(pathId);
            if (rec == null)
            {
                if (OEMDebug.OEM)
                    OEMDebug.log(pathId.toString() + " - invalid object oid");

                if (M11Debug.Development)
                    M11Debug.log("DeviceTranslator.writeToDevice(" + pathId.
                                 toString() + ") - invalid object oid");

                throw new InvalidObjectIdException();
            }

            // Validate
            IValidator validator = (IValidator) rec.getValidator();
            // On a write the order is reversed: the caller's value is validated in component
            // format before it is converted to device format.
            if (validator != null && !validator.validateValue(aValue))
            {
                if (OEMDebug.OEM)
                    OEMDebug.log(pathId.toString() + "- validation failed :" +
                                 aValue.toString());

                if (M11Debug.Development)
                    M11Debug.log("DeviceTranslator.writeToDevice(" + pathId.
                            toString() + ") - validation failed");

                throw new InvalidValueException();
            }

            // Apply converter
            IConverter converter = (IConverter) rec.getConverter();
            if (converter != null)
            {
                aValue = converter.convertToDeviceFormat(aValue);
            }

            if (!theUps.set(rec.getPath(), aValue.toString(), rec.getType()))
            {
                if (OEMDebug.OEM)
                    OEMDebug.log(pathId.toString() +
                                 " - set false CommunicationException");

                throw new CommunicationException();
            }

        } // end of try
        finally
        {

            unlockDevice();
        }

    } // end of writeToDevice()


    /**
     * Method --> public Object queryRange(String objectId)
     * @return  Returns an Integer[2] holding the lower and upper range values,
     *          or null if the range could not be retrieved.
     *
     * @param   objectId  : The object identification
     * @exception InvalidObjectIdException  : unknown object id
     *
     * Method to access the range of a specific record.  This allows
     * DataObjects to dynamically adjust their validation range at runtime.
     */

    public Object queryRange(String objectId) throws DeviceClosedException,
            DeviceLockException, InvalidObjectIdException
    {
        Integer[] range = null;
        try
        {
            lockDevice();
        }
        catch (InterruptException ie)
        {
            if (M11Debug.Development)
                M11Debug.log("DeviceTranslator.queryRange(" + objectId.
                             toString() + ") - lockDevice interrupted");

            throw new DeviceLockException(ie.getMessage());

        } // end of catch
        try
        {

            USBRecord rec = (USBRecord) theOIDTable.get(objectId);
            if (rec == null)
            {

                if (M11Debug.Development)
                    M11Debug.log("DeviceTranslator.writeToDevice(" + objectId.
                                 toString() + ") - invalid object oid");

                throw new InvalidObjectIdException();
            }

            // Both bounds must be Integers. If either read fails, the result is null rather than a
            // partly filled array.
            range = new Integer[2];

            Object o = theUps.getRange(rec.getPath(), 0);
            if (o != null && o instanceof Integer)
            {
                range[0] = (Integer) o;
                o = theUps.getRange(rec.getPath(), 1);
                if (o != null && o instanceof Integer)
                {
                    range[1] = (Integer) o;
                }
                else
                {
                    range = null; // null is returned if retrieval failed
                }
            }
            else
            {
                range = null; // null is returned if retrieval failed
            }

        } // end of try
        finally
        {
            unlockDevice();
        }

        return range;
    } // end of queryRange()

    /**
     * Releases the USB device list if the translator is collected without reset().
     */
    protected void finalize()
    {
        if (theApcUsb != null)
        {
            theApcUsb.resetPowerDeviceList();
            theApcUsb = null;
        }

    } // end of finalize()
    


} // end of USBDeviceTranslator
