/*
 * Renders and processes an HTML form for the device's communications port, outgoing mail server
 * and sender account, and contact name and system location. doGet writes the page: client-side
 * scripts, secure page and form headers fetched through get, then sections of label-and-control
 * rows built with WebSpec, each showing the current value read with get(oid) and naming its input
 * by the oid string. doPost hands the submitted args to processQueryData once per oid, then
 * redirects back to this page with the session key in the query string, so the browser reloads the
 * GET view. The port and protocol oids are shown and processed only when a communication status
 * value exists. Localized text comes from localeData, using the resource file and key list this
 * class returns.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.powersource.communication.serial.ComPort;
import com.meldevo.m11.ds.powersource.communication.serial.CommunicationStatus;
import com.meldevo.m11.ds.powersource.communication.serial.ProtocolType;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.services.SMTPMailer.OriginatingAddress;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPMailHost;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Settings page servlet; both request handlers rely on the base class's get, getAllowedValues and
 * processQueryData to read and write values by ObjectId.
 */
public class PSSystemSettings extends M11Servlet {

	/**
	 * Resource file name handed to the base class through getResourceFilename.
	 */
	private final String		theResourceFile 				=
												"com.meldevo.m11.components.http.servlet.I18N.PSSystemSettings";
    private static final String kTitleOfPage 					= "TitleOfPage";
    private static final String kSystemSettingsHeader 			= "SystemSettingsHeader";
    private static final String kDevicePortSubHeader 			= "DevicePortSubHeader";
	private static final String kCommunicationTypeSubHeader		= "CommunicationType";
	private static final String kSignalingType					= "SignalingType";
	private static final String kSignalingTypeHelp				= "SignalingType.help";
	private static final String kSmartSignaling 				= "Smart";
	private static final String kSimpleSignaling 				= "Simple";
	private static final String kCommunicationsPort				= "CommunicationsPort";
	private static final String kCommunicationsPortHelp			= "CommunicationsPort.help";
	private static final String kCurrentPortInvalid				= "CurrentPortInvalid";
	private static final String kEmailSettingsSubHeader			= "EmailSettingsSubHeader";
	private static final String kServerName						= "ServerName";
	private static final String kServerNameHelp					= "ServerName.help";
	private static final String kAccountName					= "AccountName";
	private static final String kAccountNameHelp				= "AccountName.help";
	private static final String kContactInformationSubHeader	= "ContactInformationSubHeader";
	private static final String kContactName					= "ContactName";
	private static final String kContactNameHelp				= "ContactName.help";
	private static final String kSystemLocation					= "SystemLocation";
	private static final String kSystemLocationHelp				= "SystemLocation.help";
	private static final String kValueNotFound					= "ValueNotFound";
	private static final String kApplyButton					= "ApplyButton";
	private static final String kInvalidCharacter				= "InvalidCharacter";
	private static final String kUSB							= "USB";
	private static final String kCharSet                        = "CharacterSet";

    /**
     * Key list handed to the base class through getResourceKeys; the labels, help text and charset
     * this page reads from localeData are looked up under these keys.
     */
    protected static final String theResourceKeys[] = {
        kTitleOfPage,
		kSystemSettingsHeader,
        kDevicePortSubHeader,
		kCommunicationTypeSubHeader,
		kSignalingType,
		kSignalingTypeHelp,
		kCommunicationsPort,
		kCommunicationsPortHelp,
		kCurrentPortInvalid,
		kEmailSettingsSubHeader,
		kServerName,
		kServerNameHelp,
		kAccountName,
		kAccountNameHelp,
		kContactInformationSubHeader,
		kContactName,
		kContactNameHelp,
		kSystemLocation,
		kSystemLocationHelp,
        kValueNotFound,
		kApplyButton,
		kInvalidCharacter,
		kUSB,
        kCharSet
    };

