package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import org.eclipse.jetty.util.log.Log;

/**
 * A InputValue object refers to an input field that a user can enter data into.
 * 
 * 
 */
public class InputValue extends StringValue
{
    public static final String TOOLTIP_RANGE = "range";
    public static final String TOOLTIP_MAXDIGITS = "maxdigits";
    
    // the name/identifier of the item - e.g. UPSSystemName
    private String name = "";
    private int precision = 0;
    private int maxLength = 0;
    private int minLength = 0;
    private Integer maxValue = null;
    private Integer minValue = null;
    private String inputType = "text";
    private int size = 0;

    /**
     * Constructor for InputValue
     * 
     * @param id
     *            the id of the value item.
     * @param name
     *            the name of the value item.
     */
    public InputValue(String id, String name)
    {
        // With both bounds null and readonly false, this field is always editable. It has no
        // length limits, precision 0 and type "text".
        this(id, name, 0, 0, 0, false, false, null, 0, null, null, false);
    }

    /**
     * Constructor for InputValue. The value is read only if min and max
     * are equal; a secure value is shown as a password field.
     * 
     * @param i
     *            the id of the value item.
     * @param n
     *            the name of the value item.
     */
    public InputValue(String i, String n, int maxl, int minl, int siz, boolean readonly, boolean required, String cssClass, Integer pre, Integer max, Integer min, boolean secure)
    {
        super(i);
        name = n;
        // A null precision keeps the default of 0.
        if ( pre != null )
        {
            precision = pre;
        }
        maxLength = maxl;
        minLength = minl;
        size = siz;
        this.setRequired(required);
        if ( null != cssClass )
            addcssClass(cssClass);
        minValue = min;
        maxValue = max;
        // When both bounds are present and equal, the value is forced read-only whatever readonly
        // says, e.g. min = max = 5 allows only 5. The bounds are compared with equals, so boxed
        // values above 127 still match.
        if ( maxValue != null && minValue != null && (minValue.equals(maxValue)) )
        {
            this.setReadOnly(true);
        }
        else
        {
            this.setReadOnly(readonly);
        }
        // secure only switches the type to "password". Otherwise it stays "text".
        if ( secure )
        {
            inputType = "password";
        }
    }

    /**
     * Is it an input value?
     * 
     * @return true
     */
    @Override
    public boolean isInputValue()
    {
        return true;
    }

    /**
     * Is it a string value?
     * 
     * @return false
     */
    @Override
    public boolean isStringValue()
    {
        // This returns false even though the class extends StringValue, so type checks see it only
        // as an input.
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

    public int getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }
    /**
     * @return the size
     */
    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }
    
    public int getMinLength()
    {
        return minLength;
    }

    public void setMinLength(int minLength)
    {
        this.minLength = minLength;
    }

    public Integer getMaxValue()
    {
        return maxValue;
    }

    /**
     * Changing a bound here does not update read-only state. That is decided only in the
     * constructor.
     */
    public void setMaxValue(Integer maxValue)
    {
        this.maxValue = maxValue;
    }

    public Integer getMinValue()
    {
        return minValue;
    }

    public void setMinValue(Integer minValue)
    {
        this.minValue = minValue;
    }

    public String getInputType()
    {
        return inputType;
    }

    public void setTooltip(LocaleData ld, String key, String maxDigitsKey)
    {
        // A null locale or key logs and returns, leaving the tooltip as it was.
        if ( null == ld ||  (null == key) )
        {
            Log.debug("Unable to create tooltip as data missing. locale: " + ld + ", tooltip: " + key + " minValue: " + minValue + " maxValue: " + maxValue);
            return;
        }
        
        // A range tooltip is built only when both bounds are set, e.g. the prefix followed by
        // "1-100". With a bound missing, the literal key "range" is passed on instead.
        if ( key.equals(TOOLTIP_RANGE) && null != minValue && null != maxValue )
        {
            String tooltipPrefix = ld.getProperty("Tooltip.Range");
            // Create the range string
            key = tooltipPrefix + minValue +"-"+ maxValue;
        }
        else if ( key.equals(TOOLTIP_MAXDIGITS) && (maxDigitsKey != null) )
        {
            // get the value of the property from the resources 
            key = ld.getProperty(maxDigitsKey);
        }
        // The key here is the built range text, the looked-up property, or the original key
        // unchanged.
        super.setTooltip(key);
    }

}
