/*
 * Renders a list of text inputs for several IP addresses. Every input shares the name inputId, so
 * the form posts all entered addresses under one key. Saved addresses come from the session as a
 * single String or a String[]; the remaining slots, up to ipMaxCount, are filled with empty
 * inputs.
 */
package com.meldevo.m11.components.webserver.cfgwizard.html;

import com.meldevo.m11.components.webserver.html.HTMLwithId;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.form.TextInput;

import java.util.Arrays;
import java.util.Vector;

public class WizardInputMultipleIp extends WizardInput {
	
	private Vector<Option> options = new Vector();
	/**
	 * Upper bound on the number of inputs rendered, and on the length of a stored address array.
	 */
	private int ipMaxCount; 

	public WizardInputMultipleIp(String inputId, String label, String validationNote, String note, int ipMaxCount) {
		super(inputId, label, validationNote, note);
		this.ipMaxCount = ipMaxCount;
	}

	protected HTMLwithId setInput(PageContext context) {
		HTMLwithId input = new Division();
		Object value = context.getSession().getAttribute(inputId);
		// Counts the inputs already filled from the session, so the fill loop starts numbering
		// after them.
		int count = 0;
		if(value instanceof String) {
			count++;
			HTMLwithId inputElement = new TextInput();
			inputElement.setId(inputId + count + "_text_input");
			inputElement.setName(inputId);
			((TextInput) inputElement).setValue((String) value);
			((TextInput) inputElement).setAutoComplete(false);
			((Division) input).add(inputElement);
		} else if(value instanceof String[]) {
			// the saved list of selected IPs can't be longer than the max number
			String[] addressList = (String[]) value;
			// An over-long array is cut to ipMaxCount and written back to the session, so the
			// posted and stored list stay in step.
			if(addressList.length > this.ipMaxCount) {
				addressList = Arrays.copyOf(addressList, this.ipMaxCount);
				context.getSession().setAttribute(inputId, addressList);
			}
			// Each saved address gets its own Division; the single-String case and the empty
			// fillers are added directly.
			for(String address : addressList) {	
				count++;
				HTMLwithId blank = new Division();
				HTMLwithId inputElement = new TextInput();
				inputElement.setId(inputId + count + "_text_input");
				inputElement.setName(inputId);
				((TextInput) inputElement).setValue(address);
				(((TextInput) inputElement)).setAutoComplete(false);
				((Division) blank).add(inputElement);
				((Division) input).add(blank);
			}
		}

		// fill up with empty inputs up to the max number
		for(int i = count; i<this.ipMaxCount; i++) { 
			HTMLwithId inputElement = new TextInput();
			// Ids are numbered from 1. With inputId "UnicastAddress", two saved addresses and a
			// maximum of 4, the ids run UnicastAddress1_text_input to UnicastAddress4_text_input.
			inputElement.setId(inputId + (i+1) + "_text_input");
			inputElement.setName(inputId);
			(((TextInput) inputElement)).setAutoComplete(false);
			((Division) input).add(inputElement);
		}

		return input;
	}

	

	public void addOption(String value) {
		this.options.add(new Option(value));
	}
}
