package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;

/* Labels and Values
 * =================
 * 
 * Label: A label is something like the name of something (parameter of a device for example).
 * Value: A value is something holding a value.
 * A label has a name and belongs 1 to n value.
 * Separate label and value is not has it is easier to manage.
 * Tooltip handling:
 * Tooltip is needed for value not for label!!
 * For each value it is a good idea to get the tooltip via
 * label name in combination with "Tooltip".
 * If the tooltip is valid (text) then set the value
 * tooltip, otherwise not.
 */

public abstract class Value
{
    private ArrayList<String> cssClasses = new ArrayList<String>();
    private String id;
    private String value = "";
    private String unit;
    private boolean isReadOnly = false;
    private boolean isRequired = false;
    private String tooltip;
    
    private static final String kEditable = "editable";
    private static final String kDisabled = "disabled";
    private static final String kRequired = "required";
    private static final String kTooltip = "tooltip";
    
	public String getValue() { return value; }
	public String getId() { return id; }
	public String getUnit() { return unit; }

	public boolean isInputValue() { return false; }
	public boolean isSelectValue() { return false; }
	public boolean isStringValue() { return false; }
	public boolean isTableValue(){return false;};
	public boolean isCheckBoxValue(){return false;};
	public boolean isRadioButtonValue(){return false;};
	public boolean isCalendarValue(){return false;};
	public boolean isMinutesSecondsValue(){return false;};
	public boolean isRESTButtonValue(){return false;};
	public boolean isHyperlinkValue(){return false;};
	public void setValue(String aValue) { value = aValue; }
	/**
	 * An empty or missing localized text falls back to the "ValueNotFound" entry, so the value
	 * never shows blank from this path.
	 */
	public void setValue(LocaleData aLocale, String aKey) {
		String lProperty = aLocale.getProperty(aKey);
		if (null == lProperty || lProperty.equals("")) {
			lProperty = aLocale.getProperty("ValueNotFound");
		}
		setValue(lProperty);
	}
	public void setId(String aID) { id = aID; }
	public void setUnit(LocaleData aLocale, String aKey) { setUnit(aLocale.getProperty(aKey)); }
	public void setUnit(String aUnit) { unit = aUnit; }
	public void addcssClass(String aCssClass) { cssClasses.add(aCssClass); }
    public void removecssClass(String aCssClass) { cssClasses.remove(aCssClass); }
    public ArrayList<String> getcssClasses() { return cssClasses; }
	/**
	 * Joins the classes with single spaces. With no classes this returns "".
	 */
	public String getcssClassesAsString() {
		StringBuilder b = new StringBuilder(); 
		for (String g : cssClasses) {
			b.append(g);b.append(" ");
		}
		return b.toString().trim();
	}
	public boolean isReadOnly() { return isReadOnly; }
    /**
     * Swaps the "editable" and "disabled" CSS classes so the markup follows the flag. Setting
     * read-only again when "disabled" is already present leaves the classes as they are.
     */
    public void setReadOnly(boolean aIsReadOnly) {
        if (aIsReadOnly && !cssClasses.contains(kDisabled)) {
            cssClasses.remove(kEditable);
            cssClasses.add(kDisabled);
        }
        else if (!aIsReadOnly) {
            cssClasses.remove(kDisabled);
            cssClasses.add(kEditable);
        }
        
        isReadOnly = aIsReadOnly;
    }

    public boolean isRequired() { return isRequired; }
    /**
     * Keeps the "required" class in step with the flag without adding it twice.
     */
    public void setRequired(boolean aIsRequired) {
        if (aIsRequired && !getcssClasses().contains(kRequired)) {
            addcssClass(kRequired);
        }
        else if (!aIsRequired) {
            removecssClass(kRequired);
        }
        
        isRequired = aIsRequired;
    }

    public String getTooltip() { return tooltip; }
    /**
     * Only a non-empty tooltip adds the "tooltip" class; null or "" removes it.
     */
    public void setTooltip(String tooltip) {
        if (null != tooltip && !tooltip.equals("") && !getcssClasses().contains(kTooltip)) {
            addcssClass(kTooltip);
        }
        else if (null == tooltip || tooltip.equals("")) {
            removecssClass(kTooltip);
        }
        
        this.tooltip = tooltip;
    }  
    
    public Value() { };
	
    public Value(String aId) {
        id = aId;
    }
}
