package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;
import java.util.List;

/**
 * A select control with its options and the index of the selected one; index 0 by default.
 */
public class SelectValue extends Value
{
    private ArrayList<SelectOption> optionList;
    private String name = "";
    private int selectedIndex = 0;

    /**
     * Uses id as the name and leaves the control editable.
     */
    public SelectValue(String id)
    {
        this(id, id, false);
    }

    /**
     * @param id       value id
     * @param name     value name
     * @param disabled read only flag
     */
    public SelectValue(String id, String name, boolean disabled)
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
    
    public boolean isSelectValueIntegerRange()
    {
        return false;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex)
    {
        // The index is stored as given and not checked against the option list size.
        this.selectedIndex = selectedIndex;
    }

    public ArrayList<SelectOption> getOptionList()
    {
        return optionList;
    }
    
    /**
     * Replaces the options; each element's toString() is used both as value and as display text,
     * so a null element throws.
     */
    public void setOptionList(List<?> fillWithList)
    {
        optionList.clear();

        for (Object object : fillWithList)
        {
            optionList.add(new SelectOption(object.toString(), object.toString()));
        }
    }
    
    /**
     * Set the optionList using the LocaleData object passed in as the param, 
     * get the value of the optionList using the keys in the param list to
     * get keyed values.
     * @param ld      value localizing
     * @param keyList read keys
     */
    public void setOptionListUsingKeys(LocaleData ld, ArrayList<?> keyList)
    {
        // Clears before filling, so an empty key list leaves no options.
        optionList.clear();
        
        for (Object key : keyList)
        {
            // The key text is the submitted value; the shown text is its locale lookup.
            optionList.add(new SelectOption(ld, key.toString(), key.toString()));
        }
    }
    
}
