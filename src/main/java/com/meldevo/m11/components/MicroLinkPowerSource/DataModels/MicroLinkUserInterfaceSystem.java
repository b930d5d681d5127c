/*
 * Exposes a power source's user interface settings as getters, setters and commands that read and
 * write usage codes through the inherited collection model. The audible alarm setting sits in the
 * low two bits of usage 3A, and the menu read-only flag sits in bit 0x1000 of the same usage.
 * Status is read from 3F, and commands go to 3B or to a usage addressed by full XPath. The toggle
 * methods read the current value and then write it back, so they do nothing when no data can be
 * read.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.arch.storage.IPermanentStorage;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkUserInterfaceSystem extends AbstractCollectionDataModel implements
	IUserInterfaceSystem
{
	//-------------------------instance variables-------------------------------
	//
	private static Logger	logger	= LogManager.getLogger(MicroLinkUserInterfaceSystem.class);

	private IPermanentStorage	thePermanentStorage;

	//--------------------------------------------------------------------------

	public MicroLinkUserInterfaceSystem(final IMicroLinkSlave microLinkSlave,
		final IPermanentStorage permanentStorage)
	{
		// The XPath given to the base class selects the UserInterfaceSystem collection that the
		// short usage codes in this class are read from and written to.
		super(microLinkSlave,
			"/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/fqun");

		thePermanentStorage = permanentStorage;
	}

	//--------------------------------------------------------------------------

	public ArrayList<String> getAudibleAlarmSettingValueNames()
	{
		logger.debug("Called getAudibleAlarmSettingValueNames");
		// The mask 0x03 limits the names to the two alarm bits of usage 3A, matching the masking
		// in getSelectedAudibleAlarmSetting.
		return getSupportedUsageValueNames("3A", Integer.valueOf(0x03));
	}

	//--------------------------------------------------------------------------

	public String getSelectedAudibleAlarmSettingValueName() throws DataModelException
	{
		logger.debug("Called getSelectedAudibleAlarmSettingValueName");

		return getUsageValueName("3A", Integer.valueOf(0x03));
	}

	//--------------------------------------------------------------------------

	public Integer getSelectedAudibleAlarmSetting()
	{
		logger.debug("Called getSelectedAudibleAlarmSetting");

		// Stays null when usage 3A has no data, and callers such as toggleAudibleAlarmSetting rely
		// on that.
		Integer alarmSetting = null;
		IUsageData usageData = getData("3A");

		if(null != usageData)
		{
			// Masking keeps the other bits of 3A out of the result: a raw 0x1002 gives 2, not
			// 0x1002.
			alarmSetting = usageData.toInteger() & 0x03;
		}

		return alarmSetting;
	}

	//--------------------------------------------------------------------------

	public void setAudibleAlarmSetting(int value) throws DataModelException
	{
		logger.debug("Called setAudibleAlarmSetting");

		// 0xFFFC is the 16-bit complement of the 0x03 alarm mask and is passed along with the new
		// value.
		addData("3A", value, 0xFFFC);
	}

	//--------------------------------------------------------------------------

	public void setAudibleAlarmSettingByValueName(final String valueName) throws DataModelException
	{
		logger.debug("Called setAudibleAlarmSettingByValueName with " + valueName);

		addUsageValueByName("3A", valueName, 0xFFFC);
	}

	//--------------------------------------------------------------------------

	public void toggleAudibleAlarmSetting() throws DataModelException
	{
		logger.debug("Called toggleAudibleAlarmSetting");

		Integer alarmSetting = getSelectedAudibleAlarmSetting();
		// With no readable setting, the toggle writes nothing and returns silently.
		if(null != alarmSetting)
		{
			// Only 2 switches to 1; any other value (0, 1 or 3) switches to 2.
			if(alarmSetting == 0x2)
			{
				setAudibleAlarmSetting(0x1);
			}
			else
			{
				setAudibleAlarmSetting(0x2);
			}
		}
	}

	//--------------------------------------------------------------------------
	
	public boolean getMenuReadOnlyPermanentSetting() throws DataModelException
	{
		logger.debug("Called getMenuReadOnlyPermanentSetting()");

		// Reports false, not an error, when usage 3A cannot be read.
		boolean readOnlyMenuPermanentSetting = false;
		IUsageData writeableUsageData = getData("3A");

		if(null != writeableUsageData)
		{
			// Tests a single bit: a raw 0x1001 gives true, while 0x0FFF gives false.
			if((writeableUsageData.toInteger() & 0x1000) == 0x1000)
			{
				readOnlyMenuPermanentSetting = true;
			}
		}

		return readOnlyMenuPermanentSetting;
	}

	//--------------------------------------------------------------------------

	public void toggleMenuReadOnlyPermanentSetting() throws DataModelException
	{
		logger.debug("Called toggleMenuReadOnlyPermanentSetting()");

		// flips the named bit of usage 3A
		flipBitUsageValueByName("3A", "MenuReadOnlyPermanent");
	}

	//--------------------------------------------------------------------------
	
	public Integer getUserInterfaceStatus()
	{
		logger.debug("Called getUserInterfaceStatus");

		Integer uIStatus = null;
		IUsageData usageData = getData("3F");

		if(null != usageData)
		{
			// Returns the raw status word unmasked, or null when 3F has no data.
			uIStatus = usageData.toInteger();
		}

		return uIStatus;
	}

	//--------------------------------------------------------------------------

	public boolean startShortAlarmTest()
	{
		logger.debug("Called startShortAlarmTest");

		boolean success = false;

		try
		{
			setData("3B", 0x01);
			success = true;
		}
		catch(DataModelException e)
		{
			// The exception is only logged, so the caller sees nothing but a false result.
			logger.debug("startShortAlarmTest() - faled: " + e);
		}

		return success;
	}

	//--------------------------------------------------------------------------

	/**
	 * set the bit for acknowledging alarm
	 * @throws DataModelException 
	 */
	public void setAlarmAcknowledged() throws DataModelException
	{
		logger.debug("Called setAlarmAcknowledged");
		
		// Addresses the command usage by its full path rather than a short code, and unlike
		// startShortAlarmTest it lets a DataModelException reach the caller.
		setDataUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='UserInterfaceSystem']/usage[@name='UserInterfaceCommand_BF']/fqun", 0x20);
	}
	
	//--------------------------------------------------------------------------
	

}
