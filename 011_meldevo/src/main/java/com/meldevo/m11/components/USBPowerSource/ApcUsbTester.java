/*
 * Command-line harness that enumerates power devices through ApcUsb, opens the first one it finds,
 * and runs one operation chosen by the first argument. The operation is either a read of every
 * mapped OID, a write of fixed values to one or more settings, or an endless poll of a fixed OID
 * list. Every operation takes the same route: an inner translator loads the table mapping OID
 * strings to USBRecords, and each record's path, type and optional converter are used to read or
 * write the device with get or set. Reads store their converted value in the shared field
 * theCurrValue, which pollDevice collects each cycle and passes to pollEvaluate. The field
 * theTestType, set once in main_app, tells pollEvaluate whether to interpret those values.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.ds.environment.contacts.ContactPosition1;
import com.meldevo.m11.ds.environment.contacts.ContactPosition2;
import com.meldevo.m11.ds.environment.contacts.ContactPosition3;
import com.meldevo.m11.ds.environment.contacts.ContactPosition4;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.configuration.DelayBeforeReboot;
import com.meldevo.m11.ds.powersource.configuration.DelayBeforeShutdown;
import com.meldevo.m11.ds.powersource.configuration.DelayBeforeStartup;
import com.meldevo.m11.ds.powersource.device.DeviceID1;
import com.meldevo.m11.ds.powersource.device.DeviceID2;
import com.meldevo.m11.ds.powersource.diagnostics.TestState;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.input.InputLineFailCause;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.state.ACPresent;
import com.meldevo.m11.ds.powersource.state.BatteryNeedsReplacing;
import com.meldevo.m11.ds.powersource.state.BatteryPresent;
import com.meldevo.m11.ds.powersource.state.Discharging;
import com.meldevo.m11.ds.powersource.state.LowRuntime;
import com.meldevo.m11.ds.powersource.state.VoltageNotRegulated;
import com.meldevo.m11.ds.powersource.state.usb.Overload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Each instance carries the selected test type and the poll state, so main creates one instance
 * and runs everything on it.
 */
public class ApcUsbTester 
{
	/**
	 * All console output goes through here, one line per call.
	 */
	private static void output(String promptStr)
	{
		System.out.println(promptStr);
	}
	
	
	/**
	 * Delegates to an instance because the test routines read and write instance fields.
	 */
	public static void main (String[] args) 
	{
		(new ApcUsbTester()).main_app(args);
	}

