/*
 * Renders one configuration-wizard field as HTML: an outer div whose id is inputId, holding a
 * label, the control from setInput, an optional validation note and an empty note div. Subclasses
 * override setInput to supply a different control. toHTML applies the id and name, and chooses the
 * wrapper for select and password controls by checking the runtime type. Saved values come from
 * the HTTP session, keyed by inputId, so a page can be re-rendered with what the user entered
 * earlier.
 */
package com.meldevo.m11.components.webserver.cfgwizard.html;

import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.HTMLwithId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.TextInput;

public class WizardInput implements HTML {

	/**
	 * Serves as the outer div id, the prefix of every child id, the form field name and the
	 * session key; subclasses read it in setInput.
	 */
	protected String inputId;
	private String label;
	private String validationNote;
	private String note;
	/**
	 * While null, no invalidValue attribute is written; it must be set before toHTML to appear.
	 */
	private String invalidValue = null;

	public void setInvalidValue(String invalidValue) {
		this.invalidValue = invalidValue;
	}

	public WizardInput(String inputId, String label, String validationNote, String note) {
		super();
		this.inputId = inputId;
		this.label = label;
		this.validationNote = validationNote;
		this.note = note;
	}

	/**
	 * Child ids come from inputId, so "Port" yields Port_label, Port_input, Port_validation and
	 * Port_note.
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
		StringBuilder toHTML = new StringBuilder();

		// outer div
		HTMLTagWithClassStyle div = new HTMLTagWithClassStyle();
		div.setTag("div");
		div.setCssClass("CfgWizardInput");
		div.setId(inputId);

		// label
		HTMLTagWithClassStyle divLabel = new HTMLTagWithClassStyle();
		divLabel.setTag("div");
		divLabel.setCssClass("CfgWizardInputLabel");
		divLabel.setId(inputId + "_label");
		divLabel.add(new Text(label));
		div.add(divLabel);

		// input
		HTMLwithId input = setInput(context);
		// Applied after setInput returns, these replace any id or name the subclass set on the top
		// element; for radio and multi-IP fields that element is a Division.
		input.setId(inputId + "_input");
		input.setName(inputId);
		// Select controls get a cfg_select_div wrapper carrying the note as its tooltip; password
		// controls get a wrapper with the fixed id passwordMeterDiv.
		if (this instanceof WizardInputSelect) {
			Division divWrapper = new Division();
			divWrapper.setCssClass("cfg_select_div");
			divWrapper.setTitle(note);
			divWrapper.add(input);
			div.add(divWrapper);
		} else if (this instanceof WizardInputPass) {
			Division divWrapper = new Division();
			divWrapper.add(input);
			divWrapper.setId("passwordMeterDiv");
			div.add(divWrapper);
	   } else {
			div.add(input);
		}


		// The validation div, and with it the invalidValue attribute, is emitted only for a
		// non-null, non-empty note.
		if (validationNote != null && !validationNote.equals("")) {
			// validation note
			HTMLTagWithClassStyle divValidation = new HTMLTagWithClassStyle();
			divValidation.setTag("div");
			divValidation.setCssClass("CfgWizardInputValidation");
			divValidation.setId(inputId + "_validation");
			divValidation.add(new Text(validationNote));
			if (invalidValue != null) {
				divValidation.setAttribute("invalidValue", invalidValue);
			}
			div.add(divValidation);
		}

		// Always emitted, and always empty.
		Division divNote = new Division();
		divNote.setCssClass("CfgWizardInputNote");
		divNote.setId(inputId + "_note");
		div.add(divNote);

		toHTML.append(div.toHTML(context));
		toHTML.trimToSize();
		return toHTML;
	}

	/**
	 * Default control is a text box with autocomplete off and the note as its title, prefilled
	 * from the session.
	 */
	protected HTMLwithId setInput(PageContext context) {
		HTMLwithId input;
		input = new TextInput();
		((TextInput) input).setAutoComplete(false);
		((TextInput) input).setTitle(note);

		Object savedValue = null;
		// Only for Port does a posted value win over the session, and it is written back under
		// "Port" so later renders keep it; every other field reads the session alone.
		if (inputId.equalsIgnoreCase(Setting.Port.toString())) {
			if (context.getPostQueryValue(Setting.Port.toString()) != null) {
				savedValue = context.getPostQueryValue(Setting.Port.toString());
				context.getSession().setAttribute(Setting.Port.toString(), savedValue);
			} else {
				savedValue = context.getSession().getAttribute(inputId);
			}
		} else {
			savedValue = context.getSession().getAttribute(inputId);
		}
		// Non-String session values, such as Booleans, leave the box empty.
		if (savedValue instanceof String) {
			((TextInput) input).setValue((String)savedValue);
		}
		return input;
	}
}
