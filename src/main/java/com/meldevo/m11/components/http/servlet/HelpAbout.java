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
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet shows the Help/About page and creates the zip archive on request.
 *
 */
public class HelpAbout extends PCBEServlet
{
   // Logger for logging purposes
   private static final Logger logger = LogManager.getLogger(HelpAbout.class);

   // Form name
   private static final String FORM_NAME = "helpaboutform";

   // NMS destination for incoming submissions
   private static IDataSource dataSource = null;

   /**
    * Parameter name of the zip button in the help/about form.
    */
   private static final String kZipButtonName = "zip";

   /**
    * Static fields written on each GET by getDebugInfo and shared by all requests; they hold
    * whatever the latest request stored.
    */
   private static String applicationDirectory = "";

   private static String timeStamp = "";

   /**
    * This method writes out the HelpAbout Page with the data from the data models
    *
    * @param request the request
    * @param response the response
    * @param params the params
    * @param localeData the locale data
    *
    * @throws ServletException the servlet exception
    * @throws IOException the io exception
    */
   @Override
   protected void doGet(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final Hashtable<String, String[]> params,
      final LocaleData localeData)
      throws ServletException, IOException
   {
      IBatterySystem bs;
      IUPSStatus iupsStatus;

      iupsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
      assert (iupsStatus != null);

      bs = DataModelRegistry.getDataModel(IBatterySystem.class);
      assert (bs != null);

      final IManufacturerData md =
         DataModelRegistry.getDataModel(IManufacturerData.class);
      assert (md != null);

      final IUPSSystem us = DataModelRegistry.getDataModel(IUPSSystem.class);
      assert (us != null);

      final IPCBESettings ps = DataModelRegistry.getDataModel(IPCBESettings.class);
      assert (ps != null);

      final IUPSCapabilities upsCapabilities =
         DataModelRegistry.getDataModel(IUPSCapabilities.class);
      assert (upsCapabilities != null);

      // Generate the Page
      final FormPage page =
         new FormPage(
            localeData,
            "HelpAbout.TitleOfPage",
            FORM_NAME,
            FORM_NAME,
            "/helpabout",
            "HelpAbout.TitleOfPage");

      if (request.getRemoteUser() != null)
      {
         // UPS details need an established link and are skipped for simple signalling UPS units.
         if (iupsStatus.isCommunicationEstablished())
         {
            if (!upsCapabilities.isSimpleSignalling())
            {
               this.getUPSModel(localeData, page, md);

               // The SKU row is left out for UPS-Link and Back-UPS models.
               if (!upsCapabilities.isUPSLinkUPS() && !upsCapabilities.isBackUPS())
                  this.getUPSSku(localeData, page, md);

               this.getFirmwareRevision(localeData, page, md);

               this.getManufactureDate(localeData, page, md);

               this.getSerialNumber(localeData, page, md);

               this.getBatteryInstallationDate(localeData, page, bs);

               if (upsCapabilities.isUPSNameSupported())
                  this.getUPSIdentification(localeData, page, us);
            }
         }

         // The order of these calls sets the row order on the page; the server name entry carries
         // the sub-header for this section.
         this.getServerName(request, localeData, page, ps);
         this.getServerIPAddress(request, localeData, page);
         this.getOSInfo(localeData, page, ps);
         this.getPortName(localeData, page, ps);
         this.getContactName(localeData, page, ps);
         this.getSystemLocation(localeData, page, ps);
      }

      this.getProductVersion(localeData, page, ps, iupsStatus);

      this.getJreVersion(localeData, page);

      // Must run before the request attributes are set, since it fills applicationDirectory and
      // timeStamp.
      this.getDebugInfo(localeData, page, ps);

      this.getThirdPartyText(localeData, page);

      this.getCopyRight(localeData, page);

      // Save Locale Data to request
      request.setAttribute("localeData", localeData);

      // Save Page to request
      request.setAttribute("page", page);

      request.setAttribute("applicationDirectory", applicationDirectory);

      request.setAttribute("timeStamp", timeStamp);

      // The zip POST is checked against the token stored here.
      setFormToken(request);

      // Go to JSP and pass result
      final RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/helpabout.jsp");
      dispatch.forward(request, response);
   }

   /**
    * This method processes a POST request sent by the browser. When the zip button
    * was pressed, the zip archive is created.
    */
   @Override
   protected void doPost(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final Hashtable<String, String[]> params,
      final LocaleData localeData)
      throws ServletException, IOException
   {
      // verify form token
      if (!verifyFormToken(request))
      {
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      }
      else
      {
         // Zip datalog?
         if (params.get(kZipButtonName) != null)
         {
            logger.debug("Zip Data Log ..... Initiated.");
            // Builds the archive synchronously before redirecting, so the request waits for the
            // zip to finish.
            PcbeZipFiles.createZip(localeData, dataSource);
            logger.debug("Clear Data Log ..... Success!");
         }

         response.sendRedirect(response.encodeRedirectURL("/status"));
      }
   }

