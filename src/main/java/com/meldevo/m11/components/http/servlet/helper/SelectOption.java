/*
 * Holds one option of a select control: the submitted value, its display text and a disabled flag.
 * The LocaleData constructor and setter treat displayValue as a localization key and store the
 * text looked up for it. The plain constructor and setter store the text as given.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

public class SelectOption
{
    private String value = "";
    private String displayValue = "";
    boolean disabled = false;

    public SelectOption(String value, String displayValue)
    {
        this.value = value;
        this.displayValue = displayValue;
    }

    public SelectOption(LocaleData ld, String value, String displayValue)
    {
        this.value = value;
        this.setDisplayValue(ld, displayValue);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String getDisplayValue()
    {
        return displayValue;
    }

    public void setDisplayValue(String displayValue)
    {
        this.displayValue = displayValue;
    }

    public void setDisplayValue(LocaleData ld, String displayValue)
    {
        setDisplayValue(ld.getProperty(displayValue));
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }
}
