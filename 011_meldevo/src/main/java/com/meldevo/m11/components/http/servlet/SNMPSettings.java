package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.ISNMPAgent;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.CheckBoxValue;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.components.http.servlet.helper.StringValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This servlet handles GET and POST requests for /snmpsettings URL path.
 *
 * It is used to display SNMP Network Management Settings
 */
public class SNMPSettings
        extends PCBEServlet {        

    // Class logger
    private static Logger logger = Logger.getLogger(SNMPSettings.class);

    // Constants
    private static final String FORM_NAME = "snmpsettingsform";

    /** Immutable Data Members **/
    private static final int SEVERITY_INDEX_INFORMATIONAL = 0;
    /**
     * The five indexes run 0 to 4 in rising severity. They serve as radio button values, as array
     * positions and as getLabelFromIndex cases, so they must stay contiguous from 0.
     */
    private static final int SEVERITY_INDEX_WARNING = 1;
    private static final int SEVERITY_INDEX_MINOR = 2;
    private static final int SEVERITY_INDEX_MAJOR = 3;
    private static final int SEVERITY_INDEX_SEVERE = 4;

    // CheckBox Value for Enable/Disable SNMP
    final public static String kIdCheckBoxEnableSNMP =
            "id_enable_snmp";
    /**
     * doPost reads the checkbox state from the request parameters under this name.
     */
    final public static String kNameCheckBoxEnableSNMP =
            "name_enable_snmp";
    final public static String kValueCheckBoxEnableSNMP =
            "value_enable_snmp";
    /**
     * This is the request attribute key under which the JSP finds the checkbox.
     */
    final public static String kAttrCheckBoxEnableSNMP =
            "attr_CheckBoxValueEnableSNMP";

    // RadioButton Group/List Values for Severity Level Reporting
    final public static String[] kIdRadioButtonGroupSeverity = {
        "new_id_severity_informational",
        "new_id_severity_warning",
        "new_id_severity_minor",
        "new_id_severity_major",
        "new_id_severity_severe"
    };
    /**
     * doPost reads the severity selection from the request parameters under this name.
     */
    final public static String kNameRadioButtonGroupSeverity =
            "name_severity_group";
    /**
     * Each entry is the decimal string of the index at its position, for example "3" for
     * SEVERITY_INDEX_MAJOR. doPost parses this string back into an Integer.
     */
    final public static String[] kValueRadioButtonSeverity = {
        Integer.toString(SEVERITY_INDEX_INFORMATIONAL),
        Integer.toString(SEVERITY_INDEX_WARNING),
        Integer.toString(SEVERITY_INDEX_MINOR),
        Integer.toString(SEVERITY_INDEX_MAJOR),
        Integer.toString(SEVERITY_INDEX_SEVERE)
    };
    /**
     * This is the request attribute key under which the JSP finds the list of radio buttons.
     */
    final public static String kAttrRadioButtonGroupSeverity =
            "attr_ListSeverity";

    /**
     * Default constructor.
     */
    public SNMPSettings() {
        super();
        // override the default help page with the link to the
        // SNMP section of the help.
        setHelpPageURL("/contexthelp?page=PowerChute.html#wp1051023");
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request
     *                servlet request
     * @param response
     *                servlet response
     * @throws ServletException
     *                if the page cannot be built
     * @throws IOException
     *                if forwarding the request fails
     */
    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response, Hashtable parameters,
            LocaleData localeData) throws ServletException, IOException {


        try {
            // SNMP is not offered on Linux/Unix systems
            String os_name = System.getProperty("os.name").toLowerCase();
            // A lower-cased name containing "nix" or "nux" (for example "linux" or "unix") ends
            // the request here, before any data model lookup or page building takes place.
            if ((os_name.indexOf("nix") >= 0) ||
                    (os_name.indexOf("nux") >= 0)) {
                // This is thrown inside the try block, so the catch below wraps it in a
                // ServletException and the JSP is never reached.
                throw new Exception("SNMP is not supported on a Linux Operating System");
            }

            ISNMPAgent dataModel = (ISNMPAgent) DataModelRegistry.
                    getDataModel(ISNMPAgent.class);
            // The agent must be registered before this page can be built, and a missing agent is
            // reported as a servlet error.
            if (dataModel == null)
                throw new ServletException("Failed to retrieve data model " +
                        "from DataModelRegistry");

            // Create the FormPage.
                    FormPage page = new FormPage(localeData,
                    "PowerChute.SNMPSettings", FORM_NAME,
                    "snmpsettingsform", "/snmpsettings",
                    "PowerChute.SNMPSettings");
                      
            // Create the HTML page.
            page.setBanner(getBanner(request, localeData));
            page.setMenus(getMenus(localeData));

            /**
            * Create a checkbox for Enable/Disable SNMP
            */
            /* first get the systems current snmp enabled state */
            boolean snmpEnabledState = dataModel.isSNMPEnabled();
            /* now create a new checkbox value */
            CheckBoxValue snmpEnabled = new CheckBoxValue(
                    kIdCheckBoxEnableSNMP, // string representing the id of the checkbox
                    "new_name_enable_snmp", // string representing the name of the checkbox
                    false, // true  - the label for checkbox appears before the checkbox.
                    // false - the label for checkbox appears after the checkbox.
                    null, // label to display if localeData == null
                    kValueCheckBoxEnableSNMP, // the name of the property which maps to the display value.
                    snmpEnabledState); // sets the checkbox to be checked or not
                    
            /* Need to save the old checkbox value */
            if (snmpEnabledState) {
                // The hidden "old_name_enable_snmp" input is written only when SNMP is currently
                // enabled, so when it is absent the checkbox was previously unchecked.
                StringValue nameDisabledCheckBoxValue =
                    new StringValue();
                String nameDisabledValue = kValueCheckBoxEnableSNMP;
                nameDisabledCheckBoxValue.setValue(nameDisabledValue);
                    createHiddenInputValue(page,
                    "old_name_enable_snmp",
                    nameDisabledCheckBoxValue);
                
            }

            /**
             * Create a RadioButtonGroup for Severity Level
             */
            // the currently configured minimum severity level
            int severity;

            // Create an Arraylist to store the severity level RadioButtons
            ArrayList severityArrayList =
                    new ArrayList(kIdRadioButtonGroupSeverity.length);

            // The returned value is matched against the loop index, so it is treated as one of the
            // SEVERITY_INDEX values 0 to 4. Any value outside that range leaves every radio button
            // unchecked and writes no old severity hidden input.
            severity = dataModel.getMinimumReportSeverity();
            /* add a list of RadioButton's to a RadioButtonGroup */
            for (int i = 0; i < kIdRadioButtonGroupSeverity.length; i++) {
                boolean ListSelected = false;
                // Only the selected index records its value as the hidden
                // "old_name_severity_group" input, so at most one such input is written. For
                // example, a severity of 2 writes "2".
                if (i == severity) {
                    ListSelected = true;
                    StringValue radioButtonValue = new StringValue();
                    radioButtonValue.setValue(kValueRadioButtonSeverity[i]);
                    createHiddenInputValue(page, "old_name_severity_group",
                            radioButtonValue);
                }
                // The loop index is used for the id array, the value array and the label lookup,
                // so all three arrays must stay the same length and in the same order.
                severityArrayList.add(createLabelRadioButtonValuePair(
                        localeData, // the localedata for properties
                        kIdRadioButtonGroupSeverity[i], // string representing the id of the radiobutton.
                        "new_name_severity_group", // string representing the name of the radiobutton.
                        getLabelFromIndex(i, localeData), // string representing a label for the radiobutton
                        false, // true  - the label for radiobutton appears before the radiobutton.
                        // false - the label for radiobutton appears after the radiobutton.
                        null, // label to display if localeData == null
                        null, // the name of the property which maps to the display label.
                        kValueRadioButtonSeverity[i], // the value sent along with the post generated by the submit form.
                        true, // true  - the value for radiobutton appears before the radiobutton.
                        // false - the value for radiobutton appears after the radiobutton.
                        null, // value to display if localeData == null
                        ListSelected)); // sets the radiobutton to be checked or not

            }

            // Create the "Apply" button and add it to page.
            Button button = new Button(localeData, "apply", "ButtonApply");
            // The attributes below must be set before forwarding, because the JSP reads "page",
            // the checkbox, the radio list and "localeData" from the request.
            page.getButtons().add(button);

            // Add the page as a request attribute
            request.setAttribute("page", page);
            // Add the CheckBox's attribute
            request.setAttribute(kAttrCheckBoxEnableSNMP, snmpEnabled);
            // Add the severity level RadioButtonGroup's as a request attribute
            request.setAttribute(kAttrRadioButtonGroupSeverity, severityArrayList);
            // Store the resources bundle as a request attribute
            request.setAttribute("localeData", localeData);

            // Set a form token
            setFormToken(request);

            // Dispatch the request to the JSP page for final rendering
            RequestDispatcher dispatcher =
                    request.getRequestDispatcher("/jsp/snmpsettings.jsp");
            // The form token is set before forwarding so that the following POST passes
            // verifyFormToken.
            dispatcher.forward(request, response);
        } catch (Exception ex) {
            logger.error("Exception during page processing, diverting " +
                    "to error page: " + ex);
            // Every failure, including an unsupported operating system, reaches the caller as a
            // ServletException wrapping the original cause.
            throw new ServletException(ex);
        }
    }

  /**
   * Handles the HTTP <code>POST</code> method.
   *
   * @param request
   *                servlet request
   * @param response
   *                servlet response
   * @throws ServletException
   *                if the settings cannot be applied
   * @throws IOException
   *                if sending the response fails
   */
  @Override
  protected void doPost(HttpServletRequest request,
                        HttpServletResponse response,
                        Hashtable               parameters,
                        LocaleData              localeData)
      throws ServletException, IOException
  {
    // Is this a valid use of this page?
    if (!verifyFormToken(request))
    {
      // No, Send a 401 response code
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
    else // Valid use of this page.
    {
    
      try
      {
        logger.info("Processing POST request");
        
        // Get the SNMP agent data object
        ISNMPAgent dataModel =
           (ISNMPAgent)DataModelRegistry.getDataModel(ISNMPAgent.class);

        // Nothing has been changed yet if this throws.
        if (dataModel == null)
          throw new ServletException("Failed to retrieve data model from " +
                                     "DataModelRegistry");

        // A null result means no usable checkbox value was found among the parameters, and the
        // stored SNMP state is then left unchanged.
        Boolean enableSNMP = WebServerUtils.processCheckBox(parameters,
           kNameCheckBoxEnableSNMP);

        if (null != enableSNMP)
          dataModel.setSNMPEnabled(enableSNMP);

        // A null result leaves the stored minimum severity unchanged.
        String newSeverityListSelectionString =
            WebServerUtils.processRadioButtonGroupValue(parameters,
            kNameRadioButtonGroupSeverity);
        if (newSeverityListSelectionString != null) {
          // A non-numeric value throws NumberFormatException, which the catch below turns into a
          // ServletException. This happens after any SNMP enable change above has already been
          // applied.
          dataModel.setMinimumReportSeverity(
             new Integer(newSeverityListSelectionString));
        }

        // Redirect the user back to the SNMP settings page
        response.sendRedirect(response.
                              encodeRedirectURL("/snmpsettings"));
      }
      catch (Exception ex)
      {
        logger.error("Exception during page processing, diverting to error page: " + ex);
        // Settings applied before the failure stay applied, and no redirect is sent.
        throw new ServletException(ex);
      }
    }
  }

  /**
   * This method takes an Index and returns a String which represents
   * the corresponding label for the index
   * @return the localized label, or an empty string for an unknown index
   * @param index the severity index
   */
  private String getLabelFromIndex(int index, LocaleData localeData){
    // declare storage for a return String
    String returnstring = new String();

    // An index outside 0 to 4 matches no case and returns an empty string. A missing property
    // returns whatever localeData.getProperty gives for an unknown key.
    switch(index){
      case SEVERITY_INDEX_INFORMATIONAL :
        returnstring = localeData.getProperty("SeverityInformational");
        break;
      case SEVERITY_INDEX_WARNING :
        returnstring = localeData.getProperty("SeverityWarning");
        break;
      case SEVERITY_INDEX_MINOR :
        returnstring = localeData.getProperty("SNMPSeverityMinor");
        break;
      case SEVERITY_INDEX_MAJOR :
        returnstring = localeData.getProperty("SNMPSeverityMajor");
        break;
      case SEVERITY_INDEX_SEVERE :
        returnstring = localeData.getProperty("SNMPSeveritySevere");
        break;
    }

    return returnstring;
  }
}
