/*
 * Serves the e-mail notification settings form and applies its submissions. doGet reads each SMTP,
 * sender, recipient and contact value from the static data source and adds a visible input plus a
 * hidden "old_" copy for each to a FormPage, then forwards to the shared form JSP. doPost on the
 * settings path checks the form token, writes each submitted value back through the same data
 * source, unregisters checked recipients by list position and registers a new one. It then waits
 * briefly and redirects to the GET page. A second POST path only asks the event-generator data
 * model to send a test e-mail. SetDataSource must run before any request, since every read and
 * write goes through the static field it sets.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.LabelValuePair;
import com.meldevo.m11.components.http.servlet.helper.SelectOption;
import com.meldevo.m11.components.http.servlet.helper.SelectValue;
import com.meldevo.m11.components.http.servlet.helper.Value;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.services.SMTPMailer.OriginatingAddress;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterUser;
import com.meldevo.m11.ds.services.SMTPMailer.RegisteredUserList;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPMailHost;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPPort;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPProtocol;
import com.meldevo.m11.ds.services.SMTPMailer.SmtpAuthenticationEnabled;
import com.meldevo.m11.ds.services.SMTPMailer.SmtpCheckServerIdentityEnabled;
import com.meldevo.m11.ds.services.SMTPMailer.SmtpServerPassword;
import com.meldevo.m11.ds.services.SMTPMailer.SmtpServerUsername;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterUser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet whose GET renders the settings page and whose POST handles both the settings submission
 * and the test e-mail request, told apart by the servlet path suffix.
 */
public class Notifications extends PCBEServlet
{

  private static final long serialVersionUID = 8859313187701159822L;
  private static Logger logger = LogManager.getLogger(Notifications.class);

  /**
   * Form name passed to FormPage; the page's action is "/emailsettings", which the first branch of
   * doPost matches.
   */
  private static final String FORM_NAME = "notificationform";

  /**
   * Shared by every instance and null until SetDataSource is called; a request before then throws
   * NullPointerException inside the try blocks, which is logged and rethrown as ServletException.
   */
  private static IDataSource theDataSource = null;

  /**
   * Passed as the first of the two length arguments to the e-mail input builders, with
   * kStringLength64 as the second.
   */
  private static final int kStringMaxEMailLength = 254;
  /**
   * Passed as the first length argument of the SMTP host input, with kStringLength64 as the
   * second.
   */
  private static final int kStringMaxSmtpServerLength = 255;
  private static final int kStringLength32 = 32;
  private static final int kStringLength64 = 64;

  /**
   * Both port bounds are passed to createLabelRangeIntegerInputValuePair together with the SMTP
   * port validator key and tooltip.
   */
  private static final int kDefaultPortMinLength = 2;
  private static final int kDefaultPortMaxLength = 5;


  // Form Value Identifiers (for HTML form fields)
  private static final String kValueIdSmtpServerHostname = "value_SmtpServerHostname";
  /**
   * doPost passes these bare ids to WebServerUtils; the rendered inputs carry them with a "new_"
   * or "old_" prefix, so renaming one means changing both sides.
   */
  private static final String kValueIdSmtpPort = "value_SmtpPort";
  private static final String kValueIdSmtpProtocol = "value_SmtpProtocol";
  private static final String kValueIdSmtpCheckServerIdentityCheckBox = "value_SmtpCheckServerIdentityCheckBox";
  private static final String kValueIdFromEmailAddress = "value_FromEmailAddress";
  private static final String kValueIdSmtpAuthenticationCheckBox = "value_SmtpAuthenticationCheckBox";
  private static final String kValueIdSmtpServerUsername = "value_SmtpServerUsername";
  private static final String kValueIdSmtpServerPwd = "value_SmtpServerPassword";
  private static final String kValueIdSmtpServerConfirmPwd = "value_SmtpServerConfirmPassword";
  private static final String kValueIdContactName = "value_ContactName";
  private static final String kValueIdSystemLocation = "value_SystemLocation";
  private static final String kValueIdAddEmailRecipient = "value_AddEmailRecipient";
  private static final String kValueIdEmailGroup = "value_EmailGroup";
  /**
   * Every recipient checkbox shares this name, so a submission delivers the checked boxes' values,
   * which are list positions, as one String array under this key in urlParams.
   */
  private static final String kValueNameEmailCheckBoxGroup = "value_EmailCheckBoxGroup";
  private static final String kValueIdAddEmailInstruction = "value_AddEmailInstruction";


  // SMTP validator for Port field.
  private static final String kSmtpPortValidator = "smtp_port";

