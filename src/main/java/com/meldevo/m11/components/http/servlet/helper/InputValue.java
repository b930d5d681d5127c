package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import org.slf4j.LoggerFactory;
import org.slf4j.Logger;

/**
 * An input helper class which forms data model for an input field on an html page.
 *
 */
public class InputValue extends StringValue
{
    public static final String  TOOLTIP_RANGE         = "range";
    public static final String  TOOLTIP_MAXDIGITS     = "maxdigits";
    public static final Logger  jettylogger = LoggerFactory.getLogger("org.eclipse.jetty");

    /**
     * The name of the input field.
     */
    private String name = "";

    /*
     * The precision of the input.
     */
    private int precision = 0;

    /*
     * The maximum length of the input.
     */
    private int maxLength = 0;
    /*
     * The minimum length of the input.
     */
    private int minLength = 0;

    private Integer maxValue = null;

    private Integer minValue = null;

    private String inputType = "text";

    private boolean isDisabled = false;

    // html size
    private int size = 0;

    public InputValue(String id, String value)
    {
        // Precision zero and no limits, so the input stays editable.
        this(id, value, 0, 0, 0, false, false, null, 0, null, null, false);
    }
    /**
     * Constructor for this class. The input is read only if requested or if the minimum and maximum
     * values are both set and equal. A password input gets the "password" input type.
     */
    public InputValue(String id, String value, int maxLength, int minLength, int size, boolean readOnly,
        boolean required, String cssClass, Integer precision, Integer maxValue, Integer minValue, boolean password)
    {
        super(id);

        // The second argument becomes the field name, not the displayed value.
        this.name = value;
        // A null precision keeps the default of 0.
        if(null!=precision)
        {
            this.precision = precision;
        }

        this.maxLength = maxLength;
        this.minLength = minLength;
        this.size = size;

        setRequired(required);
        if(null!=cssClass)
        {
            addcssClass(cssClass);
        }
        this.minValue = minValue;
        this.maxValue = maxValue;
        // When the minimum and maximum are equal and both present, the input is forced to
        // read-only whatever readOnly says. For example, min 3 and max 3 allow only one value.
        if(null!=maxValue && null!=minValue && this.minValue.equals(this.maxValue))
        {
            setReadOnly(true);
        }
        else
        {
            setReadOnly(readOnly);
        }

        // Any input that is not a password keeps the "text" type.
        if(password)
        {
            inputType = "password";
        }
    }

    public boolean isDisabled()
    {
        return this.isDisabled;
    }
    public void setDisabled(boolean disable)
    {
        this.isDisabled = disable;
    }


    @Override
    public boolean isInputValue()
    {
        return true;
    }

    @Override
    public boolean isStringValue()
    {
        return false;
    }

    /**
     * Returns the name of the input field.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Sets the name of the input field.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public int getMaxLength()
    {
        return this.maxLength;
    }

    public void setMaxLength(int length)
    {
        this.maxLength = length;
    }

    public int getSize()
    {
        return this.size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getMinLength()
    {
        return this.minLength;
    }

    /**
     * Sets the minimum length of the input.
     */
    public void setMinLength(int minDigit)
    {
        this.minLength = minDigit;
    }

    public Integer getMaxValue()
    {
        return this.maxValue;
    }

    public void setMaxValue(Integer max)
    {
        this.maxValue = max;
    }

    public Integer getMinValue()
    {
        return this.minValue;
    }

    public void setMinValue(Integer min)
    {
        this.minValue = min;
    }

    public String getInputType()
    {
        return this.inputType;
    }

    public void setTooltip(LocaleData data, String toolTip, String maxdigitsKey)
    {
        if (null != data && null != toolTip)
        {
            // A range tooltip is built only when both limits exist. For example, limits 1 and 10
            // give the translated prefix followed by "1-10". Otherwise the raw tooltip key is
            // passed through unchanged.
            if (toolTip.equals(TOOLTIP_RANGE) && null != minValue && null != maxValue)
            {
                toolTip = data.getProperty("Tooltip.Range") + minValue + "-" + maxValue;
            }
            else if (toolTip.equals(TOOLTIP_MAXDIGITS) && null!=maxdigitsKey)
            {
                // The maxdigits tooltip is looked up through the caller-supplied key. Without that
                // key, the literal "maxdigits" text is used.
                toolTip = data.getProperty(maxdigitsKey);
            }
            super.setTooltip(toolTip);
        }
        else
        {
            jettylogger.debug("Unable to create tooltip as data missing. "
                                + "locale: " + data + ", "
                                + "tooltip: " + toolTip + " "
                                + "minValue: " + minValue + " "
                                + "maxValue: " + maxValue);
        }
    }

}
