package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import static com.meldevo.util.OEMDebug.OEMDebug.OEM;

/*
 * Purpose:	 This is the class which implements the simple signal ports.
 */
public class SimpleSignalingDeviceTranslator implements IDeviceTranslator, ISimpleSignalingUPS {
    /**
     * Storage item name that holds the port to open.
     */
    private String kPortName = "COMPort";

	// Whether the native library could be loaded.
	private static boolean theLibraryIsLoaded;

	/**
	 * Numeric codes for the device states; getState() returns one of them.
	 */
	private static final int theOnLineState = 1;
	private static final int theOnBatteryState = 2;
	private static final int theLowBatteryState = 5;
	private static final int theBatteryDischargedState = 6;
	private static final int theErrorState = -1;

	// Lock that will be used to synchronize read (query) and
	// write (set) commands.
	private Mutex  theLock = new Mutex(); 
   private boolean theDeviceIsOpened = false;
   private String thePortName;

   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentId;

   //load the shared library
	static{
		try{
			System.loadLibrary("NatComm");
			theLibraryIsLoaded = true;
		}catch(UnsatisfiedLinkError e){
			theLibraryIsLoaded = false;
			DEBUG.Log("Can't find NativeCommunication library");
		}
	}

   public SimpleSignalingDeviceTranslator(IConfiguration aConfiguration) { 
      thePermanentStorage = aConfiguration.getPermanentStorage();
      theComponentId = aConfiguration.getComponentId();
   }

   /**
    * The simple signalling UPS of the MicroLink power source's adapter
    * (SimpleSignalingUPSFactory): its port is the MicroLinkPowerSource's SerialPort setting.
    */
   public SimpleSignalingDeviceTranslator() {
      thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
      theComponentId = new ComponentID("MicroLinkPowerSource");
      kPortName = "SerialPort";
   }

   /*
    * Gets the lock.
    * @return void
    */
	public void lockDevice() throws DeviceClosedException, InterruptException{
		theLock.lock();
	}

	/*
	* Releases the device to other threads
	*/
	public void unlockDevice(){
        // The lock can be released at any time, even by a thread that is not its owner.
        theLock.unlock();
	}

	/*
	* This method opens the communications path to the PowerSource device
	*/
	public void openDevice() throws DeviceOpenException{
		if(!theLibraryIsLoaded){
			throw new DeviceOpenException();
		}

      try {
         // The port name must be stored as a String; any other type raises ClassCastException
         // instead of DeviceOpenException.
         thePortName = (String)thePermanentStorage.readData(theComponentId,kPortName);
      } catch (StorageEntryException e) {
         DEBUG.Log("ComPort not found in config file");
			throw new DeviceOpenException();
      }

      if (!open(thePortName)) {
         DEBUG.Log("Couldn't open port " + thePortName);
			throw new DeviceOpenException();
      }

      theDeviceIsOpened = true;
      if (OEM) OEMDebug.log(thePortName + " opened");
		}

   /*
    * This method will close the device
    */
   public void closeDevice(){
      // close() is called only after a successful open, so closing twice or closing an unopened
      // device never reaches the native code.
      if (theDeviceIsOpened) {
         close();
      }
      theDeviceIsOpened = false;
      if (OEM) OEMDebug.log(thePortName + " closed");
   } 

   /*
    * This method tests for the port being opened.
    * @return true if the port is open
    */
   public boolean isDeviceOpen(){
      return theDeviceIsOpened;
   }

   /*
    * This method will check the state of the SS device 
    * returns a String with the device state.
    */
   public String queryDevice(String aCommand)
           throws TimeoutException,DeviceClosedException,DeviceLockException {
      // Validate device
      if (!theLock.checkCurrentOwner(Thread.currentThread())) {
         DEBUG.Log("Tried to read from device when not owner");
         throw new DeviceLockException();
      }

      // Validate port state
      if (!theDeviceIsOpened) {
         throw new DeviceClosedException();
      }

      String aState = null;
      // aCommand is ignored: every query returns the native state code as a decimal string, for
      // example "1" or "-1".
      Integer aNumber = new Integer(getState());
      return (new String(aNumber.toString()));
   }


   /*
    * This is the method that will actually write data to the device; it runs a native method
    * to accomplish this.
    */
   public void writeToDevice(String aDataToWrite) throws DeviceLockException,DeviceClosedException{
      // Validate device
      if (!theLock.checkCurrentOwner(Thread.currentThread())) {
         DEBUG.Log("Tried to write to device when not owner");
         throw new DeviceLockException();
      }

      // Validate port state
      if (!theDeviceIsOpened) {
         throw new DeviceClosedException();
      }

      // Only the exact string "TurnOff" does anything; any other data is accepted and ignored. A
      // failed turn-off is reported as DeviceClosedException.
      if (aDataToWrite.equals("TurnOff")){
         if (!turnOffUPS()) {
            throw new DeviceClosedException();
         }
      }
	}


	private native int getState();

	private native boolean turnOffUPS();

   /**
    * Opens the named port
    */
   private native boolean open(String aPortName);
    
   /**
    * closes the opened port.
    */
   private native void close();
}
