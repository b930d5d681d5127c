package com.meldevo.m11.components.webserver.html;

/**
 * HTML tag with class and/or style.
 *
 */
public class HTMLTagWithClassStyle extends HTMLTagWithOptions implements HTMLwithId {
	public static final String kClassOption = "class";
	public static final String kStyleOption = "style";
	public static final String kTitleOption = "title";
	public static final String kIdOption = "id";
	public static final String kNameOption = "name";
	public static final String kDataJstree = "data-jstree";

	/**
	 * Set the html class.
	 * 
	 * @param aClass The html class.
	 * @return The HTMLTagWithClassStyle object with all the new options.
	 */
	public HTMLTagWithClassStyle setCssClass(String aClass) {
		// An empty class removes the attribute instead of rendering class=""; a null class throws
		// NullPointerException.
		if (aClass.equals("")) {
			clearOption(kClassOption);
		} else {
			setOption(kClassOption, aClass);
		}
		return this;
	}

	/**
	 * Set the style.
	 * 
	 * @param aStyle The style.
	 */
	public void setStyle(String aStyle) {
		setOption(kStyleOption, aStyle);
	}

	/**
	 * Get the current html class.
	 * 
	 * @return The current html class.
	 */
	public String getHTMLClass() {
		return getOption(kClassOption);
	}

	/**
	 * Set the title of this tag.
	 * 
	 * @param aTitle The title.
	 */
	public void setTitle(String aTitle) {
		setOption(kTitleOption, aTitle);
	}

	/**
	 * Set a new a arbitrary attribute.
	 * 
	 * @param attribute 	key of the new attribute
	 * @param value		value of the new attribute
	 */
	public void setAttribute(String attribute, String value) {
		// Any attribute name is accepted; a later call with the same name replaces the earlier
		// value.
		setOption(attribute,value);
	}

	@Override
	public void setId(String aId) {
		setOption(kIdOption, aId);
	}

	@Override
	public void setName(String aName) {
		setOption(kNameOption, aName);
	}

	@Override
	public void setDataJstree(String type) {
		// The value is wrapped in single quotes, with any single quote inside it escaped, because
		// toHTML writes data-jstree unescaped. For example, type "folder" gives '{ "type" :
		// "folder" }'.
		setOption(kDataJstree, String.format("'{ \"type\" : \"%s\" }'", String.valueOf(type).replace("'", "&#39;")));
	}

}
