/*
 * Looks up a localised group name in a properties bundle, using the locale from the IPCBESettings
 * data model, and wraps it in a fixed-width MicroLinkString; any failure in the lookup falls back
 * to the constant name.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkString;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;

import java.util.ResourceBundle;

/**
 * Gives the name of the serial UPS's one outlet group, as the USB adapter's translator does:
 * the MicroLinkPowerSource bundle's UPSLinkMainOutletGroupName in the agent's language, else
 * "Main Group". Read only.
 */
public class OutletNameTranslator implements IFQUIDDataTranslator
{
	private static final String RESOURCE_BUNDLE_NAME = "com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceResources";
	private static final String DEFAULT_OUTLET_NAME = "Main Group";
	private static final int OUTLET_NAME_LENGTH = 16;

	@Override
	public boolean writeData(ISerialUPS theUPS, char[] theDataToWrite)
	{
		// Every write is reported as failed, and the UPS is never contacted.
		return false;
	}

	@Override
	public IMicroLinkDataType readData(ISerialUPS theUPS) throws Exception
	{
		String name;
		try
		{
			// The no-fallback control searches only the settings locale's candidate chain and
			// never the JVM default locale; a missing bundle or key, or a null data model, throws
			// here.
			name = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME,
					DataModelRegistry.getDataModel(IPCBESettings.class).getLocale(),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString("UPSLinkMainOutletGroupName");
		}
		catch (Exception e)
		{
			// Every exception from the lookup ends here.
			name = DEFAULT_OUTLET_NAME;
		}
		// The name is sent at the fixed width OUTLET_NAME_LENGTH.
		return new MicroLinkString(OUTLET_NAME_LENGTH, name);
	}
}