	/**
	 * Copy of the chosen test number, kept so pollEvaluate, which only receives the polled values,
	 * can tell whether the TestState poll (14) is running.
	 */
	private int theTestType = 0;
	public void main_app (String[] args) 
	{

		ApcUsb usb = new ApcUsb();
		
		// Defaults to 0, the full read, which also runs when no argument is given.
		int testType = 0;
		if (args.length == 0)
		{
			output("No Test Argument - performing read");
			output("Arguments are: r-read, s-selftest, c-calibration, -st-turnoff " +
					"-ss-sleep -sp sleep on battery -cs cancel shutdown -cc cancel calibration " +
					"-h poll humidity -t poll temperature -n1 dev name AlexSmth -n2 dev name SamLee " +
					"-mc poll contacts -ol poll load -ts poll TestState -ps PresentStatus");
		}
		else
		{
			// Only args[0] is examined, compared without regard to case; for example "TS" selects
			// 14. Any other word prints the usage text and falls back to 0.
			if (args[0].equalsIgnoreCase("ps"))
			{
				testType = 15;
			}
			else if (args[0].equalsIgnoreCase("ts"))
			{
				testType = 14;
			}
			else if (args[0].equalsIgnoreCase("ol"))
			{
				testType = 13;
			}
			else if (args[0].equalsIgnoreCase("mc"))
			{
				testType = 12;
			}
			else if (args[0].equalsIgnoreCase("n2"))
			{
				testType = 11;
			}
			else if (args[0].equalsIgnoreCase("n1"))
			{
				testType = 10;
			}
			else if (args[0].equalsIgnoreCase("t"))  //Temperature Poll
			{
				testType = 9;
			}
			else if (args[0].equalsIgnoreCase("h"))  //Humidity Poll
			{
				testType = 8;
			}
			else if (args[0].equalsIgnoreCase("st"))  //Shutdown
			{
				testType = 3;
			}
			else if (args[0].equalsIgnoreCase("sp"))  //Sleep on battery
			{
				testType = 7;
			}
			else if (args[0].equalsIgnoreCase("ss"))  //Sleep
			{
				testType = 6;
			}
			else if (args[0].equalsIgnoreCase("cs"))  //Cancel Shutdown/Sleep
			{
				testType = 4;
			}
			else if (args[0].equalsIgnoreCase("cc"))  //cancel Calibration
			{
				testType = 5;
			}
			else if (args[0].equalsIgnoreCase("s"))  //SelfTest
			{
				testType = 1;
			}
			else if (args[0].equalsIgnoreCase("c"))  //Calibration
			{
				testType = 2;
			}
			else if (args[0].equalsIgnoreCase("r"))  //Read
			{
				testType = 0;
			}
			else
			{
				output("Bad Test Argument - performing read");
				output("Arguments are: r-read, s-selftest, c-calibration, -st-turnoff " +
						"-ss-sleep -sp sleep on battery -cs cancel shutdown -cc cancel calibration " +
						"-h poll humidity -t poll temperature -n1 dev name AlexSmth -n2 dev name SamLee " +
						"-mc poll contacts -ol poll load -ts poll TestState -ps PresentStatus");
				testType = 0;
			}				
		}

		theTestType = testType;
		
		usb.resetPowerDeviceList();
		int n = usb.enumPowerDevices();
		output("device count=" + n);
		
		// The count from enumPowerDevices is only printed; the device actually used comes from
		// getAllDevices.
		Vector theDevices = usb.getAllDevices();

		UsbUps theUps = null;
		if (theDevices.size() > 0)
		{
			UsbUps tmpUps;
			String theSerial;
			// Runs once: takes the serial number of the first listed device and fetches the device
			// again by that serial. A DeviceDoesNotExistException is ignored, which leaves theUps
			// null so the run reports NOT found.
			for (int i=0; i<1; i++)
			{
				tmpUps = (UsbUps)theDevices.firstElement();
				theSerial = tmpUps.getSerialNumber();
				output("retrieving " + theSerial);
				try
				{
					theUps = usb.getPowerDevice(theSerial);
				} 
				catch (DeviceDoesNotExistException e){}	
			}
		}
		
		try
		{
			if (theUps != null)
			{
				output("found");
				output("dev path=" + theUps.getDevicePath());
				// Nothing is sent unless the open succeeds; closePowerDevice below runs after the
				// chosen routine returns.
				if (theUps.openPowerDevice())
				{
					output("open");
					// The numbers 0 to 15 match those assigned from the argument above; the
					// default branch reports any other value.
					switch (testType)
					{
						case 0: walkDevice(theUps);
								break;
						case 1: selfTest(theUps);
								break;
						case 2: batteryCalibration(theUps);
								break;
						case 3: turnOff(theUps);
								break;
						case 4: cancelShutdown(theUps);
								break;
						case 5: cancelCalibration(theUps);
								break;
						case 6: sleep(theUps);
								break;
						case 7: powerReturn(theUps);
								break;
						case 8: 
						{
							// OIDs are passed as strings because the OID table is keyed by the
							// string form of each ObjectId.
							String[] theOids = 
							{
								HumidityProbe1.kOid.toString(),
								HumidityProbe2.kOid.toString()
							};
							pollDevice(theUps, theOids);
						}
							 	break;
						case 9:
						{
							String[] theOids = 
							{
								TempProbe1.kOid.toString(),
								TempProbe2.kOid.toString()
							};
							pollDevice(theUps, theOids);
						}
								break;
						case 10: writeName(theUps, "AlexSmth");
								break;
						// writeName splits the name at characters 4 and 8, so this name is padded
						// with two spaces to reach exactly eight characters.
						case 11: writeName(theUps, "SamLee  ");
								break;
						case 12: 
						{
							String[] theOids = 
							{
								ContactPosition1.kOid.toString(),
								ContactPosition2.kOid.toString(),
								ContactPosition3.kOid.toString(),
								ContactPosition4.kOid.toString()
							};
							pollDevice(theUps, theOids);
						}
								 break;
						case 13: 
						{
							String[] theOids = 
							{
								OutputLineLoad.kOid.toString(),
								InternalBatteryTemp.kOid.toString()
							};
							pollDevice(theUps, theOids);
						}
								break;
						case 14: 
						{
							// The order here is fixed: pollEvaluate reads index 0 as an Integer
							// test state, indexes 1 and 2 as Booleans, and index 3 as a String.
							String[] theOids = 
							{
								TestState.kOid.toString(),
								Discharging.kOid.toString(),
								ACPresent.kOid.toString(),
								InputLineFailCause.kOid.toString()
							};
							pollDevice(theUps, theOids);
						}
								break;
						case 15: 
						{
							// pollEvaluate does nothing for this list, so only the readings
							// themselves are printed.
							String[] theOids = 
							{
								Discharging.kOid.toString(),
								ACPresent.kOid.toString(),
								Overload.kOid.toString(),
								LowRuntime.kOid.toString(),
								BatteryNeedsReplacing.kOid.toString(),
								BatteryPresent.kOid.toString(),
								VoltageNotRegulated.kOid.toString()
							};
							pollDevice(theUps, theOids);
						}
								break;
						default:output("Bad Test Case=" + testType);
					}
					theUps.closePowerDevice();
				}
				else
				{
					output("open failed");
				}
			}
			else
			{
				output("NOT found");
			}
		} catch (Exception e) {
			output("Unknown Exception:" + e.toString());
		}
		
		// Reached whether or not a device was found or the test failed, because the test's
		// exceptions are caught above.
		usb.resetPowerDeviceList();

	}  /* end main_app */

