package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.communication.serial.ComPort;
import com.meldevo.m11.ds.powersource.communication.serial.CommunicationStatus;
import com.meldevo.m11.ds.powersource.configuration.ShareUpsMode;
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

public class PSSystemSettings extends M11Servlet
{

	/**
	 * This is the bundle base name; its resource keys are listed in theResourceKeys.
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.PSSystemSettings";

	// These are all from the resource bundle for the servlet's resources

	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kSystemSettingsHeader = "SystemSettingsHeader";

	private static final String kDevicePortSubHeader = "DevicePortSubHeader";
	private static final String kCommunicationType = "CommunicationType";
	private static final String kSignalingType = "SignalingType";
	private static final String kSignalingTypeHelp = "SignalingType.help";
	private static final String kSmart = "Smart";
	private static final String kSimple = "Simple";
	private static final String kSimpleShareUps = "SimpleShareUps";
	private static final String kSmartSignaling = "SmartSignaling";
	private static final String kSimpleSignaling = "SimpleSignaling";					
	private static final String kSimpleSignalingShareUPS = "SimpleSignalingShareUPS";					

	private static final String kSignalTypeCfrmMsg1 = "SignalTypeCfrmMsg1";			

	private static final String kSignalTypeCfrmMsg2 = "SignalTypeCfrmMsg2";			

	private static final String kSignalTypeCfrmMsg3 = "SignalTypeCfrmMsg3";			

	private static final String kCommunicationsPort = "CommunicationsPort";
	private static final String kCommunicationsPortHelp = "CommunicationsPort.help";
	private static final String kCurrentPortInvalid = "CurrentPortInvalid";

	private static final String kEmailSettingsSubHeader = "EmailSettingsSubHeader";
	private static final String kServerName = "ServerName";
	private static final String kServerNameHelp = "ServerName.help";
	private static final String kAccountName = "AccountName";
	private static final String kAccountNameHelp = "AccountName.help";

	private static final String kContactInformationSubHeader = "ContactInformationSubHeader";
	private static final String kContactName = "ContactName";
	private static final String kContactNameHelp = "ContactName.help";
	private static final String kSystemLocation = "SystemLocation";
	private static final String kSystemLocationHelp = "SystemLocation.help";

	private static final String kValueNotFound = "ValueNotFound";
	private static final String kApplyButton = "ApplyButton";
	private static final String kInvalidCharacter = "InvalidCharacter";
	private static final String kUSB = "USB";

 private static final String kCharSet = "CharacterSet";

 /**
  * This pseudo signaling value stands for simple signaling with a shared UPS. It is stored as type
  * 4 with ShareUpsMode "Yes", never as 99.
  */
 private static final int kShareUpsMode = 99;

/**
* This is the array of resource keys used by the Servlet.
**/
	protected static final String[] theResourceKeys =
			{	kTitleOfPage,
				kSystemSettingsHeader,
				kDevicePortSubHeader,
				kCommunicationType,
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
				kSimpleShareUps,
				kSmartSignaling,
				kSimpleSignaling,
				kSimpleSignalingShareUPS,
				kSignalTypeCfrmMsg1,
				kSignalTypeCfrmMsg2,		
				kSignalTypeCfrmMsg3,
				kUSB, 
				kCharSet
			};

	/**
	 * Default constructor sets the servlet
	 * security type to 2.
	 */
	public PSSystemSettings()
		{
		super();
		// Security type 2 is passed to M11Servlet, which decides what it enforces for this page.
		setServletSecurityType( 2 );
		}			
 
	/**
	 * HTML statements for the get request processing
	 * @param aRequest HttpServletRequest which is the TCP/IP form
	 *		request container interface
	 * @param aResponse HttpServletResponse which is the TCP/IP form
	 *		response container interface
	 * @param aQueryString Hashtable of string keys and values provided by the form
	 *		with the GET/POST
	 */

