package com.meldevo.m11.components.WebServer.pages;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.WebServer.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.WebServer.html.form.Form;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <P>Builds the page that has the MiniMuse Debug
 * Get Set mechanism in it.  This page is used
 * to show the results of Get or Set
 */
public class OmahaGetSetPage implements HTML {
/**
 * Name of the exception that be used
 * if an error occurrs while trying
 * to get a new OID
 */
  private static final String kGetOIDError  = "GetOIDError";
/**
 * Name of the exception that carries any
 * errors that occurred while trying to
 * change the OID
 */
  private static final String kSetOIDError = "SetOIDError";
/**
 * Name of the exception that carries any
 * errors that occurred while trying to
 * set a new value for an OID
 */
  private static final String kSetValueError = "SetValueError";


/**
 * Name of the param that is displayed in the
 * response area of the page for the
 * RawGetSet Debug
 */
  private static final String kResponseHeaderId = "RawGetSet.ResponseHeader";
/**
 * Name of the param that displays the response
 * to the operation sent to by the user
 */
  private static final String kResponseId = "RawGetSet.Response";
/**
 * Name of the param that display the header
 * label for the get section
 */
  private static final String kGetHeaderId = "RawGetSet.GetHeader";
/**
 * Name of the param that has the label for
 * the OID entry during the get operation
 */
  private static final String kGetOIDId = "RawGetSet.GetOID";
/**
 * Name of the param that displays the
 * the section header for the set section
 */
  private static final String kSetHeaderId = "RawGetSet.SetHeader";
/**
 * Name of the param that has the label for
 * the OID entry during the set operation
 *
 */
  private static final String kSetOIDId = "RawGetSet.SetOID";
/**
 * Name of the param that has the lable for
 * the Value entry during the set operation
 */
  private static final String kValueId = "RawGetSet.SetValue";


/**
 * Name of the param in the http request that has
 * the OID entry during the get operation
 */
  public static final String kGetOIDName = "GetOID";
/**
 * Name of the param in the http request that
 * has the OID entry during the set operation
 */
  public static final String kSetOIDName = "SetOID";
/**
 * Name of the param in the http request that
 * has the Value entry during the set operation
 */
  public static final String kSetValueName = "SetValue";


/**
 * Label to used by the Get Button
 */
  public static final String kGetApplyName = "Get";
/**
 * Label to used by the Set Buttong
 */
  public static final String kSetApplyName = "Set";

/**
 * Element that shows the response for a Get
 * or Set operation
 */
  private Text theResponse = new Text();

/**
 * Element that allows the user to change the OID
 * that they wish to Get
 */
  private ApcBoundEntry theGetOID = new ApcBoundEntry(kGetOIDName, kGetOIDError);

/**
 * Element that allows the user to enter in a new
 * OID that they wish to Set
 */
  private ApcBoundEntry theSetOID = new ApcBoundEntry(kSetOIDName, kSetOIDError);

/**
 * Element that allows the user to enter in a new
 * Value for the selected OID that they wish to Set
 */
  private ApcBoundEntry theSetValue = new ApcBoundEntry(kSetValueName, kSetValueError);

/**
 * What will be displayed as the header for the
 * response section
 */
  private String theResponseHeaderText;

/**
 * What will be displayed for the response
 */
  private String theResponseText;

/**
 * String that is displayed as the header for the
 * Get portion of the page
 */
  private String theGetHeaderText;

/**
 * What is displayed as the label for the control that
 * shows the OID for the get operation
 */
  private String theGetOIDText;

/**
 * String that is displayed as the header for the
 * Set portion of the page
 */
  private String theSetHeaderText;

/**
 * String that is displated as the label for the
 * control where you input the OID for a set
 * operation
 */
  private String theSetOIDText;

/**
 * String that is displayed as the label for the
 * boudn entry where you input the Value for
 * a set operation
 */
  private String theSetValueText;

/**
 * What resource file will be used to load
 * the localized label for the page
 */
  private String theResourceFile = "com.meldevo.m11.components.WebServer.I18n.WebServer";

/**
 * The ApcPage element that will be written
 * in the toHTML() method
 */
  private ApcPage thePage = new ApcPage(ServiceManager.getInstance());

/**
 * Creates a new OmahaGetSetPage. All the necessary
 * content for the page is declared in this method
 */
  public OmahaGetSetPage() {
  /*
   * Load the language resource file
   */
    setupLanguage();

  /*
   * Create the RawGetSet Components and add
   * these to the page
   */
    thePage.add(createResponseSection());
    // Each section reads a label field that setupLanguage filled just above, so the language setup
    // must stay first. If a key was missing, that field and every field loaded after it stays
    // null.
    thePage.add(createGetSection());
    // The sections are rendered in the order they are added here: response first, then Get, then
    // Set.
    thePage.add(createSetSection());
  }

/**
 * What will shown to the user as the response
 * to the get or set operation
 *
 * @param the response to show as a String
 */
  public void setResponse(String aResponse) {
    // This replaces the localized placeholder text that createResponseSection put into the same
    // Text element. The page keeps this value until the next call.
    theResponse.setText(aResponse);
  }

/**
 * Allows to change the OID that the get operation
 * will be using for the oid value
 *
 * @param the OID as a String
 */
  public void setGetOID(String anOid) {
    // The value is written into the bound entry's model, so it shows up the next time toHTML
    // renders the page.
    theGetOID.getEntry().setValue(anOid);
  }

/**
 * Allows the user to change the OID to what ever
 * value that they like
 *
 * @param the new OID as a String
 */
  public void setSetOID(String anOid) {
    // This has the same effect as setGetOID, but for the OID field of the Set form.
    theSetOID.getEntry().setValue(anOid);
  }

/**
 * Allows the user to change the Value for the selected
 * OID to whatever value they like
 *
 * @param the new value as a String
 */
  public void setSetValue(String aValue) {
    // The value stays in the entry and is rendered again on every toHTML call, until it is
    // replaced.
    theSetValue.getEntry().setValue(aValue);
  }

/**
 * Meant to show an error during the Get operation;
 * currently does nothing
 */
  public void setGetError(String anError) {}



/**
 * It at this method to dump the internal HTML
 * elements to a string and then return that object
 *
 * @param the Page Context that wrapps up the http elements
 * @return the Page with HTML content in a String
 */
  public StringBuilder toHTML(PageContext aContext) {
  /*
   * Wrap the HTML of the page in debug comments
   */
    StringBuilder buffer = new StringBuilder();

    // The begin and end markers bracket the page's own HTML. Anything appended between them
    // belongs to this page.
    HTMLDebug.htmlComment(buffer, "Begin OmahaGetSetPage");

    // The page tree is built once in the constructor, so each call renders the same elements with
    // whatever values the setters stored last.
    buffer.append(thePage.toHTML(aContext));

    HTMLDebug.htmlComment(buffer, "End OmahaGetSetPage");

  /*
   * Return the page to the caller
   */
    return ( buffer );
  }

/**
 * <P>Loads any labels for components that are
 * part of this page
 */
  public void setupLanguage() {
  /*
   * Get a refernce to the locale bundle and then
   * start trying to load the locale labels
   */
    String name = theResourceFile;
    // The name variable tracks the key currently being read, so the trace below names the exact
    // bundle or key that was missing.
    try {
      // This uses the default locale. The login page instead passes the request's locale.
      ResourceBundle resources = ResourceBundle.getBundle(name);

    /*
     * Get the following params from the resource bundle
     */
      name = kResponseHeaderId;
      // getString throws on the first missing key, and the remaining keys are then skipped. Their
      // label fields keep their previous values, which are null when this runs from the
      // constructor.
      theResponseHeaderText = resources.getString( name );

      name = kResponseId;
      theResponseText = resources.getString( name );

      name = kGetHeaderId;
      theGetHeaderText = resources.getString( name );

      name = kGetOIDId;
      theGetOIDText = resources.getString( name );

      name = kSetHeaderId;
      theSetHeaderText = resources.getString( name );

      name = kSetOIDId;
      theSetOIDText = resources.getString( name );

      name = kValueId;
      theSetValueText = resources.getString( name );


    } catch (MissingResourceException e) {
      // The exception is logged rather than rethrown, so the page is still built with whatever
      // labels loaded.
      DEBUG.Trace( "Http cannot load a needed resource called: " + name);
      DEBUG.Log( "HTML", "Malformed resource file", new StackTraceDebugModel( e ) );
    }
  }

/**
 * Creates an ApcSection object that contains the
 * user response from the operation that they selected
 *
 * @return the section object that has the user response
 */
  private HTML createResponseSection() {
  /*
   * Create the section header
   */
    ApcSectionHeader header = new ApcSectionHeader(theResponseHeaderText);

  /*
   * Create the Container to add the response
   * section to
   */
    Container container = new Container();

    // The localized text is shown as the response until setResponse replaces it.
    theResponse.setText(theResponseText);

    container.add(header);
    container.add(theResponse);

  /*
   * Add a bit of line spacing
   */
    container.add( new Text("<P><P>") );

 /*
  * Return the section holding the response
  */
    return ( container );
  }

/**
 * Creates the get section in the section area and returns
 * an HTML element representing this object
 *
 * @return the section as an HTML object
 */
  private HTML createGetSection() {
    // Both labels read fields set in setupLanguage, so this method must run after that call.
    ApcSectionLabel getOID = new ApcSectionLabel(theGetOIDText);
    ApcSectionHeader header = new ApcSectionHeader(theGetHeaderText);

  /*
   * Create the apc section object and add
   * the two elements to it
   */
    ApcSection section = new ApcSection();

    // The label is paired with the entry field, so the field is rendered under the name GetOID and
    // a submit sends it as that request parameter.
    section.add(getOID, theGetOID);

  /*
   * Add the get button to the section
   */
    section.addButtons(kGetApplyName);

   /*
    * Create the form object and pass it
    * the following attributes
    */
    Form form = new Form();
    // Both forms post to the same action. The handler has to tell Get from Set by which button
    // name or field names arrive.
    form.setMethod("POST");
    form.setAction("/debug_getset");

    form.add(header);
    form.add(section);

  /*
   * Return the form object to the caller
   */
    return ( form );
  }

/**
 * Creates the Set section and returns the
 * section as an HTML object
 *
 * @return the Set section as an HTML object
 */
  private HTML createSetSection() {
    // The Set form sends two fields, SetOID and SetValue, together with the Set button.
    ApcSectionLabel setOID = new ApcSectionLabel(theSetOIDText);
    ApcSectionLabel setValue = new ApcSectionLabel(theSetValueText);
    ApcSectionHeader header = new ApcSectionHeader(theSetHeaderText);

  /*
   * Create the apc section object and add
   * the two elements to it
   */
    ApcSection section = new ApcSection();

    // The rows are rendered in the order they are added, so the OID row comes above the value row.
    section.add(setOID, theSetOID);
    section.add(setValue, theSetValue);

  /*
   * Add the set button to the section
   */
    section.addButtons(kSetApplyName);

   /*
    * Create the form object and pass it
    * the following attributes
    */
    Form form = new Form();
    form.setMethod("POST");
    form.setAction("/debug_getset");

  /*
   * Assemble the form
   */
    form.add(header);
    // The header is added before the section so that it renders above the fields.
    form.add(section);

  /*
   * We are done return the section object
   * to the caller
   */
    return ( form );
  }
 }