	/**
	 * Writes the first four characters to DeviceID1 and characters four to seven to DeviceID2,
	 * then reads DeviceID back and prints it. A name of fewer than eight characters throws from
	 * substring; with four to seven characters, DeviceID1 has already been written by then.
	 * Characters past the eighth are ignored.
	 */
	private void writeName(UsbUps theUps, String theName)
	{
		setDevice(theUps, DeviceID1.kOid, theName.substring(0,4));
		setDevice(theUps, DeviceID2.kOid, theName.substring(4,8));

		ObjectId theOid = DeviceID.kOid;
		String theOidStr = theOid.toString();

		USBRecord theUsbRecord = null;
		TesterDeviceTranslator testerTranslator = new TesterDeviceTranslator(theUps);
		HashMap oid2usbMap = testerTranslator.getOIDTable();
		try
		{
			// The table comes from a new translator built here, separate from the ones built
			// inside setDevice.
			theUsbRecord = (USBRecord)oid2usbMap.get(theOidStr);
			if (theUsbRecord == null)
			{
				output(theOidStr + "-no USBRecord found!");
			}
			else
			{
				output(getDevice(theUps, theOidStr, theUsbRecord));
			}
		}
		catch (Exception e)
		{
			output(theOidStr + "-" + theUsbRecord.getPath() + "-" + "no value available");
		}
	}

	/**
	 * Writes 0 and then 1 to TestState; batteryCalibration and cancelCalibration follow the same
	 * two-step pattern with 2 and 3. setDevice prints each write separately.
	 */
	private void selfTest(UsbUps theUps)
	{
		ObjectId theOid = TestState.kOid;
		setDevice(theUps, theOid, new Integer(0));
		setDevice(theUps, theOid, new Integer(1));
	}

	private void batteryCalibration(UsbUps theUps)
	{
		ObjectId theOid = TestState.kOid;
		setDevice(theUps, theOid, new Integer(0));
		setDevice(theUps, theOid, new Integer(2));
	}

	private void cancelCalibration(UsbUps theUps)
	{
		ObjectId theOid = TestState.kOid;
		setDevice(theUps, theOid, new Integer(0));
		setDevice(theUps, theOid, new Integer(3));
	}

	private void sleep(UsbUps theUps)
	{
		// 6*60 = 360 is the value written to DelayBeforeReboot.
		Integer n = new Integer(6*60);
		setDevice(theUps, DelayBeforeReboot.kOid, n);
	}

