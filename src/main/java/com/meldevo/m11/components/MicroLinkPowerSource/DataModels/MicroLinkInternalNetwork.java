package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IInternalNetwork;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IUPSStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkInternalNetwork extends AbstractCollectionDataModel implements IInternalNetwork {

	private static Logger logger = LogManager.getLogger(MicroLinkInternalNetwork.class);
	private static final int MICROLINK_ID_SIZE = 4;
	/**
	 * Series IDs (first MICROLINK_ID_SIZE characters) of devices that are never
	 * treated as cloud enabled.
	 */
	private static final List<String> CLOUD_UPS_BLACKLIST =  Arrays.asList("1001", "1002", "1010", "1013", "1014", "1019", "1020", "1021", "1025", "1034", "1043", "1044", "1045", "1062", "1065");
	/**
	 * Tri-state cache: null means not yet determined. It is never set when communication is not
	 * established, and it is not set when the status bit field is empty, so both cases are
	 * evaluated again on later calls.
	 */
	private Boolean isCloudEnabledUPS = null;

	public MicroLinkInternalNetwork(IMicroLinkSlave theMicroLinkSlave) {
		super(theMicroLinkSlave, "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/namespace[@name='Management1']/collection[@name='InternalNetwork']/collection[@name='CommunicationSystem']/fqun");
	}
	
	/**
	 * Returns the names of the supported and enabled cloud communication status bits.
	 */
	public ArrayList<String> getCloudCommunicationStatus() {
		logger.debug("Called getUserInterfaceStatus");
		
		return getSupportedAndEnabledUsageValueNames("48");
	}
	
	/**
	 * Determines whether the UPS is cloud enabled. Once determined, the result is cached.
	 */
	public boolean isCloudEnabledUPS() {
		if(null != isCloudEnabledUPS) {
			return isCloudEnabledUPS.booleanValue();
		}
		
		boolean cloudSupported = false;
		
		IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
		IManufacturerData manufacturerData = DataModelRegistry.getDataModel(IManufacturerData.class);

		// If communication is not established or the models are not registered, false is returned
		// without caching, so a later call can succeed.
		if(null != manufacturerData && null != upsStatus && upsStatus.isCommunicationEstablished()) {
			// check the black list and the status bitfield
			String seriesId = manufacturerData.getMicrolinkSeriesFileInfo();
			String sku = manufacturerData.getSku();
			ArrayList<String> status = getCloudCommunicationStatus();
			if(null != status) {
				// The blacklist takes precedence over the status bits: a listed series is not
				// enabled even if cloud bits are set.
				if(isBlackListedUnit(seriesId)) {
					logger.info("isCloudEnabledUPS - {} with seriesId {} is not SmartConnect-enabled", sku, seriesId);
					isCloudEnabledUPS = false;
				} else {
					// if bitfield doesn't report any bits as true, then no settings page / EULA is available
					if(status.size() == 0) {
						logger.debug("isCloudEnabledUPS - {} with seriesID {} has CloudCommunicationStatus bitfield value 0", sku, seriesId);
					} else {
						logger.info("isCloudEnabledUPS - {} with seriesID {} is SmartConnect-enabled", sku, seriesId);
						logger.info("Ã¯sCloudEnabledUPS - CloudCommunicationStatus: {}", status.toString());
						isCloudEnabledUPS = true;
						cloudSupported = true;
					}
				}
			} else {
				logger.debug("isCloudEnabledUPS - UPS is not SmartConnect-enabled");
				isCloudEnabledUPS = false;
			}
		}
		return cloudSupported;
	}
	
	private boolean isBlackListedUnit(String seriesId) {
		boolean matchFound = false;
		
		// The series file info reads "(id - version)", so the ID starts after the parenthesis. An
		// empty info is never treated as blacklisted. IDs are compared on their first 4 characters
		// only, so "(1001 - 7)" matches "1001". A null seriesId throws NullPointerException here.
		if(MICROLINK_ID_SIZE < seriesId.length()) {
			seriesId = seriesId.substring(1, MICROLINK_ID_SIZE + 1);
			matchFound = CLOUD_UPS_BLACKLIST.contains(seriesId);
		}
		return matchFound;
	}
}
