package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkString;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The model string translator returns the UPS model string (superclass).  If
 * none is returned, the model string is read from iProduct instead.
 *
 */
public class ModelStringTranslator extends StringTranslator
{
	private static final Logger theLogger = LogManager.getLogger(ModelStringTranslator.class);
	
	public ModelStringTranslator(String USBUsage, String uLUsage, int StringLength)
	{
		super(USBUsage, uLUsage, StringLength);
		theLogger.traceEntry();
	}
	
	/**
	 * readData is overridden since we have to query for iProduct if the
	 * superclass returned no model string
	 */
	
	@Override
	public IMicroLinkDataType readData(IUsbUps upsLink) throws DeviceClosedException, UnsupportedUsageException
	{
		MicroLinkString returnValue = (MicroLinkString) super.readData(upsLink);
		
		// iProduct is queried only when the superclass yields no model string.
		if (returnValue == null)
		{
			// Get the model string from iProduct
			Object rawData = upsLink.get("0x84:0x04:0xFF86:0xFE", 0);
			theLogger.debug("Raw data from UPS for {}: {}", "0x84:0x04:0xFF86:0xFE", rawData);
			
			if (rawData instanceof String)
			{
				// The iProduct string goes through processReadData too, so the firmware suffix and
				// numeric model rules apply to it as well.
				String processedData = ((String) rawData).strip();
				// Need to override processReadData to handle output data and model fix
				try
				{
					returnValue = new MicroLinkString(theLength, processReadData(processedData, upsLink));
				}
				catch (Exception e)
				{
					theLogger.error("Problem creating microlink datatype for {}, returning null", theUSBUsage, e);
				}
			}
		}

		return returnValue;
	}
	
	@Override
	protected String processReadData(String data, IUsbUps upsLink)
	{
		theLogger.traceEntry(data);

		// Remove unwanted F/W version from UPSLink model string
		int fwStart = data.indexOf("FW:");
		// Everything from "FW:" onward is dropped, e.g. "Smart-UPS 1500 FW:12.3" becomes
		// "Smart-UPS 1500".
		if (fwStart >= 0)
		{
			data = data.substring(0, fwStart).strip();
		}
		
		// A model string starting with digits followed by '.' is replaced by the UPS's Back-UPS model string, if available
		if (Pattern.matches("^\\d+[.].*$", data))
		{
			try
			{
				// Get model information from the UPS
				Object rawData = upsLink.get("0x84:0x04:0xFF86:0x42", 0);
				theLogger.debug("Raw data from UPS for {}: {}", "0x84:0x04:0xFF86:0x42", rawData);

				if (rawData instanceof String)
				{
					String rawString = rawData.toString().strip();
					// The replacement is taken only if it contains "BACK-UPS" in any case;
					// otherwise the numeric string is kept.
					if (rawString.toUpperCase().contains("BACK-UPS"))
					{
						data = rawString;
					}
					else
					{
						theLogger.warn("Unable to get model string from UPS {}, returning result: {}", theUSBUsage, data);
					}
				}
			}
			catch (DeviceClosedException e)
			{
				// A closed device leaves the unprocessed data unchanged rather than failing the
				// read.
				theLogger.debug(e);
			}
		}
		
		return data;
	}
}
