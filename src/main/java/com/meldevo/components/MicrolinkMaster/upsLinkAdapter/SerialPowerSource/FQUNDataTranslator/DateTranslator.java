/*
 * Converts UPS dates in MM/dd/yy text to and from a day count. readData sends the configured
 * command and parses the reply with the shared formatter. Utils turns the parsed date into a day
 * count, stored in a new unsigned binary-point integer of theSize bytes; any failure after a reply
 * arrives is logged and yields null. writeData rebuilds the day count from two bytes, formats it
 * as a date and sends the command followed by that date.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateTranslator implements IFQUIDDataTranslator
{

    private static final Logger theLogger = LogManager.getLogger(DateTranslator.class);

    /**
     * theSigned and both point locations keep their initial values in this class, so the day count
     * is encoded unsigned with both points at 0.
     */
    private boolean theSigned = false;

    // the location of the binary/decimal point
    private int theBPlocation = 0;
    private int theDDPlocation = 0;

    protected int theSize = 2;

    private String theUpslinkCmd;

	/**
	 * readData and writeData share this formatter; SimpleDateFormat keeps mutable state, so one
	 * instance must not be used from several threads at once.
	 */
	SimpleDateFormat formatter;

    public DateTranslator(String theUpslinkCmd)
    {
        super();

        this.theUpslinkCmd = theUpslinkCmd;

		formatter = new SimpleDateFormat("MM/dd/yy");
    }

    public IMicroLinkDataType readData(ISerialUPS theDevice)
            throws InvalidValueException
    {
        MicroLinkBinaryPointInteger theData = null;

        try
        {
            // make the request
            String theUPSResponse = theDevice.writeAndRead(theUpslinkCmd);

            // Fail on null response
            if (theUPSResponse == null)
            {
                // The catch blocks below do not catch this unchecked exception, so a null reply
                // reaches the caller instead of producing a null return.
                throw new IllegalArgumentException(
                        "Upslink command : " + theUpslinkCmd + " write failed");
            }

            try
            {
				// A reply that does not parse throws ParseException, caught below, so readData
				// returns null.
				Date theDate = formatter.parse(theUPSResponse);
				long uLDate = Utils.daysSince1Jan2000(theDate);

                theLogger.trace("Date Read from UPS:" +theUPSResponse + " ->" + theDate + " uL:" + uLDate);

                // Days since 1 Jan 2000 as a binary point integer of the configured size
                theData = new MicroLinkBinaryPointInteger(theSize, theSigned);
                theData.setBinaryPointInformation(theBPlocation, theDDPlocation);
                theData.setBPIFromDecimalString(String.valueOf(uLDate));
            }
            catch (Exception e)
            {
                theLogger.error(
                    "Problem creating microlink datetype, returning null. "
                        + "Upslink command:" + theUpslinkCmd
                        + " result:" + theUPSResponse
                        +" error:" + e);
            }
        }
        catch (IOException e)
        {
            theLogger.error(e);
        }
        catch (TimeoutException e)
        {
            theLogger.error(e);
        }
        catch (DeviceClosedException e)
        {
            theLogger.error(e);
        }
        return theData;
    }

    public boolean writeData(ISerialUPS theUPS, char[] theData)
    {
        boolean success = false;

        try
        {
			// Big-endian: theData[0] is the high byte, so {0x1D, 0x4C} gives 29 * 256 + 76 = 7500.
			Integer daysToWrite = theData[1] + (theData[0] * 256);
			theLogger.trace("daysToWrite before conversion (uL value): " +daysToWrite);

			Date theDate = Utils.convertuLDateToJavaDate(daysToWrite);
			String theDateStr = formatter.format(theDate);

			// Send the command, then the new date prefixed with '-'
        	String theUpslinkResponse = theUPS.writeAndRead(theUpslinkCmd);

			theUpslinkResponse = theUPS.writeAndRead("-" +theDateStr);

           	// The write failed if there's no reply
        	// or a 'NO'
			if ((theUpslinkResponse != null) && !theUpslinkResponse.equals("NO"))
				success = true;
			else
				success = false;
        }
        catch (TimeoutException exc)
        {
            theLogger.error("Timeout writing to UPS:" +
                    exc.getLocalizedMessage());
        }
        catch (DeviceClosedException exc)
        {
            theLogger.error("Unable to write to closed UPS:" +
                exc.getLocalizedMessage());
        }
        catch (IOException exc)
        {
            theLogger.error("IOException write Date command" +
                exc.getLocalizedMessage());
        }

        return success;
    }

    public Integer[] getRange(ISerialUPS theDevice)
    {
        // No range is provided for dates.
        return null;
    }
}
