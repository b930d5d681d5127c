package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter implements IFormatter
{
    /**
     * Constructor for the DateFormatter
     */
    public DateFormatter()
    {
    }

    /**
     * formats the date. This method uses the Locale.getDefault.
     * @param theDate the date
     * @return the date formatted in the short style.
     * @exception FormatterException thrown if the value specified is not a Date
     */
    public String format(Object theDate)
   	  throws FormatterException, UnsupportedLocaleException
    {
    	return format(theDate, Locale.getDefault());
    }

    /**
     * formats the date. This method uses the Locale supplied as the parameter.
     * @param theDate the date
     * @return the date formatted in the short style.
     * @exception FormatterException thrown if the value specified is not a Date
     */
    public String format(Object theDate, Locale theLocale)
   	  throws FormatterException, UnsupportedLocaleException
    {
    	String theReturn = null;
    	
    	// Any non-Date argument, null included, throws FormatterException; only the date part is
    	// formatted, with no time of day.
    	if(theDate instanceof Date)
    	{
    		Date theDateTime = (Date)theDate;
    		
    		// The SHORT style depends on the locale; for example, US and UK give different day and
    		// month order.
    		theReturn = DateFormat.getDateInstance(DateFormat.SHORT,
                       theLocale).format(theDateTime);
    	}
      else
      {
  		throw new FormatterException(1);
      }
    	return theReturn;
    }
}
