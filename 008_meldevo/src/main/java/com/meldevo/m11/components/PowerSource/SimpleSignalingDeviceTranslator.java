/*
 * Connects a serial-port UPS that uses simple signaling to the native NatComm library. The
 * constructor fixes the storage and component id. openDevice then reads the port name from
 * permanent storage and opens it natively. A caller takes lockDevice, and only that owning thread
 * can call queryDevice and writeToDevice, and only while the device is open. queryDevice returns
 * the native state number as text, and writeToDevice acts only on the turn-off command.
 * closeDevice and unlockDevice undo open and lock in turn.
 */
package com.meldevo.m11.components.PowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.InterruptException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that allows Java to perform JNI calls to NatComm for Simple Signaling UPS data
 */
public class SimpleSignalingDeviceTranslator implements ISimpleSignalingUPS 
{
	private static final Logger theLogger = LogManager.getLogger(SimpleSignalingDeviceTranslator.class);
	
	/**
	 * Key under which openDevice reads the port name from permanent storage, stored under the
	 * "MicroLinkPowerSource" component id.
	 */
	private static final String kPortName = "SerialPort";
	
	/** Name for Turn off command */
	public static final String kTurnOffCommand = "TurnOff";

	/**
	 * Every instance uses the same fixed component id, so every instance reads the same stored
	 * port entry. It starts closed and stays so until openDevice succeeds.
	 */
	public SimpleSignalingDeviceTranslator()
	{
		theLogger.traceEntry();

    	theDeviceIsOpened = false;
    	theLock = new Mutex();

    	thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
    	theComponentId = new ComponentID("MicroLinkPowerSource");

    	theLogger.traceExit();
	}

	/**
	 * These are bound by name in NatComm, and calling one while the library is unlinked throws
	 * UnsatisfiedLinkError. For that reason openDevice checks theLibraryIsLoaded before open, and
	 * the other native calls sit behind theDeviceIsOpened, which only a successful open sets.
	 */
	private native boolean open(String port);
	private native void close();
	private native int getState();
	private native boolean turnOffUPS();


	/* Code to load the library */
	static
	{
		// The load failure is caught so the class still loads, and the flag records the outcome.
		// theLibraryIsLoaded has no initializer at its declaration further down, so the value set
		// here is not overwritten afterwards.
		try
		{
			System.loadLibrary("NatComm");
			theLibraryIsLoaded = true;
			theLogger.info("Sucessfully loaded Native Communications Library.");
		}
		catch (UnsatisfiedLinkError e)
		{
			theLibraryIsLoaded = false;
			theLogger.error("Problem occurred loading Native Communications Library: " + e.getMessage());
		}
	}

	/* Device states */
	private static final int theOnLineState = 1;
	private static final int theOnBatteryState = 2;
	private static final int theLowBatteryState  = 5;
	private static final int theBatteryDischargedState = 6;
	private static final int theErrorState = -1;

	/* Internal Device States */
	private static boolean theLibraryIsLoaded;
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
    private boolean theDeviceIsOpened;
    private String thePortName;
    private Mutex theLock;


	/**
	 * @see ISimpleSignalingUPS#closeDevice()
	 */
	public void closeDevice()
	{
		theLogger.traceEntry();
		// The native close runs only while the flag says open, but the flag is cleared either way.
		// A repeated call therefore skips the native close and only logs again.
		if(theDeviceIsOpened) close();
		theDeviceIsOpened = false;
		theLogger.info("Closed Device - COM Port: " + thePortName);
		theLogger.traceExit();
	}

	/**
	 * @see ISimpleSignalingUPS#isDeviceOpen()
	 */
	public boolean isDeviceOpen()
	{
		theLogger.traceEntry();
		theLogger.debug("Device is open: " + theDeviceIsOpened);
		return theLogger.traceExit(theDeviceIsOpened);
	}

	/**
	 * @see ISimpleSignalingUPS#lockDevice()
	 */
	public void lockDevice() throws DeviceClosedException, InterruptException
	{
		theLogger.traceEntry();
		// Taking the lock makes this thread the one that queryDevice and writeToDevice accept
		// through checkCurrentOwner. Whether the call blocks is up to Mutex.
		theLock.lock();
		theLogger.traceExit();
	}

