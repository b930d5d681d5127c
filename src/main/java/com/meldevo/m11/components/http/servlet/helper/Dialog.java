package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;

/**
 * A confirmation dialog of a page: its id, localized title and message, and its buttons.
 * Written from its callers.
 */
public class Dialog
{
	private String id;
	private String title;
	private String message;
	private ArrayList<Button> buttons = new ArrayList<Button>();

	/**
	 * The title and message are looked up once, here, so a later change of locale does not change
	 * them.
	 */
	public Dialog(LocaleData aLocale, String id, String aTitleKey, String aMessageKey) {
		this.id = id;
		this.title = aLocale.getProperty(aTitleKey);
		this.message = aLocale.getProperty(aMessageKey);
	}

	public String getId() { return id; }
	public String getTitle() { return title; }
	public String getMessage() { return message; }
	/**
	 * This returns the field itself, so callers add the dialog's buttons to this list.
	 */
	public ArrayList<Button> getButtons() { return buttons; }
}
