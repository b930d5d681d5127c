package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceThreadable;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.powersource.device.Copyright;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.m11.ds.powersource.device.SmartMode;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.LegacyFirmwareRevision;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This class detects the presence and type of UPS.
 * If this class detects a device then it has the 
 * device's data objects created.
 * It notifies the state monitor of the detection result.
 */
public class DeviceDetector implements IDeviceDetector, IPowerSourceThreadable

{
	/**
	 * Amount of time between detect attempts
	 */
	private static final int kRetryDelay = 4000;

	// name of the thread
	private static final String kThreadName = "Data Object Runner Thread";

	/**
	 * Collaborators supplied by the constructor; theDeviceTranslator can later be replaced through
	 * createSignalTypeDataObjects, which also rebuilds the detection data objects bound to it.
	 */
	private IDataObjectCreator theDataObjectCreator;
	private IDeviceTranslator theDeviceTranslator;
	private IStateMonitor theStateMonitor;
	private IConfiguration theConfiguration;
	// the detection thread
	private	PowerSourceThread theThread = null; 

	/**
	 *  Declare a set of non-caching data objects that individual differing
	 *	device types will be using.
	 */
	private IDataObject theSmartModeDataObject;
	private IDataObject theCopyrightDataObject;
	/**
	 * The legacy revision object is required for detection, while the decimal and environment
	 * revision objects are optional: their errors only leave an empty string behind.
	 */
	private IDataObject theDecimalFWRevDataObject;
	private IDataObject theOldFWRevDataObject;
	private IDataObject theEnvFWRevDataObject;



    /**
     * Stores the collaborators and builds the detection data objects for the translator just
     * given; passing null to createSignalTypeDataObjects keeps that translator. No thread is
     * started here, so start() must be called to begin detection.
     */
    public DeviceDetector(IDataObjectCreator theDataObjectCreator,
						  IDeviceTranslator theDeviceTranslator,
						  IStateMonitor theStateMonitor,
						  IConfiguration theConfiguration)
		{
			if (M11Debug.Invocations) 
			{
				M11Debug.enter(this);
			}

			this.theDataObjectCreator = theDataObjectCreator;
			this.theDeviceTranslator = theDeviceTranslator;
			this.theStateMonitor = theStateMonitor;
			this.theConfiguration = theConfiguration;

			/**
			 * create the detection data objects
			 * for the current device translator
			 */
			createSignalTypeDataObjects(null);

			if (M11Debug.Invocations) 
			{
				M11Debug.exit(this);
			}
		}

	public void start()
	{
			if (M11Debug.Invocations) 
			{
				M11Debug.enter(this);
			}

			// An existing thread is stopped first, so only the newest detection thread is
			// referenced and checked by processThreadEntry.
			if (theThread != null)
			{
				this.stop();
			}

			if (OEMDebug.OEM)
			{
				OEMDebug.log("start");	
			}

			// instatiate a Power Source Thread
			theThread = new PowerSourceThread(this,kRetryDelay,kThreadName);
			// start the thread
			theThread.start();

			if (M11Debug.Invocations) 
			{
				M11Debug.exit(this);
			}

	}

	/**
	 * clean up the thread...
	 */
	public synchronized void stop() 
	{
			if (M11Debug.Invocations) 
			{
				M11Debug.enter(this);
			}

			// Clearing theThread is what makes the checks in processThreadEntry return early.
			// Since this method shares the object lock with threadEntry, a call from another
			// thread waits until the current pass ends. Calls made from within a pass re-enter the
			// lock.
			if (theThread != null)
			{
				theThread.interrupt();
				theThread = null;
				if (OEMDebug.OEM)
				{
					OEMDebug.log("stop");
				}
				
			}


			if (M11Debug.Invocations) 
			{
				M11Debug.exit(this);
			}
	}

	public void threadEntry()
	{
		// The whole detection pass holds the lock, so the device translator and the data objects
		// are not swapped mid-pass by a synchronized caller such as stop().
		synchronized (this)
		{	    
			processThreadEntry();
		}
	}
	
