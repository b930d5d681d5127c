package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.powersource.identification.ManufactureDate;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.identification.SerialNumber;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;
import com.meldevo.m11.ds.services.picard.OSDescription;
import com.meldevo.m11.ds.services.picard.ProductVersion;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HelpAbout class takes care of the About information HTML.
 */
public class HelpAbout extends M11Servlet
{
   /**
    * The bundle base name from which M11Servlet loads the localized strings listed in
    * theResourceKeys.
    */
   private final String		theResourceFile		= "com.meldevo.m11.components.http.servlet.I18N.HelpAbout";
   
   /**
    * Each constant is a key into the resource bundle, and it must appear in theResourceKeys to be
    * loaded into the LocaleData.
    */
   private static final String kTitleOfPage                            	= "TitleOfPage";
   private static final String kHelpAboutHeader                        	= "HelpAboutHeader";
   private static final String kProductVersionSubHeader                	= "ProductVersionSubHeader";
   private static final String kCopyrightSubHeader                     	= "CopyrightSubHeader";
   private static final String kCopyright                              	= "Copyright";
   private static final String kCharSet                                 = "CharacterSet";
   private static final String kVersion                                 = "ProductVersion";
   private static final String kUPSInformationParametersSubHeader       = "UPSInformationParametersSubHeader";
   private static final String kUPSModel                                = "UPSModel";
   /**
    * Keys that end in ".help" hold tooltip text, which is shown only when parameterHelp() returns
    * true.
    */
   private static final String kUPSModelHelp                            = "UPSModel.help";
   private static final String kFirmwareRevision                        = "FirmwareRevision";
   private static final String kFirmwareRevisionHelp                    = "FirmwareRevision.help";
   private static final String kManufactureDate                         = "ManufactureDate";
   private static final String kManufactureDateHelp                     = "ManufactureDate.help";
   private static final String kSerialNumber                            = "SerialNumber";
   private static final String kSerialNumberHelp                        = "SerialNumber.help";
   private static final String kBattReplacementDate                     = "BattReplacementDate";
   private static final String kBattReplacementDateHelp                 = "BattReplacementDate.help";
   private static final String kUPSIdentification                       = "UPSIdentification";
   private static final String kUPSIdentificationHelp                   = "UPSIdentification.help";
   private static final String kUSBFirmwareRevision                     = "USBFirmwareRevision";
   private static final String kUSBFirmwareRevisionHelp                 = "USBFirmwareRevision.help";
   private static final String kContactInformationSubHeader             = "ContactInformationSubHeader";
   private static final String kContactName                             = "ContactName";
   private static final String kContactNameHelp                         = "ContactName.help";
   private static final String kSystemLocation                          = "SystemLocation";
   private static final String kSystemLocationHelp                      = "SystemLocation.help";
   private static final String kProtectedSystemInformationSubHeader     = "ProtectedSystemInformationSubHeader";
   private static final String kServerName                              = "ServerName";
   private static final String kServerNameHelp                          = "ServerName.help";
   private static final String kOperatingSystem                         = "OperatingSystem";
   private static final String kOperatingSystemHelp                     = "OperatingSystem.help";
   /**
    * This text is shown in place of any value that cannot be read from the data store.
    */
   private static final String kValueNotFound                           = "ValueNotFound";

/**
 * An array containing the names of the keys used in the resource file.
 */
   private static final String[]	theResourceKeys =
   {
      kTitleOfPage,
      kHelpAboutHeader,
      kProductVersionSubHeader,
      kCopyrightSubHeader,
      kCopyright,
      kCharSet,
      kVersion,
      kUPSInformationParametersSubHeader,
      kUPSModel,
      kUPSModelHelp,
      kFirmwareRevision,
      kFirmwareRevisionHelp,   
      kManufactureDate,
      kManufactureDateHelp,
      kSerialNumber,
      kSerialNumberHelp,
      kBattReplacementDate,
      kBattReplacementDateHelp,
      kUPSIdentification,
      kUPSIdentificationHelp,
      kUSBFirmwareRevision,
      kUSBFirmwareRevisionHelp,
      kContactInformationSubHeader,
      kContactName,
      kContactNameHelp,
      kSystemLocation,
      kSystemLocationHelp,
      kProtectedSystemInformationSubHeader,
      kServerName,
      kServerNameHelp,
      kOperatingSystem,
      kOperatingSystemHelp,
      kValueNotFound
   };

/**
 * The constructor sets the security type to 0 through the M11Servlet setter, which applies to
 * every request this servlet handles.
 */
public HelpAbout()
{
   super();
   setServletSecurityType(0);
}

