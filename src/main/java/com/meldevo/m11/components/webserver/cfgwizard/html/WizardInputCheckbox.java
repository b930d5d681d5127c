/*
 * Renders a checkbox whose checked state comes from a session attribute holding either a Boolean
 * or the string "on". For CheckUpdates, the box is forced on and the session is updated.
 */
package com.meldevo.m11.components.webserver.cfgwizard.html;

import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.html.HTMLwithId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.form.Checkbox;

public class WizardInputCheckbox extends WizardInput {


	/**
	 * Shadows the base class's private note so this subclass can use it as the checkbox title.
	 */
	private String note;

	public WizardInputCheckbox(String inputId, String label, String validationNote, String note) {
		super(inputId, label, validationNote, note);
		this.note = note;
	}

	protected HTMLwithId setInput(PageContext context) {
		HTMLwithId input = new Checkbox();
		((Checkbox) input).setTitle(note);
		Object value = context.getSession().getAttribute(inputId);
		if (value instanceof Boolean) {
			// Whenever a Boolean is stored for CheckUpdates, it is replaced by TRUE, so that box
			// always renders checked.
			if (inputId.toString().equalsIgnoreCase(Setting.CheckUpdates.toString()) ) {
				value = true;
				context.getSession().setAttribute(inputId, Boolean.TRUE);
			}
			((Checkbox)input).setCheck(((Boolean)value).booleanValue());
		}
		// For any String, the session attribute ends up as "off", while the checked state comes
		// from the local value read beforehand.
		if (value instanceof String) {
			if (inputId.toString().equalsIgnoreCase( Setting.CheckUpdates.toString()) ) {
				value = "on";
				context.getSession().setAttribute(inputId, "on");
			}
			context.getSession().setAttribute(inputId, "off");
			((Checkbox)input).setCheck(((String)value).equals("on"));
		}
		return input;
	}
}