  // Attribute Identifiers
  private static final String ATTR_INVALID_IP_ADDRESS = "resInvalidIpAddress";
  /**
   * Page attribute names under which localized messages and URLs are placed for the client scripts
   * to read.
   */
  private static final String ATTR_INVALID_SMTP_SERVER = "resInvalidSmtpServerHostName";
  private static final String ATTR_INVALID_SMTP_PORT = "resInvalidSmtpPort";
  private static final String ATTR_PWDS_DO_NOT_MATCH = "resPasswordsDoNotMatch";
  private static final String ATTR_MAX_10_EMAIL_ADDRESSES = "resMax10EmailAddresses";
  private static final String ATTR_CONFIRM_TEST_EMAIL_TITLE = "resConfirmTestEmailTitle";
  private static final String ATTR_CONFIRM_TEST_EMAIL_MESSAGE = "resConfirmTestEmailMessage";
  private static final String ATTR_TEST_EMAIL_TITLE = "resTestEmailTitle";
  private static final String ATTR_TEST_EMAIL_SUCCESS = "resTestEmailSuccess";
  private static final String ATTR_TEST_EMAIL_FAIL = "resTestEmailFail";
  private static final String ATTR_AJAX_TEST_EMAIL_URL = "ajaxTestEmailURL";
  private static final String ATTR_VALIDATE_FORM_ON_SUBMIT = "validateFormOnSubmit";
  private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

  /**
   * Appended to the localized sub-headers of the two required sections, the SMTP settings and the
   * recipient list.
   */
  private static final String REQUIRED_TEXT = " *";

  // Shown in place of a stored SMTP password; the stored value is never sent to the browser
  private static final String kPasswordMask = "********";

  public Notifications()
  {
    super();
    // Points the page's context help at the e-mail settings topic.
    setHelpPageURL("/contexthelp?index.html#context/PCSS/PowerChute_EmailSettings");
  }

