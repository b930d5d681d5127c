package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This is the OutputStateFormatter class.
 * This class will be used by the view to format Output State as Enum value, to locale specific string
 * @level internal design
 */
public class OutputStateFormatter implements IFormatter
{

    /**
     * String used for key lookup of the translatable string
     * @level internal design
     */
    private static final String kOnBattery = "OutputOnBattery";
    private static final String kOnline = "OutputOnline";
    private static final String kSmartTrim = "OutputSmartTrim";
    private static final String kSmartBoost = "OutputSmartBoost";
    private static final String kOverload = "OutputOverload";
    private static final String kOff = "OutputOff";
    private static final String kUnknown = "OutputUnknown";
    
    /**
     * Formats with the JVM default locale; the key lookup and any resulting exceptions match the
     * two-argument form.
     */
    public String format(Object objectIn) throws FormatterException, UnsupportedLocaleException
    {
        return format(objectIn, Locale.getDefault());
    }
    
    public String format(Object objectIn, Locale locale) throws FormatterException, UnsupportedLocaleException
    {
        ResourceBundle theResourceBundle = null;
        String theString = null; 
        
        String theKey = null;
       
        // Only Integer is accepted; a Long or Short with the same value is rejected rather than
        // mapped.
        if(objectIn instanceof Integer)
        {
            int inputToFormat =  ((Integer)objectIn).intValue();
            theResourceBundle = ResourceBundle.getBundle("com.meldevo.m11.components.StdPowerSource.I18N.StdPowerSource", locale);
            
            // Codes 4 and anything outside 1-3 and 5-7 fall to kUnknown, so every Integer input
            // yields a key and a bundle lookup.
            switch(inputToFormat){
        	case 1: theKey = kOnline;
	        break;
        	case 2: theKey = kOnBattery;
	        break;
        	case 3: theKey = kSmartBoost;
	        break; 
        	case 6: theKey = kSmartTrim;
	        break;
        	case 7: theKey = kOverload;
	        break;
        	case 5: theKey = kOff;
	        break;
        	default: theKey = kUnknown;
        }//switch
            // The bundle for this locale must hold every key above, because getString throws
            // MissingResourceException on an absent key.
            theString = theResourceBundle.getString(theKey);
        }
        else 
        {
            // Null and non-Integer input both end here, since instanceof is false for null.
            throw new FormatterException(1);
        }
        
        return theString;
    } // method format
} // class outputstateformatter
