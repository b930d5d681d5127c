package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkString;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.Utils;

import java.util.ResourceBundle;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Outlet Name Translator.
 * Returns the name of the main outlet group, read from the localised
 * resources and defaulting to "Main Group".  Writing is not supported.
 */
public class OutletNameTranslator extends AbstractStringTranslator
{
	private static final Logger theLogger = LogManager.getLogger(OutletNameTranslator.class);

	private static final String RESOURCE_BUNDLE_NAME = "com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceResources";
	private static final String DEFAULT_OUTLET_NAME = "Main Group";
	private static final int OUTLET_NAME_LENGTH = 16;
	
	/**
	 * Static, so the name is resolved once and shared by all instances; a locale change is not
	 * picked up.
	 */
	private static String theOutletName = null;

	private static MicroLinkString returnValue = null;
	
	/**
	 * Constructor
	 * @param usbUsage - USB Device Usage ID
	 * @param uLUsage - MicroLink FQUN ID
	 */
	public OutletNameTranslator(String usbUsage, String uLUsage)
	{
		super(usbUsage, uLUsage);
		theLogger.traceEntry(theUSBUsage);
	}

	@Override
	public IMicroLinkDataType readData(IUsbUps ups)
	{
		theLogger.debug("-- Translating read data from UPSLink Power summary usage ({}) to MicroLink usage ({})", theUSBUsage, theuLUsage);
		
		// The result is cached statically; if creation fails it stays null and is retried on the
		// next read.
		if (null == returnValue)
		{
			try
			{
				returnValue = new MicroLinkString(OUTLET_NAME_LENGTH, getOutletName());
			}
			catch (Exception e)
			{
				// If not already handled, handle the error.
				Utils.logWithThreshold(theLogger, Level.ERROR, "Problem creating microlink datatype, returning null");
			}
		}
		
		return returnValue;
	}
	
	@Override
	public boolean writeData(IUsbUps ups, char[] data)
	{
		theLogger.warn("Method not supported!!!");
		return false;
	}

	// Reads the outlet name for the configured locale, without falling back to other locales
	private String getOutletName()
	{
		theLogger.traceEntry();

		try
		{
			if (null == theOutletName)
			{
				theLogger.debug("Getting Outlet Name from properties file");
				// The no-fallback control means a missing bundle for the configured locale throws,
				// and the default name is used instead.
				theOutletName = ResourceBundle.getBundle(
					RESOURCE_BUNDLE_NAME,
					DataModelRegistry.getDataModel(IPCBESettings.class).getLocale(),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString("UPSLinkMainOutletGroupName");
			}
		}
		catch (Exception e)
		{
			theOutletName = DEFAULT_OUTLET_NAME;
		}

		//If theOutletName is found but is null or empty, something is probably broken, in the
		//properties file which will cause breakage further down the line.
		//So protect ourselves against that by defaulting to a safe value.
		if (theOutletName == null || theOutletName.isEmpty())
		{
			theOutletName = DEFAULT_OUTLET_NAME;
		}

		return theLogger.traceExit(theOutletName);
	}

}