   /**
    * Method sets the UPS Model to be displayed in help about webpage.
    */
   private void getUPSModel(
      final LocaleData localeData,
      final FormPage page,
      final IManufacturerData md)
   {
      final LabelValuePair LabelValueModel =
         createLabelStringValuePair(localeData, null, "UPSModel", null, md.getModelName(), false);

      // The model row opens the UPS information section, so it must stay first among the UPS rows.
      LabelValueModel.setSubHeader(localeData, "UPSInformationParametersSubHeader");

      page.getLabelValuePairs().add(LabelValueModel);
   }

   /**
    * Method sets the UPS Sku to be displayed in help about webpage.
    */
   private void getUPSSku(
      final LocaleData localeData,
      final FormPage page,
      final IManufacturerData md)
   {
      final LabelValuePair LabelValueUpsSku =
         createLabelStringValuePair(localeData, null, "UPSSku", null, md.getSku(), false);

      page.getLabelValuePairs().add(LabelValueUpsSku);
   }

   /**
    * Method sets the UPS Firmware Revision to be displayed in help about webpage.
    */
   private void getFirmwareRevision(
      final LocaleData localeData,
      final FormPage page,
      final IManufacturerData md)
   {
      final LabelValuePair LabelValueFwRevs =
         createLabelStringValuePair(
            localeData,
            null,
            "FirmwareRevision",
            null,
            md.getFirmwareRevision() + " " + md.getMicrolinkSeriesFileInfo(),
            false);

      page.getLabelValuePairs().add(LabelValueFwRevs);
   }

   /**
    * Method sets the UPS Manufacture date to be displayed in help about webpage.
    */
   private void getManufactureDate(
      final LocaleData localeData,
      final FormPage page,
      final IManufacturerData md)
   {
      final LabelValuePair LabelValueDate =
         createLabelStringValuePair(
            localeData,
            null,
            "ManufactureDate",
            null,
            WebServerUtils.formatDateAsMonthString(localeData, md.getManufactureDate()),
            false);

      page.getLabelValuePairs().add(LabelValueDate);
   }

   /**
    * Method sets the UPS Serial number to be displayed in help about webpage.
    */
   private void getSerialNumber(
      final LocaleData localeData,
      final FormPage page,
      final IManufacturerData md)
   {
      final LabelValuePair LabelValueDate =
         createLabelStringValuePair(localeData, null, "SerialNumber", null, md.getSerialNumber(), false);

      page.getLabelValuePairs().add(LabelValueDate);
   }

   private void getBatteryInstallationDate(
      final LocaleData localeData,
      final FormPage page,
      final IBatterySystem bs)
   {
      String date = null;

      // Frame-based systems have several battery install dates, so a fixed localized text replaces
      // a single date.
      if (bs.isFrameBasedArchitecture())
         date = localeData.getProperty("MultipleBatteryInstallDate");
      else
      {
         try
         {
            date =
               WebServerUtils.formatDateAsMonthString(localeData, bs.getTopLevelInstallationDate());
         }
         catch (final DataModelException e)
         {
            // On failure the date stays null and the row is still added with no value.
            logger.error("Problem getting Installation date: " + e);
         }
      }

      final LabelValuePair LabelValueDate =
         createLabelStringValuePair(localeData, null, "BatteryInstallationDate", null, date, false);

      page.getLabelValuePairs().add(LabelValueDate);
   }

   /**
    * This Method sets UPS Identifier to be shown in help/about webpage
    */
   private void getUPSIdentification(
      final LocaleData localeData,
      final FormPage page,
      final IUPSSystem us)
   {
      final LabelValuePair LabelValueDate =
         createLabelStringValuePair(localeData, null, "UPSIdentification", null, us.getName(), false);

      page.getLabelValuePairs().add(LabelValueDate);
   }

   /**
    * Method sets the port name to be displayed in helpabout webpage.
    */
   private void getPortName(
      final LocaleData localeData,
      final FormPage page,
      final IPCBESettings ps)
   {
      final LabelValuePair LabelValuePortName =
         createLabelStringValuePair(
            localeData,
            null,
            "UPSCommunicationPort",
            null,
            ps.getUPSCommunicationPort(),
            false);

      page.getLabelValuePairs().add(LabelValuePortName);
   }