	/**
	 * Writes -1 to DelayBeforeStartup first, then 0 to DelayBeforeShutdown; powerReturn differs
	 * only in writing 4 as the startup delay.
	 */
	private void turnOff(UsbUps theUps)
	{
		Integer n = new Integer(-1);
		setDevice(theUps, DelayBeforeStartup.kOid, n);

		n = new Integer(0);
		setDevice(theUps, DelayBeforeShutdown.kOid, n);
	}

	private void powerReturn(UsbUps theUps)
	{
		Integer n = new Integer(4);
		setDevice(theUps, DelayBeforeStartup.kOid, n);
		n = new Integer(0);
		setDevice(theUps, DelayBeforeShutdown.kOid, n);
	}


	/**
	 * Writes -1 to all three delays, in the order reboot, startup, shutdown.
	 */
	private void cancelShutdown(UsbUps theUps)
	{
		Integer n = new Integer(-1);
		setDevice(theUps, DelayBeforeReboot.kOid, n);
		setDevice(theUps, DelayBeforeStartup.kOid, n);
		setDevice(theUps, DelayBeforeShutdown.kOid, n);
	}

			
	/**
	 * Writes one value. It looks up the OID's USBRecord, converts theCmd to device format through
	 * the record's converter if there is one, and passes the result's toString to theUps.set with
	 * the record's path and type. A missing record, a null conversion or a conversion exception
	 * each skip the write but still print a line. For example, sleep's Integer 360 prints the OID,
	 * "=java.lang.Integer (360)", the converted value if any, then "-SET SUCCESSFUL" or "-SET
	 * FAILURE".
	 */
	private void setDevice(UsbUps theUps, ObjectId theOid, Object theCmd)
	{
		USBRecord theUsbRecord = null;
		String theOidStr = null;
		Object theUsbParm = null;
		Vector o = new Vector();
		String theRetStr;
		Object upsCmd = null;
		Object upsReadObject = null;
		int vbn = 0;
		
		// A new translator, and so a newly loaded OID table, is built on every call.
		TesterDeviceTranslator testerTranslator = new TesterDeviceTranslator(theUps);
		HashMap oid2usbMap = testerTranslator.getOIDTable();
		try
		{
			theOidStr = theOid.toString();
			theRetStr = theOidStr;
			theUsbRecord = (USBRecord)oid2usbMap.get(theOidStr);
			if (theUsbRecord == null)
			{
				theRetStr = theRetStr + "-no USBRecord found!";
			}
			else
			{
				theRetStr = theRetStr + "=" + theCmd.getClass().getName() + " (" + theCmd.toString()+")";
				if (theUsbRecord.getConverter() != null)
				{
					try
					{
						// If convertToDeviceFormat throws, upsCmd stays null and the write below
						// is skipped.
						upsCmd = ((IConverter)theUsbRecord.getConverter()).convertToDeviceFormat(theCmd);
						if (upsCmd == null)
						{
							theRetStr = theRetStr + "=no converted value";
						}
						else
						{
							theRetStr = theRetStr + "=" + upsCmd.getClass().getName() + " (" + upsCmd.toString()+")";
						}
					}
					catch (Exception e)
					{
						theRetStr = (theRetStr + "=" + "conversion error:" + e.toString());
					}
				}
				else 
				{
					// Without a converter the component value is written as it is.
					upsCmd = theCmd;
				}
				
				if (upsCmd != null)
				{
					// The device receives only the value's string form, so the converter's result
					// type matters only for the printed text.
					boolean retB = theUps.set(theUsbRecord.getPath(), upsCmd.toString(), theUsbRecord.getType());
					if (retB == true)
					{
						theRetStr = theRetStr + "-SET SUCCESSFUL";
					}
					else
					{
						theRetStr = theRetStr + "-SET FAILURE";
					}
				}
			} /* end good usb record */
			// Goes through add_output even though only one entry is ever added, so the printing
			// below uses the same numbered format as walkDevice.
			add_output(o, theOid, theRetStr);
		}
		catch (Exception e)
		{
			// theOidStr is still null only if theOid.toString() failed; otherwise the record check
			// tells which stage failed.
			if (theOidStr == null)
			{
				output("Bad m11 OID");
			}
			else
			{
				if (theUsbRecord == null)
				{
					add_output(o, theOid, theOidStr+"-Bad usb record retrieval");
				}
				else
				{
					add_output(o, theOid, theOidStr + "-" + theUsbRecord.getPath() + "-" + "SET FAILURE");
				}
			}
		}
		
		theUsbRecord = null;
		theOidStr = null;
		theUsbParm = null;
		theRetStr = null;
		upsCmd = null;
		upsReadObject = null;

		
		// Prints "1) " followed by the message; nothing is printed when the OID could not be
		// turned into a string.
		for (int i=0; i<o.size(); i++)
		{
			output(Integer.toString(i+1) + ") " + ((VariableBinding)o.elementAt(i)).getValue() );
		}

	}  /* end setDevice */