	/**
	 * @see ISimpleSignalingUPS#openDevice()
	 */
	public void openDevice() throws DeviceOpenException
	{
		// The steps run in order: library check, port lookup, native open. The open flag is set
		// only after all three succeed, so any failure leaves the device closed with a
		// DeviceOpenException.
		String message = "";
		theLogger.traceEntry();
		if(!theLibraryIsLoaded)
		{
			message = "NatComm.dll is not loaded!";
			theLogger.error(message);
			throw new DeviceOpenException(message);
		}
		try
		{
			theLogger.debug("Retriving COM PORT from config file.");
			// The stored value is cast to String, so a non-String entry throws ClassCastException
			// rather than DeviceOpenException.
			thePortName = (String) thePermanentStorage.readData(theComponentId, kPortName);
			theLogger.debug("COM Port found in config file: " + thePortName);
		}
		catch(StorageEntryException e) 
		{
			message = "COM Port not found in config file";
			theLogger.error(message);
			throw new DeviceOpenException(message);
		}
		
		theLogger.debug("Opening COM Port: " + thePortName);
		if(!open(thePortName))
		{
			message = "Unable to open COM port: " + thePortName;
			theLogger.error(message);
			throw new DeviceOpenException(message);
		}
		theDeviceIsOpened = true;
		theLogger.info("Sucessfully Opened COM Port: " + thePortName);
		theLogger.traceEntry( "Parameters: {}", theDeviceIsOpened );
	}

	 /**
	 * @see ISimpleSignalingUPS#queryDevice(String)
	 */
    public String queryDevice(String aPath) throws TimeoutException, DeviceClosedException, DeviceLockException
    {
    	theLogger.traceEntry(aPath);
    	String message;

    	// Ownership is checked before the open state, so a thread without the lock gets
    	// DeviceLockException even when the device is closed.
    	if(!theLock.checkCurrentOwner(Thread.currentThread()))
    	{
    		message = "Tried to read from UPS when not owner!";
    		theLogger.warn(message);
    		throw new DeviceLockException(message);
    	}
    	else if (!theDeviceIsOpened)
    	{
    		message = "Tried to read from UPS when it is not open!";
    		theLogger.warn(message);
    		throw new DeviceClosedException(message);
    	}

    	// The path is ignored; the device state is returned as text
    	Object data = null;
    	// The native int is autoboxed to Integer, and toString yields its decimal text. For
    	// example, a native result of 2 is returned as "2".
    	data = getState();
    	String ret_data = new String(data.toString());
    	return theLogger.traceExit(ret_data);
    }

    /**
	 * @see ISimpleSignalingUPS#unlockDevice()
	 */
    public void unlockDevice()
    {
    	theLogger.traceEntry();
    	// Unlocking is passed straight to Mutex, and no ownership or open-state check is done
    	// here.
    	theLock.unlock();
    	theLogger.traceExit();
    }

    /**
	 * @see ISimpleSignalingUPS#writeToDevice(String)
	 */
	public void writeToDevice(String aCommand) throws DeviceLockException, DeviceClosedException
    {
		theLogger.traceEntry(aCommand);
		String message;

		if(!theLock.checkCurrentOwner(Thread.currentThread()))
		{
			message = "Tried to write to UPS when not owner!";
			theLogger.warn(message);
			throw new DeviceLockException(message);
		}	
		else if(!theDeviceIsOpened)
		{
			message = "Tried to write to UPS when it is not open!";
			theLogger.warn(message);
			throw new DeviceClosedException(message);
		}
		
		// The command must match "TurnOff" exactly, case included. Any other command passes the
		// checks, is only logged at debug level and returns normally.
		if(aCommand.equals(kTurnOffCommand))
		{
			theLogger.info("Sending 'Turning Off' notification to UPS (Share-UPS/IE Card).");
	    	// A false result from the native call is raised as DeviceClosedException, yet
	    	// theDeviceIsOpened stays true.
	    	if(!turnOffUPS())
	    	{
	    		message = "UPS (Share-UPS/IE Card) REJECTED 'Turn Off' notification.";
	    		theLogger.error(message);
	    		throw new DeviceClosedException(message);
	    	}
	    	else
	    	{
	    		theLogger.info("UPS (Share-UPS/IE Card) SUCCESSFULLY accepted 'Turn Off' notification.");
	    	}
		}
		else 	theLogger.debug("Simple Signaling does not support: "+ aCommand);
		
		
		theLogger.traceExit();
    }
}
