/*
 * Builds a debug page with a response area and two POST forms, both sent to /debug_getset: one for
 * reading a value by object ID and one for setting an object ID to a value. The constructor fills
 * the display strings first, then builds the three sections once into a single ApcPage kept for
 * the life of the instance. The response Text and the three bound entries are the same objects
 * placed in that page, so the setters change what later toHTML calls render without rebuilding
 * anything.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcBoundEntry;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmahaGetSetPage implements HTML
{
    private static final Logger logger = LogManager.getLogger(OmahaGetSetPage.class);


	// Language Properties
	
	private static final String kGetOIDError      = "GetOIDError";
	private static final String kSetOIDError      = "SetOIDError";
	private static final String kSetValueError    = "SetValueError";

	private static final String kResponseHeaderId = "RawGetSet.ResponseHeader";
	private static final String kResponseId       = "RawGetSet.Response";
	private static final String kGetHeaderId      = "RawGetSet.GetHeader";
	private static final String OBJECT_ID = "Object ID";
	private static final String kSetHeaderId      = "RawGetSet.SetHeader";
	private static final String kValueId          = "RawGetSet.SetValue";

	// Field Defaults
	public static final String kGetOIDName        = "GetOID";
	public static final String kSetOIDName        = "SetOID";
	public static final String kSetValueName      = "SetValue";

	public static final String kGetApplyName      = "Get";
	public static final String kSetApplyName      = "Set";

	// Fields
	private Text      theResponse = new Text();
	/**
	 * Each bound entry pairs a field name with an error-text key; the setters below write into the
	 * entries' inner values.
	 */
	private ApcBoundEntry   theGetOID   = new ApcBoundEntry(kGetOIDName, kGetOIDError);
	private ApcBoundEntry   theSetOID   = new ApcBoundEntry(kSetOIDName, kSetOIDError);
	private ApcBoundEntry   theSetValue = new ApcBoundEntry(kSetValueName, kSetValueError);

	private String    theResponseHeaderText;
	private String    theResponseText;
	private String    theGetHeaderText;
	private String    theSetHeaderText;
	private String    theSetValueText;

	private ApcPage   thePage;



    /**
     * constructor
     */
    public OmahaGetSetPage(@NonNull ServiceManager sm)
    {
		// Built once; every toHTML call renders this same page.
		thePage = new ApcPage(sm);

		// Must run before the section builders, which read the header and label strings it sets.
		setupLanguage();

		thePage.add(createResponseSection());
		thePage.add(createGetSection());
		thePage.add(createSetSection());

    } // end construtor

	/**
	 * Replaces the text placed in the page by createResponseSection, including its initial
	 * message.
	 */
	public void setResponse(String aResponse) { theResponse.setText(aResponse); }

	public void setGetOID(String anOid) { theGetOID.getEntry().setValue(anOid); }
	public void setSetOID(String anOid) { theSetOID.getEntry().setValue(anOid); }
	public void setSetValue(String aValue) { theSetValue.getEntry().setValue(aValue); }

	public void setGetError(String anError) {}


    /**
     * Emit the current state as HTML using a given context
	 *
     * @param context page context IN
     * @return HTML
     */
    @Override
    public StringBuilder toHTML( PageContext context )
    {
	    StringBuilder sb = new StringBuilder();
		// The page output is wrapped between two HTML comments, and trimToSize shrinks the buffer
		// to its content before it is returned.
		HTMLDebug.htmlComment(sb, "Begin OmahaGetSetPage");

		sb.append(thePage.toHTML(context));
		HTMLDebug.htmlComment(sb, "Begin OmahaGetSetPage");
		sb.trimToSize();

	    return sb;

    } // end toHTML(PageContext context)


	/**
	 *  Sets up the display strings
	 */
	public void setupLanguage()
	{
		Utils.getWebServerResourceBundle(Locale.getDefault());

		// Fixed English strings are used for every label, whatever the locale.
		theResponseHeaderText = "Last Operation Response";
		theResponseText       = "No operation has been attempted yet.";
		theGetHeaderText      = "GET Parameters";
		theSetHeaderText      = "SET Parameters";
		theSetValueText       = "Value";

	} // end setupLanguage()


	private HTML createResponseSection()
	{
		ApcSectionHeader shl = new ApcSectionHeader(theResponseHeaderText);
		Container div = new Container();
		// Resets the shared response text to its initial message, so nothing set before the
		// sections are built survives construction.
		theResponse.setText(theResponseText);

		div.add(shl);
		div.add(theResponse);
		// Literal paragraph tags add spacing between the response and the forms.
		div.add(new Text("<P><P>"));

		return div;
	}


	private HTML createGetSection()
	{
		ApcSectionLabel sl = new ApcSectionLabel(OBJECT_ID);
		ApcSectionHeader shl = new ApcSectionHeader(theGetHeaderText);

		ApcSection as = new ApcSection();

		as.add(sl, theGetOID);
		// The submit button is labelled "Get"; the set form gets a "Set" button, so each form's
		// button tells which operation was requested.
		as.addButtons(kGetApplyName);

		Form f = new Form();
		f.setMethod("POST");
		f.setAction("/debug_getset");
		f.add(shl);
		f.add(as);

		return f;
	}


	private HTML createSetSection()
	{
		ApcSectionLabel sl1 = new ApcSectionLabel(OBJECT_ID);
		ApcSectionLabel sl2 = new ApcSectionLabel(theSetValueText);
		ApcSectionHeader shl = new ApcSectionHeader(theSetHeaderText);

		ApcSection as = new ApcSection();

		// Both rows share one section and one form, so the object ID and value are posted
		// together.
		as.add(sl1, theSetOID);
		as.add(sl2, theSetValue);
		as.addButtons(kSetApplyName);

		Form f = new Form();
		f.setMethod("POST");
		f.setAction("/debug_getset");
		f.add(shl);
		f.add(as);

		return f;
	}


} // end OmahaGetSetPage
