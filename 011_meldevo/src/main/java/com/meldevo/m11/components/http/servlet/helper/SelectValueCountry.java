/*
 * Drop-down of energy-usage countries that keeps its own name, selection and option list and
 * overrides the inherited accessors to read them. It also pre-selects the entry that matches a
 * given country code.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.EnergyUsageCountry;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SelectValueCountry extends SelectValue {
	
	static private Logger logger = Logger.getLogger(SelectValueCountry.class);
	
	/**
	 * These fields are separate from the SelectValue fields of the same names, and the overrides
	 * below read and write only these.
	 */
	private String name = "";
	private int selectedIndex = 0;
	private ArrayList<SelectOption> optionList = new ArrayList<SelectOption>();
	
	private ArrayList<EnergyUsageCountry> energyUsageCountryList;
	
	public SelectValueCountry(String id) {
		this(id, id, false);
	}

	public SelectValueCountry(String id, String name, boolean readonly) {
		super(id);
		this.name = name;
		this.setReadOnly(readonly);
	}
	
	@Override
	public boolean isSelectValue() {
		return true;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public ArrayList<SelectOption> getOptionList() {
		return optionList;
	}
	
	public ArrayList<EnergyUsageCountry> getEnergyUsageCountryList() {
		return energyUsageCountryList;
	}
	
	/**
	 * Replaces the options with "code - country" text and keeps the source list for
	 * getEnergyUsageCountryList. It selects the matching position: with codes US, GB and DE and
	 * code GB, the index becomes 1. If nothing matches, the earlier selection is kept; if several
	 * entries match, the last one wins.
	 */
	public void setOptionListCountry(ArrayList<EnergyUsageCountry> energyUsageCountryList, String energyUsageCountryCode) {
		this.optionList.clear();
		int index = 0;
		this.energyUsageCountryList = energyUsageCountryList;
		for (EnergyUsageCountry item : energyUsageCountryList) {
			this.optionList.add(new SelectOption(item.getCountryCode(), item.getCountryCode() + " - " + item.getCountry()));
			if (item.getCountryCode().equals(energyUsageCountryCode)) {
				this.setSelectedIndex(index);
			}
			index++;
		}
	}

}