	protected void doGet (
			HttpServletRequest aRequest,
			HttpServletResponse aResponse,
			Hashtable aQueryString,
			LocaleData aData )
	throws ServletException, IOException
		{
		boolean parameterHelp = parameterHelp();

		PrintWriter aWriter = new PrintWriter( new OutputStreamWriter(aResponse.getOutputStream(), aData.getProperty(kCharSet)) );

		aWriter.print( "<html lang=\"" );
		aWriter.print( aData.getLocale().toString() );
		aWriter.println( "\">" );

		aWriter.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		aWriter.println("<!--");
		aWriter.println("   function refreshServelets() {");
		aWriter.println("   parent.frames[\"menu\"].location.reload()");
		aWriter.println("   parent.frames[\"banner\"].location.reload()");
		aWriter.println("return true");
		aWriter.println("}");
		aWriter.println("//-->");
		aWriter.println("</SCRIPT>");

		String aCharSet = aData.getProperty(kCharSet);
		WebSpec.Generator( aData.getProperty( kTitleOfPage ), aWriter, aCharSet );

		// Determine if the Japanese locale is running with the same platform on client and host.
		boolean runningJapaneseOnWindows = false;

		int localeJAJP = 0;			//JP Locale?
		int agentWindows = 0;		//User running Windows?
		int hostWindows = 0;		//OS running Windows?

		String aUserAgent = aRequest.getHeader( "User-Agent" );
		// Substring matching on "wind" covers user-agent strings such as "Windows" in any letter
		// case.
		if ( null != aUserAgent && aUserAgent.toLowerCase().indexOf( "wind" ) >= 0 )
		  agentWindows = 1;

		if ( Locale.getDefault().toString().compareToIgnoreCase( "JA_JP" ) == 0 )
		  localeJAJP = 1;

		if ( System.getProperty( "os.name" ).toLowerCase().indexOf( "wind" ) >= 0 )
		  hostWindows = 1;

		// The Japanese check passes when the default locale is ja_JP and the client and host agree
		// on being Windows or not, whether or not both actually run Windows. The flag picks the
		// exclusion test in printValidatingScript instead of the ASCII allow list.
		if ( ( 1 == localeJAJP ) && ( agentWindows == hostWindows ) )
		  runningJapaneseOnWindows = true;

		Integer aSignalingType = getCommunicationType();
		String aNewSignalVal;

		// Both 4 and 99 select the smart-signaling text here, while every other type selects the
		// simple text. aNewSignalVal is not passed on to the page.
		if ( 4 == aSignalingType.intValue() )
		aNewSignalVal = aData.getProperty( kSmartSignaling );
		else if( 99 == aSignalingType.intValue() )
			aNewSignalVal = aData.getProperty( kSmartSignaling );
			else
			aNewSignalVal = aData.getProperty( kSimpleSignaling );

		// The three message parts are joined into a single confirm() prompt. The result is placed
		// inside a double-quoted JavaScript string, so a double quote in the resources would end
		// that string early.
		String aConfMsg = aData.getProperty(kSignalTypeCfrmMsg1);
		aConfMsg = aConfMsg + aData.getProperty(kSignalTypeCfrmMsg2);
		aConfMsg = aConfMsg + aData.getProperty(kSignalTypeCfrmMsg3);

		boolean isSerialConnection = isSerialConnection();

		printValidatingScript( aData, aWriter, aConfMsg, isSerialConnection, runningJapaneseOnWindows );

		// The secure page and form headers are printed after the script and before any control, so
		// every field generated below falls inside the secured form.
		aWriter.println( (String)this.get( SecurePageHeader.kOid, getSessionID() ) );
		aWriter.println( (String)this.get( SecureFormHeader.kOid, aRequest.getServletPath() ) );

		WebSpec.HeaderBar( aData.getProperty( kSystemSettingsHeader ), "/contexthelp?page=ProtectedSystem.htm#SystemSettings" ,aWriter );
		// Serial links get the signaling type select plus the port select. Other links get only
		// the fixed USB entry.
		if( isSerialConnection ) //Determine if serial port is available
			{
			WebSpec.SubHeaderBar( aData.getProperty( kCommunicationType ), aWriter );
			WebSpec.BlankRow( aWriter );
			this.printSignalingTypeControl( aData, aWriter, kSignalingTypeHelp, parameterHelp );
			WebSpec.BlankRow( aWriter );
			WebSpec.SubHeaderBar( aData.getProperty( kDevicePortSubHeader ), aWriter );
			WebSpec.BlankRow( aWriter );
			this.printCommunicationsPortControl( aData, aWriter, kCommunicationsPortHelp, parameterHelp );
			}
		else	
			{
			WebSpec.SubHeaderBar( aData.getProperty( kDevicePortSubHeader ), aWriter );
			WebSpec.BlankRow( aWriter );
			this.printUSBControl( aData, aWriter, kCommunicationsPortHelp, parameterHelp );
			}
		WebSpec.BlankRow( aWriter );
		WebSpec.SubHeaderBar( aData.getProperty( kEmailSettingsSubHeader ), aWriter );
		WebSpec.BlankRow( aWriter );
		this.printServerNameOption( aData, aWriter, kServerNameHelp, parameterHelp );
		this.printAccountNameOption( aData, aWriter, kAccountNameHelp, parameterHelp );
		WebSpec.BlankRow( aWriter );
		WebSpec.SubHeaderBar( aData.getProperty ( kContactInformationSubHeader ), aWriter );
		WebSpec.BlankRow( aWriter );
		this.printContactName( aData, aWriter, kContactNameHelp, parameterHelp );
		this.printSystemLocation( aData, aWriter, kSystemLocationHelp, parameterHelp );
		WebSpec.BlankRow( aWriter );
		WebSpec.BlankRow( aWriter );
		WebSpec.ValidatingButton( aData.getProperty( kApplyButton ), "validateInput(this.form)", aWriter );
		WebSpec.BlankRow( aWriter );
		WebSpec.BlankRow( aWriter );
		aWriter.println( "</table>" );
		aWriter.println( "</td></tr>" );
		aWriter.println( "</form>" );
		aWriter.println( "</body>" );
		aWriter.println( "</html>" );
		// Closing the writer also closes the response output stream, so nothing can be written
		// after this point.
		aWriter.close();
	}

