package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A page holding one form: the form's name, id and action, its buttons, hidden inputs, dialogs
 * and the named attributes its view reads. Written from its callers.
 */
public class FormPage extends SimplePage
{
	private String formName;
	private String formId;
	private String action;
	private ArrayList<Button> buttons = new ArrayList<Button>();
	private ArrayList<InputValue> hiddenInputs = new ArrayList<InputValue>();
	private ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
	private Hashtable<String, String> attributes = new Hashtable<String, String>();

	/**
	 * The title and header keys go to SimplePage; the form name, id and action are kept as given.
	 */
	public FormPage(LocaleData aLocale, String aTitleKey, String formName, String formId, String action, String aHeaderKey) {
		super(aLocale, aTitleKey, aHeaderKey);
		this.formName = formName;
		this.formId = formId;
		this.action = action;
	}

	public String getFormName() { return formName; }
	public String getFormId() { return formId; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	/**
	 * These return the fields themselves, so callers fill the page by adding to the lists and the
	 * map.
	 */
	public ArrayList<Button> getButtons() { return buttons; }
	public ArrayList<InputValue> getHiddenInputs() { return hiddenInputs; }
	public ArrayList<Dialog> getDialogs() { return dialogs; }
	/**
	 * A second value under the same name replaces the first; a Hashtable rejects a null name or
	 * value with a NullPointerException.
	 */
	public void addAttribute(String name, String value) { attributes.put(name, value); }
	public Hashtable<String, String> getAttributes() { return attributes; }
}