	/**
	 * Last value read by getDevice after conversion, or null when the read or the conversion
	 * produced nothing. pollDevice copies it after each getDevice call, so those two steps must
	 * run in that order on one thread.
	 */
	Object theCurrValue = null;
	/**
	 * Number of consecutive TestState polls in which pollEvaluate took the self-test branch with
	 * "S"; any other TestState poll sets it back to 0.
	 */
	private int theSelfTestPollCount = 0;

	
	/**
	 * Wraps a single OID in a one-element array for the list version.
	 */
	private void pollDevice(UsbUps theUps, String theOid)
	{
		String[] theOids = 
		{
			theOid
		};
		pollDevice(theUps, theOids);
	}
	
	/**
	 * First checks that every OID has a USBRecord and stops at the first missing one without
	 * polling anything. Then, every three seconds, it reads each OID in order, printing the cycle
	 * number on the first OID's line and indenting the rest, and hands that cycle's values to
	 * pollEvaluate. The loop has no exit of its own; it ends only when an exception reaches the
	 * outer catch.
	 */
	private void pollDevice(UsbUps theUps, String[] theOids)
	{
		USBRecord[] theUsbRecord = new USBRecord[theOids.length];
		ObjectId theOid = null;
		TesterDeviceTranslator testerTranslator = new TesterDeviceTranslator(theUps);
		HashMap oid2usbMap = testerTranslator.getOIDTable();
		try
		{
			boolean keepGoingB = true;
			// theOid is kept so the outer catch can name the OID that was being built when an
			// exception occurred.
			for (int i=0; (i<theOids.length) && (keepGoingB==true); i++)
			{
				theOid = new ObjectId(theOids[i]);
				theUsbRecord[i] = (USBRecord)oid2usbMap.get(theOids[i]);
				if (theUsbRecord[i] == null)
				{
					output(theOids[i]+"-no USBRecord found!");
					keepGoingB = false;
				}
			}  /* end for theOids */
			
			if (keepGoingB == true)
			{
				Object[] retObjs = new Object[theOids.length];
				int count = 0;
				while (true)   //dont quit
				{
					for (int i=0; i<theOids.length; i++)
					{
						// Cleared before each read, so a failed read leaves null in retObjs rather
						// than the previous OID's value.
						theCurrValue = null;
						try
						{
							String output = getDevice(theUps, theOids[i], theUsbRecord[i]);
							if (i == 0)
							{
								output(Integer.toString(count)+") "+output);
							}
							else
							{	
								output("     "+output);
							}
						}
						catch (Exception e)
						{
							output(count+") " + theOids[i] + "-" + theUsbRecord[i].getPath() + "-" + "no value available");
						}
						// retObjs keeps the same order as theOids, which pollEvaluate relies on.
						retObjs[i] = theCurrValue;
					} /* end get for each oid */
					
					pollEvaluate((Object[])retObjs);
					output("");
					// An InterruptedException from the sleep leaves the loop through the outer
					// catch.
					Thread.sleep(3000);
					count++;
				}
			} /* end keepGoing true */
		}
		catch (Exception e)
		{
			// theOid is null only if the first ObjectId could not be made; otherwise it names the
			// last OID reached.
			if (theOid == null)
			{
				output("Bad m11 oid list");
			}
			else
			{
				output(theOid.toString()+"-Bad usb record retrieval");
			}
		}
		
		theUsbRecord = null;
		theOid = null;
	}  /* end pollDevice */
	
	
	/**
	 * Interprets a poll cycle only for test type 14, expecting the values in the order TestState,
	 * Discharging, ACPresent, InputLineFailCause. A null or wrongly typed value throws a cast or
	 * null pointer exception, which the empty catch drops, so that cycle prints no status line.
	 */
	private void pollEvaluate(Object[] theObjs)
	{
		try
		{
			if (theTestType == 14)  //Test State
			{
				// The count is cleared on every cycle and carried over only by the self-test
				// branch, so it counts consecutive cycles.
				int lastSelfTestPollCount = theSelfTestPollCount;
				theSelfTestPollCount = 0;
				
				int theTestState = ((Integer)theObjs[0]).intValue();
				boolean isDischarging = ((Boolean)theObjs[1]).booleanValue();
				boolean isACPresent = ((Boolean)theObjs[2]).booleanValue();
				boolean isReserveConcept = ((String)theObjs[3]).equals("S");
	
				// When both flags are true, the test state decides the message; either flag alone
				// gives ON BATTERY or ON LINE.
				if (isDischarging && isACPresent)
				{
					if (theTestState == 8)  //calibrating
					{
						output("   CALIBRATION IN PROGRESS");
					}
					else if (theTestState == 9)  //self test
					{
						if (isReserveConcept)
						{
							// Example: the first qualifying cycle sets 1 and prints "ON LINE (1)";
							// the second sets 2 and prints SELF TEST IN PROGRESS, as does every
							// later consecutive one.
							theSelfTestPollCount = lastSelfTestPollCount + 1;
							if (theSelfTestPollCount >= 2)  //only see ON_BATTERY in pollCount >= 2
							{
								output("   SELF TEST IN PROGRESS");
							}
							else
							{
								output("   ON LINE (" + Integer.toString(theSelfTestPollCount) + ")");
							}
						}
						else
						{
							output("   ON LINE (MIXED)");
						}
					}
					else   //something weird happened
					{
						output("   ON LINE (MIXED)");
					}
				}
				else if (isDischarging)
				{
					output("   ON BATTERY");
				}
				else if (isACPresent)
				{
					output("   ON LINE");
				}
				else   //something weird happened
				{
					output("   UNKNOWN STATE");
				}
			} /* end test state poll */
		
		}
		catch (Exception e)
		{}
	}

