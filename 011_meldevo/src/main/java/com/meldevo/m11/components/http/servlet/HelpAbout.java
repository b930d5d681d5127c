package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.m11.application.IPUtils;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SimplePage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HelpAbout extends PCBEServlet {

	private static final Logger logger = Logger.getLogger(HelpAbout.class) ; 
	
	/**
	 * Process the HTTP Get request
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> theFormFields, LocaleData localeData)
			throws ServletException, IOException {
		
		// get data models for status and settings
		IUPSStatus upsStatus = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
		IBatterySystem batterySystem = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);
		IManufacturerData manufacturerData = (IManufacturerData) DataModelRegistry.getDataModel(IManufacturerData.class);
		IUPSSystem upsSystem = (IUPSSystem) DataModelRegistry.getDataModel(IUPSSystem.class);
		IPCBESettings pcbeSettings = (IPCBESettings) DataModelRegistry.getDataModel(IPCBESettings.class) ;
		IUPSCapabilities upsCapabilities = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class) ;
		
		// The page title comes from the HelpAbout.TitleOfPage key; the helpers below append their
		// rows to this page's label/value list.
		SimplePage page = new SimplePage(localeData, "HelpAbout.TitleOfPage", "") ;

		if (request.getRemoteUser() != null) {

			// If communication Established, can show more detail
			if (upsStatus.isCommunicationEstablished()) {

				// The UPS rows need data from the device, so all of them are skipped when
				// communication is down, while the server rows below still appear.
				getUPSModel(localeData, page, manufacturerData);

				getUPSSku(localeData, page, manufacturerData);

				getFirmwareRevision(localeData, page, manufacturerData);

				getManufactureDate(localeData, page, manufacturerData);

				getSerialNumber(localeData, page, manufacturerData);				
				
				getBatteryInstallationDate(localeData, page, batterySystem, upsCapabilities);
				
				getUPSIdentification(localeData, page, upsSystem);
			}
			
			// Server rows do not depend on UPS communication.
			getServerName(request, localeData, page, pcbeSettings);
			
			getServerIPAddress(request, localeData, page);

			getOSInfo(localeData, page, pcbeSettings);
						
			getPortName(localeData, page, pcbeSettings);
			
			getContactName(localeData, page, pcbeSettings);
			
			getSystemLocation(localeData, page, pcbeSettings);
		}
		
		// These two rows are shown to every visitor, authenticated or not.
		getProductVersion(localeData, page, pcbeSettings);
		
		getCopyRight(localeData, page) ;
		
		request.setAttribute("localeData", localeData);
		request.setAttribute("page", page);
		
        request.getRequestDispatcher("/jsp/simplepage.jsp").forward(request, response);
	}

	/**
	 * Process the HTTP Post request
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable<String, String[]> theFormFields, LocaleData localeData)
			throws ServletException, IOException {
		// A POST renders the same page as a GET.
		this.doGet(request, response, theFormFields, localeData);
	}
	
	/**
	 * The first row of the UPS information group, so it carries that group's sub-header.
	 */
	private void getUPSModel(LocaleData localeData, SimplePage page, IManufacturerData manufacturerData)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "UPSModel", null, manufacturerData.getModelName(), false) ;
		labelValuePair.setSubHeader(localeData, "UPSInformationParametersSubHeader");
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}
	
	private void getUPSSku(LocaleData localeData, SimplePage page, IManufacturerData manufacturerData)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "UPSSku", null, manufacturerData.getSku(), false) ;
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}
	
	private void getFirmwareRevision(LocaleData localeData, SimplePage page, IManufacturerData manufacturerData)
	{
		// The shown value joins the firmware revision and the microlink series file info with a
		// single space.
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "FirmwareRevision", null, manufacturerData.getFirmwareRevision() + " " + manufacturerData.getMicrolinkSeriesFileInfo(), false) ;
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}
	
	private void getManufactureDate(LocaleData localeData, SimplePage page, IManufacturerData manufacturerData)
	{
		// The manufacture date is formatted for the page's locale by
		// WebServerUtils.formatDateAsMonthString.
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "ManufactureDate", null, 
				WebServerUtils.formatDateAsMonthString(localeData, manufacturerData.getManufactureDate()), false) ;
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}

	private void getSerialNumber(LocaleData localeData, SimplePage page, IManufacturerData manufacturerData)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "SerialNumber", null, manufacturerData.getSerialNumber(), false) ;
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}
	
	private void getBatteryInstallationDate(LocaleData localeData, SimplePage page, IBatterySystem batterySystem, IUPSCapabilities capabilities)
	{
		String batteryInstallDate = null ;
		
		// When multiple battery prediction is supported, a localized text from
		// MultipleBatteryInstallDate is shown instead of a date.
		if ( capabilities.isMultipleBatteryPredictionSupported()) {
			batteryInstallDate = localeData.getProperty("MultipleBatteryInstallDate") ;						
		}
		// else, if single battery prediction
		else {
			try {
				batteryInstallDate = WebServerUtils.formatDateAsMonthString(localeData, batterySystem.getBatteryInstallationDate());
			} catch (DataModelException exception) {
				// If the date cannot be read, the error is logged, batteryInstallDate stays null,
				// and the row is still added with that null value.
				logger.error("Problem getting Installation date: "  + exception );
				}				
		}
		
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "BatteryInstallationDate", null, batteryInstallDate, false) ;
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}
	
	private void getUPSIdentification(LocaleData localeData, SimplePage page, IUPSSystem upsSystem)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "UPSIdentification", null, upsSystem.getName(), false) ;
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}
	
	private void getPortName(LocaleData localeData, SimplePage page, IPCBESettings pcbeSettings)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "UPSCommunicationPort", null, pcbeSettings.getUPSCommunicationPort(), false) ;
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}

	private void getServerName(HttpServletRequest request, LocaleData localeData, SimplePage page, IPCBESettings pcbeSettings)
	{
		String serverName = pcbeSettings.getServerName();
		// When the settings hold no server name, either null or empty, the name falls back to the
		// host name the request was addressed to.
		if (serverName == null || serverName.isEmpty()) {
			serverName = request.getServerName();
		}
		
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "ServerName", null, serverName, false);
		// The first row of the protected system group, so it carries that group's sub-header.
		labelValuePair.setSubHeader(localeData, "ProtectedSystemInformationSubHeader");
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}

	private void getServerIPAddress(HttpServletRequest request, LocaleData localeData, SimplePage page)
	{
		// Adds one IpAddress row per local address, in the order IPUtils returns them; an empty
		// list adds no rows.
		Vector<InetAddress> inetAddresses = IPUtils.getLocalhostAddresses();
		
		for (InetAddress inetAddress : inetAddresses) {
			String hostAddressStr = inetAddress.getHostAddress();
			logger.debug("Adding IP Address: " + hostAddressStr);
			
			LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "IpAddress", null, hostAddressStr, false);
			
			page.getLabelValuePairs().add(labelValuePair) ;		
		}
	}

	private void getOSInfo(LocaleData localeData, SimplePage page, IPCBESettings pcbeSettings)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "OperatingSystem", null, pcbeSettings.getOSInfo(), false) ;
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}

	private void getProductVersion(LocaleData localeData, SimplePage page, IPCBESettings pcbeSettings)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "ProductVersion", null, pcbeSettings.getProductVersion(), false) ;
		// Opens the product version group, which anonymous visitors also see.
		labelValuePair.setSubHeader(localeData, "ProductVersionSubHeader");
		
		page.getLabelValuePairs().add(labelValuePair) ;		
	}
	
	private void getCopyRight(LocaleData localeData, SimplePage page)
	{
		LabelValuePair labelValuePair = new LabelValuePair(localeData, "Copyright");

		labelValuePair.addcssClass("copyright");
		
		page.getLabelValuePairs().add(labelValuePair);
	}
	
	private void getContactName(LocaleData localeData, SimplePage page, IPCBESettings pcbeSettings)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "ContactName", null, pcbeSettings.getContactName(), false);
		
		page.getLabelValuePairs().add(labelValuePair);		
	}
	
	private void getSystemLocation(LocaleData localeData, SimplePage page, IPCBESettings pcbeSettings)
	{
		LabelValuePair labelValuePair = createLabelStringValuePair(localeData, null, "SystemLocation", null, pcbeSettings.getSystemLocation(), false);
		
		page.getLabelValuePairs().add(labelValuePair);		
	}
}