	private void processThreadEntry()
	{

			// theThread may be null here if stop() ran between ticks, so it is checked before use.
			if (theThread != null && theThread.isInterrupted())
			{
				if (OEMDebug.OEM)
				{
					OEMDebug.log("isInterrupted");	
				}
			}
				

			if (M11Debug.Invocations) 
			{
				M11Debug.enter(this);
			}

			if (theThread == null || theThread.isInterrupted())
			{
				return;
			}

			// A failed reopen is only logged; whether it worked is judged by the second
			// isDeviceOpen check below, not by the exception.
			if (!theDeviceTranslator.isDeviceOpen())
			{
					try
					{
						theDeviceTranslator.closeDevice();
						theDeviceTranslator.openDevice();
					}
					catch (Exception e)
					{
						if (M11Debug.Critical) 
						{
							M11Debug.log(e);
						}
						if (OEMDebug.OEM)
						{
							OEMDebug.log(e);
						}
					}

					if (theThread == null || theThread.isInterrupted())
					{
						if (M11Debug.Invocations) 
						{
							M11Debug.exit(this);
						}
						return;
					}

					// The device is still closed after the reopen attempt, so the state becomes 2
					// (unidentified) and this pass ends without trying the smart handshake.
					if (!theDeviceTranslator.isDeviceOpen())
					{
						if (OEMDebug.OEM)
						{
							OEMDebug.log("Device is not open");
						}
						
						// change the state to unidentified device
						theStateMonitor.dataChangeNotify(
							DetectDevice.kOid, 
							new Integer(2));
			
						if (M11Debug.Invocations) 
						{
							M11Debug.exit(this);
						}

						return;
					}

					if (M11Debug.Invocations) 
					{
						M11Debug.exit(this);
					}
			}

			if (theThread == null || theThread.isInterrupted())
			{
				return;
			}
	
			//Instantiate the large data objects for Simple msg type UPS.
			if (theDeviceTranslator instanceof SimpleSignalingDeviceTranslator)
			{
				theDataObjectCreator.createSimpleSignalingDataObjects();
				// change the state to Detected
				theStateMonitor.dataChangeNotify(
					DetectDevice.kOid, 
					new Integer(1));
				this.stop();
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				
				if (OEMDebug.OEM)
				{
					OEMDebug.log("Device detected - simple");	
				}
				return;
			}	
			
			// Empty strings mean "not read". theAccFW stays empty when the environment revision
			// fails, and that empty value is what skips createAccDataObjects later.
			String theLegacyVersion = "";
			String theDecimalVersion = "";
			String theAccFW = "";

			if (theThread == null || theThread.isInterrupted())
			{
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				if (OEMDebug.OEM)
				{
					OEMDebug.log("interrupted. exit");
				}
				return;
			}
	
			try
			{
			
				// Smart mode is entered by writing an empty value to the SmartMode OID. Both an
				// unsuccessful SetResult and any exception lead to deviceNotResponding and an
				// early return.
				SetResult theSetResult = new SetResult();
				theSmartModeDataObject.setData(SmartMode.kOid, "", theSetResult);
				if (!theSetResult.wasSuccessful()) 
				{
					// Smart Mode Failed
					if (OEMDebug.OEM)
					{
						OEMDebug.log("Smart Mode Error");	
					}
					deviceNotResponding();
					if (M11Debug.Invocations) 
					{
						M11Debug.exit(this);
					}
					return;
				}

				if (OEMDebug.OEM)
				{
						OEMDebug.log("Smart Mode OK");		
				}

			} 
			catch (Exception e) 
			{
				// Smart Mode Failed
				if (OEMDebug.OEM)
				{
						OEMDebug.log("Error: "+e.toString());		
				}
				if (M11Debug.Development)
				{
					M11Debug.log("DD: Smart Mode Error Exception");
				}
				deviceNotResponding();
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				return;
			}
	
			if (theThread == null || theThread.isInterrupted())
			{
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				if (OEMDebug.OEM)
				{
					OEMDebug.log("interrupted. exit");
				}
				return;
			}
	
			try 
			{
				GetResult theGetResult = theCopyrightDataObject.getNonCachedData(Copyright.kOid);
				if (theGetResult.hasError())
				{
					//Error in Copyright
					if (OEMDebug.OEM)
					{
						OEMDebug.log("Copyright Error 1");
					}
					deviceNotResponding();
					if (M11Debug.Invocations) 
					{
						M11Debug.exit(this);
					}
					return;
					
				}
				Integer theResponse = (Integer) theGetResult.getValue();
				if (theResponse.intValue() != 1)
				{
					//Copyright Failed
					if (OEMDebug.OEM)
					{
						OEMDebug.log("DD:Copyright Error");
					}
  				deviceNotResponding();
					if (M11Debug.Invocations) 
					{
						M11Debug.exit(this);
					}
					return;
				}
			}
			catch (Exception e)
			{
				// Copyright Failed
				if (OEMDebug.OEM)
				{
					OEMDebug.log(e);
				}
				if (M11Debug.Development)
				{
					M11Debug.log("DD:Copyright Error Exception");
				}
				deviceNotResponding();
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				
				
				return;

			}
	
			if (theThread == null || theThread.isInterrupted())
			{
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				if (OEMDebug.OEM)
				{
					OEMDebug.log("interrupted. exit");
				}
				return;
			}
	
			try 
			{
				// Unlike the decimal and environment revisions, a missing legacy revision aborts
				// detection with state 2.
				GetResult theGetResult = theOldFWRevDataObject.getNonCachedData(LegacyFirmwareRevision.kOid);
				if (theGetResult.hasError())
				{
					//Error in Legacy FW Revision
					if (OEMDebug.OEM)
					{
						OEMDebug.log("DD: Legacy Firmware Revision Error");
					}
					deviceNotResponding();
					if (M11Debug.Invocations) 
					{
						M11Debug.exit(this);
					}
					return;
				}

				theLegacyVersion = (String) theGetResult.getValue();
			} 
			catch (Exception e) 
			{
				// Get Software Version Failed
				if (OEMDebug.OEM)
				{
					OEMDebug.log(e);
				}
				if (M11Debug.Development)
				{
					M11Debug.log("DD: Legacy Firmware Revision Error Exception");
				}
				deviceNotResponding();
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				return;
            }

			if (theThread == null || theThread.isInterrupted())
			{
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				if (OEMDebug.OEM)
				{
					OEMDebug.log("interrupted. exit");
				}
				return;
			}
			
			try 
			{
				// An error here is tolerated: theDecimalVersion stays empty and
				// createUPSDataObjects receives the empty string.
				GetResult theGetResult = theDecimalFWRevDataObject.getNonCachedData(DecimalFirmwareRevision.kOid);
				if (theGetResult.hasError())
				{
					//Error in New FW Revision
					if (OEMDebug.OEM)
					{
						OEMDebug.log("No dec fw");
					}
				}
				else
				{
					theDecimalVersion = (String)theGetResult.getValue();
					if (OEMDebug.OEM)
					{
						OEMDebug.log("FWRev :"+theDecimalVersion);
					}
				}
				
			} 
			catch (Exception e) 
			{
				// Get Software Version Failed
				if (OEMDebug.OEM)
				{
					OEMDebug.log(e);
				}
				
			}
			
			if (theThread == null || theThread.isInterrupted())
			{
				if (M11Debug.Invocations) 
				{
					M11Debug.exit(this);
				}
				if (OEMDebug.OEM)
				{
					OEMDebug.log("interrupted. exit");
				}
				return;
			}
			
			try 
			{
				// Also optional: an error or exception leaves theAccFW empty and detection
				// continues.
				GetResult theGetResult = theEnvFWRevDataObject.getNonCachedData(EnvironmentFirmwareRevision.kOid);
				if (theGetResult.hasError())
				{
					//Error in Environment FW Revision
					if (OEMDebug.OEM)
					{
						OEMDebug.log("No env fw");
					}
				}
				else
				{
					theAccFW = (String)theGetResult.getValue();
					if (OEMDebug.OEM)
					{
						OEMDebug.log("Env FWRev :"+theAccFW);
					}
				}
				
			} 
			catch (Exception e) 
			{
				// Get Environment Firmware Version Failed
				if (OEMDebug.OEM)
				{
					OEMDebug.log(e);
				}
				
			}



			// Instantiate the large data objects for Legacy msg type and New msg type
			if (!theDataObjectCreator.createUPSDataObjects(theLegacyVersion, theDecimalVersion))
			{
                    // createUPSDataObjects chooses from the legacy and decimal revision strings; a
                    // false result is treated like a device that is not responding.
                    if (OEMDebug.OEM)
					{
						OEMDebug.log("Could not create UPS Data Objects");
					}
					
                    deviceNotResponding();
                    
					if (M11Debug.Invocations) 
					{
						M11Debug.exit(this);
					}
					
					return;
            }
            
            // For example, an environment revision that could not be read leaves "" here, so no
            // accessory data objects are created.
            if (!theAccFW.equals(""))
            {
               theDataObjectCreator.createAccDataObjects(theAccFW);
            }
			

			// change the state to Detected
			theStateMonitor.dataChangeNotify(
				DetectDevice.kOid, 
				new Integer(1));

			if (OEMDebug.OEM)
			{
				OEMDebug.log("Device detected");
			}

			// Stopping after reporting state 1 ends detection once the data objects exist; the
			// earlier stop() call in the simple signaling branch plays the same role.
			this.stop();
			
			
			if (M11Debug.Invocations) 
			{
				M11Debug.exit(this);
			}
	    
	}

