package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.EnvFWRev;
import com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.FirmwareRevision;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.powersource.device.DeviceURL;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.Manufacturer;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;

import java.util.Vector;

/**
* This class implements functionality necessary to perform USB
* detection.
*/
public class USBDeviceDetector implements Runnable, IDeviceDetector
{
   //private attributes
   private IDeviceTranslator theDeviceTranslator;
   private IDataObjectCreator theDataObjectCreator;
   private boolean theContinueFlag = true;
   private IPowerSourceDataSource thePowerSourceDS;
   private IIndependentPowerSource theIPowerSource;
   private Thread thisThread;
   
   //Data Objects used during detection
   private IReadableDataObject theFirmwareRev;
   private IReadableDataObject theManufacturer;
   private IReadableDataObject theEnvFWRev;
   
   //Object IDs used frequently
   private static final ObjectId kMfgId = Manufacturer.kOid;
   private static final ObjectId kUpsFwId = DecimalFirmwareRevision.kOid;
   private static final ObjectId kDevUrlId = DeviceURL.kOid;
   private static final ObjectId kUsbFwId = USBFirmwareRevision.kOid;
   private static final ObjectId kEnvFwId = EnvironmentFirmwareRevision.kOid;

   /**
   * Constructor.
   * @param theDeviceTranslator IDeviceTranslator proxy.
   * @param theDataObjectCreator Data Object Factory
   */
   public USBDeviceDetector(IDeviceTranslator theDeviceTranslator, IDataObjectCreator theDataObjectCreator)
   {
     this.theDeviceTranslator = theDeviceTranslator;
     this.theDataObjectCreator = theDataObjectCreator;
   }

   /**
   * See IDeviceDetector.
   */
   public void start(IIndependentPowerSource aIPowerSource, IPowerSourceDataSource aPowerSourceDS)
   {
      // Block until any previously executing detect stops
      synchronized (this) {
	// Only one detection thread may run at a time. A caller waits here until internalStop clears
	// thisThread and calls notifyAll. If the wait is interrupted, start returns without launching
	// a new detection.
	while (thisThread != null) {
	  try {
	    wait(); 
	  } catch (InterruptedException ie) {
	    return;
	  }
	}
	thisThread = new Thread(this);
      }
      // These fields are set outside the monitor while no detection thread is running. The new thread
      // reads them only after Thread.start, so it sees these values.
      theIPowerSource = aIPowerSource;
      thePowerSourceDS = aPowerSourceDS;
      theContinueFlag = true;
      // The data objects are rebuilt on every start. Each one wraps the shared translator, whose
      // device address detectDevice changes for each candidate.
      theFirmwareRev = new FirmwareRevision(theDeviceTranslator);
      theManufacturer = new com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb.Manufacturer(theDeviceTranslator);
      theEnvFWRev = new EnvFWRev(theDeviceTranslator);
      thisThread.start();
   }


   /**
   * See IDeviceDetector.
   */
   public synchronized void stop()
   {
     // Clearing the flag stops the loop in run and the checks in detectDevice between queries. The
     // interrupt cuts short the 5000 ms sleep or a lock wait in progress.
     theContinueFlag = false;
     if (thisThread != null) thisThread.interrupt();
   }


   /**
    * This marks the detection thread as finished and wakes any start call blocked in its wait
    * loop. It must run before the callbacks in run, so a callback can start a new detection
    * without deadlock.
    */
   private synchronized void internalStop() 
   {
       stop();
       thisThread = null;
       notifyAll();
   }

   /**
   * Sits in a loop until either the device is detected
   * or an error occurs such that the device cannot be detected.
   */
   public void run()
   {   
      //Get current URL in case already set
      String currentURL = null;
      try {
	        // A missing or unreadable stored URL is not an error. currentURL stays null and every
	        // enumerated device is tried in order.
	        currentURL = (String) thePowerSourceDS.getNonCached(kDevUrlId).getValue();
      } catch (Exception e) {}
 
       //Use the device translator to get a list of UPS devices
       Vector devList = setupDeviceList(currentURL);
   
       boolean detectSuccess = false;
   
       //Go through the list of UPS numbers to see if we can detect one
       int devCount = 0;
       if (devList != null ) {
           // Devices are tried in list order until the first one succeeds. Any device that matches
           // the stored URL was moved to index 0, so it is tried first.
           while(theContinueFlag && !detectSuccess && (devCount < devList.size())) {
	          UsbUps ups = (UsbUps) devList.elementAt(devCount++);
               detectSuccess = detectDevice("USB://localhost:"+ups.getSerialNumber());
           }
       }
       //Update the data source and notify the IPowerSource Interface
       if (theContinueFlag) {
           if (detectSuccess) {
               DEBUG.Trace("USBPowerSource Dev detect succeeded");
               internalStop();
               theIPowerSource.deviceDetected();
           } else {
               DEBUG.Trace("USBPowerSource Dev detect failed");
               try {
                   // The pause before reporting failure limits how fast repeated detect attempts
                   // can loop when no device answers.
                   Thread.sleep(5000);
               } catch (Exception e ) {}
               internalStop();
               theIPowerSource.deviceNotResponding();
           }
       } else {
           internalStop();
       }
   }
   
