/*
 * Command-line tool that picks the first USB power device the factory enumerates, opens it, and
 * runs one action chosen by the first argument. The actions are a full sorted read of every mapped
 * OID, writes of TestState or delay values, a device-name write, or an endless three-second poll
 * of a fixed OID list. Each read or write helper builds a TesterDeviceTranslator to load the OID
 * table, which maps OID strings to USBRecords giving a device path, a type and an optional
 * converter. getDevice is the common read path and leaves its value in the shared field
 * theCurrValue, which pollDevice collects each cycle and pollEvaluate inspects when the test type
 * is 14.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceDoesNotExistException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;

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

/*
 *  command-line tester that exercises the first USB power device found
 */
public class ApcUsbTester
{
    // Private variables
    private static void output(String message)
    {
	System.out.println(message);
    }

    /**
     * Runs the tester on a fresh instance, because main_app and the helpers it calls keep their
     * state in instance fields (theTestType, theCurrValue, theSelfTestPollCount).
     */
    public static void main(String args[])
    {
	ApcUsbTester t = new ApcUsbTester();
	t.main_app(args);
    }

    /**
     * Action code copied from test_prog in main_app; pollEvaluate only does extra work when it is
     * 14.
     */
    private int theTestType = 0;

    /**
     * Only args[0] is examined, compared case-insensitively and without any leading dash, so "TS"
     * selects 14 while "-ts" falls into the bad-argument branch and performs a read. Codes 0 to 15
     * map to the switch cases below; with no argument or an unknown one test_prog stays 0.
     */
    public void main_app(String[] args)
    {
        // Obtains the IApcUsb from the factory's INSTANCE; its internal device list is reset
        // before enumeration and again at the end of main_app.
        IApcUsb theApcUsb = ApcUsbFactory.INSTANCE.getApcUsb();
        int test_prog = 0;

	// get option specification from command line
	if (args.length == 0)
	{
	    output("No Test Argument - performing read");
	    output("Arguments are: r-read, s-selftest, c-calibration, -st-turnoff -ss-sleep -sp sleep on battery -cs cancel shutdown -cc cancel calibration -h poll humidity -t poll temperature -n1 dev name DevNameA -n2 dev name DevB -mc poll contacts -ol poll load -ts poll TestState -ps PresentStatus");
	}
	else if (args[0].equalsIgnoreCase("ps"))
	{
            test_prog=15;
	}
	else if (args[0].equalsIgnoreCase("ts"))
	{
            test_prog=14;
	}
	else if (args[0].equalsIgnoreCase("ol"))
	{
            test_prog=13;
	}
	else if (args[0].equalsIgnoreCase("mc"))
	{
            test_prog=12;
	}
	else if (args[0].equalsIgnoreCase("n2"))
	{
            test_prog=11;
	}
	else if (args[0].equalsIgnoreCase("n1"))
	{
            test_prog=10;
	}
	else if (args[0].equalsIgnoreCase("t"))
	{
            test_prog=9;
	}
	else if (args[0].equalsIgnoreCase("h"))
	{
            test_prog=8;
	}
	else if (args[0].equalsIgnoreCase("st"))
	{
            test_prog=3;
	}
	else if (args[0].equalsIgnoreCase("sp"))
	{
            test_prog=7;
	}
	else if (args[0].equalsIgnoreCase("ss"))
	{
            test_prog=6;
	}
	else if (args[0].equalsIgnoreCase("cs"))
	{
            test_prog=4;
	}
        else if (args[0].equalsIgnoreCase("cc"))
        {
            test_prog=5;
        }
        else if (args[0].equalsIgnoreCase("s"))
        {
            test_prog=1;
        }
        else if (args[0].equalsIgnoreCase("c"))
        {
            test_prog=2;
        }
        else if (args[0].equalsIgnoreCase("r"))
        {
            test_prog=0;
        }
	else
	{
	    output("Bad Test Argument - performing read");
	    output("Arguments are: r-read, s-selftest, c-calibration, -st-turnoff -ss-sleep -sp sleep on battery -cs cancel shutdown -cc cancel calibration -h poll humidity -t poll temperature -n1 dev name DevNameA -n2 dev name DevB -mc poll contacts -ol poll load -ts poll TestState -ps PresentStatus");
	}
	
	// Stored before any device work so that pollEvaluate, reached from inside pollDevice, can tell
	// which OID list its values came from.
	theTestType = test_prog;
	
        // reset the USB list which is internal to theApcUsb
        theApcUsb.resetPowerDeviceList();
   
        output("device count="+theApcUsb.enumPowerDevices());

        // get the list
        Vector v_of_devices = theApcUsb.getAllDevices();
        IUsbUps theDevice = null;
        
        // open the first device
        if (v_of_devices.size()>0)
        {
            // Only the first enumerated device is used, looked up again by its serial number; a
            // DeviceDoesNotExistException is swallowed, leaving theDevice null so the run reports
            // NOT found.
            String serial_number= ((IUsbUps)v_of_devices.firstElement()).getSerialNumber();
            output("retrieving " + serial_number);
            try
            {
                theDevice = theApcUsb.getPowerDevice(serial_number);
            }
            catch (DeviceDoesNotExistException de)
            {
            }
        }

	try
	{
	    if (theDevice != null)
	    {
	        output("found");
	        output("dev path=" + theDevice.getDevicePath());
	        // The action runs only when openPowerDevice returns true, and closePowerDevice is
	        // reached only when the chosen action returns normally, because any exception skips
	        // straight to the catch below.
	        if (theDevice.openPowerDevice())
	        {
		    output("open");
                    
                    // Cases 8, 9 and 12 to 15 call pollDevice, which loops forever once its OIDs
                    // are validated, so they return and reach the close only if an OID has no
                    // USBRecord or an exception ends the loop inside pollDevice.
                    switch (test_prog)
                    {
                        case 0:
		            walkDevice(theDevice);
                            break;
                        case 1:
		            selfTest(theDevice);
                            break;
                        case 2:
		            batteryCalibration(theDevice);
                            break;
                        case 3:
		            turnOff(theDevice);
                            break;
                        case 4:
		            cancelShutdown(theDevice);
                            break;
                        case 5:
		            cancelCalibration(theDevice);
                            break;
                        case 6:
		            sleep(theDevice);
                            break;
                        case 7:
		            powerReturn(theDevice);
                            break;
                        case 8:
                            String[] h_oids = new String[2];
                            h_oids[0]=HumidityProbe1.kOid.toString();
                            h_oids[1]=HumidityProbe2.kOid.toString();
                            pollDevice(theDevice, h_oids);
                            break;
                        case 9:
                            String[] t_oids = new String[2];
                            t_oids[0]=TempProbe1.kOid.toString();
                            t_oids[1]=TempProbe2.kOid.toString();
                            pollDevice(theDevice, t_oids);
                            break;
                        case 10:
		            writeName(theDevice, "DevNameA");
                            break;
                        case 11:
		            // Padded with spaces to eight characters because writeName splits the name
		            // into two four-character halves with substring(0,4) and substring(4,8).
		            writeName(theDevice, "DevB    ");
                            break;
                        case 12:
                            String[] c_oids = new String[4];
                            c_oids[0]=ContactPosition1.kOid.toString();
                            c_oids[1]=ContactPosition2.kOid.toString();
                            c_oids[2]=ContactPosition3.kOid.toString();
                            c_oids[3]=ContactPosition4.kOid.toString();
                            pollDevice(theDevice, c_oids);
                            break;
                        case 13:
                            String[] l_oids = new String[2];
                            l_oids[0]=OutputLineLoad.kOid.toString();
                            l_oids[1]=InternalBatteryTemp.kOid.toString();
                            pollDevice(theDevice, l_oids);
                            break;
                        case 14:
                            String[] s_oids = new String[4];
                            s_oids[0]=TestState.kOid.toString();
                            s_oids[1]=Discharging.kOid.toString();
                            s_oids[2]=ACPresent.kOid.toString();
                            s_oids[3]=InputLineFailCause.kOid.toString();
                            // pollEvaluate depends on this order, reading index 0 as an Integer
                            // TestState, 1 and 2 as Booleans and 3 as a String.
                            pollDevice(theDevice, s_oids);
                            break;
                        case 15:
                            String[] sy_oids = new String[7];
                            sy_oids[0]=Discharging.kOid.toString();
                            sy_oids[1]=ACPresent.kOid.toString();
                            sy_oids[2]=Overload.kOid.toString();
                            sy_oids[3]=LowRuntime.kOid.toString();
                            sy_oids[4]=BatteryNeedsReplacing.kOid.toString();
                            sy_oids[5]=BatteryPresent.kOid.toString();
                            sy_oids[6]=VoltageNotRegulated.kOid.toString();
                            pollDevice(theDevice, sy_oids);
                            break;
                        default:
                            output("Bad Test Case="+test_prog);
                            break;
                    }
                    
                    theDevice.closePowerDevice();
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
	}
	catch (Exception d)
	{
	    // Any exception from the device calls or the selected action, such as a too-short name in
	    // writeName, is printed here, and the device is then not closed.
	    output("Unknown Exception:" + d.toString());
	}

        // reset the USB list which is internal to theApcUsb
        theApcUsb.resetPowerDeviceList();
    }

    /**
     * Writes the first four characters to DeviceID1 and characters four to seven to DeviceID2,
     * then reads DeviceID back through getDevice and prints it. For "DevNameA" the halves are
     * "DevN" and "ameA"; a name shorter than eight characters makes the second substring throw
     * after the first half is written, and shorter than four the first.
     */
    private void writeName(IUsbUps theDevice, String dev_name)
    {
        setDevice(theDevice, DeviceID1.kOid, dev_name.substring(0,4));
        setDevice(theDevice, DeviceID2.kOid, dev_name.substring(4,8));
        
	ObjectId m11Oid = DeviceID.kOid;

	String deviceOutput;
	USBRecord theUsbRecord = null;
	
	TesterDeviceTranslator theIDeviceTranslator = 
	    new ApcUsbTester.TesterDeviceTranslator(theDevice);

	HashMap theOIDTable = theIDeviceTranslator.getOIDTable();
	try 
        {
	    // The table is keyed by the OID's string form, so the ObjectId is converted with toString
	    // before the lookup.
	    theUsbRecord = (USBRecord)theOIDTable.get(m11Oid.toString());
	    if( theUsbRecord == null )
            {
                output((new StringBuffer( m11Oid.toString( ) )
                    .append("-no USBRecord found!")).toString());
	    }
            else
            {
	        deviceOutput = 
	    	    getDevice(theDevice, m11Oid.toString(), theUsbRecord);
                output(deviceOutput);
	    }
		    
	} 
        catch( Exception e )
        {
	    deviceOutput = m11Oid.toString( ) + "-"
		+ theUsbRecord.getPath() + "-"
		+ "no value available";
            output(deviceOutput);
	}
    }

    /**
     * TestState is written twice, first with 0 and then with 1; batteryCalibration and
     * cancelCalibration repeat the pattern with 2 and 3 as the second value. Each write goes
     * through setDevice, which prints its own numbered result line.
     */
    private void selfTest(IUsbUps theDevice)
    {
        ObjectId oid = TestState.kOid;
        Integer value = null;
        
        value = new Integer(0);
        setDevice(theDevice, oid, value);
        
        value = new Integer(1);
        setDevice(theDevice, oid, value);
    }
    
    private void batteryCalibration(IUsbUps theDevice)
    {
        ObjectId oid = TestState.kOid;
        Integer value = null;
        
        value = new Integer(0);
        setDevice(theDevice, oid, value);
        
        value = new Integer(2);
        setDevice(theDevice, oid, value);
    }

    private void cancelCalibration(IUsbUps theDevice)
    {
        ObjectId oid = TestState.kOid;
        Integer value = null;
        
        value = new Integer(0);
        setDevice(theDevice, oid, value);
        
        value = new Integer(3);
        setDevice(theDevice, oid, value);
    }
    
    /**
     * Writes only DelayBeforeReboot, with the value 360.
     */
    private void sleep(IUsbUps theDevice)
    {
        ObjectId oid = DelayBeforeReboot.kOid;
        Integer value = null;
        
        value = new Integer(360);
        setDevice(theDevice, oid, value);
    }

    /**
     * DelayBeforeStartup is written with -1 before DelayBeforeShutdown is written with 0;
     * powerReturn uses the same order with 4 in place of -1.
     */
    private void turnOff(IUsbUps theDevice)
    {
        ObjectId oid = DelayBeforeStartup.kOid;
        Integer value = null;
        
        value = new Integer(-1);
        setDevice(theDevice, oid, value);
        
        oid = DelayBeforeShutdown.kOid;
        value = new Integer(0);
        setDevice(theDevice, oid, value);
    }

    private void powerReturn(IUsbUps theDevice)
    {
        ObjectId oid = DelayBeforeStartup.kOid;
        Integer value = null;
        
        value = new Integer(4);
        setDevice(theDevice, oid, value);
        
        oid = DelayBeforeShutdown.kOid;
        value = new Integer(0);
        setDevice(theDevice, oid, value);
    }

    private void cancelShutdown(IUsbUps theDevice)
    {
        // The three delays are written in the order reboot, startup, shutdown, each as its own
        // setDevice call with its own result line.
        ObjectId oid = DelayBeforeReboot.kOid;
        Integer value = null;
        
        // canceling by setting negative numbers.
        value = new Integer(-1);
        setDevice(theDevice, oid, value);
        
        oid = DelayBeforeStartup.kOid;
        value = new Integer(-1);
        setDevice(theDevice, oid, value);
        
        oid = DelayBeforeShutdown.kOid;
        value = new Integer(-1);
        setDevice(theDevice, oid, value);
    }

    /**
     * Writes one value: it looks up the USBRecord for the OID, converts theValue to device format
     * when the record has a converter, and calls set with the value's toString, the path and the
     * record type. The result line shows the original class and value, then the converted form,
     * then SET SUCCESSFUL or SET FAILURE, e.g. "oid=java.lang.Integer (1)=<converted class>
     * (<converted>)-SET SUCCESSFUL". A missing record, a converter returning null or a conversion
     * error means set is never called.
     */
    private void setDevice(IUsbUps theDevice, ObjectId aM11Oid, Object theValue)
    {
	// variable declarations
        String m11Oid = null;
	String deviceOutput = "-";
	USBRecord theUsbRecord = null;
        String conversionValue;
	
        // Holds at most one VariableBinding per call; it goes through add_output so the printout
        // uses the same numbered format as walkDevice.
        Vector v_of_string = new Vector( );
        int line_number = 0;
       
	// translate which is needed for type information
	TesterDeviceTranslator theIDeviceTranslator = 
	    new ApcUsbTester.TesterDeviceTranslator(theDevice);

	HashMap theOIDTable = theIDeviceTranslator.getOIDTable();
	try 
        {
            m11Oid = aM11Oid.toString();
	    theUsbRecord = (USBRecord)theOIDTable.get(m11Oid);
	    if( theUsbRecord == null )
            {
	        deviceOutput=m11Oid + "-no USBRecord found!";
	    }
            else
            {
	        // theValue must not be null here; a null value throws NullPointerException, and the
	        // catch below then reports SET FAILURE for the record's path.
	        deviceOutput=m11Oid + "=" + theValue.getClass().getName() +
                             " (" + theValue.toString() + ")";

                // additional output if there is a converter
                if (theUsbRecord.getConverter() != null)
                {
                    try
                    {
                        Object converted_value = ((IConverter)theUsbRecord.
                                    getConverter()).convertToDeviceFormat(theValue);
                        if (converted_value == null)
                        {
                            deviceOutput =deviceOutput + "=" + "no converted value";
                        }
                        else
                        {
                            conversionValue = converted_value.getClass().getName() + " (" +
                                                      converted_value.toString() + ")";
                            deviceOutput = deviceOutput + "=" + conversionValue;
                        }
                        theValue = converted_value;

                    }
                    catch (Exception a)
                    {
                        deviceOutput=deviceOutput + "=" + "conversion error:" + a.toString();
                        // nothing is written when the conversion fails
                        theValue = null;
                    }
                }

                if (theValue != null)
                {
                    // write to the device with real or converted value
	            if( theDevice.set(theUsbRecord.getPath(),
			                         theValue.toString(),
			                         theUsbRecord.getType())) 
                    {
		        deviceOutput += "-SET SUCCESSFUL";
	            } 
                    else 
                    {
		        deviceOutput += "-SET FAILURE";
	            }
                }
	    }
            
            add_output(v_of_string, aM11Oid, deviceOutput);

	} 
        catch( Exception e )
        {
            // The catch tells the failure stage apart by which locals were assigned: no OID string
            // means toString failed, no record means the lookup or its cast failed, otherwise the
            // conversion or write path failed.
            if (m11Oid == null)
            {
                output("Bad m11 OID");
            }
            else if (theUsbRecord == null)
            {
	        add_output(v_of_string, aM11Oid, m11Oid+"-Bad usb record retrieval");
	    }
            else
            {
                add_output(v_of_string, aM11Oid, 
                       m11Oid+"-" + theUsbRecord.getPath() + "-" + "SET FAILURE");
	    }
	}

        line_number = 0;
        while (line_number < v_of_string.size())
        {
            output(Integer.toString(line_number+1)+") "+((VariableBinding)v_of_string.elementAt(line_number)).getValue());
            line_number=line_number+1;
        }
    }
    
    /**
     * Wraps a single OID in a one-element array for the array overload.
     */
    private void pollDevice(IUsbUps theDevice, String single_oid)
    {
        String[] my_oid_array = new String[1];
        my_oid_array[0]=single_oid;
        pollDevice(theDevice, my_oid_array);
    }

    /**
     * Shared between getDevice and pollDevice: getDevice clears it and then stores the raw or
     * converted value it read, and pollDevice copies it into its per-cycle array right after each
     * call.
     */
    Object theCurrValue=null;
    /**
     * Validates every OID first, stopping at the first one with no USBRecord, and polls only if
     * all are found. It then reads each OID in order every three seconds forever, numbering cycles
     * with k from 0, printing the first OID of a cycle with the cycle number and the rest
     * indented, and passing the cycle's values to pollEvaluate. The loop is left only when an
     * exception escapes it, such as an interrupt during the sleep, and the outer catch then prints
     * the last parsed OID with Bad usb record retrieval.
     */
    private void pollDevice(IUsbUps theDevice, String[] theOids)
    {
	// variable declarations
	ObjectId m11Oid = null;
	String deviceOutput = "-";
	USBRecord[] theUsbRecords = new USBRecord[theOids.length];
	
	// translate which is needed for type information
	TesterDeviceTranslator theIDeviceTranslator = 
	    new ApcUsbTester.TesterDeviceTranslator(theDevice);

	HashMap theOIDTable = theIDeviceTranslator.getOIDTable();
	try 
        {
            // check validity of each item in list
            boolean ok_flag=true;
            int ind=0;
            while (ind<theOids.length && ok_flag)
            {
                // m11Oid is used only by the outer catch, which names the last OID that parsed; if
                // the very first string fails to parse it is still null and Bad m11 oid list is
                // printed.
                m11Oid = new ObjectId(theOids[ind]);
                theUsbRecords[ind]=(USBRecord)theOIDTable.get(theOids[ind]);
                if( theUsbRecords[ind] == null )
                {
                    output(theOids[ind]+"-no USBRecord found!");
                    ok_flag=false;
                }
                ind=ind+1;
            }
                
            if (ok_flag)
            {
                // create return Objects
                Object[] return_objects = new Object[theOids.length];

                // now poll forever
                int k=0;
                while (true)
                {
                    ind=0;
                    while (ind<theOids.length)
                    {
                        // set current object value
                        theCurrValue=null;
                        
	                // theCurrValue is cleared before each read, so a slot whose read, value or
	                // conversion fails is stored as null in return_objects.
	                try 
                        {
                            deviceOutput = getDevice(theDevice, theOids[ind], theUsbRecords[ind]);

                            if (ind==0)
                            {
                                output(Integer.toString(k)+") "+deviceOutput);    
                            }
                            else
                            {
                                output("     "+deviceOutput);    
                            }
                        }
                        catch (Exception e)
                        {
	                    deviceOutput=Integer.toString(k)+") "+theOids[ind] + "-" +
                                theUsbRecords[ind].getPath() + "-" +
                                "no value available";
                            output(deviceOutput);
                        }

                        // move over current object value
                        return_objects[ind]=theCurrValue;
                        ind=ind+1;
                    }
                
                    // do extra poll evaluation
                    pollEvaluate(return_objects);
                    
                    output("");
                    // Three-second pause between cycles; an interrupt here throws
                    // InterruptedException, which ends polling through the outer catch.
                    Thread.sleep(3000);
                    k=k+1;
                }
            }
        } 
        catch( Exception e )
        {
            if (m11Oid == null)
            {
                output("Bad m11 oid list");
            }
            else
            {
                output(m11Oid.toString()+"-Bad usb record retrieval");
            }
	}
    }

    /**
     * Counts consecutive poll cycles that meet the self-test condition in pollEvaluate; any other
     * cycle sets it back to 0.
     */
    private int theSelfTestPollCount=0;
    /**
     * Acts only when theTestType is 14, matching the TestState, Discharging, ACPresent,
     * InputLineFailCause list from main_app, and prints one status line per cycle. With both flags
     * true it reports calibration for TestState 8, a counted on-line state for TestState 9 with a
     * fail cause equal to "S", otherwise ON LINE (MIXED); one flag alone gives ON BATTERY or ON
     * LINE. A null or wrongly typed value throws on its cast and is swallowed, so nothing is
     * printed for that cycle.
     */
    private void pollEvaluate(Object[] theReturnObjects)
    {
        // special strings for different test types
        try
        {
            // special for select self test
            if (theTestType==14)
            {
                // object 0-testState, 1-Discharging, 2-ACPresent, 3-InputLineFailCause
                int state_count=theSelfTestPollCount;
                boolean on_batt=false;
                boolean on_line=false;
                int test_state=0;
                boolean no_fail=false;
                // Reset before the casts, so a cycle that fails to evaluate or does not meet the
                // self-test condition breaks the run of counted cycles.
                theSelfTestPollCount=0;
                
                test_state=((Integer)theReturnObjects[0]).intValue();
            
                on_batt=((Boolean)theReturnObjects[1]).booleanValue();

                on_line=((Boolean)theReturnObjects[2]).booleanValue();

                no_fail=(((String)theReturnObjects[3]).equals("S"));
                
                if (on_batt && on_line)
                {
                    if (test_state==8)
                    {
                        output("   CALIBRATION IN PROGRESS");
                    }
                    else if (test_state==9 && no_fail)
                    {
                        // increment count registered
                        theSelfTestPollCount= (state_count+1);
                        // The first qualifying cycle prints ON LINE (1) and each further
                        // consecutive one prints SELF TEST IN PROGRESS, e.g. counts 1, 2, 3 print
                        // ON LINE (1), then SELF TEST IN PROGRESS twice.
                        if (theSelfTestPollCount>=2)
                        {
                            output("   SELF TEST IN PROGRESS");
                        }
                        else
                        {
                            output("   ON LINE ("+Integer.toString(theSelfTestPollCount)+")");
                        }
                    }
                    else
                    {
                        output("   ON LINE (MIXED)");
                    }
                }
                else if (on_batt)
                {
                    output("   ON BATTERY");
                }
                else if (on_line)
                {
                    output("   ON LINE");
                }
                else
                {
                    output("   UNKNOWN STATE");
                }
            }
        }
        catch (Exception extra_eval)
        {
            // nothing to do, just don't go over list
        }        
    }
    
    /**
     * Reads every OID key in the table through getDevice and prints all results numbered in
     * ascending OID order. HashMap iteration order is arbitrary, so add_output sorts the lines as
     * they are added. A failure for one key is recorded as that key's own line and the walk
     * carries on with the next key.
     */
    private void walkDevice(IUsbUps theDevice)
    {
	// variable declarations
	String m11Oid = null;
	String deviceOutput = "-";
	ObjectId theOid = null;
	USBRecord theUsbRecord = null;
	
        Vector v_of_string = new Vector( );
        int line_number = 0;
       
	// translate which is needed for type information
	TesterDeviceTranslator theIDeviceTranslator = 
	    new ApcUsbTester.TesterDeviceTranslator(theDevice);

	HashMap m11OidMap = theIDeviceTranslator.getOIDTable();
	HashMap theOIDTable = m11OidMap;
	Iterator theOids = theOIDTable.keySet( ).iterator( );

	while( theOids.hasNext( ) ) 
        {
	    try 
            {
		
		m11Oid = (String)theOids.next( );
		theOid = new ObjectId( m11Oid );
		theUsbRecord = (USBRecord)theOIDTable.get(m11Oid);
		if( theUsbRecord == null )
                {
		    add_output(v_of_string, theOid, 
			       m11Oid+"-no USBRecord found!");
		} 
                else 
                {
	      
		    deviceOutput = getDevice(theDevice, m11Oid, theUsbRecord);
		    add_output(v_of_string, theOid, deviceOutput);
		}
		    
	    } 
            catch( Exception e )
            {
                if (m11Oid == null)
                {
                    output("Bad m11 iterator retrieval");
                }
                else if (theUsbRecord == null)
                {
		    add_output(v_of_string, theOid, m11Oid+"-Bad usb record retrieval");
		}
                else
                {
		    deviceOutput = m11Oid+"-" + theUsbRecord.getPath() + "-" +
			"no value available";
		    add_output(v_of_string, theOid, deviceOutput);
		}
	    }
            // reset all
	    m11Oid = null;
	    // Clearing these after each key keeps the catch from attributing a failure to the previous
	    // key's OID or record.
	    theOid = null;
	    theUsbRecord = null;
	}

        line_number = 0;
        while (line_number < v_of_string.size())
        {
            output(Integer.toString(line_number+1)+") "+((VariableBinding)v_of_string.elementAt(line_number)).getValue());
            line_number=line_number+1;
        }
    }
    
    // getDevice reads one value, converts it if a converter exists and
    // leaves the result in theCurrValue
    private String getDevice(IUsbUps theDevice, String theM11Oid, USBRecord theUsbRecord)
    {
        // setup the output string
        Object deviceValue = null;
	// The result line starts with the OID and grows in stages: the path and the raw value's class
	// and text, then after "=" the converted value's class and text, e.g. "oid-path-<raw class>
	// (<raw>)=<converted class> (<converted>)". A null read or any read exception ends it with no
	// value available instead.
	String deviceOutput=theM11Oid;

        // Cleared first so a failed read, a null value or a conversion error all leave
        // theCurrValue null for pollDevice.
        theCurrValue=null;
        
        try {
            // retrieve and convert the other device data
            deviceValue = theDevice.get(theUsbRecord.getPath(),
                                        theUsbRecord.getType());
            if( deviceValue != null ) 
            {
                deviceOutput=deviceOutput + "-" + theUsbRecord.getPath() + "-" +
                             deviceValue.getClass().getName() +
                             " ("+deviceValue.toString()+")";
                // do we have a converter?
                if( theUsbRecord.getConverter() != null )
                {
                    // convert the data for use in the user layer.
                    try
                    {
                        theCurrValue = ((IConverter)theUsbRecord.
                            getConverter()).convertToComponentFormat(deviceValue);
                        if (theCurrValue == null)
                        {
                            deviceOutput =deviceOutput + "=" + "no converted value";
                        }
                        else
                        {
                            deviceOutput=deviceOutput + "=" + theCurrValue.getClass().getName() + " (" +
                                             theCurrValue.toString() + ")";
                        }
                    }
                    catch (Exception a)
                    {
                        // theCurrValue stays null here, since the throwing converter call never
                        // completed its assignment.
                        deviceOutput=deviceOutput + "=" + "conversion error:" + a.toString();
                    }
                }
                else
                {
                    // Without a converter the raw device value is handed on unchanged.
                    theCurrValue=deviceValue;
                }
            }
            else
            {
                deviceOutput=deviceOutput + "-" + theUsbRecord.getPath() + "-" +
                             "no value available";
            }
        } 
        catch( Exception e ) 
        {
            deviceOutput=deviceOutput + "-" + theUsbRecord.getPath() + "-" +
                         "no value available";
        }

        return deviceOutput;
    }

    /**
     * Inserts a VariableBinding before the first existing entry whose OID the new one is less
     * than, or appends it when there is none, so a vector built only through this method stays in
     * ascending OID order. For example, adding OIDs 1.3, 1.1 and 1.2 in that order yields 1.1,
     * 1.2, 1.3.
     */
    private void add_output(Vector v_of_strings,
                            ObjectId the_obj_id,
                            String the_value)
    {
	VariableBinding outputVariable = 
	    new VariableBinding( the_obj_id, the_value );

        // go through list and position proper string
        // against ascending oids
        boolean success=false;
        int ind=0;
        while (ind<v_of_strings.size())
        {
            if ( the_obj_id.isLessThan(((VariableBinding)v_of_strings.
                                         elementAt(ind)).getObjectId()))
            {
                v_of_strings.insertElementAt(outputVariable, ind);
                success=true;
                break;
            }
            else
            {
                ind=ind+1;
            }
        }
        // go to the end
        if (!success)
        {
            v_of_strings.addElement(outputVariable);
        }
    }

    /* minimal translator used to load the oid table and query ranges */
    public class TesterDeviceTranslator implements IDeviceTranslator
    {
	/**
	 * Maps OID strings to USBRecords; this empty map is replaced by the table OIDTableLoader
	 * builds in the constructor.
	 */
	private HashMap theOIDTable = new HashMap( );

	private IUsbUps theUps;
	/**
	 * Keeps the device for queryRange and passes itself to OIDTableLoader; the tester makes a new
	 * instance, and so a fresh table load, on every read or write helper call.
	 */
	public TesterDeviceTranslator( IUsbUps theDevice ) 
	{
	    theUps = theDevice;

	    // load oid/pathName Map
	    theOIDTable = OIDTableLoader.loadTable( this );
	}

	/**
	 * The device-facing methods below do nothing or give fixed answers: open, close and lock do
	 * nothing, the device reports open and reachable, and the value queries return null.
	 */
	public void setDeviceAddress(String s)
	{
	}

	public void reset() 
	{
	}

	public HashMap getOIDTable( ) 
	{
	    return theOIDTable;
	}

	public Vector enumerateDevices() 
	{
	    return null;
	}

	public void openDevice( )
	    throws DeviceOpenException 
	{
	}

	public void closeDevice( )
	{
	}
	
	public boolean isDeviceOpen()
	{
	    return true;
	}
    
	public boolean pingDevice()
	{
	    return true;    
	}
    
	public void lockDevice()
	    throws DeviceClosedException, InterruptException
	{
	    return;
	}

	public void unlockDevice()
	{
	    return;
	}

	public Vector getAllowedValues( String path )
            throws InvalidObjectIdException
	{
	    return null;
	}

	public Object queryDevice( String path )
	    throws DeviceClosedException, 
		   DeviceLockException,
		   InvalidValueException,
		   InvalidObjectIdException
	{
	    return null;
	}

	public void writeToDevice( String path, Object value)
	    throws DeviceClosedException, 
		   DeviceLockException,
		   InvalidValueException,
		   InvalidObjectIdException
	{
	}

	/**
	 * Looks up the record by OID string and asks the device for bound 0 and then bound 1 of its
	 * path, returning {min, max} only when both are Integers. If the lower bound is not an Integer
	 * the upper is never requested and null is returned. An OID with no record throws
	 * InvalidObjectIdException.
	 */
	public Object queryRange( String path )
	    throws DeviceClosedException, 
		   DeviceLockException,
		   InvalidObjectIdException
	{
	    // get the range
	    USBRecord rec = (USBRecord)theOIDTable.get(path);
	    if (rec != null)
	    {
	        Integer min = null;
	        Integer max = null;
	        Integer[] return_array = new Integer[2];
	        
	        // 0 selects the lower bound, 1 the upper bound
	        Object range = theUps.getRange(rec.getPath(), 0);
	        if (range != null && range instanceof Integer)
	        {
		    min = (Integer)range;
		    return_array[0]=min;
		    range = theUps.getRange(rec.getPath(), 1);
		    if (range != null && range instanceof Integer)
		    {
		        max = (Integer)range;
		        return_array[1]=max;
		    }
                    else
                    {
                        return_array=null;
                    }
	        }
                else
                {
                    return_array=null;
                }

                return return_array;
            }
            throw new InvalidObjectIdException( );
	}
    }
}
