/*
 * Maps the inverter shutoff type between console words and InverterShutoffType constants. Parsing
 * selects restart-on-power-return for "restart" and remains-off for any other word. Formatting
 * turns remains-off into "off" and any other value into "restart".
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;

public class RebootRule implements ITranslatorRule
{

	// ***** ITranslatorRule CONTRACT *****

	public Object getJavaType(ObjectId oid, String string)
		throws InvalidObjectIdException, InvalidValueException
	{
		Object retVal = null;

		if (!oid.equals(InverterShutoffType.kOid))
			throw new InvalidObjectIdException();


		try
		{
			// Matching ignores case, so "Restart" also restarts, while "off", "" or a typo all
			// fall to remains-off. A null string throws NullPointerException, which the catch
			// reports as InvalidValueException.
			if (string.equalsIgnoreCase("restart")) {
				retVal = InverterShutoffType.kUPSRestartsOnPowerReturn;
			}
			else {
				retVal = InverterShutoffType.kUPSRemainsOff;
			}
		}
		catch (Exception nfe)
		{
			throw new InvalidValueException(nfe);
		}


		return retVal;
	}

	public String getString(ObjectId oid, Object obj)
		throws InvalidObjectIdException
	{
		String retVal = null;

		if (!oid.equals(InverterShutoffType.kOid))
			throw new InvalidObjectIdException();

		// obj must be non-null, or equals throws NullPointerException.
		if (obj.equals(InverterShutoffType.kUPSRemainsOff))
			retVal = "off";
		else
			retVal = "restart";

		return retVal;
	}
}