	/**
	 * Process POST string and set values.
	 * @param aRequest HttpServletRequest which is the TCP/IP form
	 *		request container interface
	 * @param aResponse HttpServletResponse which is the TCP/IP form
	 *		response container interface
	 * @param aQueryString Hashtable of string keys and values provided by the form
	 *		with the GET/POST
	 */

	protected void doPost (
			HttpServletRequest aRequest,
			HttpServletResponse aResponse,
			Hashtable aQueryString,
			LocaleData aData)
	throws ServletException, IOException
		{

		// The COM port is written only for serial links. This matches doGet, which renders the
		// port control only in that case, so a non-serial post carries no port field.
		boolean isSerialConnection = isSerialConnection();
		if( isSerialConnection )
			{
			processQueryData( aQueryString, ComPort.kOid);
			}
		// The type is processed after the port, and always, even for non-serial links. A missing
		// field is ignored inside processCommunicationType.
		processCommunicationType( aQueryString );

		processQueryData( aQueryString, SMTPMailHost.kOid);
		processQueryData( aQueryString, OriginatingAddress.kOid );
		processQueryData( aQueryString, ContactPerson.kOid);
		processQueryData( aQueryString, Location.kOid );
		// The redirect carries the authentication field name and the session id in the query
		// string, so that the follow-up GET renders the refreshed page within the same session.
		String lAuthField = (String)this.get( AuthenticationFieldName.kOid );
		String lNext = lAuthField + "=" + this.getSessionID() ;

		// Redirecting after the POST means that reloading the result page issues a GET rather than
		// re-posting the settings.
		aResponse.sendRedirect( "/pssystemsettings?" + lNext );
	}

