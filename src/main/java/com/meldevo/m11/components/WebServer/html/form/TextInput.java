/*
 * Builds a text-type Input whose toString returns the stored value, or null when none was set.
 */
package com.meldevo.m11.components.WebServer.html.form;

public class TextInput extends Input
{
	// ########## Constructors
	
	public TextInput() {
	
		setType("text");
	}
	
	public TextInput(String name) {
	
		this();
		
		setName(name);
	}
	
	// ********** Overridden Methods >>>>>>>>>>
	
	public String toString() {
	
		return getValue();
	}
}
