package usbupsstandin;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceDoesNotExistException;
import com.meldevo.m11.components.USBPowerSource.ApcUsbFactory;
import com.meldevo.m11.components.USBPowerSource.IApcUsb;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * STAND-IN for a device: the UPS on USB and the native access library (ApcUsb) through which the
 * USB power source reaches it. It is the IApcUsb that ApcUsbFactory hands out, with one IUsbUps,
 * and plays the UPS side of the HID usages: each usage path ("0x84:0x12:0x85:0x66" and so on) holds
 * a value in its state, which get reads (string, integer, boolean or bit mask, as asked) and set
 * writes, as the UPS's feature reports do. The state comes from a file of "key = value" lines (usage path =
 * value; "serial" the serial number; "present=false" takes the UPS off the bus, so it is not
 * enumerated and a read gets no answer) and is read again whenever the file changes, so a run can
 * put the UPS on battery or take its communication away by editing the file.
 *
 * Start: java usbupsstandin.UsbUpsStandIn STATEFILE MAINCLASS [ARGS...] installs the stand-in and
 * runs MAINCLASS (the host, or ApcUsbTester) with ARGS.
 */
public class UsbUpsStandIn implements IApcUsb, IUsbUps
{
    private final Properties theState = new Properties();
    private final Vector<String> theWrites = new Vector<String>();
    private boolean theIsOpen;

    /** Makes the stand-in with the given state and hands it to ApcUsbFactory. */
    public static UsbUpsStandIn install(Properties aState)
    {
        UsbUpsStandIn theStandIn = new UsbUpsStandIn();
        theStandIn.setState(aState);
        ApcUsbFactory.INSTANCE.setApcUsb(theStandIn);
        return theStandIn;
    }

    /** Replaces the whole UPS state. */
    public synchronized void setState(Properties aState)
    {
        theState.clear();
        theState.putAll(aState);
    }

    /** Sets one value of the UPS state (a usage path, "serial" or "present"). */
    public synchronized void put(String aKey, String aValue)
    {
        theState.setProperty(aKey, aValue);
    }

    /** The writes the host made, as "path=value", oldest first. */
    public synchronized Vector<String> getWrites()
    {
        return new Vector<String>(theWrites);
    }

    private synchronized boolean isPresent()
    {
        return !"false".equalsIgnoreCase(theState.getProperty("present", "true"));
    }

    // ---- IApcUsb: the device list of the access library ----

    public int enumPowerDevices()
    {
        return isPresent() ? 1 : 0;
    }

    public void resetPowerDeviceList()
    {
    }

    public IUsbUps getPowerDevice(String aSerialNumber) throws DeviceDoesNotExistException
    {
        if (!isPresent() || !getSerialNumber().equals(aSerialNumber))
        {
            throw new DeviceDoesNotExistException("no UPS with serial number " + aSerialNumber);
        }
        return this;
    }

    public Vector<IUsbUps> getAllDevices()
    {
        Vector<IUsbUps> theDevices = new Vector<IUsbUps>();
        if (isPresent())
        {
            theDevices.add(this);
        }
        return theDevices;
    }

    // ---- IUsbUps: the UPS ----

    public String getDevicePath()
    {
        return "standin-usb-1";
    }

    public synchronized String getSerialNumber()
    {
        return theState.getProperty("serial", "");
    }

    public void destroy()
    {
    }

    public synchronized boolean openPowerDevice()
    {
        theIsOpen = isPresent();
        return theIsOpen;
    }

    public synchronized boolean closePowerDevice()
    {
        theIsOpen = false;
        return true;
    }

    public synchronized boolean isPowerDeviceOpen()
    {
        return theIsOpen;
    }

    /** The value at the usage path in the asked type (0 string, 1 integer, 2 boolean, 3 mask); null when the UPS has none or is gone. */
    public synchronized Object get(String aPath, int aType) throws DeviceClosedException
    {
        if (!theIsOpen)
        {
            throw new DeviceClosedException("device not open");
        }
        String theValue = isPresent() ? theState.getProperty(aPath) : null;
        if (theValue == null)
        {
            return null;
        }
        try
        {
            switch (aType)
            {
            case 0:
                return theValue;
            case 2:
                return Boolean.valueOf(theValue.equals("1") || theValue.equalsIgnoreCase("true"));
            default:
                return Integer.decode(theValue.trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** Writes the value at the usage path, as a feature report does; false when the UPS is gone. */
    public synchronized boolean set(String aPath, String aData, int aType)
    {
        if (!theIsOpen || !isPresent())
        {
            return false;
        }
        theState.setProperty(aPath, aData);
        theWrites.add(aPath + "=" + aData);
        System.out.println("UsbUpsStandIn: the UPS takes " + aPath + " = " + aData);
        return true;
    }

    /** The lower (type 0) or upper (type 1) bound of a usage, from "path.min" and "path.max". */
    public synchronized Integer getRange(String aPath, int aType)
    {
        String theValue = theState.getProperty(aPath + (aType == 0 ? ".min" : ".max"));
        return theValue == null ? null : Integer.decode(theValue.trim());
    }

    // ---- a run: the state file, watched, and the program to run ----

    /** Reads "key = value" lines (the usage paths hold colons, so the file is not read as properties). */
    private static Properties load(File aFile) throws IOException
    {
        Properties theProperties = new Properties();
        BufferedReader in = new BufferedReader(new FileReader(aFile));
        try
        {
            String theLine;
            while ((theLine = in.readLine()) != null)
            {
                int theEquals = theLine.indexOf('=');
                if (theLine.trim().startsWith("#") || theEquals < 0)
                {
                    continue;
                }
                theProperties.setProperty(theLine.substring(0, theEquals).trim(), theLine.substring(theEquals + 1).trim());
            }
        }
        finally
        {
            in.close();
        }
        return theProperties;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("Usage: UsbUpsStandIn STATEFILE MAINCLASS [ARGS...]");
            return;
        }
        final File theFile = new File(args[0]);
        final UsbUpsStandIn theStandIn = install(load(theFile));
        Thread theWatcher = new Thread(new Runnable()
        {
            public void run()
            {
                long theStamp = theFile.lastModified();
                while (true)
                {
                    try
                    {
                        Thread.sleep(500);
                        if (theFile.lastModified() != theStamp)
                        {
                            theStamp = theFile.lastModified();
                            theStandIn.setState(load(theFile));
                            System.out.println("UsbUpsStandIn: state read again from " + theFile);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    catch (IOException e)
                    {
                        System.out.println("UsbUpsStandIn: " + e);
                    }
                }
            }
        }, "UsbUpsStandIn state watcher");
        theWatcher.setDaemon(true);
        theWatcher.start();
        Method theMain = Class.forName(args[1]).getMethod("main", String[].class);
        theMain.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
    }
}