	/**
	 * Returns the resource file keys
	 */
	protected String[] getResourceKeys()
	{
       return theResourceKeys;
	}

	/**
	 * Returns the resource file used by the Servlet
	 */
	protected String getResourceFilename()
	{
      return theResourceFile;
	}

	/**
	 * Make the onscreen selection box for signaling type. It's either
	 * Smart Signaling(1), Simple Signaling(4) or Simple Signaling with shared UPS(99).
	 * @param aData LocaleData container of all the locale data for the context
	 * @param aWriter PrintWriter that we're outputting to
	 * @param aID String which identifies the centre(internal) label of the pair
	 * @param aHelpState boolean which indicates if variable help is on or off
	 */

	private void printSignalingTypeControl( LocaleData aData
																				, PrintWriter aWriter
																				, String aID
																				, boolean aHelpState )
	{
		// First get contentString and HelpContent info to put into control

		String aSmartContentString = Integer.toString( 1 );

		String aSimpleContentString = Integer.toString( 4 );
		String aSharedContentString = Integer.toString( kShareUpsMode );

		String aUnitString = getCommunicationType().toString();		// the current signaling type as a string

		// The labels and the values are parallel lists: entry i of each describes the same option,
		// so their order must match.
		Vector aContentsLabels = new Vector( 2 );   				// this is the label
		aContentsLabels.add( aData.getProperty( kSmart ) );
		aContentsLabels.add( aData.getProperty( kSimple ) );
		aContentsLabels.add( aData.getProperty( kSimpleShareUps ) );
		Vector aContentsValues = new Vector( 3 );   				// this is the value
		aContentsValues.add( aSmartContentString );
		aContentsValues.add( aSimpleContentString );
		aContentsValues.add( aSharedContentString );

		// indexOf compares strings, so the current type must be rendered exactly as "1", "4" or
		// "99". A type of 0 or 3 yields -1, and the select then has nothing marked as selected.
		int aSelectedOption = aContentsValues.indexOf( aUnitString );

		WebSpec.MakeLabelAndControl	(	aData.getProperty( kSignalingType )
																,	null
																,	aContentsLabels
																,	aContentsValues
																,	aSelectedOption
																,	CommunicationType.kOid.toString()
																,	aData.getProperty( aID )
																,	aHelpState
																,	aWriter
																);
		WebSpec.BlankRow( aWriter );
	}

	/**
	 * Creates the embedded script function
	 * to check the values of the form when
	 * form is submitted. 
	 */


	private void printValidatingScript( LocaleData aData, PrintWriter aWriter
																			, String aConfMsg
																			, boolean isSerialConnection
																			, boolean aJPARunningOnWindows )
 