	/**
	 * State 2 is sent only while the thread is live, so a failure seen after stop() has cleared or
	 * interrupted it sends nothing.
	 */
	private void deviceNotResponding() 
	{
		if (M11Debug.Invocations) 
		{
			M11Debug.enter(this);
		}

		if (theThread != null && !theThread.isInterrupted())
		{
			// change the state to unidentified device
			theStateMonitor.dataChangeNotify(
				DetectDevice.kOid, 
				new Integer(2));
		}

		if (M11Debug.Invocations) 
		{
			M11Debug.exit(this);
		}
	}

	/**
	 * Not synchronized, unlike threadEntry. A null argument keeps the current translator. A
	 * DeviceTranslator gets five fresh detection data objects bound to it; any other translator
	 * type leaves all five null, and only the simple signaling path of processThreadEntry runs
	 * without them.
	 */
	public void createSignalTypeDataObjects(IDeviceTranslator theDeviceTranslator)
	{
		if (M11Debug.Invocations)
		{
		M11Debug.enter(this);
		}

		/** 
		 * If theDeviceTranslator is not null then assign it to the
		 * instance variable.
		 */
		if (theDeviceTranslator != null)
		{
		this.theDeviceTranslator = theDeviceTranslator;
		}
		/**
		 * Construct the device detect objects
		 */
		if (this.theDeviceTranslator instanceof DeviceTranslator)
		{
			if (OEMDebug.OEM)
			{
				OEMDebug.log("create smart DOs");	
			}
			
			theSmartModeDataObject = 
			new com.meldevo.m11.components.PowerSource.DataObjects.SmartMode(theStateMonitor, this.theDeviceTranslator);
			theCopyrightDataObject = 
			new com.meldevo.m11.components.PowerSource.DataObjects.Copyright(theStateMonitor, this.theDeviceTranslator);
			theOldFWRevDataObject = 
			new com.meldevo.m11.components.PowerSource.DataObjects.LegacyFirmwareRevision(theStateMonitor, this.theDeviceTranslator);
			theDecimalFWRevDataObject = 
			new com.meldevo.m11.components.PowerSource.DataObjects.DecimalFirmwareRevision(theStateMonitor, this.theDeviceTranslator);	
			theEnvFWRevDataObject = 
			new com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentFirmwareRevision(theStateMonitor, this.theDeviceTranslator);	
		}
		else
		{
			if (OEMDebug.OEM)
			{
				OEMDebug.log("create simple DOs");	
			}
			
			theSmartModeDataObject = null;
			theCopyrightDataObject = null;
			theOldFWRevDataObject = null;
			theDecimalFWRevDataObject = null;
			theEnvFWRevDataObject = null;
		}

		if (M11Debug.Invocations)
		{
		M11Debug.exit(this);
		}
	}

}
