/*
 * Renders a password input with autocomplete off and the note as its title, prefilled when the
 * session holds a String under inputId.
 */
package com.meldevo.m11.components.webserver.cfgwizard.html;

import com.meldevo.m11.components.webserver.html.HTMLwithId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.form.Password;

public class WizardInputPass extends WizardInput {


	/**
	 * Shadows the base's private note for use as the title.
	 */
	private String note;

	public WizardInputPass(String inputId, String label, String validationNote, String note) {
		super(inputId, label, validationNote, note);
		this.note = note;
	}

	protected HTMLwithId setInput(PageContext context) {
		HTMLwithId input;
		input = new Password();
		((Password) input).setAutoComplete(false);
		((Password) input).setTitle(note);
		Object value = context.getSession().getAttribute(inputId);
		if (value instanceof String) {
			((Password) input).setValue((String) value);
		}
		return input;
	}
}