			{
				aWriter.println("<SCRIPT Language=\"JavaScript\"><!--");

				aWriter.println("function charInRange(aChar) {");

				if( aJPARunningOnWindows )
				{
					// Japanese Windows mode tests by exclusion: every character passes except the
					// ones in this list, which lets double-byte text through.
					aWriter.println("    var testString=\":;<=>?+,'/&[]{}\\\"\\\\\\x00\\x01\\x02\\x03\\x04\\x05\\x06\\x07\\x08\\x09\\x0A\\x0B\\x0C\\x0D\\x0E\\x0F\\x10\\x11\\x12\\x13\\x14\\x15\\x16\\x17\\x18\\x19\\x1A\\x1B\\x1C\\x1D\\x1E\\x1F\\x7E\\x7F\\u2015\\uff0d\"");
					//Exclude
					aWriter.println("    return (testString.indexOf(aChar)==-1)");
				}
				else
				{
					// In the other mode only characters in this ASCII list are accepted, so
					// letters with accents or non-Latin text trigger the invalid character alert.
					aWriter.println("    var testString=\"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^*().-_ \"");
					//Include
					aWriter.println("    return (testString.indexOf(aChar)!=-1)");
				}

				aWriter.println("}");
				aWriter.println("function validateInput(aForm) {");
				// Form fields are named "new." followed by the object id. This must match the
				// names that WebSpec gives the text boxes, otherwise aForm[fieldName] is undefined
				// and the script fails.
				aWriter.println("    var fieldName=\"new." + SMTPMailHost.kOid.toString() + "\"" );
				aWriter.println("    var anID = aForm[fieldName].value" );

				aWriter.println("    fieldName=\"new." + OriginatingAddress.kOid.toString() + "\"" );
				aWriter.println("    anID = anID + aForm[fieldName].value" );

				aWriter.println("    fieldName=\"new." + ContactPerson.kOid.toString() + "\"" );
				aWriter.println("    anID = anID + aForm[fieldName].value" );

				aWriter.println("    fieldName=\"new." + Location.kOid.toString() + "\"" );
				aWriter.println("    anID = anID + aForm[fieldName].value" );

				// The four text values are joined and checked together, so the alert does not say
				// which field holds the bad character. Empty fields pass.
				aWriter.println("    for (i=0;i<anID.length;i++) {");
				aWriter.println("        if (!charInRange(anID.charAt(i))){");
				aWriter.println("            alert('" + aData.getProperty(kInvalidCharacter) + "')");
				aWriter.println("            return false");
				aWriter.println("        }");
				aWriter.println("    }");

				// The signaling select exists only on serial pages, so reading it without this
				// check would fail on USB pages.
				if ( isSerialConnection )
				{

					aWriter.println("    fieldName=\"new."+ CommunicationType.kOid.toString()+"\"");
					aWriter.println("    var newSignalVal = aForm[fieldName].value");
					aWriter.println("    fieldName=\"old."+ CommunicationType.kOid.toString()+"\"");
					aWriter.println("    var oldSignalVal = aForm[fieldName].value");
					// A confirmation is asked for only when the signaling type changes. The "old."
					// field is assumed to carry the value the page was rendered with.
					aWriter.println("    if (oldSignalVal != newSignalVal){");
					aWriter.println("        if (!confirm(\""+aConfMsg+"\")){"); //conf cancel
					aWriter.println("           return false");
					aWriter.println("        }");
					aWriter.println("        else {"); //conf ok
					aWriter.println("           return true");
					aWriter.println("        }");
					aWriter.println("     }");// signal types differ end
				}
			 aWriter.println("   return true");
			 aWriter.println("}");

			 aWriter.println("--></SCRIPT>");
		}

	/**
	 * Make the onscreen selection box for selecting the communication port needed.
	 * This will print out one of the following following possibilities, 
	 * in order listed:
	 * List of possible values and current value
	 * Current value & unknown
	 * Unknown & list of possible values (where current value == -1)
	 * Unknown value & unknown
	 * @param aData LocaleData container of all the locale data for the context
	 * @param aWriter PrintWriter that we're outputting to
	 * @param aID String which identifies the centre(internal) label of the pair
	 * @param aHelpState boolean which indicates if variable help is on or off
	 */