    public PSSystemSettings() {
        super();
        // Set once at construction, before doGet or doPost can run on this instance.
        setServletSecurityType(2);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res,
			Hashtable args, LocaleData localeData)
			throws ServletException, IOException {

   		// Computed once per request and passed unchanged to every row helper below, so all rows
   		// use the same flag.
   		boolean bStoredLocal  = parameterHelp();

        PrintWriter aWriter= new PrintWriter(new OutputStreamWriter(res.getOutputStream(), localeData.getProperty(kCharSet)));
        aWriter.print("<html lang=\"");
        aWriter.print(localeData.getLocale().toString());
        aWriter.println("\">");
        aWriter.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        aWriter.println("<!--");
        // Defines a function that reloads the parent window's menu and banner frames.
        aWriter.println("   function refreshServelets() {");
        aWriter.println("   parent.frames[\"menu\"].location.reload()");
        aWriter.println("   parent.frames[\"banner\"].location.reload()");
        aWriter.println("return true");
        aWriter.println("}");
        aWriter.println("//-->");
        aWriter.println("</SCRIPT>");
        String sCharSet = localeData.getProperty(kCharSet);
        WebSpec.Generator(localeData.getProperty(kTitleOfPage), aWriter, sCharSet);

		printValidatingScript(localeData, aWriter);

		// The page header is built from the current session ID and the form header from this
		// request's servlet path.
		aWriter.println((String) get(SecurePageHeader.kOid, getSessionID()));
		String thisURL = req.getServletPath();
		aWriter.println((String) get(SecureFormHeader.kOid, thisURL));

		WebSpec.HeaderBar(localeData.getProperty(kSystemSettingsHeader), "/contexthelp?page=ProtectedSystem.htm#SystemSettings", aWriter);


		// A serial link gets a real port selector; otherwise a single fixed USB entry is shown
		// under the same sub-header.
		if (isSerialConnection()) {
			WebSpec.SubHeaderBar(localeData.getProperty(kDevicePortSubHeader), aWriter);
			WebSpec.BlankRow(aWriter);
			printCommunicationsPortControl(localeData, aWriter, kCommunicationsPortHelp, bStoredLocal);
		}
		else {
			WebSpec.SubHeaderBar(localeData.getProperty(kDevicePortSubHeader), aWriter);
			WebSpec.BlankRow(aWriter);
			printUSBControl(localeData, aWriter, kCommunicationsPortHelp, bStoredLocal);
		}
        WebSpec.BlankRow(aWriter);
		WebSpec.SubHeaderBar(localeData.getProperty(kEmailSettingsSubHeader), aWriter);
		WebSpec.BlankRow(aWriter);
		printServerNameOption(localeData, aWriter, kServerNameHelp, bStoredLocal);
		printAccountNameOption(localeData, aWriter, kAccountNameHelp, bStoredLocal);
        WebSpec.BlankRow(aWriter);
		WebSpec.SubHeaderBar(localeData.getProperty(kContactInformationSubHeader), aWriter);
		WebSpec.BlankRow(aWriter);
		printContactName(localeData, aWriter, kContactNameHelp, bStoredLocal);
		printSystemLocation(localeData, aWriter, kSystemLocationHelp, bStoredLocal);
        WebSpec.BlankRow(aWriter);
		WebSpec.BlankRow(aWriter);
        // The Apply button runs validateInput(this.form), which rejects characters outside its
        // allowed set before the form is sent.
        WebSpec.ValidatingButton(localeData.getProperty(kApplyButton), "validateInput(this.form)", aWriter);
		WebSpec.BlankRow(aWriter);
		WebSpec.BlankRow(aWriter);
        aWriter.println("</table>");
        aWriter.println("</td></tr>");
		aWriter.println("</form>");
        aWriter.println("</body>");
        aWriter.println("</html>");
        // Closing the writer flushes the buffered HTML to the response stream; nothing may be
        // written after this.
        aWriter.close();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res,
             Hashtable args, LocaleData localeData)
             throws ServletException, IOException {

		// Port and protocol are applied only on a serial link, matching doGet, which shows the
		// port selector only in that case.
		if (isSerialConnection()) {
	        processQueryData(args, ComPort.kOid);
			processQueryData(args, ProtocolType.kOid);
		}

        processQueryData(args, SMTPMailHost.kOid);
        processQueryData(args, OriginatingAddress.kOid);
        processQueryData(args, ContactPerson.kOid);
        processQueryData(args, Location.kOid);

        // Builds the query string from the authentication field name and the session ID, for
        // example a field name "sid" and session "42" give "/pssystemsettings?sid=42".
        String sessionKey = (String)this.get(AuthenticationFieldName.kOid);
        sessionKey += "=" + getSessionID();
        // Redirecting after the update means a browser refresh repeats the GET, not the POST.
        res.sendRedirect("/pssystemsettings?" + sessionKey);

    }

	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	protected String getResourceFilename() {
		return theResourceFile;
	}