	/**
	 * Reads every OID in the translator's table in the map's iteration order and records each
	 * result or failure in a vector sorted by ObjectId. The sorted list is printed after the walk.
	 * A failure on one OID is recorded and the walk goes on with the next.
	 */
	private void walkDevice(UsbUps theUps)
	{
		USBRecord theUsbRecord = null;
		String theOidStr = null;
		ObjectId theOid = null;
		Vector o = new Vector();
		
		TesterDeviceTranslator testerTranslator = new TesterDeviceTranslator(theUps);
		HashMap oid2usbMap = testerTranslator.getOIDTable();
		Iterator walker = oid2usbMap.keySet().iterator();
		while (walker.hasNext())
		{
			try
			{
				theOidStr = (String)walker.next();
				theOid = new ObjectId(theOidStr);
				theUsbRecord = (USBRecord)oid2usbMap.get(theOidStr);
				if (theUsbRecord == null)
				{
					add_output(o, theOid, theOidStr+"-no USBRecord found!");
				}
				else
				{
					add_output(o, theOid, getDevice(theUps, theOidStr, theUsbRecord));
				}
			}
			catch (Exception e)
			{
				if (theOidStr == null)
				{
					output("Bad m11 iterator retrieval");
				}
				else
				{
					if (theUsbRecord == null)
					{
						add_output(o, theOid, theOidStr+"-Bad usb record retrieval");
					}
					else
					{
						add_output(o, theOid, theOidStr + "-" + theUsbRecord.getPath() + "-" + "no value available");
					}
				}
			}
			
			// Cleared on every iteration so the catch block's null checks describe the current OID
			// and not the previous one.
			theUsbRecord = null;
			theOidStr = null;
			theOid = null;
		}

		for (int i=0; i<o.size(); i++)
		{
			output(Integer.toString(i+1) + ") " + ((VariableBinding)o.elementAt(i)).getValue() );
		}

	}  /* end walkDevice */
					