	private void printCommunicationsPortControl( LocaleData aData
																						, PrintWriter aWriter
																						, String aID
																						, boolean aHelpState )
	{
		// try to get list of available communication ports. If it and the current
		// value are null then 'value not found' is shown

		ObjectId lComPortObjId = ComPort.kOid;
		Vector lComPorts = (Vector)this.getAllowedValues( lComPortObjId );

		Object lCurrentValue = get( lComPortObjId ); 	// get current value of com port

		// there are four possibilities now:
		// list of possible values & current value
		// list of possible values & no current value
		// current value & no list
		// no list & no current value

		String lLabel = null;
		// The null checks cover four cases; only this first one shows plain text rather than a
		// select.
		if(	null == lComPorts
			&& null == lCurrentValue
		 )
		{
			// no list & no current value
			lLabel = aData.getProperty( kValueNotFound );
			WebSpec.MakeLabelAndValue( aData.getProperty( kCommunicationsPort )
																,	lLabel
																, null
																,	aData.getProperty( aID )
																,	aHelpState
																,	aWriter
																);
		}
    else if( null == lComPorts ) // only a current value
    {
      // current value & no list
      lLabel = aData.getProperty( kCurrentPortInvalid );
      // The only known value is offered as a single-entry select, labelled as invalid because it
      // cannot be checked against a list.
      Vector lCurrentValues = new Vector();
      lCurrentValues.add( lCurrentValue );
      WebSpec.MakeLabelAndControl(  lLabel
                                  , null
                                  , lCurrentValues
                                  , lCurrentValues
                                  , 0
                                  , lComPortObjId.toString()
                                  , aData.getProperty( aID )
                                  , aHelpState
                                  , aWriter
                                );
    }

    else if( null == lCurrentValue  ) // no current value
    {
      // list of possible values & no current value
      lLabel = aData.getProperty( kCurrentPortInvalid );
      // Index -1 leaves the list without a selected entry, since no current port is known.
      WebSpec.MakeLabelAndControl(  lLabel
                                  , null
                                  , lComPorts
                                  , lComPorts
                                  , -1
                                  , lComPortObjId.toString()
                                  , aData.getProperty( aID )
                                  , aHelpState
                                  , aWriter
                                );
    }
    else
    {
      // current value & list of possible values
      int lSelected  = lComPorts.indexOf( lCurrentValue ); 	// find index of current value in list
      // A current port missing from the allowed list is appended as the last entry and
      // preselected. A copy of the list is made, so the list returned by getAllowedValues is left
      // unchanged. For example, with allowed values [COM1, COM2] and a current value COM5, the
      // select shows COM1, COM2, COM5 with index 2 selected.
      if( -1 == lSelected )		// if not found
      {
		    // add the current invalid value to the list
		    Vector lConcatedList = new Vector( lComPorts );
		    lConcatedList.add( lCurrentValue );
		    // link ths current com port to the end of the list
  			WebSpec.MakeLabelAndControl( aData.getProperty( kCurrentPortInvalid )
                                 ,  null
                                 ,  lConcatedList
                                 ,  lConcatedList
                                 ,  (lConcatedList.size() -1)
                                 ,  lComPortObjId.toString()
                                 ,  aData.getProperty( aID )
                                 ,  aHelpState
                                 ,  aWriter
                               );
      }
			else
      {
		    WebSpec.MakeLabelAndControl( aData.getProperty( kCommunicationsPort )
                                 ,  null
                                 ,  lComPorts
                                 ,  lComPorts
                                 ,  lSelected
                                 ,  lComPortObjId.toString()
                                 ,  aData.getProperty( aID )
                                 ,  aHelpState
                                 ,  aWriter
                               );
      }
	  }

		WebSpec.BlankRow( aWriter );

	}
	
	private void printUSBControl( LocaleData aData, PrintWriter aWriter
																						, String aID
																						, boolean aHelpState )
	{
		// The USB entry uses the localized USB text as its label, its value and its field name. No
		// object id is involved, and doPost writes no port for non-serial links.
		String USBString = aData.getProperty( kUSB );
		Vector aContentsValues = new Vector();
		aContentsValues.add( USBString  );
		WebSpec.MakeLabelAndControl( aData.getProperty( kCommunicationsPort )
																,	null
																,	aContentsValues
																,	aContentsValues
																,	0
																,	USBString
																,	aData.getProperty( aID )
																, aHelpState
																,	aWriter
																);

		WebSpec.BlankRow( aWriter );
	}

	/**
	 * Make the onscreen option for the server name.
	 * @param aData LocaleData container of all the locale data for the context
	 * @param aWriter PrintWriter that we're outputting to
	 * @param aID String which identifies the centre(internal) label of the pair
	 * @param aHelpState boolean which indicates if variable help is on or off
	 */

