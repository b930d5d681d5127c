package com.meldevo.m11.components.StdPowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.net.InetAddress;
import java.util.Locale;

public class IpAddressFormatter implements IFormatter
{
    /**
     * Constructor for the IpAddressFormatter
     */
    public IpAddressFormatter()
    {

    }

    /**
     * formats a InetAddress. This method uses the Locale.getDefault.
     * @param theIpAddress the ip address
     * @return the Ip address formatted as a string.
     * @exception FormatterException thrown if the obj specified could not be formatted
     */
    public String format(Object theIpAddress)
      throws FormatterException, UnsupportedLocaleException
    {
    	return format(theIpAddress, Locale.getDefault());
    }

    /**
     * formats a InetAddress. The Locale supplied as the parameter is not used.
     * @param theIpAddress the ip address
     * @return the ip address formatted as a string.
     * @exception FormatterException thrown if the obj specified could not be formatted
     */
    public String format(Object theIpAddress, Locale theLocale)
      throws FormatterException, UnsupportedLocaleException
    {
    	String theReturn = null;

    	// Any non-InetAddress argument, null included, throws FormatterException.
    	if(theIpAddress instanceof InetAddress)
    	{
    		// getHostAddress gives the numeric text form and does no name lookup.
    		theReturn = ((InetAddress)theIpAddress).getHostAddress();
    	}
    	else
    	{
    		throw new FormatterException(1);
    	}
    	
    	return theReturn;
    }
}
