/*
 * Select control whose options are energy-usage countries; each option submits the country code
 * and displays the code followed by the country name. It keeps its own option list, name and
 * selected index, separate from the same-named fields in SelectValue. The overridden accessors
 * read and write these copies. setOptionListCountry rebuilds the options and keeps the country
 * list for later lookup by callers.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.EnergyUsageCountry;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectValueCountry extends SelectValue
{
    private static Logger _log = LogManager.getLogger(SelectValueCountry.class);
    
    /**
     * Null until setOptionListCountry is called; it holds the same list reference that was passed
     * in.
     */
    private ArrayList<EnergyUsageCountry> energyUsageCountryList;
    private ArrayList<SelectOption> optionList;
    private String name = "";
    private int selectedIndex = 0;

    public SelectValueCountry(String id)
    {
        this(id, id, false);
    }

    /**
     * @param id       value id
     * @param name     value name
     * @param disabled read only flag
     */
    public SelectValueCountry(String id, String name, boolean disabled)
    {
        super(id);
        optionList = new ArrayList<SelectOption>();
        this.name = name;
        setReadOnly(disabled);
    }

    @Override
    public boolean isSelectValue()
    {
        return true;
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    @Override
    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public ArrayList<SelectOption> getOptionList()
    {
        return optionList;
    }
    
    public ArrayList<EnergyUsageCountry> getEnergyUsageCountryList()
    {
        return energyUsageCountryList;
    }
    
    /**
     * Set the optionList from the list of countries and select the entry
     * whose country code equals defaultCode.
     * @param countryList countries to offer
     * @param defaultCode country code to select
     */
    public void setOptionListCountry(ArrayList<EnergyUsageCountry> countryList, String defaultCode)
    {
        // Selection is by position in countryList. Example: codes [US, FR] with defaultCode FR
        // selects index 1. If no code matches, the previous selected index is kept, and if several
        // match, the last one wins.
        optionList.clear();
        int i = 0;
        
        this.energyUsageCountryList = countryList;
        for (EnergyUsageCountry country : countryList)
        {
            optionList.add(new SelectOption(country.getCountryCode(), country.getCountryCode() + " - " + country.getCountry()));
            if(country.getCountryCode().equals(defaultCode)){
                this.setSelectedIndex(i);
            }
            i ++;
        }
    }    
}