	private void printServerNameOption( LocaleData aData, PrintWriter aWriter, String aID, boolean aHelpState )
	{
		ObjectId lOid = SMTPMailHost.kOid;

		Object lValue = this.get( lOid );

		// A null value is shown as an empty box. Any other value is shown through toString.
		if ( null == lValue )
			{
			// The mail fields pass 64 and 32, while the contact fields pass 32 and 34; their
			// meaning is defined by WebSpec.MakeLabelAndTextBox.
			WebSpec.MakeLabelAndTextBox	( aData.getProperty( kServerName )
																	, ""
																	, lOid.toString()
																	, 64
																	, 32
																	, aData.getProperty( aID )
																	, aHelpState
																	, aWriter
																	);
			}
		else
			{
			WebSpec.MakeLabelAndTextBox	( aData.getProperty( kServerName )
																	, lValue.toString()
																	, lOid.toString()
																	, 64
																	, 32
																	, aData.getProperty( aID )
																	, aHelpState
																	, aWriter
																	);
			}
			WebSpec.BlankRow( aWriter );
	}

	/**
	 * Make the onscreen option for the Account name.
	 * @param aData LocaleData container of all the locale data for the context
	 * @param aWriter PrintWriter that we're outputting to
	 * @param aID String which identifies the centre(internal) label of the pair
	 * @param aHelpState boolean which indicates if variable help is on or off
	 */

	private void printAccountNameOption( LocaleData aData, PrintWriter aWriter, String aID, boolean aHelpState )
	{
		ObjectId lOid = OriginatingAddress.kOid;

		Object lValue = this.get( lOid );

		if ( null == lValue )
			{
			WebSpec.MakeLabelAndTextBox	( aData.getProperty( kAccountName )
																	, ""
																	, lOid.toString()
																	, 64
																	, 32
																	, aData.getProperty( aID )
																	, aHelpState
																	, aWriter
																	);
			}
		else
			{
			WebSpec.MakeLabelAndTextBox	( aData.getProperty( kAccountName )
																	, lValue.toString()
																	, lOid.toString()
																	, 64
																	, 32
																	, aData.getProperty( aID )
																	, aHelpState
																	, aWriter
																	);
			}
			WebSpec.BlankRow( aWriter );
	}

	/**
	 * Make the onscreen option for the contact name.
	 * @param aData LocaleData container of all the locale data for the context
	 * @param aWriter PrintWriter that we're outputting to
	 * @param aID String which identifies the centre(internal) label of the pair
	 * @param aHelpState boolean which indicates if variable help is on or off
	 */

	private void printContactName( LocaleData aData, PrintWriter aWriter, String aID, boolean aHelpState )
	{
		ObjectId lOid = ContactPerson.kOid;

		Object lValue = this.get( lOid );

		if ( null == lValue )
			{
			WebSpec.MakeLabelAndTextBox	( aData.getProperty( kContactName )
																	, ""
																	, lOid.toString()
																	, 32
																	, 34
																	, aData.getProperty( aID )
																	, aHelpState
																	, aWriter
																	);
			}
		else
			{
			WebSpec.MakeLabelAndTextBox	( aData.getProperty( kContactName )
																	, lValue.toString()
																	, lOid.toString()
																	, 32
																	, 34
																	, aData.getProperty( aID )
																	, aHelpState
																	, aWriter
																	);
			}
			WebSpec.BlankRow( aWriter );
	}

	/**
	 * Make the onscreen option for the system location name.
	 * @param aData LocaleData container of all the locale data for the context
	 * @param aWriter PrintWriter that we're outputting to
	 * @param aID String which identifies the centre(internal) label of the pair
	 * @param aHelpState boolean which indicates if variable help is on or off
	 */


