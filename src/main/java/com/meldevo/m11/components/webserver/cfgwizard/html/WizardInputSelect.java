/*
 * Renders a drop-down of the options added through addOption. It selects the option whose value
 * equals the saved value, which is taken from a posted Protocol parameter when present and from
 * the session otherwise.
 */
package com.meldevo.m11.components.webserver.cfgwizard.html;

import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.html.HTMLwithId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.form.Select;

import java.util.Vector;

public class WizardInputSelect extends WizardInput {


	/**
	 * The same Option objects are reused on every render; their selected flag is reset each time
	 * by setInput.
	 */
	private Vector<Option> options = new Vector();

	private String note;

	public WizardInputSelect(String inputId, String label, String validationNote, String note) {
		super(inputId, label, validationNote, note);
		this.note = note;
	}

	protected HTMLwithId setInput(PageContext context) {
		HTMLwithId input;

		input = new Select(inputId);

		String value = null;
		
		Object savedValue = null;
		// Whenever the request carries a Protocol value, it is used and stored under this select's
		// inputId, whatever setting the select is for.
		if (context.getPostQueryValue(Setting.Protocol.toString()) != null) {
			savedValue = context.getPostQueryValue(Setting.Protocol.toString());
			context.getSession().setAttribute(inputId, savedValue);
		} else {
			savedValue = context.getSession().getAttribute(inputId);
		}
		if (savedValue instanceof String) {
			value = (String) savedValue;
		}
		// Every option is assigned selected true or false; when nothing matches, none is selected.
		for (Option option : options) {
			option.setSelected(option.getValue().equals(value));
			((Select) input).add(option);
		}

		return input;
	}

	public void addOption(String value) {
		this.options.add(new Option(value));
	}
	/**
	 * Adds an option with separate submitted value and display text; the one-argument form passes
	 * only the value.
	 */
	public void addOption(String value, String textValue) {
		this.options.add(new Option(value, textValue));
	}
	
}
