/*
 * Describes a named group of files as a property list holding its name, description and element
 * list, with the elements kept as one string converted through StringConversions. A static hook
 * forwards text to one shared displayer.
 */
package com.valbeza.io;

import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.Vector;

public class FileGroup {
	
	private static final String Name = "name";
	private static final String Description = "description";

	private static final String Elements = "elements";
	
	private PropertyList properties;
	
	/**
	 * This field is static, so one displayer serves every group, and displayText does nothing
	 * until setTextDisplay is called.
	 */
	private static TextDisplayable displayer;
	
	public FileGroup() {
		this(new PropertyList());
	}
	
	public FileGroup(PropertyList p) {
		properties = p;
	}
	
	public FileGroup(String name, String description, Vector elements) {
		
		properties = new PropertyList();
		setName(name);
		setDescription(description);
		setElements(elements);
		
	}
	
	public void setName(String name) {
		properties.setProperty(Name, name);
	}
	
	public String getName() {
		return properties.getProperty(Name, "");
	}
	
	public void setDescription(String description) {
		properties.setProperty(Description, description);
	}
	
	public String getDescription() {
		return properties.getProperty(Description, "");
	}
	
	public void setElements(Vector elements) {
		properties.setProperty(Elements, StringConversions.fromVector(elements));
	}
	
	/**
	 * A new vector is parsed from the stored string on each call, so edits to it are kept only by
	 * passing it back to setElements.
	 */
	public Vector getElements() {
		return StringConversions.toVector(properties.getProperty(Elements, ""));
	}
	
	public void setProperties(PropertyList p) {
		// The name, description and elements are all read from p afterwards.
		properties = p;
	}
	
	public PropertyList getProperties() {
		return properties;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	public static void setTextDisplay(TextDisplayable displayer) {
		FileGroup.displayer = displayer;
	}
	
	public static void displayText(String text) {
		if (displayer != null) {
			displayer.displayText(text);
		}
	}

}