	private void printSystemLocation( LocaleData aData, PrintWriter aWriter, String aID, boolean aHelpState )
	{
		ObjectId lOid = Location.kOid;

		Object lValue = this.get( lOid );

		if ( null == lValue )
			{
			WebSpec.MakeLabelAndTextBox	( aData.getProperty( kSystemLocation )
																	, ""
																	, lOid.toString()
																	, 32
																	, 34
																	, aData.getProperty( aID )
																	, aHelpState
																	, aWriter
																	);
			}
		else
			{
			WebSpec.MakeLabelAndTextBox	( aData.getProperty( kSystemLocation )
																	, lValue.toString()
																	, lOid.toString()
																	, 32
																	, 34
																	, aData.getProperty( aID )
																	, aHelpState
																	, aWriter
																	);
			}
			WebSpec.BlankRow( aWriter );
	}

	/**
	 * Type 3 is the only value that marks the link as non-serial, and the non-serial page shows
	 * the USB control instead. Any other type, including the 0 returned when none is stored,
	 * counts as serial.
	 */
	private boolean isSerialConnection()
	{
		boolean isSerialConnection = true;
		// getCommunicationType never returns null; it falls back to 0, so intValue is safe here.
		if( (getCommunicationType().intValue()) == 3 )
		{
			isSerialConnection = false;
		}
    else
		{
			Object lCurrentPortValue = get( CommunicationStatus.kOid ); 	// get current communication status
			if( null == lCurrentPortValue )					
			{
				if( (getCommunicationType().intValue()) == 3 )
				isSerialConnection = false;
			}
		}
		return isSerialConnection;
	}

	/**
	 * Returns the signaling type as the page presents it: the stored CommunicationType, or 99 for
	 * shared-UPS simple signaling, or 0 when no type is stored.
	 */
	private Integer getCommunicationType()

	{
		Integer aCommType = (Integer)get( CommunicationType.kOid );

		Object aShareUpsModeVal = get( ShareUpsMode.kOid );

		Integer aRetVal;

		if( null != aCommType )
		{
			if ( null != aShareUpsModeVal )
			{
			
				// Type 4 stored together with ShareUpsMode "Yes" is reported as the pseudo type
				// kShareUpsMode (99), so the page can offer shared-UPS simple signaling as a third
				// choice. With any other ShareUpsMode value, or any other type, the stored type is
				// returned unchanged.
				if( aShareUpsModeVal.toString().equals( "Yes" ) && ( aCommType.intValue() == 4 ) )
					aRetVal = new Integer ( kShareUpsMode );
				else
					aRetVal = aCommType;
			}
			else
				aRetVal = aCommType;
		}
		else
		{
			// With no stored communication type, 0 is returned. 0 matches none of the select
			// values 1, 4 or 99, so the signaling select gets index -1 and isSerialConnection
			// treats the device as serial.
			aRetVal =  new Integer( 0 );
		}

		return aRetVal;

	}

	/**
	 * Reads the posted signaling type and maps it back onto the CommunicationType and ShareUpsMode
	 * objects.
	 */
	private void processCommunicationType( Hashtable aQueryString )
	{

		ObjectId aCommTypeOid = CommunicationType.kOid;
		ObjectId aShareUpsModeOid = ShareUpsMode.kOid;

		String aValue = WebSpec.getNewValue( aQueryString, aCommTypeOid.toString() );

		String aShareUpsVal = new Integer( kShareUpsMode ).toString();

		// When the form holds no new value for the type, nothing is written, including
		// ShareUpsMode.
		if ( null != aValue)
		{
			// This reverses getCommunicationType. The pseudo value 99 is stored as type 4 with
			// ShareUpsMode "Yes". For example, a post of 99 sets ShareUpsMode to "Yes" and
			// CommunicationType to "4".
			if ( aValue.equals( aShareUpsVal ) )
			{
				set( aShareUpsModeOid, "Yes" );
				aValue = Integer.toString(4);
			}
			else if ( aValue.equals( new Integer(4).toString() ) )
				set ( aShareUpsModeOid, "No" );

			set( aCommTypeOid, aValue );
		}
	}

}