  /**
   * Builds the whole form in one pass; each helper appends its label/value pairs to the page, so
   * the call order below is the on-screen order of the fields.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp,
      Hashtable urlParams, LocaleData localeData)
    throws ServletException, IOException
  {

    IUPSCapabilities dataModel = DataModelRegistry.getDataModel(IUPSCapabilities.class);
    // With assertions disabled a missing data model is not caught here and fails with
    // NullPointerException on the next line.
    assert (dataModel != null);

    // Set on the request rather than the page, so the JSP reads it directly.
    req.setAttribute(Notifications.ATTR_IS_SIMPLE_SIGNALING, dataModel.isSimpleSignalling());

    // The "/emailsettings" action is what routes the Apply submission into the first branch of
    // doPost.
    FormPage page = new FormPage(localeData, "PowerChute.EmailSettings",
        FORM_NAME, null, "/emailsettings", "PowerChute.EmailSettings");

    // Trigger to validate this particular form when a Submit occurs
    page.addAttribute(ATTR_VALIDATE_FORM_ON_SUBMIT, "true");

    page.setBanner(getBanner(req, localeData));
    page.setMenus(getMenus(localeData));

    // Add translations for validatable message resource values:

    page.addAttribute(ATTR_CONFIRM_TEST_EMAIL_TITLE, localeData.getProperty("ConfirmTestEmailTitle"));
    page.addAttribute(ATTR_CONFIRM_TEST_EMAIL_MESSAGE, localeData.getProperty("ConfirmTestEmailMessage"));
    page.addAttribute(ATTR_TEST_EMAIL_TITLE, localeData.getProperty("TestEmailTitle"));
    page.addAttribute(ATTR_TEST_EMAIL_SUCCESS, localeData.getProperty("TestEmailSuccess"));
    page.addAttribute(ATTR_TEST_EMAIL_FAIL, localeData.getProperty("TestEmailFail"));

    // Add URL for the ajax test email request:

    page.addAttribute(ATTR_AJAX_TEST_EMAIL_URL, "/ajaxtestemail");

    // Get Smtp Server Hostname
    getSmtpServerHostname(localeData, page);
    // Get From Email Address
    getFromEmailAddress(localeData, page);
    // Get Smtp Port
    getSmtpPort(localeData, page);
    // Get Smtp Protocol
    getSmtpProtocol(localeData, page);
    // Get Check Server Identity setting
    getCheckServerIdentity(localeData, page);
    // Get Add E-Mail Recipient string
    AddEmailRecipient(localeData, page);
    // Get list of Registered E-Mail Users
    getListRegisteredEmailUsers(localeData, page);
    // Get Basic Authentication on E-Mail
    getBasicEmailAuthentication(localeData, page);
    // Get Username for Smtp Authentication
    getSmtpServerUsername(localeData, page);
    // Get Password for Smtp Authentication
    getSmtpServerPassword(localeData, page);
    // Get Confirm Password for Smtp Authentication
    getSmtpServerConfirmPassword(localeData, page); 
    // Get Contact Name
    getContactName(localeData, page);
    // Get System Location
    getSystemLocation(localeData, page);

    Button b1 = new Button(localeData, "test", "ButtonTest");
    // Only the Apply button submits; the Test button is left to the page script.
    b1.setType(Button.ButtonType.BUTTON.getType()); // so doesn't submit...
    page.getButtons().add(b1);

    // Default button type, so Apply submits the form to doPost.
    Button b2 = new Button(localeData, "apply", "ButtonApply");
    page.getButtons().add(b2);

    // The form JSP reads the page model and locale data under these two names.
    req.setAttribute("page", page);
    req.setAttribute("localeData", localeData);

    // Add Notifications js
    page.addScriptSource("/js/notifications.js");

    // Must run before the forward so the JSP can embed the token that verifyFormToken checks in
    // doPost.
    setFormToken(req);

    // Forward to JSP template:
    req.getRequestDispatcher("/jsp/formpage.jsp").forward(req, resp);
  }

  /**
   * Routes on the servlet path suffix; a path that matches neither suffix gets 501 Not
   * Implemented.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp,
      Hashtable urlParams, LocaleData localeData) throws ServletException,
      IOException
  {
    // Settings submission: verify the token, then write each field in a fixed order, update
    // recipients, wait, and redirect.
    if (req.getServletPath().endsWith("/emailsettings")) {

      // Verify the form token; show a 401 error if it cannot be verified.
      if (!verifyFormToken(req))
      {
        // Send a 401 error - could not verify the token (request might not have come from this page)
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }

      // Reused for each field; null from WebServerUtils.getNewValue means the field is skipped and
      // its stored value stays as it is.
      String newValue;

      // Get the SMTP mail server from the urlParams Hashtable.
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdSmtpServerHostname);
		if (newValue != null)
		{
			try
			{
				// Each failed write is logged and rethrown as ServletException, which stops the
				// remaining updates; writes already made before it stay in effect.
				theDataSource.set(SMTPMailHost.kOid,newValue);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while updating SMTP Mail Server Host with new value \'" + 
							newValue + "\'. \n" + e.getMessage());
				throw new ServletException(e);
			}
		}
		
    // Get the SMTP mail port from the urlParams Hashtable.
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdSmtpPort);
		if (newValue != null)
		{
			try
			{
				// Non-numeric text throws NumberFormatException, which the same catch turns into
				// ServletException; "25" is stored as the integer 25.
				Integer port = Integer.parseInt(newValue);
				theDataSource.set(SMTPPort.kOid,port);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while updating SMTP Port with new value \'" + 
							newValue + "\'. \n" + e.getMessage());
				throw new ServletException(e);
			}
		}
		
		// Get the SMTP mail protocol from the urlParams Hashtable.
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdSmtpProtocol);
		if (newValue != null)
		{
			logger.debug("Protocol selected: " + newValue);
			
			// 0 = none, 1 = SSL, 2 = TLS
			int protocol=0;
			if (newValue.equalsIgnoreCase("SmtpProtocol.value.none"))
			{
				protocol = 0;
			}
			else if (newValue.equalsIgnoreCase("SmtpProtocol.value.SSL"))
			{
				protocol = 1;
			}
			else if (newValue.equalsIgnoreCase("SmtpProtocol.value.TLS"))
			{
				protocol = 2;
			}
		
			try
			{
				theDataSource.set(SMTPProtocol.kOid,protocol);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while updating SMTP Protocol with new value \'" + 
							newValue + "\'. \n" + e.getMessage());
				throw new ServletException(e);
			}
		}
		
		// Get the CheckServerIdentity check box values, look for changes to each value
		String oldCheckBoxValue;
		String newCheckBoxValue;
		oldCheckBoxValue = WebServerUtils.processOldCheckBoxSetting(urlParams,kValueIdSmtpCheckServerIdentityCheckBox + Integer.toString(0));
		newCheckBoxValue = WebServerUtils.processCheckBoxSetting(urlParams,kValueIdSmtpCheckServerIdentityCheckBox + Integer.toString(0));
		
		// Written only when both the old and the new setting are present and differ; the string is
		// stored as is and read back on GET with Boolean.parseBoolean, so only "true", in any
		// case, shows as checked.
		if ((oldCheckBoxValue != null) && (newCheckBoxValue != null))
		{
			if (oldCheckBoxValue.equals(newCheckBoxValue) == false)
				{
					try
					{
						theDataSource.set(SmtpCheckServerIdentityEnabled.kOid, newCheckBoxValue );
					}
					catch (Exception e)
					{
						logger.error("Error occurred while updating SMTP Check Server Identity with new value \'" + 
									newCheckBoxValue + "\'. \n" + e.getMessage());
						throw new ServletException(e);
					}
				}
		}

		// Get the From Email Address from the urlParams Hashtable.
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdFromEmailAddress);
		if (newValue != null)
		{
			try
			{
				// Stored as the sender address, with no format check here; any validation happens
				// on the client side.
				theDataSource.set(OriginatingAddress.kOid,newValue);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while updating From Email Address with new value \'" + 
							newValue + "\'. \n" + e.getMessage());
				throw new ServletException(e);
			}	
		}
		
		// Get the Smtp Authentication Check Box values, look for changes to each value
      oldCheckBoxValue = WebServerUtils.processOldCheckBoxSetting(urlParams,kValueIdSmtpAuthenticationCheckBox + Integer.toString(0));
      newCheckBoxValue = WebServerUtils.processCheckBoxSetting(urlParams,kValueIdSmtpAuthenticationCheckBox + Integer.toString(0));
		
		if ((oldCheckBoxValue != null) && (newCheckBoxValue != null))
		{
			if (oldCheckBoxValue.equals(newCheckBoxValue) == false)
				{
					try
					{
						theDataSource.set(SmtpAuthenticationEnabled.kOid, newCheckBoxValue );
					}
					catch (Exception e)
					{
						logger.error("Error occurred while updating  SMTP Authentication with new value \'" + 
									newCheckBoxValue + "\'. \n" + e.getMessage());
						throw new ServletException(e);
					}
				}
		}

		// Get the username for SMTP Authentication from the urlParams Hashtable.
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdSmtpServerUsername);
		if (newValue != null)
		{
			try
			{
				// Username is stored whenever getNewValue returns it, independent of whether
				// authentication is enabled.
				theDataSource.set(SmtpServerUsername.kOid,newValue);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while updating SMTP Server Username with new value \'" + 
							newValue + "\'. \n" + e.getMessage());
				throw new ServletException(e);
			}
		}
		
		// Get password for SMTP Authentication from the urlParams Hashtable.
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdSmtpServerPwd);
		if (newValue != null)
		{
			try
			{
				// The log message below leaves out the submitted value, unlike the other fields.
				theDataSource.set(SmtpServerPassword.kOid,newValue);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while updating SMTP Server Password. \n" + e.getMessage());
				throw new ServletException(e);
			}
		}
		
		// Get the Contact Name from the urlParams Hashtable.
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdContactName);
		if (newValue != null)
		{
			try
			{
				theDataSource.set(ContactPerson.kOid,newValue);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while updating Contact Name with new value \'" + 
							newValue + "\'. \n" + e.getMessage());
				throw new ServletException(e);
			}
		}
		
		// Get the System Location from the urlParams Hashtable.
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdSystemLocation);
		if (newValue != null)
		{
			try
			{
				theDataSource.set(Location.kOid,newValue);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while updating Sytem Location with new value \'" + 
							newValue + "\'. \n" + e.getMessage());
				throw new ServletException(e);
			}
		}
		
		// Reads the recipient list again so that the submitted checkbox values, which are
		// positions, can be mapped back to addresses.
		Vector registeredUserList = new Vector();
		try
		{
			GetResult userList = theDataSource.get(RegisteredUserList.kOid);
			if (userList != null)
			{
				Enumeration enumUser = (Enumeration) userList.getValue();

				if (enumUser != null)
				{
					while (enumUser.hasMoreElements())
						registeredUserList.add((String)enumUser.nextElement());
				}
			}
			
			// With an empty list nothing is removed, and any submitted checkbox values are
			// ignored.
			if (registeredUserList.size() > 0)
			{
				String []groups;
				// urlParams holds String arrays for multi-valued names, which is why the group
				// entry is cast to an array.
				groups = (String [])urlParams.get(kValueNameEmailCheckBoxGroup);
				String name="";
				
				// Each value is the position the checkbox had when the page was built; if boxes 0
				// and 2 are checked, the addresses at positions 0 and 2 of the list read here are
				// unregistered, so this relies on the data source returning the same order.
				if ((groups != null) && (groups.length > 0))
				{
					// indicates that one or more items is selected to be removed
					for (int i=0;i<groups.length;i++)
					{
						// A non-numeric value or a position beyond the list throws here and lands
						// in the outer catch.
						int groupIndex = Integer.valueOf(groups[i]).intValue();
						name = (String)registeredUserList.get(groupIndex);
						
						logger.debug("Email Selected for removal = " + name);

						// A ServletException thrown from this inner catch is itself caught by the
						// outer catch below and wrapped once more.
						try
						{
							theDataSource.set(UnregisterUser.kOid, name);
						}
						catch (Exception e)
						{
							logger.error("Error occurred while trying to remove E-Mail Recipient: " + 
										name + "\'. \n" + e.getMessage());
							throw new ServletException(e);
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error occurred while trying to retrieve list of E-Mail Users. " + e.getMessage());
			throw new ServletException(e);
		}
		
		// The new email recipient address
      newValue = WebServerUtils.getNewValue(urlParams, kValueIdAddEmailRecipient);
		if (newValue != null)
		{
			try
			{
				theDataSource.set(RegisterUser.kOid,newValue);
			}
			catch (Exception e)
			{
				logger.error("Error occurred while trying to add new E-Mail Recipient: " + 
							newValue + "\'. \n" + e.getMessage());
				throw new ServletException(e);
			}
		}
		
		// Set a delay so that Agent can catch up with added or removed emails.
		try
		{
			Thread.sleep(2500);
		}
		catch (InterruptedException ie)
		{
		}

		// Web Server to re-query data (this gets the user back to the starting point)
		resp.sendRedirect(resp.encodeRedirectURL("/emailsettings"));
	}
	else if (req.getServletPath().endsWith("/emailsettingstest")) {
    if (!verifyFormToken(req, false))
    {
		  // Send a 401 error - could not verify the token
		  // (request might not have come from this page or this session)
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

		// On success no body or status is written, so the client receives an empty default
		// response.
		processTestEmail(req, resp, urlParams, localeData);
	}
	else {
		// Neither suffix matched.
		resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
  }
	
	/**
	 * Asks the event-generator data model to send the test message; only a missing model produces
	 * an error status (500).
	 */
	private void processTestEmail(HttpServletRequest req, HttpServletResponse resp,
      Hashtable urlParams, LocaleData localeData) throws IOException {

		// Get Event Generator from Data Model Registry
		IEventGenerator dataModel = DataModelRegistry.getDataModel(IEventGenerator.class);
		if (dataModel != null) {
			// Send Test Email
			dataModel.sendTestEmail();
		}
		else {
			logger.error("Cannot retrieve EventGenerator Data Model from DataModelRegistry");
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
   /**
    * Reads the stored SMTP host, defaulting to empty when the read returns null, and adds the
    * input that opens the required, expandable e-mail settings section.
    */
   private void getSmtpServerHostname(LocaleData localeData, FormPage page)
      throws ServletException {
		
		try
		{
			String ip = "";
		GetResult hostnameIP = theDataSource.get(SMTPMailHost.kOid);
		if (hostnameIP != null)
   			ip = (String)hostnameIP.getValue();
   			
      LabelValuePair lvp =  createLabelSmtpServerInputValuePair(localeData,
              "new_value_SmtpServerHostname",
              kStringMaxSmtpServerLength, kStringLength64,
              "SmtpServerHostname",
              null,
              ip, false);

        // For any attributes that must be localized for client-side logic, add them to the page:
      page.addAttribute(ATTR_INVALID_IP_ADDRESS, localeData.getProperty("InvalidIpAddress"));
      page.addAttribute(ATTR_INVALID_SMTP_SERVER, localeData.getProperty("InvalidSmtpServerHostname"));
      lvp.setSubHeader(localeData.getProperty("EMailSettings")+REQUIRED_TEXT);
      lvp.setTooltip(localeData, "EmailSettingsRequiredTooltip");
      lvp.setExpandable(true);
      page.getLabelValuePairs().add(lvp);

            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
      createHiddenInputValue(page,
              "old_value_SmtpServerHostname", lvp.getValues().get(0));
		}
        catch (Exception e)
      {
         logger.error(
             "Error occurred while retrieving SMTP Mail Server Host entry from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
	}
   }
	
	
	
   /**
    * Reads the sender address, defaulting to empty, and adds an e-mail input with the same length
    * limits as the recipient input.
    */
   private void getFromEmailAddress(LocaleData localeData, FormPage page)
      throws ServletException {
	
		try
		{
			String email = "";
			GetResult mailaddr = theDataSource.get(OriginatingAddress.kOid);
			if (mailaddr != null)
				email = (String)mailaddr.getValue();
			
			LabelValuePair lvp =  createLabelEmailInputValuePair(localeData,
              "new_value_FromEmailAddress",
              kStringMaxEMailLength, kStringLength64,
              "FromEmailAddress",
              null,
              email, false, false);
			
      page.getLabelValuePairs().add(lvp);
            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
      createHiddenInputValue(page,
              "old_value_FromEmailAddress", lvp.getValues().get(0));
		}
        catch (Exception e)
      {
         logger.error(
             "Error occurred while retrieving SMTP Mail Server Host entry from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
      }
   }
	
   /**
    * Reads the port, defaulting to 0 when the read returns null; a null value inside the result
    * fails on unboxing and is rethrown as ServletException.
    */
   private void getSmtpPort(LocaleData localeData, FormPage page)
      throws ServletException {
	
		try
		{
			int port = 0; // default
			GetResult numericPort = theDataSource.get(SMTPPort.kOid);
			if (numericPort != null)
				port = (Integer)numericPort.getValue();
				
			LabelValuePair lvp =  createLabelRangeIntegerInputValuePair(localeData,
              "new_value_SmtpPort",
              "SmtpPort",
              null,
              port,
              false,
				  kDefaultPortMinLength,
              kDefaultPortMaxLength,
              "SmtpPortRangeTooltip",
              kSmtpPortValidator);
			// Localized message the port validator shows for an out-of-range entry.
			page.addAttribute(ATTR_INVALID_SMTP_PORT, localeData.getProperty("InvalidSmtpPort"));
			
			page.getLabelValuePairs().add(lvp);
            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
      createHiddenInputValue(page,
              "old_value_SmtpPort", lvp.getValues().get(0));
		}
        catch (Exception e)
      {
         logger.error(
             "Error occurred while retrieving SMTP Mail Port entry from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
      }
		
   }
	
   /**
    * Builds a three-option select in the fixed order none, SSL, TLS and selects the stored number
    * as its index, so 1 selects SSL; doPost converts back using the same order.
    */
   private void getSmtpProtocol(LocaleData localeData, FormPage page)
      throws ServletException {
	
		try
		{
			int protocolNumber = 0; // default
			GetResult protocolName = theDataSource.get(SMTPProtocol.kOid);
			if (protocolName != null)
				protocolNumber = (Integer)protocolName.getValue();

			SelectValue protocols = new SelectValue("new_value_SmtpProtocol");
			protocols.getOptionList().add(new SelectOption(localeData, 
				"SmtpProtocol.value.none",
				"SmtpProtocol.value.none"));
			protocols.getOptionList().add(new SelectOption(localeData, 
				"SmtpProtocol.value.SSL",
				"SmtpProtocol.value.SSL"));
			protocols.getOptionList().add(new SelectOption(localeData, 
				"SmtpProtocol.value.TLS",
				"SmtpProtocol.value.TLS"));
			// A stored number outside 0 to 2 is passed as is; how FormPage handles it is decided
			// by SelectValue.
			protocols.setSelectedIndex(protocolNumber);

			// The pair is keyed by the bare id, while the select itself is named
			// "new_value_SmtpProtocol" and the hidden copy "old_value_SmtpProtocol".
			LabelValuePair lvp = new LabelValuePair(localeData,
           kValueIdSmtpProtocol, "SmtpProtocol");
         lvp.getValues().add(protocols);
			page.getLabelValuePairs().add(lvp);

         // Also add a hidden input value with the same value so can know --if--
         // original value changed:
         createHiddenInputValue(page,
              "old_" + kValueIdSmtpProtocol, lvp.getValues().get(0));
		}
		catch (Exception e)
      {
         logger.error(
             "Error occurred while retrieving SMTP Mail Protocol entry from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
      }
   }

	// Adds the CheckServerIdentity check box configuration to the page
	private void getCheckServerIdentity (LocaleData localeData, FormPage page)
		throws ServletException {
		
		boolean checked = false; // Default false
		try {
			GetResult checkServerIdentity = theDataSource.get(SmtpCheckServerIdentityEnabled.kOid);
			if (checkServerIdentity != null)
		   	checked = Boolean.parseBoolean((String)checkServerIdentity.getValue());

			// create checkbox
			LabelValuePair lvp = createLabelCheckBoxValuePair(localeData,
		   	"new_" + kValueIdSmtpCheckServerIdentityCheckBox + Integer.toString(0),
		   	"new_" + kValueIdSmtpCheckServerIdentityCheckBox + Integer.toString(0),
				"SmtpCheckServerIdentityEnabled",
		   	true,
		   	null,
		   	null,
		   	Integer.toString(0),
		   	false,
					"jquerycheckbox", // jQuery Checkbox
		   	checked);

			page.getLabelValuePairs().add( lvp );

			// Also add a hidden input value with the same value so can know --if--
			// original value changed:
			createHiddenInputValue(page,
		   	"old_" + kValueIdSmtpCheckServerIdentityCheckBox + Integer.toString(0),
		   	lvp.getValues().get(0));
			}

		catch (Exception e)
			{
			logger.error(
				 "Error occurred while retrieving Server Identity Check Enabled value from " +
				 "permanent storage. \n" + e.getMessage());
			throw new ServletException(e);
			}
		}
	
	/**
	 * Renders the authentication checkbox, which also opens the authentication sub-section, the
	 * same way as the server identity box.
	 */
	private void getBasicEmailAuthentication(LocaleData localeData, FormPage page)
      throws ServletException {
	
		boolean checked = false; // Default false
		try
		{
			GetResult userNeeded = theDataSource.get(SmtpAuthenticationEnabled.kOid);
			if (userNeeded != null)
				checked = Boolean.parseBoolean((String)userNeeded.getValue());

			// create checkbox
			LabelValuePair lvp = createLabelCheckBoxValuePair(localeData,
              "new_" + kValueIdSmtpAuthenticationCheckBox + Integer.toString(0),
              "new_" + kValueIdSmtpAuthenticationCheckBox + Integer.toString(0),
				  "SmtpAuthenticationEnabled",
              true,
              null,
              null,
              Integer.toString(0),
              false,
				  "jquerycheckbox", // jQuery Checkbox
              checked);

        // CSS class that the page script attaches to this checkbox.
        lvp.getValues().get(0).addcssClass("EmailAuthenticationChecker");

			lvp.setSubHeader(localeData,
              "SmtpAuthenticationHeader",
          		true, true);
          
			page.getLabelValuePairs().add( lvp );

            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
			createHiddenInputValue(page,
              "old_" + kValueIdSmtpAuthenticationCheckBox + Integer.toString(0),
              lvp.getValues().get(0));
		}
      catch (Exception e)
      {
         logger.error(
             "Error occurred while retrieving SMTP Mail Server Host entry from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
      }
   }
	
   /**
    * Reads the SMTP username, defaulting to empty, into a plain text input.
    */
   private void getSmtpServerUsername(LocaleData localeData, FormPage page)
      throws ServletException {
	
		try
		{
			String username = "";
			GetResult smtpUsername = theDataSource.get(SmtpServerUsername.kOid);
			if (smtpUsername != null)
   			username = (String)smtpUsername.getValue();
   			
		LabelValuePair lvp =  createLabelInputValuePair(localeData,
          "new_value_SmtpServerUsername",
          		kStringLength64, kStringLength32,
          "SmtpServerUsername",
          null,
         username, false);
			
            page.getLabelValuePairs().add(lvp);
            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
            createHiddenInputValue(page,
              "old_value_SmtpServerUsername", lvp.getValues().get(0));
		}
      catch (Exception e)
      {
         logger.error(
             "Error occurred while retrieving SMTP Mail Server Host entry from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
      }
   }
	
   /**
    * Shows the mask instead of the stored password, so the real value never reaches the page; a
    * stored "secret" is rendered as "********", and none as empty.
    */
   private void getSmtpServerPassword(LocaleData localeData, FormPage page)
      throws ServletException {
	
		try
		{
			String password = "";
			GetResult smtpPassword = theDataSource.get(SmtpServerPassword.kOid);
			// The hidden old copy also holds the mask, not the stored password.
			if (smtpPassword != null)
   			password = maskPassword((String)smtpPassword.getValue());
   			
			LabelValuePair lvp =  createLabelPasswordInputValuePair(localeData,
         	"new_value_SmtpServerPassword",
         	kStringLength64, kStringLength32,
         	"SmtpServerPassword",
         	null,
         	password, false);

			page.getLabelValuePairs().add(lvp);
        
            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
			createHiddenInputValue(page,
         	"old_value_SmtpServerPassword", lvp.getValues().get(0));
		}
        catch (Exception e)
        {
         logger.error(
             "Error occurred while retrieving SMTP Mail Server Host entry from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
        }
   }
	
	/**
	 * Reads the same stored password as the password field, so both fields start with identical
	 * masked text and match on an untouched submission.
	 */
	private void getSmtpServerConfirmPassword(LocaleData localeData, FormPage page)
      throws ServletException {
	
		try
		{
			String password = "";
        	GetResult confirmPassword = theDataSource.get(SmtpServerPassword.kOid); 
        	if (confirmPassword != null)
   			password = maskPassword((String)confirmPassword.getValue());
   			
			LabelValuePair lvp =  createLabelPasswordInputValuePair(localeData,
         	"new_value_SmtpServerConfirmPassword",
         	kStringLength64, kStringLength32,
         	"SmtpServerConfirmPassword",
         	null,
         	password, false);

			// Marks this input for the client-side check that it equals the password field, using
			// the message added next.
			lvp.getValues().get(0).addcssClass("PasswordsMatchChecker");
	
  			page.addAttribute(ATTR_PWDS_DO_NOT_MATCH, localeData.getProperty("PasswordsDoNotMatch") );
            
			page.getLabelValuePairs().add(lvp);
        
            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
			createHiddenInputValue(page,
         	"old_value_SmtpServerConfirmPassword", lvp.getValues().get(0));
		}
        catch (Exception e)
      {
         logger.error(
             "Error occurred while retrieving SMTP Mail Server Host entry from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
      }
   }
	
	/**
	 * Reads the contact name, defaulting to empty; its sub-header opens the contact information
	 * section.
	 */
	private void getContactName(LocaleData localeData, FormPage page)
		  throws ServletException {
	
		try
		{
			String contactName = "";
			GetResult name = theDataSource.get(ContactPerson.kOid);
			if (name != null)
   			contactName = (String)name.getValue();
		
		
			LabelValuePair lvp =  createLabelInputValuePair(localeData,
          		"new_value_ContactName",
          		kStringLength32, kStringLength32,
          		"ContactName",
          		null,
              	contactName, false);

        	lvp.setSubHeader(localeData, "ContactInformationSubHeader",
          	 		true, true);
          
			page.getLabelValuePairs().add(lvp);
            
            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
			createHiddenInputValue(page,
              "old_value_ContactName", lvp.getValues().get(0));
		}
        catch (Exception e)
      	{
         logger.error(
             "Error occurred while retrieving Contact Name from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
      	}
   }
	
	/**
	 * Reads the system location, defaulting to empty, as the last field on the page.
	 */
	private void getSystemLocation(LocaleData localeData, FormPage page)
      throws ServletException {

		try
		{
			String location = "";
			GetResult sysLoc = theDataSource.get(Location.kOid);
			if (sysLoc != null)
   			location = (String)sysLoc.getValue();

			LabelValuePair lvp =  createLabelInputValuePair(localeData,
					"new_value_SystemLocation",
					kStringLength32,
				kStringLength32,
					"SystemLocation",
					null,	
					location, false);
			
			page.getLabelValuePairs().add(lvp);
           
			createHiddenInputValue(page,
         	"old_value_SystemLocation", lvp.getValues().get(0));
		}
        catch (Exception e)
        {
         logger.error(
             "Error occurred while retrieving System Location from " +
             "permanent storage. \n" + e.getMessage());
         throw new ServletException(e);
        }    
	 }
	
	/**
	 * Adds the recipient section's instruction paragraph and an always-empty input for one new
	 * address; nothing is read from the data source.
	 */
	private void AddEmailRecipient(LocaleData localeData, FormPage page)
		{
		
		String email = "";
		LabelValuePair lvp = createParagraphText(localeData,
          kValueIdAddEmailInstruction,
          "EmailAddEntryInstruction");
		lvp.setSubHeader(localeData.getProperty("EMailRecipients")+ REQUIRED_TEXT);
		lvp.setTooltip(localeData, "EmailSettingsRequiredTooltip");
		lvp.setExpandable(true);
		page.getLabelValuePairs().add(lvp);
   
		lvp =  createLabelEmailInputValuePair(localeData,
              	"new_value_AddEmailRecipient",
           		kStringMaxEMailLength, kStringLength64,
              	"AddEmailRecipient",
              	null,
              	email, false, false);

        // Class picked up by the client check that caps recipients at ten, using the message set
        // below.
        lvp.getValues().get(0).addcssClass("MaxTenEmailAddressChecker");
          
		page.getLabelValuePairs().add(lvp);

  		page.addAttribute(ATTR_MAX_10_EMAIL_ADDRESSES, localeData.getProperty("Max10EmailAddresses") );
            
            // Also add a hidden input value with the same value so can know --if--
            // original value changed:
        createHiddenInputValue(page,
              "old_value_AddEmailRecipient", lvp.getValues().get(0));
		}

		/**
		 * Lists each registered recipient as a checkbox for removal; with an empty list nothing is
		 * added, not even the instruction text.
		 */
		private void getListRegisteredEmailUsers(LocaleData localeData, FormPage page)
      	throws ServletException {
			
			Vector registeredUserList = new Vector();
			
			try
			{
				GetResult userList = theDataSource.get(RegisteredUserList.kOid);
			if (userList != null)
			{
				Enumeration enumUser = (Enumeration) userList.getValue();

				if (enumUser != null)
				{
					while (enumUser.hasMoreElements())
					{
						registeredUserList.add((String)enumUser.nextElement());
					}
				}
			}
				
			if (registeredUserList.size() > 0)
				{
					LabelValuePair lvp = createParagraphText(localeData,
        			  kValueIdAddEmailInstruction,
					  "EmailRemoveEntryInstruction");
					page.getLabelValuePairs().add(lvp);	
				
					int count=0;
					String email;

					// count is the list position, used both in each checkbox id and as its
					// submitted value; with two recipients the boxes get ids ending 0 and 1 and
					// values "0" and "1", which doPost maps back by position.
					for (Enumeration enum1 = registeredUserList.elements(); enum1.hasMoreElements();  )
					{
						email = (String)enum1.nextElement();

						lvp =  createLabelCheckBoxValuePair(localeData,
								"new_" + kValueIdEmailGroup + count,
								kValueNameEmailCheckBoxGroup,
								email,
								false,
								null,
								null,
								Integer.toString(count),
								false,
								"jquerycheckbox",
									false);

						// The hidden copy is added before its checkbox pair, so it appears just
						// ahead of it on the page.
						createHiddenInputValue(page,
         				"old_" + kValueIdEmailGroup + count, lvp.getValues().get(0));
				
						page.getLabelValuePairs().add(lvp);
						count++;
					}	
			}
		}
		catch (Exception e)
		{
			logger.error(
             "Error occurred while trying to retrieve list of E-Mail Users. "
				 + e.getMessage());
      	throw new ServletException(e);
      }
		}
    
   /**
    * Null or empty gives empty text, and any other password gives the same fixed mask, so its
    * length is not revealed.
    */
   private static String maskPassword(String password)
   {
     if (password == null || password.isEmpty())
       return "";
     return kPasswordMask;
   }

   /**
    * Replaces the shared data source for every instance; requests handled afterwards read and
    * write through the new one.
    */
   public static void SetDataSource ( IDataSource theDataSource )
   {
   	logger.debug("SetDataSource: " + theDataSource);
   	Notifications.theDataSource = theDataSource;
   }	

}