	/**
	 * Reads one OID: gets the raw object from theUps.get with the record's path and type, then
	 * converts it with convertToComponentFormat if the record has a converter. Returns a line such
	 * as "oid-path-rawClass (raw)=convertedClass (converted)". It sets theCurrValue to the
	 * converted value, or to the raw value when there is no converter. A null read, an exception
	 * from get or a conversion exception leaves theCurrValue null and is reported only in the
	 * returned text.
	 */
	private String getDevice(UsbUps theUps, String theOid, USBRecord theUsbRecord)
	{
		String theRetStr = theOid;
		// Reset here as well as in pollDevice, because walkDevice and writeName call this method
		// without clearing the field.
		theCurrValue = null;
		try
		{
			Object theUsbObject = theUps.get(theUsbRecord.getPath(), theUsbRecord.getType());
			
			if (theUsbObject != null)
			{
				theRetStr = theRetStr + "-" + theUsbRecord.getPath() + "-"+
					theUsbObject.getClass().getName() + " (" +
					theUsbObject.toString()+")";
				if (theUsbRecord.getConverter() != null)
				{
					try
					{
						theUsbObject = ((IConverter)theUsbRecord.getConverter()).convertToComponentFormat(theUsbObject);
						// Set right after conversion, so a null conversion result also leaves
						// theCurrValue null.
						theCurrValue = theUsbObject;
						if (theUsbObject == null)
						{
							theRetStr = theRetStr + "=no converted value";
						}
						else
						{
							theRetStr = theRetStr + "=" + theUsbObject.getClass().getName() + " (" + theUsbObject.toString()+")";
						}
					}
					catch (Exception e)
					{
						theRetStr = (theRetStr + "=" + "conversion error:" + e.toString());
					}
				}
				else 
				{
					theCurrValue = theUsbObject;
				}
			}
			else
			{
				theRetStr = theRetStr + "-" + theUsbRecord.getPath()+"-" + "no value available";
			}
		}
		catch (Exception e)
		{
			theRetStr = theRetStr + "-" + theUsbRecord.getPath()+"-" + "no value available";
		}

		return theRetStr;
	}  /* end getDevice */
					
	/**
	 * Inserts before the first entry whose ObjectId theOid is less than, using isLessThan, or
	 * appends if there is none. This keeps the vector in ascending order, with equal OIDs in
	 * arrival order. Example: with entries for a and c, adding b (less than c, not less than a)
	 * inserts it at index 1.
	 */
	private void add_output(Vector o, ObjectId theOid, String theStr)
	{
		VariableBinding vb;
		boolean found = false;
		vb = new VariableBinding(theOid, theStr);
		for (int i=0; i<o.size() && !found; i++)
		{
			if (theOid.isLessThan(((VariableBinding)o.elementAt(i)).getObjectId()))
			{
				o.insertElementAt(vb,i);
				found = true;
			}
		}
		if (!found)
		{
			o.addElement(vb);
		}
	}
	
	/**
	 * IDeviceTranslator used to obtain the OID table. Table loading and queryRange do real work;
	 * the other methods return fixed values or do nothing. All device access goes through the
	 * UsbUps given to the constructor.
	 */
	public class TesterDeviceTranslator implements IDeviceTranslator
	{
		/** Public constructor
		 */
		public TesterDeviceTranslator(UsbUps theUps)
		{
			super();
			theUps_ = theUps;
			// OIDTableLoader is given this translator, and its result replaces the empty map from
			// the field initializer, which runs before this line.
			theOIDTable = OIDTableLoader.loadTable(this);
		}

		
		public void setDeviceAddress(String deviceAddress) {};
		public void reset() {};

