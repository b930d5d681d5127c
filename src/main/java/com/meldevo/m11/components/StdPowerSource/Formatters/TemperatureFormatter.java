package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This is the TemperatureFormatter class.
 * This class will be used by the view to format Temperature value, ensure the correct number format that the locale requires
 * and apply a correct localised unit suffix. If US, in Fahrenheit.
 * @level internal design
 */
public class TemperatureFormatter implements IFormatter
{

    /** The required unit suffix when formatting for US */
    private static final java.lang.String kFahrenheitSuffix = "°F";
    /** The required unit suffix when formatting for other countries, temp always Celsius */
    private static final java.lang.String kCelsiusSuffix = "°C";

    /**
     * the number formatter formats the temperature   to two dp.
     * @level internal design
     */        
    private static final int kTemperatureDecimalDigits = 2;

    /**
     * Formats with the JVM default locale, so on a US-country default the result is in Fahrenheit.
     */
    public String format(Object objectIn) throws FormatterException, UnsupportedLocaleException
    {
        return format(objectIn, Locale.getDefault());
    }
    
    public String format(Object objectIn, Locale locale) throws FormatterException, UnsupportedLocaleException
    {
        NumberFormat theNumberFormat = null;
        java.lang.String theResult = null; 
        
        float inputTemperature = 0; // Start with no temperature

        // Any Number subclass is accepted and narrowed to float, so double input can lose
        // precision before formatting.
        if(objectIn instanceof Number)
        {
            inputTemperature =  ((Number)objectIn).floatValue();

            // Input is in Celsius; US locale gets Fahrenheit
            if (locale.getCountry() == Locale.US.getCountry())
            {
                // Convert temperature to Fahrenheit
                inputTemperature = convertCelsiusToFahrenheit(inputTemperature);                            
            }

            // Create the Number format
            theNumberFormat = NumberFormat.getInstance(locale);
        
            // Setting both minimum and maximum to 2 pads and rounds, so 21.5 becomes "21.50" and
            // 21.456 becomes "21.46".
            theNumberFormat.setMinimumFractionDigits(kTemperatureDecimalDigits);
            theNumberFormat.setMaximumFractionDigits(kTemperatureDecimalDigits);
            // Get the temperature with correct number format for locale
            java.lang.StringBuffer theNumber = new StringBuffer(theNumberFormat.format(inputTemperature));   
            
            // This test must match the conversion test above, or a converted value would get the
            // Celsius suffix and the reverse.
            if (locale.getCountry() == Locale.US.getCountry())
            {
                // Append the Fahrenheit symbol
                theNumber.append(kFahrenheitSuffix);
            }
            else
            {
                // Append the Celsius symbol
                theNumber.append(kCelsiusSuffix);
            }
            
            theResult = theNumber.toString();
        }
        else 
        {
            // Null and non-Number input both end here, since instanceof is false for null.
            throw new FormatterException(1);
        }
        
        return theResult;
    } // method format


    private float convertCelsiusToFahrenheit(float value)
    {
        final int ratiofactor = 9;
        final int ratiooffset = 5;
        final int convertfactor = 32;
        // Multiplying before dividing keeps the float exact for whole values: 100°C gives 900/5+32
        // = 212, and -40 gives -40.
        return ((value * ratiofactor) / ratiooffset) + convertfactor;
    } // End function convertCelsiusToFahrenheit
    
} // class temperatureformatter
