package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.communication.serial.ComPort;
import com.meldevo.m11.ds.powersource.communication.serial.CommunicationStatus;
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
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provide System Settings services for the Power Source application.
 * 
 */
public class PSSystemSettings extends M11Servlet {

	// LocaleData specific information
	private final String theResourceFile =
		"com.meldevo.m11.components.http.servlet.I18N.PSSystemSettings";

	// localization keys
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kSystemSettingsHeader = "SystemSettingsHeader";
	private static final String kDevicePortSubHeader = "DevicePortSubHeader";
	private static final String kCommunicationTypeSubHeader =
		"CommunicationType";
	private static final String kSignalingType = "SignalingType";
	private static final String kSignalingTypeHelp = kSignalingType + ".help";
	private static final String kSmart = "Smart";
	private static final String kSimple = "Simple";
	private static final String kSmartSignaling = "SmartSignaling";
	private static final String kSimpleSignaling = "SimpleSignaling";
	private static final String kSignalTypeCfrmMsg1 = "SignalTypeCfrmMsg1";
	private static final String kSignalTypeCfrmMsg2 = "SignalTypeCfrmMsg2";
	private static final String kSignalTypeCfrmMsg3 = "SignalTypeCfrmMsg3";
	private static final String kCommunicationsPort = "CommunicationsPort";
	private static final String kCommunicationsPortHelp =
		kCommunicationsPort + ".help";
	private static final String kCurrentPortInvalid = "CurrentPortInvalid";

	private static final String kEmailSettingsSubHeader =
		"EmailSettingsSubHeader";
	private static final String kServerName = "ServerName";
	private static final String kServerNameHelp = kServerName + ".help";
	private static final String kAccountName = "AccountName";
	private static final String kAccountNameHelp = kAccountName + ".help";
	private static final String kContactInformationSubHeader =
		"ContactInformationSubHeader";
	private static final String kContactName = "ContactName";
	private static final String kContactNameHelp = kContactName + ".help";
	private static final String kSystemLocation = "SystemLocation";
	private static final String kSystemLocationHelp =
		kSystemLocation + ".help";
	private static final String kValueNotFound = "ValueNotFound";
	private static final String kApplyButton = "ApplyButton";
	private static final String kInvalidCharacter = "InvalidCharacter";
	private static final String kUSB = "USB";
	private static final String kCharSet = "CharacterSet";

	/**
	 * The keys listed here are those loaded from the resource file; a key used with getProperty
	 * but missing here may not be found.
	 */
	protected static final String[] theResourceKeys =
		{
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
			kSmart,
			kSimple,
			kSmartSignaling,
			kSimpleSignaling,
			kSignalTypeCfrmMsg1,
			kSignalTypeCfrmMsg2,
			kSignalTypeCfrmMsg3,
			kUSB,
			kCharSet };

	/**
	 * C'tor
	 */
	public PSSystemSettings() {
		// Security type is set before any request is served.
		setServletSecurityType(2);
	}

