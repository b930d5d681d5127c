/*
 * Answers the UPS capability questions by probing the device descriptor with XPath expressions
 * through the inherited helpers isDescriptorSupported, isBitPresentInBF and
 * isBitPresentInBFByXPath. Some answers are fixed at false, and others follow isLynxDSP. The
 * smart-signaling answer comes from the PCBE settings data model in DataModelRegistry, and the
 * share-UPS answer comes from the data source passed in at construction. Nothing is cached here,
 * so each call runs its lookups again and reflects the descriptor and the settings as they are at
 * that moment.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.powersource.configuration.ShareUpsMode;

import org.apache.log4j.Logger;

public class UPSCapabilities extends AbstractXPathDataModel implements IUPSCapabilities
{
	private static final Logger theLogger = Logger.getLogger( UPSCapabilities.class);

	/**
	 * Set only by the constructor and read only by isShareUPSPresent. If it is null there, the
	 * resulting exception is caught and the answer is false.
	 */
	private IDataSource theDataBus = null;

	public UPSCapabilities( IMicroLinkSlave theMicroLinkSlave, IDataSource dataSource )
	{
		super( theMicroLinkSlave );
		theDataBus = dataSource;
	}


	public boolean isBatteryPredictedLifeTimeStatusSupported()
	{
		// The double slash matches a LifeTimeStatus_BF usage nested at any depth inside the
		// BatterySystem collection, not only as a direct child.
		boolean result = this.isDescriptorSupported( "//collection[@name='BatterySystem']//usage[@name='LifeTimeStatus_BF']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isBatteryTotalTimeSupported() - battery total time usage is present: " + result );
		}
		return result;
	}

	public synchronized boolean isBatteryEventCounterSupported()
	{
		boolean result = this.isDescriptorSupported( "//collection[@name='BatterySystem']//usage[@name='EventCounter']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isBatteryEventCounterSupported() - battery event counter usage is present: " + result );
		}
		return result;
	}

	public synchronized boolean isBatteryTotalTimeSupported()
	{
		boolean result = this.isDescriptorSupported( "//collection[@name='BatterySystem']//usage[@name='TotalTime_4B']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isBatteryTotalTimeSupported() - battery total time usage is present: " + result );
		}
		return result;
	}

	public synchronized boolean isGreenModeSupported()
	{
		// Asks the inherited bit-field helper whether mask 8192 (0x2000) is present for the usage
		// id "2:4.A".
		return this.isBitPresentInBF( "2:4.A", 8192 );
	}

	public synchronized boolean isSiteWiringFaultSupported()
	{
		return this.isBitPresentInBF( "2:4.38", 1 );
	}

	public synchronized boolean isMultipleBatteryPredictionSupported()
	{
		// Any BatteryString collection with an fqun counts, whatever usages it holds.
		boolean result = this.isDescriptorSupported( "//collection[@name='BatteryString']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isInternalBatteryPacksSupported() - multiple battery packs prediction usage is present: " + result );
		}
		return result;
	}

	public synchronized boolean isPredictedLifetimeStatusSupported()
	{
		// Fixed at false whatever the device reports.
		return false;
	}

	public synchronized boolean isPredictedReplacementDateSupported()
	{
		boolean result = this.isDescriptorSupported( "//collection[@name='BatterySystem']//usage[@name='Date']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isPredictedReplacementDateSupported() - predicted battery replacement date usage is present: " + result );
		}
		return result;
	}

	public synchronized boolean isAlarmNotificationSupported()
	{
		return false;
	}

	public synchronized boolean isAlarmAcknowledgementSupported()
	{
		return false;
	}

	public synchronized boolean isInternalBatteryPacksSupported()
	{
		// starts-with lets suffixed usage names such as BatteryPackQty plus a size tag match.
		boolean result = this.isDescriptorSupported( "//collection[@name='InternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun" );

		if( !result )
		{
			// The BatterySystem layout is only probed when the InternalBattery probe finds
			// nothing, so a device exposing either layout reports support.
			result = this.isDescriptorSupported( "//collection[@name='BatterySystem']//usage[starts-with(@name,'InternalBatteryPackQty')]/fqun" );
		}

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isInternalBatteryPacksSupported() - battery internal packs usage is present: " + result );
		}
		return result;
	}

	public synchronized boolean isEditableInternalBatteryPacksSupported()
	{
		return false;
	}

	public synchronized boolean isInternalBatteryPackSKUSupported()
	{
		boolean result = this.isDescriptorSupported( "//collection[@name='InternalBattery']//usage[@name='SKU_STR']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isInternalBatteryPackSKUSupported() - battery internal packs SKU usage is present: " + result );
		}
		return result;
	}

	public synchronized boolean isExternalBatteryPacksSupported()
	{
		boolean result = this.isDescriptorSupported( "//collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun" );


		if( !result )
		{
			// The fallback mirrors isInternalBatteryPacksSupported and runs only when the
			// ExternalBattery collection has no matching usage.
			result = this.isDescriptorSupported( "//collection[@name='BatterySystem']//usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun" );
		}

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isExternalBatteryPacksSupported() - battery external packs usage is present: " + result );
		}
		return result;
	}

	public synchronized boolean isEditableExternalBatteryPacksSupported()
	{
		// Editing is offered only on units where isLynxDSP holds.
		return this.isLynxDSP();
	}

	public synchronized boolean isExternalBatteryPackSKUSupported()
	{
		boolean result = this.isDescriptorSupported( "//collection[@name='ExternalBattery']//usage[@name='SKU_STR']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isExternalBatteryPackSKUSupported() - battery external packs SKU usage is present: " + result );
		}
		return result;
	}

	public boolean isBypassVoltageSettingsSupported()
	{
		throw new Error( "UPSCapabilties.isBypassVoltageSettingsSupported() is NOT Implemented yet!!!!" );
	}

	public synchronized boolean isFailureBypassSupported()
	{
		// Both masks, 0x8 and 0x8000, must be present in the same "2:4.A" field. The && skips the
		// second lookup when the first is false.
		return isBitPresentInBF( "2:4.A", 8 ) && isBitPresentInBF( "2:4.A", 0x8000 );
	}

	public synchronized boolean isMenuReadOnlyPermanentSupported()
	{
		return isBitPresentInBF( "2:4.B.3A", 0x1000 );
	}

	public synchronized boolean isUpsEnergyUsageSupported()
	{
		// Single slashes require Power2 to sit directly under OutputSystem and Energy_4B directly
		// inside it, so a deeper nesting does not match.
		boolean result = isDescriptorSupported( "//collection[@name='OutputSystem']/namespace[@name='Power2']/usage[@name='Energy_4B']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isUpsEnergyUsageSupported() - UPS Energy Usage is present: " + result );
		}
		return result;
	}

	public boolean isSmartSignaling()
	{
		// Defaults to false when the PCBE settings data model is not registered. That data model
		// is looked up again on every call.
		boolean result = false;
		//get the PCBE Settings DM for signaling
		IPCBESettings pcbe = (IPCBESettings) DataModelRegistry.getDataModel( IPCBESettings.class );

		//if successful, get the information from it
		if( null != pcbe )
		{
			result = pcbe.isSmartSignaling();
		}
		else
		{
			theLogger.info( "isSmartSignaling() - could not retrieve PCBE settings DM" );
		}
		return result;
	}

	public boolean isShareUPSPresent()
	{
		boolean result = false;

		//attempt to retrieve the share UPS mode value
		String usage = null;
		try
		{
			GetResult ret = theDataBus.get( ShareUpsMode.kOid );

			if( ret != null )
			{
				// The value is cast to String, so a value of another type throws
				// ClassCastException, which the catch below turns into a false answer.
				usage = (String) ret.getValue();
			}
		}
		catch( Exception e )
		{
			theLogger.error( "isShareUPSPresent() - Exception", e );
		}

		//if the value is not null, and it equals the string 'Yes', then the usage is present.
		if( (usage != null) && usage.equals( "Yes" ) )
		{
			// Only the exact, case-sensitive string "Yes" counts. "yes", any other text, or a
			// failed read all give false.
			result = true;
		}

		return result;
	}

	public boolean isOutputVoltageSettingReadonly() //return true if the voltage is readonly.
	{
		// Read-only is the inverse of isLynxDSP, which matches
		// isEditableExternalBatteryPacksSupported.
		return !isLynxDSP();

	}

	public boolean isColdBootSupported()
	{
		// DSP units skip the probe entirely and always report false.
		boolean result = false; //default cold boot to false

		//if this is NOT a DSP based.
		if( !isLynxDSP() )
		{
			try
			{
				String usage = "//collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun";

				// Cold boot needs bit 0x20 in the UPSSystem OutletCommand_BF usage. A
				// DataModelException from a missing usage leaves the default of false.
				result = isBitPresentInBFByXPath( usage, 0x20 );
			}
			catch( DataModelException dme )
			{
				logger.error( "No outlet command usage in memory map, setting is cold boot supported to false" );
			}
		}

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isColdBootSupported() - result: " + result );
		}

		return result;
	}

	public boolean isSensitivitySupported()
	{
		// The double slash accepts SensitivitySetting_BF at any depth under OutputSystem.
		boolean result = this.isDescriptorSupported( "//collection[@name='OutputSystem']//usage[@name='SensitivitySetting_BF']/fqun" );

		if( theLogger.isDebugEnabled() )
		{
			theLogger.debug( "isSensitivitySupported() - Sensitivity Usage is present: " + result );
		}
		return result;
	}
}
