/*
 * Page value item for a check box that keeps its own checked flag and name, separate from the
 * initial value passed to setValue, and reports itself as a check box through isCheckBoxValue.
 */
package com.meldevo.m11.components.http.servlet.helper;

public class CheckBoxValue extends Value
{
    private boolean checked;
    // the name of the checkbox e.g. Send
    private String name;
    
    /**
     * Creates a check box value; cssClass may be null.
     */
    public CheckBoxValue(String id, String name, boolean readonly, String cssClass, String initialValue, boolean checked)
    {
        super(id);
        this.name = name;
        if ( null != cssClass )
        {
            addcssClass(cssClass);
        }
        setReadOnly(readonly);
        setValue(initialValue);
        this.checked = checked;
    }

    /**
     * Default constructor for CheckBoxValue
     */
    public CheckBoxValue()
    {
        // This constructor leaves name null and checked false until the setters are called.
        super();
    }
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean isCheckBoxValue()
    {
        return true;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public boolean isChecked()
    {
        return checked;
    }

}