  /*************************************************************************
   *  servlet methods
   *************************************************************************/


/**
 * A standard servlet method that is called when a request is made by the client.
 *
 * @param  aRequest        a standard HttpServletRequest object
 * @param  aResponse       a standard HttpServletResponse object
 * @param  authentication  a hashtable of authentication information
 * @param  aLocaleData     the localized strings for the page
 * @see    javax.servlet.http.HttpServletRequest
 * @see    javax.servlet.http.HttpServletResponse
 */
protected void
doGet(
   HttpServletRequest aRequest, 
   HttpServletResponse aResponse, 
   Hashtable authentication,
   LocaleData aLocaleData)
   throws ServletException, IOException
{
   // The session stores "nohelp" as false here, while the load shed and logout pages store true.
   aRequest.getSession().setAttribute("nohelp",false);
   
   // The page is written directly to the response writer, so every later step must run in order to
   // produce well-formed HTML.
   PrintWriter output = aResponse.getWriter();

   WebSpec.Doctype(output);
   
   output.print("<html lang=\"");
   // The lang attribute uses the resources locale, which is the locale whose strings were actually
   // loaded, not the requested one.
   output.print(aLocaleData.getResourcesLocale().toString());
   output.println("\">");
   
   WebSpec.Generator(aLocaleData.getProperty(kTitleOfPage), output, getCharacterEncoding(aRequest));

   // The header bar links to the About section of the context help.
   WebSpec.HeaderBar(aLocaleData.getProperty(kHelpAboutHeader), "/contexthelp?page=HelpMenu.htm#AboutUPS",output);
   
   /*
    * UPS and server details are only printed for an authenticated user.
    */
   if (aRequest.getRemoteUser() != null)
   {

      // The UPS rows are printed before the server rows, and both appear only when the container
      // reports a remote user.
      printUPSInfo(aLocaleData, output);
      printServerInfo(aRequest, aLocaleData, output);

   }

   printProductInfo(aLocaleData, output);

   // This closes the table that is opened by the WebSpec header and row helpers.
   output.println("</table>");
   output.println("</body>");
   output.println("</html>");
   
   // Closing the writer commits the response, so nothing can be written after this point.
   output.close();
   
}

/**
 * A POST request renders the same page as a GET request.
 */
protected void doPost(
   HttpServletRequest aRequest, 
   HttpServletResponse aResponse, 
   Hashtable authentication,
   LocaleData aLocaleData)
   throws ServletException, IOException
{
   doGet(aRequest, aResponse, authentication, aLocaleData);
} 

protected String[] getResourceKeys()
{
   return theResourceKeys;
}

protected String getResourceFilename()
{
   return theResourceFile;
}

/*************************************************************************
 *  private methods
 *************************************************************************/

/**
 * <code>getProductVersion</code> Returns the product version.
 *
 * @return a <code>String</code> containing the product version.
 */
private String getProductVersion()
{
   // The cast assumes that the value stored for ProductVersion.kOid is a String, so a non-String
   // value would throw ClassCastException.
   String sValue = (String)get(ProductVersion.kOid);
   
   return  sValue;
}

/**
 * <code>printProductInfo</code> Prints the product version string and the copyright info.
 *
 * @param  aLocaleData a LocaleData containing the localized strings.
 * @param  output a PrintWriter.
 */
private void printProductInfo(LocaleData aLocaleData, PrintWriter output)
{
   // PRODUCT VERSION
   WebSpec.SubHeaderBar(aLocaleData.getProperty(kProductVersionSubHeader), output);
   // If the version value is null, it is passed through to MakeLabelAndValue unchanged.
   WebSpec.MakeLabelAndValue(aLocaleData.getProperty(kVersion),
   getProductVersion(), null, null, false, output);
   
   WebSpec.BlankRow(output);
   WebSpec.BlankRow(output);
   
   // COPYRIGHT
   WebSpec.SubHeaderBar(aLocaleData.getProperty(kCopyrightSubHeader), output);
   WebSpec.MakeLabelAndValue(aLocaleData.getProperty(kCopyright), null, null, null, false, output);
   
   WebSpec.BlankRow(output);
   WebSpec.BlankRow(output);

}

/**
 * <code>printUPSInfo</code> Prints the Model of the UPS, Firmware Revision of the UPS,
 * Manufacture Date, Serial Number of the UPS, Battery Replacement Date, UPS identification,
 * USB firmware revision (if available), contact name and the location of the system.
 *
 * @param  aLocaleData a LocaleData containing the localized strings.
 * @param  output a PrintWriter.
 */
private void printUPSInfo(LocaleData aLocaleData, PrintWriter output)
{
   // The help flag is read once and then used for every row in this section.
   boolean showHelp = parameterHelp();
   
   WebSpec.SubHeaderBar(aLocaleData.getProperty(kUPSInformationParametersSubHeader), output);

   printLabelAndValue(output, aLocaleData,
                      kUPSModel, null, kUPSModelHelp,
                      showHelp,
                      kValueNotFound,
                      ModelName.kOid);
                      
   printLabelAndValue(output, aLocaleData,
                      kFirmwareRevision, null, kFirmwareRevisionHelp,
                      showHelp,
                      kValueNotFound,
                      FirmwareRevision.kOid);
   
   // The manufacture date has its own method because the value is a Date that must be formatted.
   printManufactureDate(output, aLocaleData, showHelp);

   printLabelAndValue(output, aLocaleData,
                      kSerialNumber, null, kSerialNumberHelp,
                      showHelp,
                      kValueNotFound,
                      SerialNumber.kOid);
   
   // The battery date uses a different, coarser format from the manufacture date.
   printBatteryReplacementDate(output, aLocaleData, showHelp);

   printLabelAndValue(output, aLocaleData,
                      kUPSIdentification, null, kUPSIdentificationHelp,
                      showHelp,
                      kValueNotFound,
                      DeviceID.kOid);
   //Check if the USB connection fw is available, and if so then display it.                      
   if (3 == getCommunicationType())
   {
      // The USB firmware row is printed only when the communication type is 3 and the value
      // exists, so its "not found" fallback is never shown.
      if (get(USBFirmwareRevision.kOid) != null)
      {
         printLabelAndValue(output, aLocaleData,
                            kUSBFirmwareRevision, null, kUSBFirmwareRevisionHelp,
                            showHelp,
                            kValueNotFound,
                            USBFirmwareRevision.kOid);
      }
                                                  
   }                      
                      
   printLabelAndValue(output, aLocaleData,
                      kContactName, null, kContactNameHelp,
                      showHelp,
                      kValueNotFound,
                      ContactPerson.kOid);
                        
   printLabelAndValue(output, aLocaleData,
                      kSystemLocation, null, kSystemLocationHelp,
                      showHelp,
                      kValueNotFound,  
                      Location.kOid);
                       
   WebSpec.BlankRow(output);
   
}

/**
 * <code>printServerInfo</code> Prints the Name of the server and the Operating System.
 *
 * @param  aRequest a HttpServletRequest.
 * @param  aLocaleData a LocaleData.
 * @param  output a PrintWriter.
 */
private void printServerInfo(HttpServletRequest aRequest, 
LocaleData aLocaleData,
PrintWriter output)
{
   // This is the same help flag that printUPSInfo reads.
   boolean showHelp = parameterHelp();
   
   WebSpec.SubHeaderBar(aLocaleData.getProperty(kProtectedSystemInformationSubHeader), output);

   String sValue = null;
   // NAME OF SERVER
   sValue = aRequest.getServerName();
   
   // The server name comes from the request, typically from the Host header, and not from the
   // machine itself.
   WebSpec.MakeLabelAndValue(aLocaleData.getProperty(kServerName),
   sValue, null, aLocaleData.getProperty(kServerNameHelp), showHelp, output);

   // Use the OS description OID; if it is not available,
   // build the OS name and version from the system properties.
   String os = (String)get(OSDescription.kOid);
   // When the store has no OS description, a fallback is built from JVM properties, for example
   // "Linux 5.4 (amd64)".
   if (null == os)
   {
      try 
      {
         // Each property read has its own try block, so a SecurityException on one property still
         // lets the others be appended.
         sValue = System.getProperty("os.name");
         if (null != sValue) 
         {
            os = sValue;
         }
      }
      catch (Exception e) 
      {
         // Ignore -- expect SecurityException
      }
      try 
      {
         sValue = System.getProperty("os.version");
         if (null != sValue) 
         {
            // If os.name was missing but os.version is present, this produces the text "null
            // <version>".
            os = os + " " + sValue;
         }
      }
      catch (Exception e) 
      {
         // Ignore -- expect SecurityException
      }
      try 
      {
         sValue = System.getProperty("os.arch");
         if (null != sValue) 
         {
            os = os + " (" + sValue + ")";
         }
      }
      catch (Exception e) 
      {
         // Ignore -- expect SecurityException
      }
   }
   
   // The OS row is skipped only when the store value and os.name are both unavailable.
   if (null != os)
   {
      WebSpec.BlankRow(output);
      WebSpec.MakeLabelAndValue(aLocaleData.getProperty(kOperatingSystem),
      os, null, aLocaleData.getProperty(kOperatingSystemHelp), showHelp, output);
   }
   
   WebSpec.BlankRow(output);
   WebSpec.BlankRow(output);
                                            
}

/**
 * 
 * Converts a oid value into a Date string and prints the Label, Date and HelpMessage
 * @param output The PrintWriter.
 * @param aLocaleData a LocaleData.
 * @param theShowHelp a boolean.  If true then print the help text.  
 * Otherwise print nothing.
 */

private void printManufactureDate(PrintWriter output, 
LocaleData aLocaleData, 
boolean theShowHelp)
{
   Date dateValue;
   String eDate;

   // The cast assumes the stored value is a java.util.Date.
   dateValue = (Date) get(ManufactureDate.kOid);  
   if(dateValue != null)
   {
      eDate = null;
      // The LONG style localized to the resources locale produces, for example, "January 5, 2010"
      // in English.
      DateFormat dateFormat = 
            DateFormat.getDateInstance(DateFormat.LONG, 
            aLocaleData.getResourcesLocale());

      eDate = dateFormat.format(dateValue);
      WebSpec.MakeLabelAndValue(aLocaleData.getProperty(kManufactureDate),
      eDate, null, aLocaleData.getProperty(kManufactureDateHelp), theShowHelp, output);
   }
   else
      WebSpec.MakeLabelAndValue(aLocaleData.getProperty(kManufactureDate),
      aLocaleData.getProperty(kValueNotFound),
      null,
      aLocaleData.getProperty(kManufactureDateHelp),
      theShowHelp, output);
      
   WebSpec.BlankRow(output);
}

/**
 * 
 * Converts a oid value into a Date string and prints the Label, Date and HelpMessage
 * @param output The PrintWriter.
 * @param aLocaleData a LocaleData.
 * @param theShowHelp a boolean.  If true then print the help text.  
 * Otherwise print nothing.
 */

private void printBatteryReplacementDate(PrintWriter output, 
LocaleData aLocaleData, 
boolean theShowHelp)
{
   Date dateValue;
   String eDate;

   // The cast assumes the stored value is a java.util.Date.
   dateValue = (Date) get(LastBatteryReplacementDate.kOid);
   if(dateValue != null)
   {
      eDate = null;
      // The pattern shows only the month and year, for example "03 2011".
      String pattern = "MM yyyy";
      // The check uses the JVM default locale and not the request locale, while formatting still
      // uses the resources locale.
      if (Locale.getDefault().equals(Locale.JAPAN))
         pattern = "yyyy/MM/dd";
      // A new SimpleDateFormat is created on each call, so this method does not share a formatter
      // between threads.
      DateFormat df = new SimpleDateFormat(pattern, aLocaleData.getResourcesLocale());
      eDate = df.format(dateValue);
      WebSpec.MakeLabelAndValue(aLocaleData.getProperty(kBattReplacementDate),
      eDate, null, aLocaleData.getProperty(kBattReplacementDateHelp), theShowHelp, output);
   }
   else
   {
      WebSpec.MakeLabelAndValue(aLocaleData.getProperty(kBattReplacementDate),
      aLocaleData.getProperty(kValueNotFound),
      null,
      aLocaleData.getProperty(kBattReplacementDateHelp),
                theShowHelp, output);
   }

   WebSpec.BlankRow(output);

}

/**
 * Gets the communication type, or 0 if it is not available.
 */

private int getCommunicationType()
{
   // Zero means the communication type is unknown, which never matches the USB value 3 that
   // printUPSInfo checks for.
   int communicationType = 0;
   Integer value = (Integer)get(CommunicationType.kOid);
   
   if (null != value)
   {
      communicationType = value.intValue();
   }

   return communicationType;
}

}