	/**
	 * Generate a HTTP page based on the current state of the application state
	 * data in this session.
	 */
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable theCookies,
		LocaleData theLangData)
		throws ServletException, IOException {

		boolean parameterHelp = parameterHelp();

		// -----------------------------------------------------------
		// Start print to browser.
		// -----------------------------------------------------------
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), theLangData.getProperty(kCharSet)));

		// The lang attribute uses Locale.toString(), which has an underscore form such as ja_JP.
		writer.print("<html lang=\"");
		writer.print(theLangData.getLocale().toString());
		writer.println("\">");

		// Script that reloads the header and side menu frames.
		writer.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		writer.println("<!--");
		// Reloads the sibling frames named "menu" and "banner"; the page must be loaded inside a
		// frameset that defines both.
		writer.println("   function refreshServelets() {");
		writer.println(
			"   parent.frames[\"menu\"].location.reload()");
		writer.println(
			"   parent.frames[\"banner\"].location.reload()");
		writer.println("return true");
		writer.println("}");
		writer.println("//-->");
		writer.println("</SCRIPT>");

		// Print HTML Head Section
		String charSet = theLangData.getProperty(kCharSet);
		WebSpec.Generator(
			theLangData.getProperty(kTitleOfPage),
			writer,
			charSet);

		// ----------------------------------------------------------------------------------------------------
		// Use the relaxed character check for a Japanese default locale when
		// browser and server are both on Windows or both not on Windows.
		// ----------------------------------------------------------------------------------------------------
		boolean fixForJapaneseWindows = false;
		boolean isJapaneseLocale = false;
		boolean browserOnWindows = false;
		boolean osIsWindows = false;
		// check browser OS for 'wind'
		// Note this is a tad coarse
		String browser = request.getHeader("User-Agent");
		// A substring match on the User-Agent; a missing header counts as not Windows.
		if (browser != null && browser.toLowerCase().indexOf("wind") >= 0) {
			browserOnWindows = true;
		}

		Locale jalocale = Locale.getDefault();
		// Matches only the exact default locale ja_JP, case-insensitively; ja alone or other
		// variants do not count.
		if (jalocale.toString().compareToIgnoreCase("JA_JP") == 0){
			isJapaneseLocale = true;
		}

		// check Java os.name property for 'wind'
		String os = System.getProperty("os.name");
		// os.name is always set by the JVM, so no null check is made.
		if (os.toLowerCase().indexOf("wind") >= 0) {
			osIsWindows = true;
		}

		// Relaxed check applies only under a Japanese default locale and when browser and server
		// agree on being Windows or not; a mismatch in either direction keeps the strict check.
		if (isJapaneseLocale && (browserOnWindows == osIsWindows)){
			fixForJapaneseWindows = true;
		}


		String commType = null;
		// Type 4 selects the smart wording for the confirm message; any other value, including the
		// 0 returned when none is stored, selects the simple wording.
		if (4 == getCommunicationType().intValue()) {
				commType = theLangData.getProperty(kSmartSignaling);			
		} else {
			commType = theLangData.getProperty(kSimpleSignaling);
		}
		
		// The message is built from three localized fragments with the signaling name inserted
		// twice, so translators must write fragments that read correctly around it.
		String message =
			theLangData.getProperty(kSignalTypeCfrmMsg1)
				+ " "
				+ commType
				+ theLangData.getProperty(kSignalTypeCfrmMsg2)
				+ " "
				+ commType
				+ " "
				+ theLangData.getProperty(kSignalTypeCfrmMsg3);
		
		// Checking if this is an Serial Connection or not.
		boolean isSerial = isSerialConnection();

		// Print java script for the page.
		printValidatingScript(
			theLangData,
			writer,
			message,
			isSerial,
			fixForJapaneseWindows);

		// The secure Page Header
		writer.println((String) get(SecurePageHeader.kOid, getSessionID()));

		// The secure form Header
		String formName = request.getServletPath();
		writer.println((String) get(SecureFormHeader.kOid, formName));

		// Print table for System Settings Page
		WebSpec.HeaderBar(
			theLangData.getProperty(kSystemSettingsHeader),
			"/contexthelp?page=ProtectedSystem.htm#SystemSettings",
			writer);

		// Serial connections get the signaling type and port drop-downs; otherwise only a fixed
		// USB entry is shown.
		if (isSerial) {
			// Print table for Communication Type options
			WebSpec.SubHeaderBar(
				theLangData.getProperty(kCommunicationTypeSubHeader),
				writer);
			WebSpec.BlankRow(writer);
			printSignalingTypeControl(
				theLangData,
				writer,
				kSignalingTypeHelp,
				parameterHelp);
			WebSpec.BlankRow(writer);

			// Print table for Device Port options
			WebSpec.SubHeaderBar(
				theLangData.getProperty(kDevicePortSubHeader),
				writer);
			WebSpec.BlankRow(writer);
			printCommunicationsPortControl(
				theLangData,
				writer,
				kCommunicationsPortHelp,
				parameterHelp);
		} else {
			// Print table for Device Port options
			WebSpec.SubHeaderBar(
				theLangData.getProperty(kDevicePortSubHeader),
				writer);
			WebSpec.BlankRow(writer);
			printUSBControl(
				theLangData,
				writer,
				kCommunicationsPortHelp,
				parameterHelp);
		}

		// Email Settings Create table for Email options
		WebSpec.BlankRow(writer);
		WebSpec.SubHeaderBar(
			theLangData.getProperty(kEmailSettingsSubHeader),
			writer);
		WebSpec.BlankRow(writer);
		printServerNameOption(
			theLangData,
			writer,
			kServerNameHelp,
			parameterHelp);
		printAccountNameOption(
			theLangData,
			writer,
			kAccountNameHelp,
			parameterHelp);

		// Create table for Contact Information settings options
		WebSpec.BlankRow(writer);
		WebSpec.SubHeaderBar(
			theLangData.getProperty(kContactInformationSubHeader),
			writer);
		WebSpec.BlankRow(writer);
		printContactName(
			theLangData,
			writer,
			kContactNameHelp,
			parameterHelp);
		printSystemLocation(
			theLangData,
			writer,
			kSystemLocationHelp,
			parameterHelp);

		// Print the apply button
		WebSpec.BlankRow(writer);
		WebSpec.BlankRow(writer);
		// The apply button runs validateInput, which blocks submission when it returns false.
		WebSpec.ValidatingButton(
			theLangData.getProperty(kApplyButton),
			"validateInput(this.form)",
			writer);

		// Finish the table for this page.
		WebSpec.BlankRow(writer);
		WebSpec.BlankRow(writer);
		// Closes the table and form opened by the header bar and the secure form header.
		writer.println("</table>");

		// Finish the form for this page.
		writer.println("</td></tr>");
		writer.println("</form>");
		writer.println("</body>");
		writer.println("</html>");

		// Flush.
		writer.close();

	}

	/**
	 * Process the query data received from a page request.
	 */
	protected void doPost(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable parsedQueryData,
		LocaleData theLangData)
		throws ServletException, IOException {

		// Process the commands.
		if (isSerialConnection()) {
			// ComPort is only posted for serial connections, since only that branch renders the
			// port drop-down.
			processQueryData(parsedQueryData, ComPort.kOid);
		}

		// These keys are processed even when absent from the posted data; processQueryData decides
		// what a missing key means.
		processQueryData(parsedQueryData, CommunicationType.kOid);
		processQueryData(parsedQueryData, SMTPMailHost.kOid);
		processQueryData(parsedQueryData, OriginatingAddress.kOid);
		processQueryData(parsedQueryData, ContactPerson.kOid);
		processQueryData(parsedQueryData, Location.kOid);

		// Start a new page.
		String query =
			(String) get(AuthenticationFieldName.kOid)
						+ "="
						+ getSessionID();

		// Redirect after post, so reloading the result page repeats a GET, not the form
		// submission; the session ID travels in the query under the authentication field name.
		response.sendRedirect(
			"/pssystemsettings?"
				+ query);

	} // end doPost

	/**
	 * Answer the resource keys for the page.
	 */
	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	/**
	 * Answer the resource filename associated with the servlet content.
	 */
	protected String getResourceFilename() {
		return theResourceFile;
	}

	/*
	 * Print out the kOid.CommunicationType control.
	 */
	private void printSignalingTypeControl(
		LocaleData theLangData,
		PrintWriter writer,
		String helpKey,
		boolean parameterHelp) {

		// local variables
		String smartValue = Integer.toString(1);
		// These strings must match the stored type's toString() exactly, or indexOf below finds
		// nothing.
		String simpleValue = Integer.toString(4);
		String currentValue = getCommunicationType().toString();

		// build up display values list
		Vector displayValues = new Vector(2);
		displayValues.add(theLangData.getProperty(kSmart));
		displayValues.add(theLangData.getProperty(kSimple));

		// build up return values (map to display values) list
		Vector returnValues = new Vector(2);
		returnValues.add(smartValue);
		returnValues.add(simpleValue);

		// find the current value
		int currentIndex = returnValues.indexOf(currentValue);

		// print out the drop down control.
		WebSpec.MakeLabelAndControl(
			theLangData.getProperty(kSignalingType),
			null,
			displayValues,
			returnValues,
			currentIndex,
			CommunicationType.kOid.toString(),
			theLangData.getProperty(helpKey),
			parameterHelp,
			writer);
		WebSpec.BlankRow(writer);
	}

	/*
	 * Print out the JavaScript that validates the user input
	 */
	private void printValidatingScript(
		LocaleData theLangData,
		PrintWriter writer,
		String confirmMessage,
		boolean isSerial,
		boolean fixForJapaneseWindows) {

		writer.println("<SCRIPT Language=\"JavaScript\"><!--");
		writer.println(
			"function charInRange(aChar) {");
			
			if (fixForJapaneseWindows){
				// Relaxed mode is a deny list: a character passes unless it appears in this
				// string.
				writer.println(
					"    var testString=\":;<=>?+,'/&[]{}\\\"\\\\\\x00\\x01\\x02\\x03\\x04\\x05\\x06\\x07\\x08\\x09\\x0A\\x0B\\x0C\\x0D\\x0E\\x0F\\x10\\x11\\x12\\x13\\x14\\x15\\x16\\x17\\x18\\x19\\x1A\\x1B\\x1C\\x1D\\x1E\\x1F\\x7E\\x7F\\u2015\\uff0d\"");
				writer.println(
					"    return (testString.indexOf(aChar)==-1)");			
			}else{
				// Strict mode is an allow list: only letters, digits, these punctuation marks and
				// space pass, so any non-ASCII text is rejected.
				writer.println(
					"    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^*().-_ \"");
				writer.println(
					"    return (testString.indexOf(aChar)!=-1)");							
			}

		writer.println("}");

		writer.println(
			"function validateInput(aForm) {");

		// check fields for all invalid characters
		String fieldName =
			"    var fieldName=\"new."
				+ SMTPMailHost.kOid.toString()
				+ "\"";
		writer.println(fieldName);
		// Field names are prefixed "new."; the form control generator is expected to emit inputs
		// under these names, or aForm[fieldName] is undefined and the script fails.
		writer.println("    var anID = aForm[fieldName].value");
		fieldName =
			"    fieldName=\"new."
				+ OriginatingAddress.kOid.toString()
				+ "\"";
		writer.println(fieldName);
		writer.println("    anID = anID + aForm[fieldName].value");
		fieldName =
			"    fieldName=\"new."
				+ ContactPerson.kOid.toString()
				+ "\"";
		writer.println(fieldName);
		writer.println("    anID = anID + aForm[fieldName].value");
		fieldName =
			"    fieldName=\"new." + Location.kOid.toString() + "\"";
		writer.println(fieldName);
		writer.println("    anID = anID + aForm[fieldName].value");
		// The four fields are joined and checked as one string, so the alert does not say which
		// field holds the bad character.
		writer.println("    for (i=0;i<anID.length;i++) {");
		writer.println("        if (!charInRange(anID.charAt(i))){");
		writer.println(
			"            alert('"
				+ theLangData.getProperty(kInvalidCharacter)
				+ "')");
		writer.println("            return false");
		writer.println("        }");
		writer.println("    }");

		// confirm changes to communication type
		if (isSerial) {
			fieldName =
				"    fieldName=\"new."
					+ CommunicationType.kOid.toString()
					+ "\"";
			writer.println(fieldName);
			writer.println(
				"    var newSignalVal = aForm[fieldName].value");

			// The "old." field carries the stored value, so the confirm appears only when the user
			// picks a different signaling type.
			fieldName = "    fieldName=\"old." + CommunicationType.kOid.toString() + "\"";
			writer.println(fieldName);
			writer.println(
				"    var oldSignalVal = aForm[fieldName].value");
	

			// When the type is unchanged, control falls through to the final return true.
			writer.println(
				"    if (oldSignalVal != newSignalVal){");
	
			// The message is inserted inside a double-quoted JavaScript literal, so a localized
			// string containing a double quote or newline breaks the script.
			writer.println(
				"        if (!confirm(\""
					+ confirmMessage
					+ "\")){");
	
			writer.println("           return false");
	
			writer.println("        }");
			writer.println("        else {");
			writer.println("           return true");
			writer.println("        }");
			writer.println("     }");
		}

		writer.println("   return true");
		writer.println("}");

		writer.println("--></SCRIPT>");
	}

	/*
	 * printCommunicationsPortControl
	 * Print out the drop box for M11ComPort
	 */
	private void printCommunicationsPortControl(
		LocaleData theLangData,
		PrintWriter writer,
		String helpKey,
		boolean parameterHelp) {

		ObjectId oid = ComPort.kOid;
		Object objValues = getAllowedValues(oid);
		Object objValue = get(oid);

		// Four cases, by whether the allowed list and the current value exist; the label switches
		// to the invalid-port text in every case but a current value found in the list.
		if ((null == objValues) && (null == objValue)) {
			// neither allowed values nor a current value:
			// print a "value not found" warning
			WebSpec.MakeLabelAndValue(
				theLangData.getProperty(kCommunicationsPort),
				theLangData.getProperty(kValueNotFound),
				null,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		} else if ((null == objValues)) {
			// there is no allowed values list.
			// offer only the configured value and print out a
			// warning.
			Vector displayValues = new Vector();
			// Display and return lists are the same object, so each entry is posted back exactly
			// as shown.
			Vector returnValues = displayValues;

			displayValues.add(objValue);

			WebSpec.MakeLabelAndControl(
				theLangData.getProperty(kCurrentPortInvalid),
				null,
				displayValues,
				returnValues,
				0,
				oid.toString(),
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);

		} else if (null == objValue) {
			// no current value, nothing selected

			// get the list of things the user can configure.
			Vector displayValues = (Vector) objValues;
			Vector returnValues = displayValues;

			// display the list of things the user can configure
			WebSpec.MakeLabelAndControl(
				theLangData.getProperty(kCurrentPortInvalid),
				null,
				displayValues,
				returnValues,
				-1,
				oid.toString(),
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);

		} else {
			// get the list of things the user can configure.
			Vector allowedValues = (Vector) objValues;

			// get the current value
			int currentIndex = allowedValues.indexOf(objValue);

			if (-1 == currentIndex) {
				// not contained in list
				// Set the value in the control and print out a warning.
				Vector displayValues = new Vector(allowedValues);
				Vector returnValues = displayValues;

				displayValues.add(objValue);

				WebSpec.MakeLabelAndControl(
					theLangData.getProperty(kCurrentPortInvalid),
					null,
					displayValues,
					returnValues,
					displayValues.size() - 1,
					oid.toString(),
					theLangData.getProperty(helpKey),
					parameterHelp,
					writer);
			} else {
				// display the value and the allowed values 
				Vector displayValues = allowedValues;
				Vector returnValues = allowedValues;

				WebSpec.MakeLabelAndControl(
					theLangData.getProperty(kCommunicationsPort),
					null,
					displayValues,
					returnValues,
					currentIndex,
					oid.toString(),
					theLangData.getProperty(helpKey),
					parameterHelp,
					writer);
			}
		}

		WebSpec.BlankRow(writer);
	}

	/*
	 * printUSBControl
	 * Print out the fixed communications port for USB.
	 */
	private void printUSBControl(
		LocaleData theLangData,
		PrintWriter writer,
		String helpKey,
		boolean parameterHelp) {

		String value = theLangData.getProperty(kUSB);  
		Vector displayValues = new Vector();
		Vector returnValues = displayValues;

		displayValues.add(value);

		WebSpec.MakeLabelAndControl(
			theLangData.getProperty(kCommunicationsPort),
			null,
			displayValues,
			returnValues,
			0,
			value,
			theLangData.getProperty(helpKey),
			parameterHelp,
			writer);

		WebSpec.BlankRow(writer);
	}


	/**
	 * Print out the text field for the mail server name.
	 */
	private void printServerNameOption(
		LocaleData theLangData,
		PrintWriter writer,
		String helpKey,
		boolean parameterHelp) {

		ObjectId objectId = SMTPMailHost.kOid;
		Object currentValue = get(objectId);
		// A missing value shows an empty box rather than the text "null".
		if (null == currentValue) {
			WebSpec.MakeLabelAndTextBox(
				theLangData.getProperty(kServerName),
				"",
				objectId.toString(),
				64,
				32,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		} else {
			WebSpec.MakeLabelAndTextBox(
				theLangData.getProperty(kServerName),
				currentValue.toString(),
				objectId.toString(),
				64,
				32,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		}
		WebSpec.BlankRow(writer);
	}

	/*
	 * Print out the text field for account name
	 */
	private void printAccountNameOption(
		LocaleData theLangData,
		PrintWriter writer,
		String helpKey,
		boolean parameterHelp) {

		ObjectId objectId = OriginatingAddress.kOid;
		Object currentValue = get(objectId);
		if (null == currentValue) {
			WebSpec.MakeLabelAndTextBox(
				theLangData.getProperty(kAccountName),
				"",
				objectId.toString(),
				64,
				32,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		} else {
			WebSpec.MakeLabelAndTextBox(
				theLangData.getProperty(kAccountName),
				currentValue.toString(),
				objectId.toString(),
				64,
				32,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		}
		WebSpec.BlankRow(writer);

	}

	/*
	 * Print out the text field for the contact name.
	 */
	private void printContactName(
		LocaleData theLangData,
		PrintWriter writer,
		String helpKey,
		boolean parameterHelp) {

		ObjectId objectId = ContactPerson.kOid;
		Object currentValue = get(objectId);
		if (null == currentValue) {
			WebSpec.MakeLabelAndTextBox(
				theLangData.getProperty(kContactName),
				"",
				objectId.toString(),
				32,
				34,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		} else {
			WebSpec.MakeLabelAndTextBox(
				theLangData.getProperty(kContactName),
				currentValue.toString(),
				objectId.toString(),
				32,
				34,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		}
		WebSpec.BlankRow(writer);
	}

	/*
	 * Print out the text field for the system location.
	 */
	private void printSystemLocation(
		LocaleData theLangData,
		PrintWriter writer,
		String helpKey,
		boolean parameterHelp) {

		ObjectId objectId = Location.kOid;
		Object currentValue = get(objectId);
		if (null == currentValue) {
			WebSpec.MakeLabelAndTextBox(
				theLangData.getProperty(kSystemLocation),
				"",
				objectId.toString(),
				32,
				34,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		} else {
			WebSpec.MakeLabelAndTextBox(
				theLangData.getProperty(kSystemLocation),
				currentValue.toString(),
				objectId.toString(),
				32,
				34,
				theLangData.getProperty(helpKey),
				parameterHelp,
				writer);
		}
		WebSpec.BlankRow(writer);
	}

	/* 
	 * Returns true for a serial port connection: a communication status
	 * is present and the communication type is not USB (3).
	 *
	 * Returns false for a USB connection or no connection, in which case
	 * the form has no Comm port data.
	 */
	private boolean isSerialConnection() {
		boolean isSerial = true;

		// No communication status means no connection, which is treated as not serial.
		if (get(CommunicationStatus.kOid) == null) {
			isSerial = false;
		} else {
			// now check the CommunicationType
			Integer theType = getCommunicationType();
			// Type 3 is treated as USB, per the comment above.
			if (theType.intValue() == 3) {
				isSerial = false;
			}
		}

		return isSerial;
	}

	/*
	 * Returns the CommunicationType as a Integer if it exists in the store
	 * or 0 if does not exist.
	 */
	private Integer getCommunicationType() {
		Integer theType = null; 
		Object o = get(CommunicationType.kOid);
		if ( null != o )  {
		    // A stored value that is not a decimal integer throws NumberFormatException here.
		    theType = new Integer(o.toString());
		} else {
			// Zero stands for "not stored" and matches neither 3 nor 4, so the callers treat it as
			// serial, when a status exists, and as simple signaling.
			theType = new Integer(0);
		}

		return theType;
	}


}
