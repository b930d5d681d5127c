package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatteryCartridge;
import com.meldevo.datamodel.IBatteryModule;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.BatteryCartridge;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.BatteryModule;
import com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold;
import com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold;
import com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold;
import com.meldevo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkBatterySystem extends AbstractCollectionDataModel implements IBatterySystem
{
	private static Logger logger = LogManager.getLogger(MicroLinkBatterySystem.class);
	private IDataSource theM11DataSource = null;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;

	private static final String kLastSelfTestResultConfigurationKey              = "SelfTestResult";
	private static final String kLastSelfTestConfigurationKey                    = "SelfTestDate";
	private static final String kLastRunTimeCalibrationTestResultConfigurationKey = "CalibrationResult";
	private static final String kLastRunTimeCalibrationTestConfigurationKey       = "CalibrationDate";

    private static final ObjectId kHiInternalTempThresholdOid = HiInternalTempThreshold.kOid;
    private static final ObjectId kInternalTempWarningThresholdOid = InternalTempWarningThreshold.kOid;
    private static final ObjectId	kTimeOnBatteryThresholdOid = TimeOnBatteryThreshold.kOid;

	private List<Integer> lowRuntimeWarningList = new ArrayList<Integer>();
	private Integer moduleIndicesSize = null;
	private Integer maxPossibleFrames = null;

	public MicroLinkBatterySystem(IMicroLinkSlave slave, IPermanentStorage thePermanentStorage, ComponentID theComponentId)
	{
		super(slave, "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/fqun");
		this.thePermanentStorage = thePermanentStorage;
		this.theComponentId = theComponentId;
	}

	/**
	 * Get status for battery lifetime prediction.
	 *
	 * @return Status according to IBatterySystem.BatteryLifeTimePredictionState
	 */
	public ArrayList<IBatterySystem.BatteryLifeTimePredictionState> getTopLevelBatteryLifeTimeStatus()
	{
		logger.traceEntry();
		ArrayList<IBatterySystem.BatteryLifeTimePredictionState> lifeTimeStatusValues = new ArrayList<IBatterySystem.BatteryLifeTimePredictionState>();

		try
		{
			Integer value = this.getInteger("2:4.5.74", false);
			if (null != value)
			{
				// The lifetime flags are checked from lowest to highest bit and only the first set
				// bit is reported, so the list holds at most one state.
				if (isBitSet(value, 1))
				{
					lifeTimeStatusValues.add(BatteryLifeTimePredictionState.OK);
				}
				else if (isBitSet(value, 2))
				{
					lifeTimeStatusValues.add(BatteryLifeTimePredictionState.NEAR_END);
				}
				else if (isBitSet(value, 4))
				{
					lifeTimeStatusValues.add(BatteryLifeTimePredictionState.EXCEEDED);
				}
				else if (isBitSet(value, 8))
				{
					lifeTimeStatusValues.add(BatteryLifeTimePredictionState.NEAR_END_ACK);
				}
				else if (isBitSet(value, 16))
				{
					lifeTimeStatusValues.add(BatteryLifeTimePredictionState.EXCEEDED_ACK);
				}
			}
		}
		catch (DataModelException e)
		{
			logger.error("Problem retrieving battery lifetime status " + e);
		}

		return lifeTimeStatusValues;
	}

	/**
	 * Get battery health event count.
	 *
	 * @return Battery health event count.
	 * @throws DataModelException Failed to get battery health event count.
	 */
	public Integer getEventCounter() throws DataModelException
	{
		logger.traceEntry();
		return this.getOneUsageByXPathAsInteger("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Statistics']/usage[@name='EventCounter']/fqun", false);
	}

	/**
	 * Get total battery statistics time.
	 *
	 * @return Total battery statistics time.
	 * @throws DataModelException Failed to get total battery statistics time.
	 */
	public Integer getTotalTime() throws DataModelException
	{
		logger.traceEntry();
		return this.getOneUsageByXPathAsInteger("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Statistics']/usage[@name='TotalTime_4B']/fqun", false);
	}

	/**
	 * Get battery alarm notification setting.
	 *
	 * @return Battery alarm notification setting.
	 * @throws DataModelException Failed to get battery alarm notification setting.
	 */
	public Integer getAlarmNotificationSetting() throws DataModelException
	{
		logger.traceEntry();
		return getOneUsageByXPathAsInteger("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmNotificationSetting_D_EN']/fqun", true);
	}

	/**
	 * Sets battery alarm notification setting.
	 *
	 * @param setting New battery alarm notification setting.
	 * @throws DataModelException Failed to set battery alarm notification setting.
	 */
	public void setAlarmNotificationSetting(Integer setting) throws DataModelException
	{
		logger.debug("Called setAlarmNotificationSetting");
		this.setDataUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmNotificationSetting_D_EN']/fqun", setting);
	}

	/**
	 * Get maximum value for battery alarm notification setting.
	 *
	 * @return Maximum value for battery alarm notification setting.
	 * @throws DataModelException Failed to get battery alarm notification setting maximum.
	 */
	public Integer getAlarmNotificationSettingMax() throws DataModelException
	{
		logger.traceEntry();
		Integer max = this.getUsageMinOrMaxAsInteger("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmNotificationSetting_D_EN']/fqun", false);
		if (null == max)
		{
			throw new DataModelException("Could not get max value for alarm notification");
		}

		return max;
	}

	/**
	 * Get minimum value for battery alarm notification setting.
	 *
	 * @return Minimum value for battery alarm notification setting.
	 * @throws DataModelException Failed to get battery alarm notification setting minimum.
	 */
	public Integer getAlarmNotificationSettingMin() throws DataModelException
	{
		logger.traceEntry();
		Integer min = this.getUsageMinOrMaxAsInteger("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmNotificationSetting_D_EN']/fqun", true);
		if (null == min)
		{
			throw new DataModelException("Could not get min value for alarm notification");
		}

		return min;
	}

	/**
	 * Get battery alarm reminder interval.
	 *
	 * @return Battery alarm reminder interval.
	 * @throws DataModelException Failed to get battery alarm reminder interval.
	 */
	public Integer getAlarmReminderIntervalSetting() throws DataModelException
	{
		logger.traceEntry();
		return getOneUsageByXPathAsInteger("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun", true);
	}

	/**
	 * Set battery alarm reminder interval.
	 *
	 * @param interval New battery alarm reminder interval.
	 * @throws DataModelException Failed to set battery alarm reminder interval.
	 */
	public void setAlarmReminderIntervalSetting(Integer interval) throws DataModelException
	{
		logger.debug("Called setAlarmReminderIntervalSetting");
		this.setDataUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun", interval);
	}

	/**
	 * Get maximum value for battery alarm reminder interval.
	 *
	 * @return Maximum value for battery alarm reminder interval setting.
	 * @throws DataModelException Failed to get maximum battery alarm reminder interval.
	 */
	public Integer getAlarmReminderIntervalSettingMax() throws DataModelException
	{
		logger.traceEntry();
		Integer max = this.getUsageMinOrMaxAsInteger("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun", false);
		if (null == max)
		{
			throw new DataModelException("Could not get max value for alarm reminder interval");
		}

		return max;
	}

	/**
	 * Get minimum value for battery alarm reminder interval.
	 *
	 * @return Minimum value for battery alarm reminder interval setting.
	 * @throws DataModelException Failed to get minimum battery alarm reminder interval.
	 */
	public Integer getAlarmReminderIntervalSettingMin() throws DataModelException
	{
		logger.traceEntry();
		Integer min = this.getUsageMinOrMaxAsInteger("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='AlarmReminderIntervalSetting_D_EN']/fqun", true);
		if (null == min)
		{
			throw new DataModelException("Could not get min value for alarm reminder interval");
		}

		return min;
	}

	/**
	 * Get battery firmware version.
	 *
	 * @return Battery firmware version.
	 * @throws DataModelException Failed to get battery firmware version.
	 */
	public String getBatteryFWversion() throws DataModelException
	{
		logger.traceEntry();
		String batteryFWversion = "";
		try
		{
			batteryFWversion = this.getOneUsageByXPathAsString("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ManufacturerData']/usage[@name='FWVersion_STR']/fqun", false);
		}
		catch(DataModelException e)
		{
			// The fallback runs only when the primary read throws; a null from the primary read
			// instead reaches trim() below.
			if (null == batteryFWversion || true == batteryFWversion.isEmpty())
			{
				// Need to check the deprecated location
				logger.debug("Unable to get battery FW, trying deprecated location");
				batteryFWversion = this.getOneUsageByXPathAsString("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='FWVersion_STR']/fqun", false);
			}
		}

		// The version is trimmed, so trailing padding from the device field is not returned.
		return batteryFWversion.trim();
	}

	/**
	 * Get total external battery packs.
	 *
	 * @return Number of external battery packs.
	 * @throws DataModelException Failed to get external battery pack count.
	 */
	public Integer getExternalBatteryPacks() throws DataModelException
	{
		logger.traceEntry();

		String xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun";
		Integer packs = this.getOneUsageByXPathAsInteger(xpath, true);

		// Fall back to legacy usage
		if (null == packs)
		{
			logger.debug("Failed to get external battery packs, trying legacy usage");
			xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun";
			packs = this.getOneUsageByXPathAsInteger(xpath, true);
		}

		if (null == packs)
		{
			logger.debug("Failed to get external battery packs");
		}

		return packs;
	}

	/**
	 * Sets total external battery packs.
	 *
	 * @param packs Number of external battery packs.
	 * @throws DataModelException Failed to set external battery pack count.
	 */
	public void setExternalBatteryPacks(Integer packs) throws DataModelException
	{
		logger.traceEntry();
		this.setOneDataUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='ExternalBatteryPackQtySetting']/fqun", packs);
	}

	/**
	 * Gets maximum number of external battery packs supported.
	 *
	 * @return Number of external battery packs supported.
	 * @throws DataModelException Failed to get external battery pack maximum.
	 */
	public Integer getExternalBatteryPackMax() throws DataModelException
	{
		logger.traceEntry();

		String xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun";
		Integer max=  this.getUsageMinOrMaxAsInteger(xpath, false);
		
		if (null == max)
		{
			// Fall back to legacy usage
			xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun";
			max=  this.getUsageMinOrMaxAsInteger(xpath, false);
		}

		// Unlike the min getter, a missing max throws instead of returning null.
		if (null == max)
		{
			logger.error("Could not get external battery max");
			throw new DataModelException("Unable to get external battery max");
		}

		return max;
	}

	/**
	 * gets minimum number of external battery packs supported.
	 *
	 * @return Minimum number of external battery packs, or null if not available.
	 */
	public Integer getExternalBatteryPackMin()
	{
		logger.traceEntry();

		String xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun";
		Integer min=  this.getUsageMinOrMaxAsInteger(xpath, true);
		if (null == min)
		{
			// Fall back to legacy usage
			xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun";
			min=  this.getUsageMinOrMaxAsInteger(xpath, true);
		}

		return min;
	}

	/**
	 * Get external battery SKU.
	 *
	 * @return External battery SKU.
	 * @throws DataModelException Failed to get external battery SKU.
	 */
	public String getExternalBatteryPackSKU() throws DataModelException
	{
		logger.traceEntry();

		String xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']/usage[@name='SKU_STR']/fqun";
        String sku =this.getOneUsageByXPathAsString(xpath, true);

		if (null != sku)
		{
			sku = sku.trim();
		}

		return sku;
	}

	/**
	 * Get internal battery pack count.
	 *
	 * @return Number of battery packs.
	 * @throws DataModelException Failed to get battery pack count.
	 */
	public Integer getInternalBatteryPacks() throws DataModelException
	{
		logger.traceEntry();

		String xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='InternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun";
		Integer packs = this.getOneUsageByXPathAsInteger(xpath, true);

		// Fall back to legacy usage
		if (null == packs)
		{
			logger.debug("Failed to get internal battery packs, trying legacy usage");
			xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[starts-with(@name,'InternalBatteryPackQty')]/fqun";
			packs = this.getOneUsageByXPathAsInteger(xpath, true);
		}

		if (null == packs)
		{
			logger.debug("Failed to get internal battery packs");
		}

		return packs;
	}

	/**
	 * Sets internal battery pack count.
	 *
	 * @param packs Number of battery packs.
	 * @throws DataModelException Failed to set battery count.
	 */
	public void setInternalBatteryPacks(Integer packs) throws DataModelException
	{
		logger.traceEntry();
		this.setOneDataUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='InternalBatteryPackQtySetting']/fqun", packs);
	}

	/**
	 * Get internal battery pack SKU.
	 *
	 * @return Battery pack SKU.
	 * @throws DataModelException Failed to get battery pack SKU.
	 */
	public String getInternalBatteryPackSKU() throws DataModelException
	{
		logger.traceEntry();

		String xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='InternalBattery']/usage[@name='SKU_STR']/fqun";
	    String sku= this.getOneUsageByXPathAsString(xpath, true);
	    
		if (null != sku)
		{
			sku = sku.trim();
		}

		return sku;
	}


	/**
	 * Get battery system SKU
	 *
	 * @return Battery system SKU
	 * @throws DataModelException Failed to get battery system SKU
	 */
	public String getBatterySystemSKU() throws DataModelException
	{
		logger.debug("Called getBatterySystemSKU");
		return this.getString("2:4.5.42", true);
	}

	/**
	 * Gets list of battery modules present in unit.
	 *
	 * @return ArrayList of BatteryModule.
	 * @throws DataModelException Failed to get module list.
	 */
	public ArrayList<IBatteryModule> getBatteryModules() throws DataModelException
	{
		logger.traceEntry();
		ArrayList<IBatteryModule> modules = new ArrayList<IBatteryModule>();

		try
		{
			modules = this.getBatteryFrames();
		}
		catch (DataModelException e)
		{
			logger.debug("Issue getting battery module data, unit might not support them.  Checking other usages for module information: " + e);
		}

		// The legacy lookup runs only when the frame-based lookup fails or finds no modules; both
		// results are never merged.
		if (modules.isEmpty())
		{
			// BatteryModule usages is likely not supported, fill in from alternate usages.  New or old location
			try
			{
				modules.addAll(this.getLegacyBatteryModules());
			}
			catch (DataModelException e)
			{
				logger.debug("Issue getting legacy battery module data, unit might not support them." + e);
			}
		}

		return modules;
	}

	/**
	 * Gets list of battery modules present in unit for firmware version that doesn't support them.
	 *
	 * This is an alternate search location for the module information used on firmware
	 * versions that do not have the Battery Modules usages.
	 *
	 * @return ArrayList of BatteryModule.
	 * @throws DataModelException Failed to get module list.
	 */
	public ArrayList<IBatteryModule> getLegacyBatteryModules() throws DataModelException
	{
		ArrayList<IBatteryModule> modules = new ArrayList<IBatteryModule>();
		BatteryModule module;

		// Internal module
		module = new BatteryModule();

		// Indices are assigned in order: the internal module gets 0 when it is present, and the
		// external module takes whatever index is next, 0 or 1.
		int nextFrameIndex = 0; // Index for next module to be added (increment after adding)

		// Battery packs for internal module
		Integer packs = this.getInternalBatteryPacks();
		if (null != packs)
		{
			module.setTotalBatteryPacks(packs);
			module.setTotalBatteryPacksSupported(true);
		}
		else
		{
			logger.info("Could not get internal battery packs");
		}

		// Battery SKU for internal module
		String sku = this.getInternalBatteryPackSKU();
		if (null != sku)
		{
			module.setSKU(sku);
			module.setSKUSupported(true);
		}
		else
		{
			logger.info("Could not get internal battery sku");
		}

		// Add internal module if data exists
		if (module.isPopulated())
		{
			module.setInternal(true);
			module.setFrameIndex(nextFrameIndex++);
			modules.add(module);
		}

		// External module
		module = new BatteryModule();

		// Battery packs for external module
		packs = this.getExternalBatteryPacks();
		if (null != packs)
		{
			module.setTotalBatteryPacks(packs);
			module.setTotalBatteryPacksSupported(true);
		}
		else
		{
			logger.info("Could not get external battery packs");
		}

		// Support editable external battery packs
		module.setTotalBatteryPacksEditable(this.isEditableExternalBatteryPacksSupported());

		// Get battery pack min max if editable external battery packs supported
		if (module.isTotalBatteryPacksEditable())
		{
			// Get external battery pack min
			Integer min = this.getExternalBatteryPackMin();
			if (null != min)
			{
				// Get external battery pack max
				Integer max = this.getExternalBatteryPackMax();
				if (null != max)
				{
					module.setTotalBatteryPacksMin(min);
					module.setTotalBatteryPacksMax(max);
				}
				else
				{
					logger.info("Could not get externalFrame battery pack max");
				}
			}
			else
			{
				logger.info("Could not get externalFrame battery pack min");
			}
		}

		// Battery SKU for external module
		sku = this.getExternalBatteryPackSKU();
		if (null != sku)
		{
			module.setSKU(sku);
			module.setSKUSupported(true);
		}
		else
		{
			logger.info("Could not get external battery sku");
		}

		// Add external module if data exists
		if (module.isPopulated())
		{
			module.setInternal(false);
			module.setFrameIndex(nextFrameIndex);
			modules.add(module);
		}

		return modules;
	}


	/**
	 * Gets list of battery modules present in unit.
	 *
	 * @return ArrayList of BatteryModule.
	 * @throws DataModelException Failed to get module list.
	 */
	public ArrayList<IBatteryModule> getBatteryFrames() throws DataModelException
	{
		logger.traceEntry();
		ArrayList<IBatteryModule> modules = new ArrayList<IBatteryModule>();

		// Get battery module indices (battery module list)
		ArrayList<Integer> moduleIndices = this.getBatteryModuleIndices(false);

		// Get internal module index, if supported
		ArrayList<Integer> internalIndices = new ArrayList<Integer>();
		// Internal indices are looked up only under the module present architecture; otherwise
		// every module is marked external.
		if (this.isFrameModulePresentArchitecture())
		{
			// Internal battery module present usage
			if (isOneDescriptorSupportedFQUN(String.format("2:4.5.42.AC")))
			{
				try
				{
					internalIndices = this.getBatteryModuleIndices(true);
				}
				catch (DataModelException e)
				{
					// Despite the message, nothing is set to internal here; internalIndices stays
					// empty, so no module is flagged internal.
					logger.warn("Failed to get internal battery module usage, defaulting to module 0 as internal");
				}
			}
		}

		// Loop battery module indices (list of present modules)
		for (int moduleIndex : moduleIndices)
		{
			// Module to hold data for each iteration (battery pack)
			BatteryModule module = new BatteryModule();

			// Check for module status architecture
			if (this.isFrameModuleStatusArchitecture())
			{
				// Set module status architecture flag
				module.setModuleStatusArchitecture(true);
			}

			// Set module index
			module.setFrameIndex(moduleIndex);

			// Set if internal module based on list obtained from specific search
			module.setInternal(internalIndices.contains(moduleIndex));

			// Set module is frame-based
			module.setFrameBased(true);

			// Get SKU
			if (this.isOneDescriptorSupportedFQUN(String.format("2:4.5.13[%d].9.42", moduleIndex)))
			{
				// An internal module takes the battery system SKU instead of its per-module SKU
				// usage, even though the per-module usage was the one checked for support.
				if (module.isInternal())
				{
					// Internal module SKU
					module.setSKU(this.getBatterySystemSKU());
				}
				else
				{
					// External module SKU
					module.setSKU(this.getString(String.format("2:4.5.13[%d].9.42", moduleIndex), true));
				}

				// SKU supported
				module.setSKUSupported(true);
			}

			// Get battery strings.  Used to determine if module frame error should check for disconnect.
			ArrayList<IBatteryCartridge> strings = this.getBatteryCartridgesPerFrame(moduleIndex, module.isInternal());
			// A module with no strings is treated as unsupported for strings, which changes how
			// its frame errors are filtered below.
			boolean stringsSupported = (strings.size() > 0);
			if (stringsSupported)
			{
				// Set strings
				module.setBatteryCartridges(strings);
			}

			// Get battery frame errors
			if (this.isOneDescriptorSupportedFQUN(String.format("2:4.5.13[%d].34", moduleIndex)))
			{
				module.setFrameErrorsSupported(true);
				module.setFrameErrors(this.getBatteryFrameErrors(moduleIndex, stringsSupported));
			}

			// Get battery frame health
			if (this.isOneDescriptorSupportedFQUN(String.format("2:4.5.13[%d].74", moduleIndex)))
			{
				module.setFrameHealthSupported(true);
				module.setFrameHealth(this.getBatteryFrameHealth(moduleIndex));
			}

			// Get battery frame install/manufacture date
			if (this.isOneDescriptorSupportedFQUN(String.format("2:4.5.13[%d].48", moduleIndex)))
			{
				// Install date location
				module.setFrameInstallationDateSupported(true);
				module.setFrameInstallationDate(this.getDate(String.format("2:4.5.13[%d].48", moduleIndex), true));
			}
			else if (this.isOneDescriptorSupportedFQUN(String.format("2:4.5.13[%d].9.19", moduleIndex)))
			{
				// Otherwise use manufacture date
				module.setFrameManufactureDateSupported(true);
				module.setFrameManufactureDate(this.getDate(String.format("2:4.5.13[%d].9.19", moduleIndex), true));
			}

			// Get battery frame replacement date
			boolean isSupported = this.isOneDescriptorSupportedFQUN(String.format("2:4.5.13[%d].19", moduleIndex));
			if (!isSupported)
			{
				// Fall back to alternate replacement date location
				isSupported = this.isOneDescriptorSupportedFQUN(String.format("2:4.5.13[%d].2:19", moduleIndex));
			}
			if (isSupported)
			{
				// Set flag for replacement date supported as true
				module.setFrameReplacementDateSupported(isSupported);
				module.setFrameReplacementDate(this.getBatteryFrameReplacementDate(moduleIndex));
			}


			// Add module to list
			modules.add(module);

		}

		// Check internal module status architecture
		if (this.isFrameModuleStatusArchitecture())
		{
			// When the module list is empty the internal module gets index 1 (0 + 1); otherwise it
			// takes the last regular index plus one, e.g. indices [0, 2] give 3.
			Integer moduleIndex = 0;

			// Take the last regular module index
			if (moduleIndices.size() > 0)
			{
				// This relies on getBatteryModuleIndices returning indices in ascending order, so
				// the last element is the largest.
				moduleIndex = moduleIndices.get(moduleIndices.size() - 1);
			}

			// Get internal SKU
			String sku = this.getString("2:4.5.42.9.42", true);
			if (null != sku)
			{
				// Module to hold internal battery data
				BatteryModule module = new BatteryModule();

				// Set module status architecture flag
				module.setModuleStatusArchitecture(true);

				// Module index is one more than last regular module
				module.setFrameIndex(moduleIndex + 1);

				// Set internal
				module.setInternal(true);

				// Set module is frame-based
				module.setFrameBased(true);

				// Set SKU
				module.setSKU(sku);
				module.setSKUSupported(true);

				// Get battery frame errors
				if (this.isOneDescriptorSupportedFQUN("2:4.5.42.34"))
				{
					module.setFrameErrorsSupported(true);
					module.setFrameErrors(this.getInternalBatteryFrameErrors());
				}

				// Get battery frame health
				if (this.isOneDescriptorSupportedFQUN("2:4.5.42.74"))
				{
					module.setFrameHealthSupported(true);
					module.setFrameHealth(this.getInternalBatteryFrameHealth());
				}

				// Get frame manufacture date
				if (this.isOneDescriptorSupportedFQUN("2:4.5.42.9.19"))
				{
					module.setFrameManufactureDateSupported(true);
					module.setFrameManufactureDate(this.getDate("2:4.5.42.9.19", true));
				}

				// Get battery frame replacement date
				if (this.isOneDescriptorSupportedFQUN("2:4.5.42.19"))
				{
					module.setFrameReplacementDateSupported(true);
					module.setFrameReplacementDate(this.getDate("2:4.5.42.19", true));
				}

				// Add module to list
				modules.add(module);
			}
		}

		return modules;
	}

	/**
	 * Gets list of integers for battery module indices present in the unit.
	 *
	 * @param checkIntBattery true to read the internal battery module usage.
	 * @return List of integers for battery module indices.
	 * @throws DataModelException Failed to get module indices.
	 */
	public ArrayList<Integer> getBatteryModuleIndices(boolean checkIntBattery) throws DataModelException
	{
		logger.traceEntry();
		ArrayList<Integer> moduleIndices = new ArrayList<Integer>();

		String fqun = "2:4.5.AC";
		if (checkIntBattery)
		{
			fqun = "2:4.5.42.AC";
		}

		Integer bitfieldValue = this.getInteger(fqun, true);
		if (null != bitfieldValue)
		{
			logger.debug("Checking battery module present architecture as bitfield exists");

			// The bit width is computed once and cached for the object's lifetime, and the
			// internal and external bitfields share the same cached value.
			if (null == moduleIndicesSize)
			{
				// Get bitfield size, then calculate number of max modules from it
				IUsageDescriptor descriptor = this.getOneDescriptor(fqun);
				if (null != descriptor)
				{
					// The descriptor size is in bytes, so a 2-byte bitfield gives 16 possible
					// module indices.
					moduleIndicesSize = (descriptor.getSize() * 8);
					logger.debug("bitfield calculated " + moduleIndicesSize);
				}
				else
				{
					// Default to a 16-bit bitfield
					moduleIndicesSize = 16;
					logger.debug("bitfield default size used " + moduleIndicesSize);
				}
			}
			else
			{
				logger.debug("bitfield size already calculated: " + moduleIndicesSize);
			}

			// Parse bitfield and create list of active bits
			moduleIndices = Utils.convertuLBitfieldToArrayListOfEnabledBits(bitfieldValue, moduleIndicesSize);
		}
		else
		{
			logger.debug("Checking battery module status architecture");

			// Check if trying to get internal battery (no support)
			if (checkIntBattery)
			{
				// The status architecture has no separate internal module collection, so a request
				// for internal indices fails here and callers fall back.
				throw new DataModelException("Cannot get internal frame as one of the module collection under battery module status architecture");
			}

			// The frame count is cached after the first read; frames appearing later will not be
			// scanned.
			if (null == maxPossibleFrames)
			{
				// For batteryModuleStatus architecture, get maximum no. of possible frame collections
				// and check each collection to decide presence
				maxPossibleFrames = this.getNumberOfBatteryFrames();
			}

			// A frame counts as present when bit 1 of its status bitfield is set; absent frames
			// are left out of the list.
			for (int j = 0; j < maxPossibleFrames; j++)
			{
				fqun = String.format("2:4.5.13[%d].3:B5", j);
				// Bit 1 marks the frame as present
				if(isBitSetInBF(fqun, 1))
					moduleIndices.add(j);
			}
		}

		logger.trace("moduleIndices: " + moduleIndices);
		return moduleIndices;
	}

	/**
	 * Gets battery strings present for a module.
	 *
	 * @param frameIndex The module index.
	 * @param checkInternalBattery true if the module is the internal battery module.
	 * @return List of battery strings.
	 * @throws DataModelException Failed to get battery strings.
	 */
	public ArrayList<IBatteryCartridge> getBatteryCartridgesPerFrame(int frameIndex, boolean checkInternalBattery)
			throws DataModelException
	{
		logger.debug("Called getBatteryStringsPerFrame for frame " + frameIndex);
		ArrayList<IBatteryCartridge> cartridges = new ArrayList<IBatteryCartridge>();

		Integer numberOfBatteryCartridgesPerFrame = this.getNumberOfBatteryCartridgesPerFrame(frameIndex);
		// dateSetting is declared outside the loop, so when a read fails later, the value from an
		// earlier cartridge remains but isSupported is cleared and it is not used.
		Date dateSetting = null;
		for (int j = 0; j < numberOfBatteryCartridgesPerFrame; j++)
		{
			// XPath positions are 1-based while frameIndex and j are 0-based, hence the +1 on
			// both.
			boolean isSupported = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+(j+1)+"]/usage[@name='DateSetting']/fqun");
			if (isSupported)
			{
				try
				{
					dateSetting = this.getBatteryCartridgeInstallationDate(frameIndex, j);
				}
				catch (DataModelException e)
				{
					logger.error("Failed to get battery cartridge installation date");
					isSupported = false;
				}
			}

			// Check if installation date is default (used to mean cartridge not present)
			if (checkInternalBattery)
			{
				// Even if battery not present, date is still supported, so also check if set to default
				if (isSupported)
				{
					// Convert default date to actual date for comparison
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					try
					{
						// Check if string installation date is set to default
						Date checkDate = format.parse("2000-01-01");
						if (dateSetting.equals(checkDate))
						{
							// Bypass cartridge add to list
							continue;
						}
					}
					catch (Exception e)
					{
						logger.error("Default date generation failed, falling back to checking if first cartridge: " + e);

						// Fall back to checking index
						if (j > 0)
						{
							// Skip adding cartridge
							continue;
						}
					}
				}
				else
				{
					// Without an installation date only the first cartridge is added
					if (j > 0)
					{
						// Skip adding cartridge
						continue;
					}
				}
			}

			BatteryCartridge cartridge = new BatteryCartridge();

			if (isSupported)
			{
				cartridge.setCartridgeInstallationDate(dateSetting);
				cartridge.setCartridgeInstallationDateSupported(true);
			}

			// Check if battery cartridge errors supported
			isSupported = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+(j+1)+"]/usage[@name='BatterySystemError_BF']/fqun");
			if (isSupported)
			{
				cartridge.setCartridgeErrorsSupported(isSupported);
				cartridge.setCartridgeErrors(this.getBatteryCartridgeErrors(frameIndex, j));
			}

			// Check if battery cartridge health supported
			isSupported = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+(j+1)+"]/usage[@name='LifeTimeStatus_BF']/fqun");
			if (isSupported)
			{
				cartridge.setCartridgeHealth(this.getBatteryCartridgeHealth(frameIndex, j));
				cartridge.setCartridgeHealthSupported(isSupported);
			}

			// Check if battery cartridge replacement date supported
			isSupported = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+(j+1)+"]/usage[@name='Date']/fqun");
			if (isSupported)
			{
				try
				{
					cartridge.setCartridgeReplacementDate(this.getBatteryCartridgeReplacementDate(frameIndex, j));
					cartridge.setCartridgeReplacementDateSupported(isSupported);
				}
				catch (DataModelException e)
				{
					logger.error("Failed to get battery cartridge health");
				}
			}

			// Add cartridge to list
			cartridges.add(cartridge);
		}

		return cartridges;
	}

	/**
	 * Gets number of battery Modules present in the system.
	 *
	 * @return int - no. of battery modules
	 * @throws DataModelException Failed to get response length.
	 */
	public int getNumberOfBatteryFrames() throws DataModelException
	{
		logger.debug("Called getNumberOfBatteryFrameS");
		int numberOfFrames = 0;
		String[] fquns = this.getFQUNUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']/fqun");
		numberOfFrames = fquns.length;
		return numberOfFrames;
	}

	/**
	 * Gets number of battery cartridge present in frame.
	 *
	 * @return int - no. of battery cartridge
	 */
	public int getNumberOfBatteryCartridgesPerFrame(  int frameIndex) 
	{
		logger.debug("Called getBatteryCartridgesPerFrame for frame " + frameIndex);
		int numberOfCartridges = 0;

		String[] fquns = this.getFQUNUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']/fqun");
		numberOfCartridges  = fquns.length;

		return numberOfCartridges;
	}

	/**
	 * Gets battery errors for a frame.
	 *
	 * @return ArrayList of battery errors.
	 * @throws DataModelException Failed to get battery frame errors.
	 */
	public ArrayList<String> getBatteryFrameErrors(int frameIndex, boolean checkStrings) throws DataModelException
	{
		logger.debug("Called getBatteryFrameErrors for frame " + frameIndex);
		ArrayList<String> frameErrors = new ArrayList<String>();

		// Filter out non-applicable values for batteryFrameError Bitfield
		Integer bitfieldFilter = null;
		if (checkStrings)
		{
			// The 4008 filter applies only when the module has battery strings; without strings
			// every value name of the frame error bitfield is returned unfiltered.
			bitfieldFilter = 4008;
		}

		// Get battery errors using existing valuename map and filter
		Collection<String> semantics = this.getSelectedUsageValueNamesUsingFQUN(String.format("2:4.5.13[%d].34", frameIndex), bitfieldFilter).values();
		if (null != semantics)
		{
			frameErrors = new ArrayList<String>(semantics);
		}

		// Check if no enabled values read for module but module string/cartridge exists
		if (this.isFrameModuleStatusArchitecture() && !checkStrings && isAllBatteriesDisconnected())
		{
			// Manually add disconnect to frame error list
			frameErrors.add("Disconnected");
		}

		return frameErrors;
	}

	/**
	 * Gets battery errors for the internal frame.
	 *
	 * @return ArrayList of battery errors.
	 * @throws DataModelException Failed to get battery frame errors.
	 */
	public ArrayList<String> getInternalBatteryFrameErrors() throws DataModelException
	{
		logger.debug("Called getInteralBatteryFrameErrors");
		// frameErrors stays null when no value names are returned, so the add below would then
		// throw; callers must not rely on a list being present.
		ArrayList<String> frameErrors = null;

		// Get battery errors using existing valuename map
		Collection<String> semantics = this.getSelectedUsageValueNamesUsingFQUN("2:4.5.42.34").values();
		if (null != semantics)
		{
			frameErrors = new ArrayList<String>(semantics);
		}

		// Check present bit to determine if module is not connected
		if (this.isFrameModuleStatusArchitecture() && (isAllBatteriesDisconnected() || false == this.isBitSetInBF("2:4.5.42.3:B5", 1)))
		{
			// Manually add disconnect to frame error list
			frameErrors.add("Disconnected");
		}

		return frameErrors;
	}

	/**
	 * Gets battery health for a frame.
	 *
	 * @return ArrayList of battery health.
	 * @throws DataModelException Failed to get battery frame health.
	 */
	public ArrayList<String> getBatteryFrameHealth(int frameIndex) throws DataModelException
	{
		logger.debug("Called getBatteryFrameHealth for frame " + frameIndex);
		ArrayList<String> frameHealth = null;

		String fqun = String.format("2:4.5.13[%d].74", frameIndex);

		// Get battery health using existing valuename map
		Collection<String> semantics = this.getSelectedUsageValueNamesUsingFQUN(fqun).values();
		if (null != semantics)
		{
			frameHealth = new ArrayList<String>(semantics);
		}

		return frameHealth;
	}

	/**
	 * Gets battery health for the internal frame.
	 *
	 * @return ArrayList of battery health.
	 * @throws DataModelException Failed to get battery frame health.
	 */
	public ArrayList<String> getInternalBatteryFrameHealth() throws DataModelException
	{
		logger.debug("Called getInternalBatteryFrameHealth");
		ArrayList<String> frameHealth = null;

		String fqun = "2:4.5.42.74";

		// Get battery health using existing valuename map
		Collection<String> semantics = this.getSelectedUsageValueNamesUsingFQUN(fqun).values();
		if (null != semantics)
		{
			frameHealth = new ArrayList<String>(semantics);
		}

		return frameHealth;
	}

	/**
	 * Gets replacement date for battery strings in a frame.
	 *
	 * @return Replacement date.
	 * @throws DataModelException Failed to get battery string replacement date.
	 */
	public Date getBatteryFrameReplacementDate(int frameIndex) throws DataModelException
	{
		logger.debug("Called getBatteryFrameReplacementDate for frame " + frameIndex);
		Date replaceDate = null;
	
		String fqun = String.format("2:4.5.13[%d].19", frameIndex);

		replaceDate = this.getDate(fqun, true);
		if (null == replaceDate)
		{
			// Fall back to alternate replacement date location
			fqun = String.format("2:4.5.13[%d].2:19", frameIndex);

			replaceDate = this.getDate(fqun, true);
		}

		return replaceDate;
	}

	/**
	 * Gets battery errors for a string.
	 *
	 * @return ArrayList of battery errors.
	 * @throws DataModelException Failed to get battery string errors.
	 */
	public ArrayList<String> getBatteryCartridgeErrors(int frameIndex, int cartridgeIndex) throws DataModelException
	{
		logger.debug("Called getBatteryCartridgeErrors for frame " + frameIndex + ", cartridge " + cartridgeIndex);
		ArrayList<String> strErrors = null;
        String xpath ="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+ (cartridgeIndex+1)+ "]/usage[@name='BatterySystemError_BF']/fqun";

		// Get cartridge errors using existing valuename map
		Collection<String> semantics =this.getSelectedUsageValueNamesUsingXPath(xpath,null).values();
		if (null != semantics)
		{
			strErrors = new ArrayList<String>(semantics);
		}

		return strErrors;
	}

	/**
	 * Gets battery health for a string.
	 *
	 * @return ArrayList of battery health.
	 * @throws DataModelException Failed to get battery string health.
	 */
	public ArrayList<String> getBatteryCartridgeHealth(int frameIndex, int cartridgeIndex) throws DataModelException
	{
		logger.debug("Called getBatteryCartridgeHealth for frame " + frameIndex + ", cartridge " + cartridgeIndex);
		ArrayList<String> strHealth = null;

		
		String xpath  ="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+(cartridgeIndex+1)+"]/usage[@name='LifeTimeStatus_BF']/fqun";
		// Get cartridge health using existing valuename map
		Collection<String> semantics = this.getSelectedUsageValueNamesUsingXPath(xpath,null).values();
		if (null != semantics)
		{
			strHealth = new ArrayList<String>(semantics);
		}

		return strHealth;
	}


	/**
	 * Gets installation date for a String.
	 *
	 * @return Installation date of the cartridge.
	 * @throws DataModelException Failed to get battery string installation date.
	 */
	public Date getBatteryCartridgeInstallationDate(int frameIndex, int cartridgeIndex) throws DataModelException
	{
		logger.debug("Called getBatteryCartridgeInstallationDate for frame " + frameIndex + ", cartridge " + cartridgeIndex);
		String xpath       ="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+(cartridgeIndex+1)+ "]/usage[@name='DateSetting']/fqun";
		return this.getOneUsageByXPathAsDate(xpath, false);
	}

	/**
	 * Gets Replacement date for a String.
	 *
	 * @return Replacement date of the cartridge.
	 * @throws DataModelException Failed to get battery string replacement date.
	 */
	public Date getBatteryCartridgeReplacementDate(int frameIndex, int cartridgeIndex) throws DataModelException
	{
		logger.debug("Called getBatteryCartridgeReplacementDate for frame " + frameIndex + ", cartridge " + cartridgeIndex);
		String xpath      ="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+(cartridgeIndex+1)+ "]/usage[@name='Date']/fqun";
		return this.getOneUsageByXPathAsDate(xpath, false);
	}


	/**
	 * Sets installation date for a String.
	 *
	 * @throws DataModelException Failed to set battery string installation date.
	 */
	public void setBatteryCartridgeInstallationDate(int frameIndex, int cartridgeIndex, Date installDate) throws DataModelException
	{
		logger.debug("Called setBatteryCartridgeInstallationDate for frame " + frameIndex + ", cartridge " + cartridgeIndex + ", date " + installDate);
		// The device stores dates as a day count from 1 January 2000.
		long days = Utils.daysSince1Jan2000(installDate);
		String xpath      ="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']["+(frameIndex+1)+"]/collection[@name='BatteryString']["+(cartridgeIndex+1)+ "]/usage[@name='DateSetting']/fqun";
		this.setOneDataUsingXPath(xpath, days);
	}

	/**
	 * Sets installation date for a Frame.
	 *
	 * @throws DataModelException Failed to set battery frame installation date.
	 */
	public void setBatteryFrameInstallationDate(int frameIndex, Date installDate) throws DataModelException
	{
		logger.debug("Called setBatteryCartridgeInstallationDate for frame " + frameIndex + ", date " + installDate);
		long days = Utils.daysSince1Jan2000(installDate);

		setDataUsingFQUN(String.format("2:4.5.13[%d].48", frameIndex), days);
	}


	/**
	 * Gets top level IBatterySystem installation date.
	 *
	 * @return Installation date.
	 * @throws DataModelException Failed to get installation date.
	 */
	public Date getTopLevelInstallationDate() throws DataModelException
	{
		logger.traceEntry();
		String xpath   = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='DateSetting']/fqun";
		return this.getOneUsageByXPathAsDate(xpath, false);
	}

	/**
	 * Gets max date for setting battery installation date.
	 *
	 * @return Maximum date that installation date can be.
	 * @throws DataModelException Failed get date.
	 */
	public Date getMaxBatteryInstallationDate() throws DataModelException
	{
		logger.traceEntry();
		// The current moment is the latest allowed installation date, so future dates are out of
		// range.
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}

	/**
	 * Set battery replacement date
	 *
	 * @param newDate Last battery replacement date.
	 * @throws DataModelException Failed to set last battery replacement date.
	 */
	public void setLastBatteryReplacementDate(Date newDate) throws DataModelException
	{
		logger.debug("Called setLastBatteryReplacementDate with " + newDate);
		// The day count is written to the battery system's usage "48" relative to this model's
		// base path.
		long oneParam = Utils.daysSince1Jan2000(newDate);
		this.setData("48", oneParam);
	}

	/**
	 * Get top level battery system battery replacement date.
	 *
	 * @return Battery replacement date.
	 * @throws DataModelException Failed to get battery replacement date.
	 */
	public Date getTopLevelReplacementDate() throws DataModelException
	{
		logger.traceEntry();
		String xpath="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='Date']/fqun";
		return this.getOneUsageByXPathAsDate(xpath, false);
	}

	/**
	 * Get runtime remaining.
	 *
	 * @return Runtime remaining
	 * @throws DataModelException Runtime usages are not supported
	 */
	@Override
	public Integer getRuntimeRemaining() throws DataModelException
	{
		logger.traceEntry();

		// Usage "9F" is preferred; "24" is the older usage read only when "9F" returns nothing.
		IUsageData data = this.getData("9F");
		if (null == data)
		{
			logger.debug("getRuntimeRemaining: fallback to older usage");
			data = this.getData("24");
		}

		// Check if no data object was returned
		if (null == data)
		{
			logger.error("Could not get runtimeRemaining ");
			throw new DataModelException("Could not get runtimeRemaining ");
		}

		return data.toInteger();
	}

	/**
	 * Get internal temperature decimal point location in float value
	 *
	 * @return Location of decimal point
	 * @throws DataModelException Temperature not supported
	 */
	public Integer getInternalTemperatureDecPointLocation() throws DataModelException
	{
		logger.traceEntry();
		Integer location = null;

		location = this.getUsageDecPointLocation("22");

		// Check if no data object was returned
		if (null == location)
		{
			logger.error("Could not get temperature decimal point location");
			throw new DataModelException("Could not get temperature decimal point location");
		}

		return location;
	}


	/**
	 * Get internal temperature
	 *
	 * @return Internal temperature
	 * @throws DataModelException Temperature not supported
	 */
	public Double getTemperature() throws DataModelException
	{
		logger.traceEntry();
		Double temp = null;

		IUsageData data = this.getData("22");

		// Check if no data object was returned
		if (null == data)
		{
			Utils.logWithThreshold(logger, Level.ERROR, "Could not get temperature");
			throw new DataModelException("Could not get temperature");
		}

		temp = data.toFloat().doubleValue();

		return temp;
	}

	/**
	 * Get battery state of charge in percentage
	 *
	 * @return Battery state of charge in percentage
	 * @throws DataModelException Battery state of charge not supported
	 */
	public Double getStateOfChargePct() throws DataModelException
	{
		logger.debug("Called getStateOfChargePct");
		Double soh = null;

		IUsageData data = this.getData("20");

		// Check if no data object was returned
		if (null == data)
		{
			Utils.logWithThreshold(logger, Level.ERROR, "Could not get stateOfChargePct");
			throw new DataModelException("Could not get stateOfChargePct");
		}

		soh = data.toFloat().doubleValue();

		return soh;
	}

	/**
	 * Get battery state of charge decimal point location
	 *
	 * @return Location of decimal point
	 * @throws DataModelException Battery state of charge not supported
	 */
	public Integer getStateOfChargePctDecPointLocation() throws DataModelException
	{
		logger.debug("Called getStateOfChargePctDecPointLocation");
		Integer location
		= null;

		location = this.getUsageDecPointLocation("20");

		// Check if no data object was returned
		if (null == location)
		{
			logger.error("Could not get stateOfChargePct decimal point location");
			throw new DataModelException("Could not get stateOfChargePct decimal point location");
		}

		return location;
	}

	/**
	 * Get units string for battery state of charge
	 *
	 * @return string representing the units
	 */
	public String getStateOfChargePctUnits()
	{
		logger.debug("Called getStateOfChargePctUnits");

		return this.getUsageUnits("20");
	}

	/**
	 * Get battery DC voltage
	 *
	 * @return Battery DC voltage
	 */
	public Double getVoltageDC() throws DataModelException
	{
		logger.debug("Called getVoltageDC");

		Double vdc = null;

		IUsageData data = this.getData("21");
		if (null == data)
		{
			Utils.logWithThreshold(logger, Level.ERROR, "Could not get VoltageDC");
			throw new DataModelException("Could not get VoltageDC");
		}

		vdc = data.toFloat().doubleValue();
		return vdc;
	}

	/**
	 * Get battery DC voltage decimal point location
	 *
	 * @return Location of decimal point
	 */
	public Integer getVoltageDCDecPointLocation()
	{
		logger.debug("Called getVoltageDCDecPointLocation");

		return this.getUsageDecPointLocation("21");
	}

	/**
	 * Test to see if battery low runtime warning threshold setting is supported
	 *
	 * @return true if battery low runtime warning threshold setting is supported
	 */
	public boolean isLowRuntimeWarningSettingSupported()
	{
		logger.debug("Called isLowRuntimeWarningSettingSupported");

		// call getLowRuntimeWarningSetting() to determine if setting is supported
		return (this.getLowRuntimeWarningSetting() != null);
	}

	/**
	 * Get minimum value for battery low runtime warning threshold setting
	 *
	 * @return battery low runtime warning threshold setting minimum
	 */
	public Double getLowRuntimeWarningSettingMin()
	{
		logger.debug("Called getLowRuntimeWarningSettingMin");

		return this.getUsageMin("31");
	}

	/**
	 * Get maximum value for battery low runtime warning threshold setting
	 *
	 * @return battery low runtime warning threshold setting maximum
	 */
	public Double getLowRuntimeWarningSettingMax()
	{
		logger.debug("Called getLowRuntimeWarningSettingMax");

		return this.getUsageMax("31");
	}

	/**
	 * Get units for battery low runtime warning threshold setting
	 *
	 * @return battery low runtime warning threshold setting units
	 */
	public String getLowRuntimeWarningSettingUnits()
	{
		logger.debug("Called getLowRuntimeWarningSettingUnits");

		return this.getUsageUnits("31");
	}

	/**
	 * Get battery low runtime warning threshold setting
	 *
	 * @return battery low runtime warning threshold setting
	 */
	@Override
	public Integer getLowRuntimeWarningSetting()
	{
		logger.debug("Called getLowRuntimeWarningSetting");
		Integer lowRuntimeThresholdInSeconds = null;

		IUsageData data = this.getData("31");

		if (null != data)
		{
			lowRuntimeThresholdInSeconds = data.toInteger();
		}

		return lowRuntimeThresholdInSeconds;

	}

	/**
	 * Set battery low runtime warning threshold setting value
	 *
	 * @param thresholdInSeconds battery low runtime warning threshold in seconds
	 */
	public void setLowRuntimeWarningSetting(int thresholdInSeconds)
	{
		logger.debug(String.format("Called setLowRuntimeWarningSetting(%d)", thresholdInSeconds));

		try
		{
			this.setData("31", thresholdInSeconds);
		}
		catch (DataModelException e)
		{
			logger.debug("setLowRuntimeWarningSetting() - faled: " + e);
		}
	}

	/**
	 * Test to see if time on battery setting threshold value is supported
	 *
	 * @return true if time on battery setting threshold is supported
	 */
	public boolean isTimeOnBatteryThresholdSupported()
	{
		logger.debug("Called isTimeOnBatteryThresholdSupported");

		// call getTimeOnBatteryThreshold() to determine if setting is supported
		return (this.getTimeOnBatteryThreshold() != null);
	}

	/**
	 * Get minimum value for time on battery threshold setting
	 *
	 * @return time on battery threshold setting minimum
	 */
	public Double getTimeOnBatteryThresholdMin()
	{
		// The minimum is fixed at 0 seconds, not read from the device.
		logger.debug("Called getTimeOnBatteryThresholdMin");
		return 0.0;
	}

	/**
	 * Get maximum value for time on battery threshold setting
	 *
	 * @return time on battery threshold setting maximum
	 */
	public Double getTimeOnBatteryThresholdMax()
	{
		logger.debug("Called getTimeOnBatteryThresholdMax");
		// The maximum is fixed at 3600 seconds, not read from the device.
		return new Double(1 * 60 * 60); // 1 hr. in seconds
	}

	/**
	 * Get time on battery threshold setting in seconds
	 *
	 * @return time on battery threshold setting in seconds
	 */
	@Override
	public Integer getTimeOnBatteryThreshold()
	{
		logger.debug("Called getTimeOnBatteryThreshold");

		Integer returnBigInteger= null;
		// Any value that is not an Integer, including a failed read, yields null, which
		// isTimeOnBatteryThresholdSupported reads as unsupported.
		Object value = get(kTimeOnBatteryThresholdOid);

		if(value instanceof Integer)
			returnBigInteger = (Integer)value;

		return  returnBigInteger;
	}

	/**
	 * Set time on battery threshold setting value
	 *
	 * @param thresholdInSeconds:
	 * Time on battery threshold setting in seconds
	 */
	public void setTimeOnBatteryThreshold(int thresholdInSeconds)
	{
		logger.debug("Called setTimeOnBatteryThreshold");     
		
		set(kTimeOnBatteryThresholdOid, thresholdInSeconds);
	}

	/**
	 * Get internal temperature warning threshold
	 *
	 * @return internal temperature warning threshold
	 */
	public float getInternalTempWarningThreshold()
	{
		logger.debug("Called getInternalTempWarningThreshold");

		Float returnFloat= null;
		Object value = get(kInternalTempWarningThresholdOid);

		if(value instanceof Float)
			returnFloat = (Float)value;

		// A null from a failed read or a non-Float value is returned as NaN.
		return  (null != returnFloat) ? returnFloat : Float.NaN;
	}

	/**
	 * Set internal temperature warning threshold
	 *
	 * @param threshold: 
	 * Internal temperature warning threshold
	 */
	public void setInternalTempWarningThreshold(Float threshold)
	{
		logger.debug("Called setInternalTempWarningThreshold");
		set(kInternalTempWarningThresholdOid, threshold);

	}

	/**
	 * Get internal temperature exceeded threshold
	 *
	 * @return internal temperature exceeded threshold
	 */
	public float getInternalTempExceededThreshold()
	{
		logger.debug("Called getInternalTempExceededThreshold");

		Float returnFloat= null;
		Object value = get(kHiInternalTempThresholdOid);

		if(value instanceof Float)
			returnFloat = (Float)value;

		// Same as the warning threshold: a null value is returned as NaN.
		return  (null != returnFloat) ? returnFloat : Float.NaN;
	}

	/**
	 * Set internal temperature exceeded threshold
	 *
	 * @param threshold
	 * Internal temperature exceeded threshold
	 */
	public void setInternalTempExceededThreshold(Float threshold)
	{
		logger.debug("Called setInternalTempExceededThreshold");
		set(kHiInternalTempThresholdOid, threshold);

	}

	/**
	 * Start a battery test
	 *
	 * @return true if test was started, false if test was not started
	 */
	public boolean startReplaceBatteryTest()
	{
		logger.debug("Called startReplaceBatteryTest");
		boolean testStarted = false;

		try
		{
			// Writing 1 to usage "10" starts the test; success means only that the write was
			// accepted.
			this.setData("10", 1);
			testStarted = true;
		}
		catch (DataModelException e)
		{
			logger.debug("startReplaceBatteryTest() - faled: " + e);
			testStarted = false;
		}

		return testStarted;
	}

	/**
	 * Gets status for last battery test time value
	 *
	 * @return The battery test status is returned as a bitfield value, where
	 *         each bit represents one status condition.
	 */
	@Override
	public int getReplaceBatteryTestStatusBFValue()
	{
		logger.debug("Called getReplaceBatteryTestStatusBFValue");
		int value = 0;

		IUsageData data = this.getData("11");
		// A missing usage, a usage of another type, or absent data all give 0, which maps to the
		// unknown test result.
		if (data instanceof MicroLinkBitFieldUsageData && data.isDataPresent())
		{
			value = data.toInteger();
		}

		return value;
	}

	/**
	 * Gets status for last battery test time value
	 *
	 * @return The battery test status is returned as a string indicating the current battery
	 *         test status.
	 */
	public ArrayList<String> getReplaceBatteryTestStatusString()
	{
		logger.debug("Called ReplaceBatteryTestStatusString");

		int bitfield_value = this.getReplaceBatteryTestStatusBFValue();
		logger.debug("bitfield_value="+bitfield_value);

		return createBatteryTestStatusString(bitfield_value);
	}

	/**
	 * Gets battery test status from permanent storage
	 *
	 * @return battery test status
	 */
	public String getReplaceBatteryTestStatusFromPS()
	{
		logger.debug("Called getReplaceBatteryTestStatusFromPS");
		String test_result = "NO";
		// Returns "NO" when storage or the component id is missing or the entry cannot be read.
		String theValue = null;

		if(thePermanentStorage == null || theComponentId == null){
			logger.info("getReplaceBatteryTestStatusFromPS() - null passed in");
			return test_result;
		}        

		try
		{
			theValue = (String) thePermanentStorage.readData(theComponentId,(kLastSelfTestResultConfigurationKey));
			test_result = theValue;
		}
		catch(StorageEntryException e) {
			logger.debug("unable to retrieve last SelfTest result from PS");
		}
		return test_result;
	}

	/**
	 * Sets battery self test status in permanent storage
	 *
	 * @return true if status was stored, false if status was not stored
	 */
	@Override
	public boolean setReplaceBatteryTestStatusInPS(String test_result)
	{
		logger.debug("Called setReplaceBatteryTestStatusFromPS");
		boolean status = false;

		if(test_result == null || thePermanentStorage == null || theComponentId == null){
			logger.info("setReplaceBatteryTestStatusInPS() - null passed in");
			return status;
		}        

		try
		{
			thePermanentStorage.writeData(theComponentId,(kLastSelfTestResultConfigurationKey), test_result);
			status = true;
		}
		catch(StorageEntryException e) {
			logger.debug("unable to retrieve set last SelfTest result in PS");
		}
		return status;
	}

	/**
	 * Gets battery test timestamp
	 *
	 * @return Last battery test date, or null if not available.
	 */
	public Date getLastSelfTestDate()
	{
		Date date = null;

		try
		{
			// This assumes thePermanentStorage and theComponentId are set; there is no null check
			// as in the status getters.
			date = (Date) thePermanentStorage.readData(theComponentId,kLastSelfTestConfigurationKey);

		}
		catch(StorageEntryException e)
		{
			logger.debug("unable to retrieve last SelfTest date");
		}

		return date;
	}

	/**
	 * Sets battery self test timestamp
	 */
	@Override
	public void setLastSelfTestDate(Date ti)
	{
		try
		{
			thePermanentStorage.writeData(theComponentId,kLastSelfTestConfigurationKey, ti);
		}
		catch(StorageEntryException e) {
			logger.debug("unable to write last SelfTest date");
		}
	}


	/**
	 * Start a battery calibration test
	 *
	 * @return true if test was started, false if test was not started
	 */
	@Override
	public boolean startRunTimeCalibrationTest()
	{
		logger.debug("Called startRunTimeCalibrationTest");
		boolean testStarted = false;

		try
		{
			// Usage "12" starts a calibration when written 1 and aborts it when written 2.
			this.setData("12", 1);
			testStarted = true;
		}
		catch (DataModelException e)
		{
			logger.debug("startRunTimeCalibrationTest() - faled: " + e);
			testStarted = false;
		}

		return testStarted;
	}

	/**
	 * Stop a battery calibration test
	 *
	 * @return true if test stopped, false if test not stopped
	 */
	@Override
	public boolean abortRunTimeCalibrationTest()
	{
		logger.debug("Called stopRunTimeCalibrationTest");
		boolean testStopped = false;

		try
		{
			this.setData("12", 2);
			testStopped = true;
		}
		catch (DataModelException e)
		{
			logger.info("abortRunTimeCalibrationTest() - faled: " + e);
			testStopped = false;
		}

		return testStopped;
	}

	/**
	 * Gets status for last battery run time calibration test
	 *
	 * @return The battery calibration status is returned as a bitfield value, where
	 *         each bit represents one status condition.
	 */
	@Override
	public int getRunTimeCalibrationStatusBFValue()
	{
		logger.debug("Called getRunTimeCalibrationStatusBFValue");
		int value = 0;

		IUsageData data = this.getData("13");
		if (data instanceof MicroLinkBitFieldUsageData && data.isDataPresent())
		{
			value = data.toInteger();
		}

		return value;
	}

	/**
	 * Gets status for last battery calibration test
	 *
	 * @return The battery calibration status is returned as a string indicating the current calibration
	 *         test status.
	 */
	public ArrayList<String> getRunTimeCalibrationStatusString()
	{
		logger.debug("Called getRunTimeCalibrationStatusString");     
		int bitfield_value = getRunTimeCalibrationStatusBFValue();
		return createBatteryTestStatusString(bitfield_value);
	}
	
	/**
	 * Gets last battery calibration test status from permanent storage
	 *
	 * @return battery Run time calibration test status
	 */
	public int getRunTimeCalibrationTestStatusFromPS()
	{
		logger.debug("Called getRunTimeCalibrationTestStatusFromPS");

		// Returns 1 when storage or the component id is missing or the entry cannot be read.
		int test_result = 1;
		Integer theValue = null;

		if(thePermanentStorage == null || theComponentId == null){
			logger.debug("getRunTimeCalibrationTestStatusFromPS() - null passed in");
			return test_result;
		}        

		try
		{
			theValue = (Integer) thePermanentStorage.readData(theComponentId,(kLastRunTimeCalibrationTestResultConfigurationKey));
			test_result = theValue;
		}
		catch(StorageEntryException e) {
			logger.debug("unable to retrieve last RTC result from PS");
		}
		return test_result;
	}

	/**
	 * Sets battery run time calibration status in permanent storage
	 *
	 * @return true if status was stored, false if status was not stored
	 */
	@Override
	public boolean setRunTimeCalibrationTestStatusInPS(Integer test_result)
	{
		logger.debug("Called setRunTimeCalibrationTestStatusInPS");
		boolean status = false;

		if(test_result == null || thePermanentStorage == null || theComponentId == null){
			logger.debug("setReplaceBatteryTestStatusFromPS() - null passed in");
			return status;
		}        

		try
		{
			thePermanentStorage.writeData(theComponentId,(kLastRunTimeCalibrationTestResultConfigurationKey), test_result);
			status = true;
		}
		catch(StorageEntryException e) {
			logger.debug("unable to set last RTC result in PS");
		}
		return status;
	}


	/**
	 * Get date for last battery calibration test
	 *
	 * @return Last battery calibration test date, or null if not available.
	 */
	public Date getLastRunTimeCalibrationTestDate()
	{
		logger.debug("Called getLastRunTimeCalibrationTestDate");
		Date date = null;

		try
		{
			date = (Date) thePermanentStorage.readData(theComponentId,kLastRunTimeCalibrationTestConfigurationKey);

		}
		catch(StorageEntryException e)
		{
			logger.debug("unable to retrieve last RunTimeCalibration date");
		}

		return date;
	}

	/**
	 * Sets date for last battery calibration test
	 */
	@Override
	public void setLastRunTimeCalibrationDate(Date date)
	{
		logger.debug("Called setLastRunTimeCalibrationDate");
		try
		{
			thePermanentStorage.writeData(theComponentId,kLastRunTimeCalibrationTestConfigurationKey, date);
		}
		catch(StorageEntryException e) {
			logger.debug("unable to write last RTC test date");
		}
	}

	/**
	 * Test if all batteries are disconnected.
	 *
	 * @return True if all batteries are disconnected.
	 * @throws DataModelException 
	 */
	@Override
	public boolean isAllBatteriesDisconnected() throws DataModelException 
	{
		boolean allDisconnected = false;

		IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		if (null != upsCapabilities)
		{
			// Under simple signalling no disconnect detail is read and the result stays false.
			if (!upsCapabilities.isSimpleSignalling())
			{
				// Also check internal battery for disconnect
				if (this.isFrameModulePresentArchitecture())
				{
					allDisconnected = this.isAllCartridgesDisconnected();
				}
				else
				{
					// Legacy location
					if (this.isBitSetInBF("2:4.34", 1))
					{
						allDisconnected = true;
					}
				}
			}
		}
		else
		{
			// Missing capabilities are an error here, whereas
			// isEditableExternalBatteryPacksSupported only logs and returns false.
			throw new DataModelException("Failed to retrieve data model from DataModelRegistry");
		}


		return allDisconnected;
	}

	/**
	 * Test if any batteries are disconnected.
	 *
	 * @return True if any batteries are disconnected.
	 * @throws DataModelException 
	 */
	@Override
	public boolean isAnyBatteryDisconnected() throws DataModelException
	{
		boolean anyDisconnected = false;

		IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		if (null != upsCapabilities)
		{
			if (!upsCapabilities.isSimpleSignalling())
			{
				// Check legacy location
				if (this.isBitSetInBF("2:4.34", 1))
				{
					anyDisconnected = true;
				}
			}
		}
		else
		{
			throw new DataModelException("Failed to retrieve data model from DataModelRegistry");
		}


		return anyDisconnected;
	}

	/**
	 * Test if all cartridges are disconnected.
	 *
	 * @return True if all cartridges are disconnected.
	 * @throws DataModelException on failure
	 */
	public boolean isAllCartridgesDisconnected() throws DataModelException
	{
		logger.debug("Called isAllCartridgesDisconnected");
		// The result starts as true so that, when the internal battery error usage is absent, the
		// decision rests entirely on the frames and their cartridges.
		boolean allDisconnected = true;

		// Check internal battery for disconnect
		if (isOneDescriptorSupportedFQUN("2:4.5.42.34"))
		{
			allDisconnected = isBitSetInBF("2:4.5.42.34", 1);
		}

		if (allDisconnected)
		{
			// Get frames that are present
			ArrayList<Integer> moduleIndices = this.getBatteryModuleIndices(false);
			int moduleCount = moduleIndices.size();

			// Loop and check each frame for disconnect
			for (int i = 0; i < moduleCount && allDisconnected; i++)
			{
				Integer moduleIndex = moduleIndices.get(i);

				// Check frame disconnect bit
				allDisconnected = this.isFrameDisconnected(moduleIndex);
				if (allDisconnected)
				{
					// Cartridges are checked only under the module present architecture; under the
					// status architecture the frame's own disconnect bit decides.
					if (this.isFrameModulePresentArchitecture())
					{
						// Frame is marked as disconnected, perform more checks for battery strings
						Integer stringsPerFrame = this.getNumberOfBatteryCartridgesPerFrame(moduleIndex);

						// Loop strings in frame
						for (int j = 0; j < stringsPerFrame; j++)
						{
							// Check for disconnect
							allDisconnected = this.isCartridgeDisconnected(moduleIndex, j);
							if (!allDisconnected)
							{
								// One cartridge was not marked as disconnected, no need to keep looping as frame is not disconnected
								break;
							}
						}
					}
				}
				// Do not need to check cartridges if frame connected
			}
		}

		return allDisconnected;
	}

	/**
	 * Test if editable external battery packs supported
	 *
	 * @return true if editable external battery packs supported
	 */
	public synchronized boolean isEditableExternalBatteryPacksSupported()
	{
		boolean supported = false;

		// Get data model
		IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		if (null != upsCapabilities)
		{
			String fqun = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='ExternalBatteryPackQtySetting']/fqun";
			if (this.isOneDescriptorSupported(fqun))
			{
				supported = true;
			}
			else
			{
				// UPS-Link UPS also supports editable external battery packs
				supported = upsCapabilities.isUPSLinkUPS();
			}
		}
		else
		{
			logger.error("Failed to retrieve data model from DataModelRegistry");
		}

		return supported;
	}

	/**
	 * Test if battery temperature monitoring is supported
	 *
	 * @return true if battery temperature monitoring is supported
	 */
	public boolean isBatteryTemperatureSupported()
	{
		boolean supported = false;
		String fqun = "2:4.5.22";
		supported = isOneDescriptorSupportedFQUN(fqun);
		logger.debug("isBatteryTemperatureSupported(): " + supported);
		return supported;
	}


	/**
	 * Test if module is disconnected.
	 *
	 * @param frameIndex The module index.
	 * 
	 * @return True if module is disconnected.
	 */
	public boolean isFrameDisconnected(int frameIndex)
	{
		logger.debug("Called isFrameDisconnected");
		return this.isBitSetInBF(String.format("2:4.5.13[%d].34", frameIndex), 1);
	}

	/**
	 * Test if strings in module disconnected.
	 *
	 * @param frameIndex The module index.
	 * @param cartridgeIndex The string index.
	 * @return True if strings is disconnected.
	 */
	public boolean isCartridgeDisconnected(int frameIndex, int cartridgeIndex)
	{
		logger.debug("Called isCartridgeDisconnected. Frame: " + frameIndex + ", cartridge: " + cartridgeIndex);
		boolean disconnected = false;
		// Frame 0 can hold only one real cartridge, so any cartridge index above 0 in it is
		// reported as disconnected without reading the device.
		if ((0 == frameIndex) && (cartridgeIndex > 0))
		{
			// Always return true for cartridge 2 or higher in frame 0
			disconnected = true;
		}
		else
		{
			disconnected = this.isBitSetInBF(String.format("2:4.5.13[%d].34[%d].34", frameIndex, cartridgeIndex), 1);
		}

		return disconnected;
	}

	/**
	 * Test if cartridge of any of the battery systems require any battery replacement.
	 *
	 * @return True if at least one cartridge requires replacement.
	 * @throws DataModelException on failure.
	 */
	public boolean isAnyCartridgeReplacementRequired() throws DataModelException
	{
		logger.debug("Called isAnyCartridgeReplacementRequired");
		boolean replacementRequired = false;

		// Check internal battery replacement bit
		if (this.isBitSetInBF("2:4.5.42.34", 4))
		{
			replacementRequired = true;
		}
		else
		{
			logger.debug("no replacement required yet, proceeding to check modules");

			// Get indices of frames present
			ArrayList<Integer> moduleIndices = this.getBatteryModuleIndices(false);
			int totalFrames = moduleIndices.size();

			// Loop through all frames unless found to require replacement
			for (int i = 0; i < totalFrames && !replacementRequired; i++)
			{
				logger.trace("Checking frame " + i);
				Integer moduleIndex = moduleIndices.get(i);

				// Check installed bit
				if (this.isFrameDisconnected(moduleIndex))
				{
					// Frame is reported as not present, ignore any children data
					logger.debug("Frame disconnected");
					continue;
				}

				if (this.isFrameModulePresentArchitecture())
				{
					logger.debug("Checking battery module present architecture");

					// Get number of battery strings in frame
					Integer strings = this.getNumberOfBatteryCartridgesPerFrame(moduleIndex);
					if (strings > 0)
					{
						// Loop over each string checking replacement required
						for (int j = 0; j < strings; j++)
						{
							replacementRequired = this.isCartridgeReplacementRequired(moduleIndex, j);
							if (replacementRequired)
							{
								// One cartridge requires replacement, no need to keep looping
								break;
							}
						}
					}
				}
				else if (this.isFrameModuleStatusArchitecture())
				{
					logger.debug("Checking battery module status architecture");

					// Check errors for replacement required
					replacementRequired = this.isBitSetInBF(String.format("2:4.5.13[%d].34", moduleIndex), 4);
				}
				else
				{
					// Any frame found under neither architecture aborts the whole check instead of
					// being treated as needing no replacement.
					throw new DataModelException("Neither module present or module status data available");
				}
			}
		}

		return replacementRequired;
	}

	/**
	 * Test if battery string replacement required.
	 *
	 * @param moduleIndex The module index
	 * @param stringIndex The string index
	 *
	 * @return True if cartridge requires replacement.
	 */
	public boolean isCartridgeReplacementRequired(int moduleIndex, int stringIndex)
	{
		logger.debug("Called isCartridgeReplacementRequired. Frame: " + moduleIndex + ", cartridge: " + stringIndex);
		return this.isBitSetInBF(String.format("2:4.5.13[%d].34[%d].34", moduleIndex, stringIndex), 4);
	}

	/**
	 * Test if batteries require replacement.
	 *
	 * @return True if battery replacement is required.
	 * @throws DataModelException
	 */
	@Override
	public boolean isBatteryReplacementRequired() throws DataModelException
	{
		boolean replacementRequired = false;

		IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		if (null != upsCapabilities)
		{
			if (!upsCapabilities.isSimpleSignalling())
			{
				// Check if UPS reports replacement required by Battery System
				if (this.isBitSetInBF("2:4.34", 4))
				{
					replacementRequired = true;
				}
				else
				{

					// Check cartridges
					if (this.isFrameBasedArchitecture())
					{
						// Check cartridges for replacement required
						replacementRequired = this.isAnyCartridgeReplacementRequired();
					}
				}
			}
		}
		else
		{
			throw new DataModelException("Failed to retrieve data model from DataModelRegistry");
		}


		return replacementRequired;
	}

	/**
	 * Determine if battery test interval setting supported
	 * @return True if battery test interval setting supported.
	 */
	public boolean isBatteryTestIntervalSettingSupported()
	{
		logger.debug("Called isBatteryTestIntervalSettingSupported");
		boolean supported = false;

		ArrayList<String> values = this.getBatteryTestIntervalSettingValues();

		// Make sure list is not null and not empty
		if (null != values)
		{
			// Supported only when at least one value name exists; a null or empty list means
			// unsupported.
			supported = (values.size() > 0);
		}

		return supported;
	}

	/**
	 * Check if the UPS status data is from frame based.
	 */
	public synchronized boolean isFrameBasedArchitecture()
	{
		String xpathExpression  ="/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Frame']/fqun";
		String []fquns = this.getFQUNUsingXPath(xpathExpression);
		logger.debug("fquns: " + fquns);
		return (fquns.length > 0);
	}

	/**
	 * Check if the UPS status data is the battery module present data.
	 */
	public synchronized boolean isFrameModulePresentArchitecture()
	{
		String fqun = "2:4.5.AC";
		boolean isModulePresentUsagePresent =  this.isOneDescriptorSupportedFQUN(fqun);

		logger.debug("Legacy modules module present usage is present: " + isModulePresentUsagePresent);

		return isModulePresentUsagePresent;
	}

	/**
	 * Check if the UPS status data is the battery module status data.
	 */
	public synchronized boolean isFrameModuleStatusArchitecture()
	{
		// Only frame 0 is probed; a unit whose status usage exists only on other frames is not
		// detected by this check.
		boolean isModuleStatusUsagePresent =  this.isOneDescriptorSupportedFQUN(String.format("2:4.5.13[%d].3:B5", 0));

		logger.debug("Frame 0 BatteryModuleStatus usage is present: " + isModuleStatusUsagePresent);

		return isModuleStatusUsagePresent;
	}

	/**
	 * Get list of battery test interval setting values
	 * @return List of battery test interval setting values
	 *         or null if not supported.
	 */
	public ArrayList<String> getBatteryTestIntervalSettingValues()
	{
		logger.debug("Called getBatteryTestIntervalSettingValues");
		return this.getSupportedUsageValueNames("18");
	}

	/**
	 * Get current battery test interval setting.
	 * @return Value name for battery test interval setting.
	 */
	public String getBatteryTestIntervalSettingValueName()
	{
		logger.debug("Called getBatteryTestIntervalSettingValueName");
		String value = "";
		try
		{
			value = this.getUsageValueName("18", null);
		}
		catch (DataModelException e)
		{
			logger.info(String.format("getBatteryTestIntervalSettingValueName() - Exception: %s", e));
		}

		return value;
	}

	/**
	 * Set battery test interval by value name.
	 * @param  name The value name to use for the battery test interval setting.
	 */
	public void setBatteryTestIntervalSettingByValueName(String name)
	{
		logger.debug("Called setBatteryTestIntervalSettingByValueName with " + name);

		try
		{
			// The named value is applied to usage "18" at offset 0; a failure is only logged, so
			// callers cannot tell whether it took effect.
			this.addUsageValueByName("18", name, 0);
		}
		catch (DataModelException e)
		{
			logger.info(String.format("setBatteryTestIntervalSettingByValueName(%s) - unable to set value: %s", name, e));
		}
	}

	@Override
	public void setDataSource(IDataSource theM11DataSource) 
	{
		// Assigns this instance's field only.
		this.theM11DataSource = theM11DataSource;	
	}

	/**
	 * Get raw value of generic OID
	 * @param oid ObjectId to read
	 * @return Raw value, or null on failure
	 */
	public Object get(ObjectId oid) 
	{
		Object rawValue = null;
		if (null == oid)
		{
			// Do nothing
		}
		else
		{
			try
			{
				// The data source must have been set first; only the listed checked
				// exceptions are caught and turned into null.
				rawValue = theM11DataSource.get(oid).getValue();
			}
			catch (InvalidObjectIdException e)
			{
				String errMsg = "getObject: InvalidObjectIdException - " + oid.toString();
				logger.error(errMsg);    
			}
			catch  (CommunicationException e)
			{
				String errMsg = "getObject: CommunicationException - " + oid.toString();
				logger.error(errMsg);    
			}
		}

		return rawValue;
	}

	/**
	 * Set generic OID with converted value
	 * @param oid ObjectId about to be set
	 * @param value Value to be set.
	 * @return True if successful
	 */
	public boolean set(ObjectId oid, Object value) 
	{
		boolean wasSet = false;
		if (null == oid)
		{
			// Do nothing
		}
		else
		{
			try
			{
				wasSet = (theM11DataSource.set(oid, value).wasSuccessful());   
			}
			catch (InvalidValueException ive)
			{
				String errMsg = "setObject: InvalidValueException - " + oid.toString();
				logger.error(errMsg);  
			}
			catch (InvalidObjectIdException ioidE)
			{
				String errMsg = "setObject: InvalidObjectIdException - " + oid.toString();
				logger.error(errMsg);
			}
			catch  (CommunicationException e)
			{
				String errMsg = "setObject: CommunicationException - " + oid.toString();
				logger.error(errMsg);
			}
			catch  (Exception e)
			{
				String errMsg = "setObject: " + e.toString()+" OID: "+oid.toString()+" ,VALUE: "+value.toString();
				logger.error(errMsg);  
			}

		}

		return wasSet;
	}

	private ArrayList<String> createBatteryTestStatusString(int bitfield_value)
	{
		ArrayList<String> semantics = new ArrayList<String>();

		// The unknown result is returned when none of the tested bits is set, including a value of
		// 0.
		String result = "Diagnostic.UnknownTestResult";

		// Map the bitfield value to a resource bundle entry name
		if(isBitSet(bitfield_value,(1 << 0)))
		{
			result = "Diagnostic.result.inprogress";
		}
		else
		{
			if(isBitSet(bitfield_value,(1 << 2)))
			{
				result = "Diagnostic.result.passed";
			}
			else
			{
				if(isBitSet(bitfield_value,(1 << 3)))
				{
					result = "Diagnostic.result.failed";
				}
				else
				{
					if(isBitSet(bitfield_value,(1 << 4)))
					{
						result = "Diagnostic.result.refused";
					}
					else
					{
						if(isBitSet(bitfield_value,(1 << 5)))
						{
							result = "Diagnostic.result.aborted";
						}
					}
				}
			}
		}
		semantics.add(result);

		return semantics;
	}

	/**
	 * Sets a list with the selected value names
	 */
	public void setSelectedLowRuntimeWarningSettingValueNames(List<Integer> value)
	{
		// The caller's list is stored without copying, so later changes to it show through the
		// getter.
		this.lowRuntimeWarningList = value;
	}

	/**
	 * Gets a list with the selected value names
	 *
	 * @return list with the selected value names
	 */
	public List<Integer> getSelectedLowRuntimeWarningSettingValueNames()
	{
		return this.lowRuntimeWarningList;
	}

	/**
	 * Set external battery packs for UPS-Link UPS systems.
	 */
	public void setExternalBatteryPacksForUPSLinkUPS(Integer packs) throws DataModelException
	{
		logger.debug("Called setExternalBatteryPacksForUPSLinkUPS");
		this.setOneDataUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']//usage[@name='BatteryPackQtySetting']/fqun", packs);
	}
}