   /**
    * Method sets the servername to be displayed in helpabout webpage.
    */
   private void getServerName(
      final HttpServletRequest request,
      final LocaleData localeData,
      final FormPage page,
      final IPCBESettings ps)
   {
      // A null or empty configured name falls back to the host name the client used in the
      // request.
      String serverName = ps.getServerName();
      // Check to see if server name is empty, then use the request's server name
      if (serverName == null || serverName.isEmpty())
      {
         serverName = request.getServerName();
      }

      final LabelValuePair LabelValueModel =
         createLabelStringValuePair(localeData, null, "ServerName", null, serverName, false);

      LabelValueModel.setSubHeader(localeData, "ProtectedSystemInformationSubHeader");

      page.getLabelValuePairs().add(LabelValueModel);
   }

   /**
    * Method sets the server IP addresses to be displayed in helpabout webpage.
    */
   private void getServerIPAddress(
      final HttpServletRequest request,
      final LocaleData localeData,
      final FormPage page)
   {
      // Server IP address.
      final Vector<InetAddress> ipAddress = IPUtils.getLocalhostAddresses();
      // Adds one "IpAddress" row per local address; none are added when the list is empty.
      for (final InetAddress addr : ipAddress)
      {
         final String serverIP = addr.getHostAddress();
         logger.debug("Adding IP Address: " + serverIP);

         final LabelValuePair LabelValueModel =
            createLabelStringValuePair(localeData, null, "IpAddress", null, serverIP, false);

         page.getLabelValuePairs().add(LabelValueModel);
      }
   }

   /**
    * Method sets the OS INFO to be displayed in helpabout webpage.
    */
   private void getOSInfo(
      final LocaleData localeData,
      final FormPage page,
      final IPCBESettings ps)
   {
      final LabelValuePair LabelValueModel =
         createLabelStringValuePair(localeData, null, "OperatingSystem", null, ps.getOSInfo(), false);

      page.getLabelValuePairs().add(LabelValueModel);
   }

   /**
    * Method sets the version of the Java runtime the agent runs on, to be shown in help/about webpage.
    */
   private void getJreVersion(
      final LocaleData localeData,
      final FormPage page)
   {
      final LabelValuePair LabelValueModel =
         createLabelStringValuePair(localeData, null, "JreVersion", null, System.getProperty("java.version"), false);

      page.getLabelValuePairs().add(LabelValueModel);
   }

   private void getThirdPartyText(
      final LocaleData localeData,
      final FormPage page)
   {
      // Label-only rows with no value; the text comes from the locale key.
      final LabelValuePair LabelValueModel = new LabelValuePair(localeData, "ThirdParty");

      LabelValueModel.setSubHeader(localeData, "ThirdPartySubHeader");

      page.getLabelValuePairs().add(LabelValueModel);
   }

   private void getCopyRight(
      final LocaleData localeData,
      final FormPage page)
   {
      final LabelValuePair LabelValueModel = new LabelValuePair(localeData, "Copyright");

      LabelValueModel.setSubHeader(localeData, "CopyrightSubHeader");

      page.getLabelValuePairs().add(LabelValueModel);
   }

   private void getDebugInfo(
      final LocaleData localeData,
      final FormPage page,
      final IPCBESettings ps)
   {
      // Captured here for the request attributes in doGet rather than shown as a row.
      applicationDirectory = ps.getApplicationDirectory();
      timeStamp = localeData.getProperty("TimeStamp");

      final LabelValuePair LabelValueModel = new LabelValuePair(localeData, "DebugInfo");

      LabelValueModel.setSubHeader(localeData, "DebugInfoSubHeader");
      LabelValueModel.setId("DebugInfoId");

      page.getLabelValuePairs().add(LabelValueModel);
   }

   /**
    * Method gets the System Contact name to be displayed in helpabout webpage.
    */
   private void getContactName(
      final LocaleData localeData,
      final FormPage page,
      final IPCBESettings ps)
   {
      final LabelValuePair LabelValueContact =
         createLabelStringValuePair(localeData, null, "ContactName", null, ps.getContactName(), false);

      page.getLabelValuePairs().add(LabelValueContact);
   }

   /**
    * Method gets the System Location name to be displayed in helpabout webpage.
    */
   private void getSystemLocation(
      final LocaleData localeData,
      final FormPage page,
      final IPCBESettings ps)
   {
      final LabelValuePair LabelValueLocation =
         createLabelStringValuePair(localeData, null, "SystemLocation", null, ps.getSystemLocation(), false);

      page.getLabelValuePairs().add(LabelValueLocation);
   }

   /**
    * This method sets the data source that should be used to manage data. <BR>
    * This object and its objects (creation through get methods) are effectively independent of the HTTP management
    * service.
    */
   public static void SetDataSource(final IDataSource dataSource)
   {
      logger.debug("SetDataSource: " + dataSource);

      // Shared by all instances; used when the zip archive is built.
      HelpAbout.dataSource = dataSource;
   }
}
