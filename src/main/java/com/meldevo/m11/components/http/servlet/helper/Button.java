package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

/**
 * A form button of the pages: its id, its localized label and its html type (submit unless set).
 * Written from its callers.
 */
public class Button
{
	public enum ButtonType {
		SUBMIT("submit"), BUTTON("button"), RESET("reset");

		private final String type;
		ButtonType(String type) { this.type = type; }
		public String getType() { return type; }
	}

	private String id;
	private String label;
	/**
	 * Every button is a submit button until setType is called, and setType accepts any string, not
	 * only ButtonType values.
	 */
	private String type = ButtonType.SUBMIT.getType();

	public Button(LocaleData aLocale, String id, String aLabelKey) {
		this.id = id;
		// The label is looked up once, here.
		this.label = aLocale.getProperty(aLabelKey);
	}

	public String getId() { return id; }
	public String getLabel() { return label; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