	private void printSignalingTypeControl(LocaleData localeData, PrintWriter aWriter, String theHelpKey, boolean bStoredLocal) {

		String theSmart = Integer.toString(1);
		String theSimple = Integer.toString(2);
		ObjectId theOid = ProtocolType.kOid;
		String theCurrentValue = get(theOid).toString();
		Vector theLabels = new Vector(2);
		theLabels.add(kSmartSignaling);
		theLabels.add(kSimpleSignaling);
		Vector theValues = new Vector(2);
		theValues.add(theSmart);
		theValues.add(theSimple);
		int thePosition = theValues.indexOf(theCurrentValue);
		WebSpec.MakeLabelAndControl(localeData.getProperty(kSignalingType), null,
			theLabels, theValues, thePosition, theOid.toString(),
			localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		WebSpec.BlankRow(aWriter);
	}

	/**
	 * validateInput joins the values of the form fields named "new." plus the mail host,
	 * originating address, contact and location oids into one string. It then checks each
	 * character with charInRange. An empty string passes, since the loop never runs.
	 */
	private void printValidatingScript(LocaleData localeData, PrintWriter aWriter) {
		aWriter.println("<SCRIPT Language=\"JavaScript\"><!--");
		aWriter.println("function validateInput(aForm) {");
		aWriter.println("    var fieldName=\"new." + SMTPMailHost.kOid.toString() + "\"");
		aWriter.println("    var anID = aForm[fieldName].value");
		aWriter.println("    fieldName=\"new." + OriginatingAddress.kOid.toString() + "\"");
		aWriter.println("    anID = anID + aForm[fieldName].value");
		aWriter.println("    fieldName=\"new." + ContactPerson.kOid.toString() + "\"");
		aWriter.println("    anID = anID + aForm[fieldName].value");
		aWriter.println("    fieldName=\"new." + Location.kOid.toString() + "\"");
		aWriter.println("    anID = anID + aForm[fieldName].value");
		aWriter.println("    for (i=0;i<anID.length;i++) {");
		aWriter.println("        if (!charInRange(anID.charAt(i))){");
		// The localized message is placed inside single quotes in the script, so the alert shows
		// it as written.
		aWriter.println("            alert('" + localeData.getProperty(kInvalidCharacter) + "')");
		aWriter.println("            return false");
		aWriter.println("        }");
		aWriter.println("    }");
		aWriter.println("    return true");
		aWriter.println("}");
		aWriter.println("function charInRange(aChar) {");
		// Allowed characters are ASCII letters, digits, space and the punctuation listed. For
		// example "mail.example.com" passes, while "a,b" fails at the comma.
		aWriter.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^&*().-_ \"");
		aWriter.println("    return (testString.indexOf(aChar)!=-1)");
		aWriter.println("}");
		aWriter.println("--></SCRIPT>");
	}