		/** Method used to get the full list of OIDs with their USBRecords
		 * 
		 * @return HashMap - The full list of OIDs with Written USBRecords.
		 *                   The OIDs a stored as string objects, not ObjectIds.
		 */
		public HashMap getOIDTable()
		{
			return theOIDTable;
		}
		
		/** Device enumeration is not used by the tester.
		 *
		 *  @return always null
		 */
		public Vector enumerateDevices()
		{
			return null;
		}
		
		/** Does nothing; the tester opens the device itself.
		 *  @exception DeviceOpenException declared by the interface
		 */
		public void openDevice() throws DeviceOpenException
		{
			return;
		}
		
		/** Does nothing.
		 */
		public void forceDeviceClosed()
		{
			return;
		}
		
		/** Method to determine if the underlying interface to the device is
		 *  still open.
		 *  @return always true
		 */
		public boolean isDeviceOpen()
		{
			return(true);
		}

		/** Method to determine if the underlying interface to the device is
		 *  still available.
		 *  @return always true
		 */
		public boolean pingDevice()
		{
			return(true);
		}


		/** Does nothing.
		 *	@exception DeviceClosedException declared by the interface
		 *  @exception InterruptException declared by the interface
		 */
		public void lockDevice()
						throws DeviceClosedException, InterruptException
		{
			return;
		}
		
		/** Does nothing.
		 */
		public void unlockDevice()
		{
			return;
		}
		
		/** Method to retrieve the list of allowed values for a given OID.
		 *
		 *	@param	theOID to be queried
		 *  @return always null
		 */
		public Vector getAllowedValues(String theOID) throws InvalidObjectIdException
		{
			return null;
		}
		

		
		/** Method to query the device via its interface.
		 *
		 *   @param	theOID - the string representation of the OID
		 *	@return always null
		 */
		public Object queryDevice(String theOID)
					throws DeviceClosedException, DeviceLockException, 
						InvalidValueException, InvalidObjectIdException
		{
			return null;
		}
		
		/** Method to write to the device via its interface. Does nothing.
		 *
		 *  @param	theOID - the string representation of the OID
		 *  @param	theValue - an standard Object representing a java data type (Integer, Double, Float, Character...)
		 */
		public void writeToDevice(String theOID, Object theValue)
					throws DeviceClosedException, DeviceLockException, InvalidValueException, 
						InvalidObjectIdException
		{
			return;
		}
		
		/** Method to query the max and min values of the OID
		 * @param	theOID - String representation of the ObjectId
		 *
		 *  @return returns an Integer array of min-max values. 
		 *
		 *  @return will return null if the range values are not of type Integer
		 *
		 *  @exception InvalidObjectIdException if the OID has no USBRecord
		 *
		 */
		public Object queryRange(
						String theOID)
					throws DeviceClosedException, DeviceLockException, 
							InvalidObjectIdException
		{
			Object ret = null;
			// Keys are OID strings, the same keys getOIDTable exposes.
			Object theUsbRecordObj = theOIDTable.get(theOID);
			USBRecord theUsbRecord;
			if (theUsbRecordObj == null)
			{
				throw new InvalidObjectIdException();
			}
			else
			{
				theUsbRecord= (USBRecord)theUsbRecordObj;
			}
			// An Integer pair is returned only when both the minimum and the maximum are Integers.
			// If the minimum is not, the maximum is never fetched; a non-Integer maximum also
			// gives null.
			Integer[] rangeA = new Integer[2];
			// 0 selects the minimum, 1 the maximum
			Object theObj = theUps_.getRange(theUsbRecord.getPath(), 0);
			if ((theObj != null) && (theObj instanceof Integer))
			{
				rangeA[0] = (Integer)theObj;
				theObj = theUps_.getRange(theUsbRecord.getPath(), 1);
				if ((theObj != null) && (theObj instanceof Integer))
				{
					rangeA[1] = (Integer)theObj;
					ret = (Object)rangeA;
				}
			}

			return ret;
		}
		


		//--- private fields -------------------------------------------
		private HashMap theOIDTable = new HashMap();
		/**
		 * The device queried by queryRange; no other method of this class uses it.
		 */
		private UsbUps theUps_;
		
	} /* end TesterDeviceTranslator */


}
