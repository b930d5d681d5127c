package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;

/**
 * Label value pair.
 */
public class LabelValuePair
{
	private static final String kMinimized = "minimized";
	private static final String kExpandable = "expandable"; 
	
	private static final String kTooltip = "tooltip"; 
	
	private LocaleData locale;
	private String id;
	private String label = "";
	private String subHeader;
	private String tooltip;
	private String labelIcon;
	private ArrayList<Value> values = new ArrayList<Value>();
	private String linkedValueId;
	private String startDivGroupTitle;
	private String startDivGroupClasses;
	private boolean endDivGroup = false;
	
	// css class name(s)
	// Note to add a class name:
	//    Do NOT add '.' at the start when adding the name!
	private ArrayList<String> cssClasses = new ArrayList<String>();
	private boolean isMinimized = false; 
	private boolean isExpandable = false;
	
	public LabelValuePair() {}

	/**
	 * Constructor of {@link LabelValuePair}. Specified <code>label</code> is resolved by the given {@link LocaleData} 
	 * @param localeData
	 * @param label
	 */
	public LabelValuePair(LocaleData localeData, String label) {
		// Delegates with isLabelKey true, so the label is looked up as a key rather than shown as
		// given; linkedValueId starts as null.
		this(localeData, label, true, null);
	}
	
	/**
	 * Constructor of {@link LabelValuePair}. Specified <code>label</code> resolved by the given {@link LocaleData}.
	 * Also defines its <code>id</code>  
	 * 
	 * @param localeData
	 * @param id
	 * @param label
	 */
	public LabelValuePair(LocaleData localeData, String id, String label) {
		// Builds the pair through the key-resolving constructor and then sets the id, since that
		// constructor has no id parameter.
		this(localeData, label, true, null);
		setId(id);
	}
	
	/**
	 * Constructor of {@link LabelValuePair}. Specified <code>label</code> is resolved by the given {@link LocaleData} if
	 * <code>isLabelKey</code> is true.  
	 * 
	 * @param localeData
	 * @param label
	 * @param isLabelKey
	 * @param linkedValueId
	 */
	public LabelValuePair(LocaleData localeData, String label, boolean isLabelKey, String linkedValueId) {
		if (isLabelKey) {
			setLabel(localeData, label);
		} else {
			setLabel(label);
		}
		// The locale is kept after the label is set because setStartDivGroup later resolves its
		// title key through it.
		locale = localeData;
		this.linkedValueId = linkedValueId;
	}

	public ArrayList<Value> getValues() {
		return values;
	}

	public void setValues(ArrayList<Value> values) {
		this.values = values;
	}

	/**
	 * @return the subHeader
	 */
	public String getSubHeader() {
		return subHeader;
	}

	/**
	 * @param subHeader the subHeader to set
	 */
	public void setSubHeader(String subHeader) {
		this.subHeader = subHeader;
	}

	public String getTooltip() {
		return tooltip;
	}

	/**
	 * Each call appends another "tooltip" class, so calling it twice leaves the name in the list
	 * twice.
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
		cssClasses.add(kTooltip);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSubHeader(LocaleData localeData, String key) {
		setSubHeader(localeData.getProperty(key));
	}

	/**
	 * Sets the sub header and then syncs both flags, so the matching CSS class names are added or
	 * removed along with them.
	 */
	public void setSubHeader(LocaleData localeData, String key, boolean isExpandable, boolean isMinimized) {
		setSubHeader(localeData.getProperty(key));
		this.setExpandable(isExpandable);
		this.setMinimized(isMinimized);
	}

	public void setTooltip(LocaleData localeData, String key) {
		setTooltip(localeData.getProperty(key));
	}
	
	public void setLabel(LocaleData localeData, String key) {
		setLabel(localeData.getProperty(key));
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	public String getLabelIcon() {
		return labelIcon;
	}

	public void setLabelIcon(String labelIcon) {
		this.labelIcon = labelIcon;
	}

	/**
	 * @return the linkedValueId
	 */
	public String getLinkedValueId() {
		return linkedValueId;
	}

	/**
	 * @param linkedValueId the linkedValueId to set
	 */
	public void setLinkedValueId(String linkedValueId) {
		this.linkedValueId = linkedValueId;
	}

	/**
	 * @return the startDivGroupTitle
	 */
	public String getStartDivGroupTitle() {
		return startDivGroupTitle;
	}
	
	/**
	 * @return the startDivGroupClasses
	 */
	public String getStartDivGroupClasses() {
		
		return startDivGroupClasses;
	}
	
	/**
	 * @param titleKey the startDivGroupTitle to set
	 * @param classesKey add CSS classes that are separated by a space
	 */
	public void setStartDivGroup(String titleKey, String classesKey) {
		if (null != titleKey) {
			startDivGroupTitle = locale.getProperty(titleKey);
		}
		this.startDivGroupClasses = classesKey;
	}
	
	public boolean getEndDivGroup() {
		return endDivGroup;
	}
	
	public void setEndDivGroup() {
		endDivGroup = true;
	}

	/**
	 * Set whether or not this section can be expanded
	 * 
	 * @param isExpandable if true, UI allows user to expand this section
	 */
	public void setExpandable(boolean isExpandable) {
		// The list is kept free of duplicates of "expandable" so repeated calls do not stack the
		// class, and false removes it.
		if (isExpandable) {
			if (!cssClasses.contains(kExpandable)) {
				cssClasses.add(kExpandable);
			}
		} else {
			if (cssClasses.contains(kExpandable)) {
				cssClasses.remove(kExpandable);
			}
		}
		this.isExpandable = isExpandable;
	}

	/**
	 * Set whether or not this section is minimized by default
	 * 
	 * @param isMinimized if true, this section is minimized by default
	 */
	public void setMinimized(boolean isMinimized) {
		// Works the same way as setExpandable, but for the "minimized" class.
		if (isMinimized) {
			if (!cssClasses.contains(kMinimized)) {
				cssClasses.add(kMinimized);
			}
		} else {
			if (cssClasses.contains(kMinimized)) {
				cssClasses.remove(kMinimized);
			}
		}
		this.isMinimized = isMinimized;
	}

	/**
	 * Add CSS class used in this section
	 * 
	 * @param cssClassName CSS class name
	 */
	public void addcssClass(String cssClassName) {
		// No duplicate check is made here, unlike setExpandable and setMinimized.
		cssClasses.add(cssClassName);
	}

	/**
	 * Remove CSS class used in this section
	 * 
	 * @param cssClassName CSS class name
	 */
	public void removecssClass(String cssClassName) {
		// Only the first matching entry is removed.
		cssClasses.remove(cssClassName);
	}
	
	/**
	 * Get the list of CSS classes that are set
	 * 
	 * @return List of CSS classes set
	 */
	public ArrayList<String> getcssClasses() {
		return cssClasses;
	}
	
	/**
	 * Get the list of CSS classes that are set in a single line
	 * 
	 * @return String list of CSS classes as a single line 
	 */
	public String getcssClassesAsString() {
		// Every name is followed by a space, so "a" and "b" give "a b " with a trailing space, and
		// an empty list gives "".
		StringBuilder sb = new StringBuilder();
		for (String cssClass : cssClasses) {
			sb.append(cssClass);
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * @return true if section is minimized by default
	 */
	public boolean isMinimized() {
		return isMinimized;
	}

	/**
	 * @return true if section can be expanded
	 */
	public boolean isExpandable() {
		return isExpandable;
	}
	
}