	private void printCommunicationsPortControl(LocaleData localeData, PrintWriter aWriter, String theHelpKey, boolean bStoredLocal) {
		ObjectId theOid = ComPort.kOid;
		Object theAllowedValues = getAllowedValues(theOid);
		Object theCurrentValue = get(theOid);
		if ((null == theAllowedValues) && (null == theCurrentValue)) {
			/*
			 * Neither the allowed values nor the current value are known,
			 * so print the label with a "not found" value and no control.
			 */
			WebSpec.MakeLabelAndValue(localeData.getProperty(kCommunicationsPort),
										localeData.getProperty(kValueNotFound), null,
										localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		else if (null == theAllowedValues) {
			// if there is an allowed value, but they are not known (null)
			// then we construct a vector that seems to have allowed values
			// that only includes the current value.
			Vector theLabels = new Vector();
			// The current value is used as both label and value, and index 0 preselects it. The
			// row is labelled with the invalid-port text because no allowed list backs it.
			theLabels.add(theCurrentValue);
			WebSpec.MakeLabelAndControl(localeData.getProperty(kCurrentPortInvalid), null,
							theLabels, theLabels, 0,
							theOid.toString(), localeData.getProperty(theHelpKey),
							bStoredLocal, aWriter);
		}
		else if (null == theCurrentValue) {
			// if there is no current value, but the allowed valures are known
			// we do a drop list with the allowed values and preset it to be blank
			WebSpec.MakeLabelAndControl(localeData.getProperty(kCurrentPortInvalid), null,
							(Vector)theAllowedValues, (Vector)theAllowedValues, -1,
							theOid.toString(), localeData.getProperty(theHelpKey),
							bStoredLocal, aWriter);
		}
		else {
			// there is a current value, so we do a drop list and preset it to
			// that value; a value missing from the allowed ones is appended
			int thePosition = ((Vector)theAllowedValues).indexOf(theCurrentValue);
			// Example: allowed [COM1, COM2] with current COM3 gives indexOf -1. The control then
			// lists [COM1, COM2, COM3] with index 2 selected, under the invalid-port label.
			if (-1 == thePosition) {
				// A copy is extended, so the Vector returned by getAllowedValues is left
				// unchanged.
				Vector theLabels = new Vector((Collection) theAllowedValues);
				theLabels.add(theCurrentValue);
				WebSpec.MakeLabelAndControl(localeData.getProperty(kCurrentPortInvalid), null,
								theLabels, theLabels, theLabels.size()-1,
								theOid.toString(), localeData.getProperty(theHelpKey),
								bStoredLocal, aWriter);
				
			}
			else {
				// The current value is in the allowed list, so the normal label is used and its
				// position is preselected.
				WebSpec.MakeLabelAndControl(localeData.getProperty(kCommunicationsPort), null,
								(Vector)theAllowedValues, (Vector)theAllowedValues, thePosition,
								theOid.toString(), localeData.getProperty(theHelpKey),
								bStoredLocal, aWriter);
			}
		}
		WebSpec.BlankRow(aWriter);
	}

	/**
	 * Shows a single-entry list holding the localized USB text, preselected at index 0. The same
	 * text is passed where the other helpers pass the oid string as the control name.
	 */
	private void printUSBControl(LocaleData localeData, PrintWriter aWriter, String theHelpKey, boolean bStoredLocal) {
		String theCurrentValue = localeData.getProperty(kUSB);
		Vector theVector = new Vector();
		theVector.add(theCurrentValue);
		WebSpec.MakeLabelAndControl(localeData.getProperty(kCommunicationsPort), null,
						theVector, theVector, 0,
						theCurrentValue, localeData.getProperty(theHelpKey),
						bStoredLocal, aWriter);
		WebSpec.BlankRow(aWriter);
	}

	/**
	 * A missing mail host is shown as an empty text box, so the field can still be filled in and
	 * submitted.
	 */
	private void printServerNameOption(LocaleData localeData, PrintWriter aWriter, String theHelpKey, boolean bStoredLocal) {
		ObjectId theOid = SMTPMailHost.kOid;
		Object theValue = get(theOid);
		if (null == theValue) {
			// The field is named by the SMTPMailHost oid string, which matches one of the names
			// validateInput reads once given its "new." prefix.
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kServerName), "", theOid.toString(),
				64, 32, localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		else {
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kServerName),
						theValue.toString(), theOid.toString(),
						64, 32, localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		WebSpec.BlankRow(aWriter);
	}

	/**
	 * Same pattern as the server name row, with the same 64 and 32 arguments, for the originating
	 * address.
	 */
	private void printAccountNameOption(LocaleData localeData, PrintWriter aWriter, String theHelpKey, boolean bStoredLocal) {
		ObjectId theOid = OriginatingAddress.kOid;
		Object theValue = get(theOid);
		if (null == theValue) {
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kAccountName), "", theOid.toString(),
				64, 32, localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		else {
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kAccountName),
						theValue.toString(), theOid.toString(),
						64, 32, localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		WebSpec.BlankRow(aWriter);
	}

	/**
	 * Contact name row; a null value shows an empty box, and the 32 and 34 arguments differ from
	 * the mail rows.
	 */
	private void printContactName(LocaleData localeData, PrintWriter aWriter, String theHelpKey, boolean bStoredLocal) {
		ObjectId theOid = ContactPerson.kOid;
		Object theValue = get(theOid);
		if (null == theValue) {
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kContactName), "", theOid.toString(),
				32, 34, localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		else {
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kContactName),
						theValue.toString(), theOid.toString(),
						32, 34, localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		WebSpec.BlankRow(aWriter);
	}

	/**
	 * System location row, built the same way as the contact name row with the same 32 and 34
	 * arguments.
	 */
	private void printSystemLocation(LocaleData localeData, PrintWriter aWriter, String theHelpKey, boolean bStoredLocal) {
		ObjectId theOid = Location.kOid;
		Object theValue = get(theOid);
		if (null == theValue) {
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kSystemLocation), "", theOid.toString(),
				32, 34, localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		else {
			WebSpec.MakeLabelAndTextBox(localeData.getProperty(kSystemLocation),
						theValue.toString(), theOid.toString(),
						32, 34, localeData.getProperty(theHelpKey), bStoredLocal, aWriter);
		}
		WebSpec.BlankRow(aWriter);
	}

	/**
	 * Any non-null CommunicationStatus value counts as a serial link; a null value selects the USB
	 * rendering in doGet and skips the port and protocol updates in doPost.
	 */
	private boolean isSerialConnection() {
		boolean serialConnection = false;
		if (null != get(CommunicationStatus.kOid)) serialConnection = true;
		return serialConnection;
	}

	private int getProtocolType() {
            int result = 0;
            Integer possibleResult = (Integer) get(ProtocolType.kOid);
            if(possibleResult != null) result = possibleResult.intValue();
            return result;
	}

}
