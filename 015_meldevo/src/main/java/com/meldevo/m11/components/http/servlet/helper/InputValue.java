package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.m11.components.http.servlet.LocaleData;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * A form input field; it reports itself as an input and not as a plain string value.
 */
public class InputValue extends StringValue {

	// tooltip value to construct a range tooltip
	public static final String TOOLTIP_RANGE = "range";
	
	// tooltip value to look up a max digits tooltip message by key
	public static final String TOOLTIP_MAXDIGITS = "maxdigits";	
	
	public static final Logger jettylogger = Log.getLog();
	
	private String name = "";
	private int precision = 0;
	private int maxLength = 0;
	private int minLength = 0;
    private Integer maxValue=null;
    private Integer minValue=null;
    private String inputType = "text";
	private int size = 0;

	/**
	 * The value is also passed as the field name by callers that give the same id for both.
	 */
	public InputValue(String value, String name) {
		// Passing null as maxValue and minValue gives no bounds, so the field is not forced
		// read-only.
		this(value, name, 0, 0, 0, false, false, null, 0, null, null, false);
	}

	/**
	 * Specific constructor
	 * @param value - default presented value
	 * @param aName - value hidden field name
	 * @param maxLength - max number of chars allowed, range 0-Int.MAX HTML spec
	 * @param minLength - min number of chars allowed
	 * @param size - presented size on page, range 0-Int.MAX HTML spec
	 * @param readOnly - a read only value, see maxValue & minValue
	 * @param required
	 * @param cssClass - this has to start with "text" to get it to display
	 * @param precision
	 * @param maxValue - largest allowed value
	 * @param minValue - smallest allowed value
	 * @param password - true if the displayed value will be hidden (password entry)
	 */
	  public InputValue(String value, String aName, int maxLength, int minLength, int size,
	            boolean readOnly, boolean required, String cssClass, 
	            Integer precision, Integer maxValue, Integer minValue, boolean password) {	
		super(value);	    
		this.name =  aName;
		// A null precision leaves the default of 0.
		if (precision != null) {
			this.precision =  precision;
		}
	    this.maxLength = maxLength;
	    this.minLength = minLength;
	    this.size = size;

		setRequired(required);
		if (null != cssClass) {
			addcssClass(cssClass);
		}
	    
		this.minValue = minValue;
		this.maxValue   = maxValue;    
	    // This check runs only in the constructor; setMinValue and setMaxValue do not change
	    // read-only status later.
	    if ((maxValue != null) && (minValue != null) && (this.minValue.equals(this.maxValue))) {
	    	// equal bounds leave only one possible value, so the field is read-only
	        setReadOnly(true);
	    }
	    else {
		    setReadOnly(readOnly);
	    }

		// Any input is "text" unless password is set.
		if (password) {
			inputType = "password";
		}
	}

	@Override
	public boolean isInputValue() {
		return true;
	}
	
	@Override
	public boolean isStringValue() {
		return false;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public int getMaxLength() {
		return maxLength;
	}


	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}


	public int getSize() {
		return size;
	}

	
	public void setSize(int size) {
		this.size = size;
	}
	
	
	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public Integer getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Integer maxValue) {
		this.maxValue = maxValue;
	}

	public Integer getMinValue() {
		return minValue;
	}

	public void setMinValue(Integer minValue) {
		this.minValue = minValue;
	}

	public String getInputType() {
		return inputType;
	}
	
	/**
	 * A range tooltip needs both bounds; with either missing, the literal "range" is passed on as
	 * the tooltip.
	 */
	public void setTooltip(LocaleData aLocale, String aTooltip, String aKey) {
		if (null != aLocale && null != aTooltip) {
			if (aTooltip.equals(TOOLTIP_RANGE) && null != minValue && null != maxValue) {
				String rangePrefix = aLocale.getProperty("Tooltip.Range");
				aTooltip = rangePrefix + minValue + "-" + maxValue;
			} else if (aTooltip.equals(TOOLTIP_MAXDIGITS) && aKey != null) {
				aTooltip = aLocale.getProperty(aKey);
			}
			super.setTooltip(aTooltip);
		} else {
			jettylogger.debug("Unable to create tooltip as data missing. locale: " + aLocale + 
					", tooltip: " + aTooltip + " minValue: " + minValue + " maxValue: " + maxValue);
		}
	}
	
}