   /**
   * Do detect device using UPS number passed
   * @param aDevUrl Device URL to be used for the detect.
   */
   private boolean detectDevice(String aDevUrl) 
   {
       boolean isUps = false;
       String theFirm = ""; 
       String theUsbFirm = "";
       String theEnvFirm = "";
       try {
	       theDeviceTranslator.setDeviceAddress(aDevUrl);
	       //Get Manufacturer
	       theManufacturer.getNonCachedData(kMfgId).getValue();
	       // The stop flag is checked after every blocking device query, so stop takes effect
	       // within one query.
	       if (!theContinueFlag) throw new InterruptedException();
	       //Get Decimal firmware revision to detect UPSiness 
	       theFirm = (String) theFirmwareRev.getNonCachedData(kUpsFwId).getValue();
	       if (!theContinueFlag) throw new InterruptedException();
	       //Get USB firmware revision
	       theUsbFirm = (String) theFirmwareRev.getNonCachedData(kUsbFwId).getValue();
	       if (!theContinueFlag) throw new InterruptedException();
	       // The environment revision is optional. On failure theEnvFirm stays "", and that empty
	       // string is what skips the environment data objects below.
	       try {
	           theEnvFirm = (String) theEnvFWRev.getNonCachedData(kEnvFwId).getValue();
	       } catch (Exception e) {} //ignore if we have a problem, we may not have an environment probe
	       if (!theContinueFlag) throw new InterruptedException();

   	    //Update PowerSource Data source with new Url
   	    //update data source (observers notified)
               if (thePowerSourceDS.set(kDevUrlId,aDevUrl).wasSuccessful()) {
                  //Create the data objects required for the new device
                  theIPowerSource.addDataObjects(theDataObjectCreator.createTransientDataObjects(thePowerSourceDS,theUsbFirm,theFirm));
		  if (!theEnvFirm.equals("")) {
	              theIPowerSource.addDataObjects(theDataObjectCreator.createEnvironmentDataObjects(thePowerSourceDS,theEnvFirm));
		  }
                  isUps = true;                  
               }
   	 } catch (InterruptedException ie) {
	     //silently exit
	    } catch (Exception e) {}
       return isUps;
   }


   /**
   * Setup device list. If there is a serial number in the URL it will
   * be moved to the front of the list.
   * @param theURL The desired Device URL (may be null) 
   */
   private Vector setupDeviceList(String theURL) 
   {
       //Use the device translator to get a list of UPS devices
       theDeviceTranslator.reset();
       Vector upsDevices = theDeviceTranslator.enumerateDevices();
       String usbid = null;
       UsbUps device = null;
       if (theURL != null) {
	 // With no stored URL, or no USB id in it, the list keeps its enumeration order.
	 usbid = com.meldevo.m11.components.USBPowerSource.DataObjects.config.DeviceURL.getUSBId(theURL);
       }
       if (usbid != null && upsDevices != null) {
	 //Go through the list to see if we can find the serial number
	 for (int i = 0; i < upsDevices.size(); i++) {
	   device = (UsbUps) upsDevices.elementAt(i);
	   String sn = device.getSerialNumber();
	   if (usbid.equals(sn)) {
	     //move the ups to the head of the list
	     upsDevices.removeElementAt(i);
	     // Removing and reinserting at 0 moves the match to the front. For example, [A, B, C] with
	     // a match at index 2 becomes [C, A, B]. The break stops the loop once the list has
	     // shifted.
	     upsDevices.insertElementAt(device,0);
	     break;
	   }
	 }
       }
       return upsDevices;
   }
}
