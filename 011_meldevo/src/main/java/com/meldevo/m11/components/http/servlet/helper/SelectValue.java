/*
 * Drop-down form value that holds an option list, the selected position and a field name. Option
 * lists can be rebuilt from any objects through their toString text.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;

public class SelectValue extends Value {

	private String name = "";
	private int selectedIndex = 0;
	private ArrayList<SelectOption> optionList = new ArrayList<SelectOption>();

	/**
	 * Uses the id as the name as well and leaves the field editable.
	 */
	public SelectValue(String id) {
		this(id, id, false);
	}

	public SelectValue(String id, String name, boolean readonly) {
		super(id);
		this.name = name;
		this.setReadOnly(readonly);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public ArrayList<SelectOption> getOptionList() {
		return optionList;
	}
	
	/**
	 * Clears the list first, so options are replaced rather than appended. Each item's toString
	 * becomes both the option value and its text, and selectedIndex is not changed.
	 */
	public void setOptionList(ArrayList<? extends Object> optionList) {
		this.optionList.clear();
		for (Object item : optionList) {
			this.optionList.add(new SelectOption(item.toString(), item.toString()));
		}
	}

	/**
	 * Replaces the options the same way, except that each SelectOption also receives localeData
	 * along with the item's string.
	 */
	public void setOptionListUsingKeys(LocaleData localeData, ArrayList<? extends Object> optionList) {
		this.optionList.clear();
		for (Object item : optionList) {
			this.optionList.add(new SelectOption(localeData, item.toString(), item.toString()));
		}
	}
	
	@Override
	public boolean isSelectValue() {
		return true;
	}

	/**
	 * Can be overridden for special case of a Value that is a SelectValueIntegerRange
	 * 
	 * @return false for a plain SelectValue
	 */
	public boolean isSelectValueIntegerRange() {
		return false;
	}
}
