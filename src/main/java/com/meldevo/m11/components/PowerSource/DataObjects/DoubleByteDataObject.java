package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;

/**
 * Static helper that sends a double-byte command (device byte, then function byte) to the device,
 * with the action byte and the parameter text when given, ended by a carriage return; the device
 * answers one line, as for the single-byte commands of ControlDataObject.
 */
public class DoubleByteDataObject
{
	private static final String kEndOfCommand = "\r";

	/**
	 * Sends only the device and function bytes; the same as the full form with a null action and a
	 * null parameter.
	 */
	public static String write(IDeviceTranslator deviceTranslator, String deviceId, String functionId)
		throws CommunicationException
	{
		return write(deviceTranslator, deviceId, functionId, null, null);
	}

	public static String write(IDeviceTranslator deviceTranslator, String deviceId, String functionId, String action)
		throws CommunicationException
	{
		return write(deviceTranslator, deviceId, functionId, action, null);
	}

	/**
	 * A null action or parameter is left out of the command; the reply is the device's raw line,
	 * or null when the device is closed or locked, as ControlDataObject returns it.
	 */
	public static String write(IDeviceTranslator deviceTranslator, String deviceId, String functionId, String action,
		String parameter) throws CommunicationException
	{
		// The parts are joined with no separator: deviceId "A", functionId "B", action "1" and
		// parameter "25" give "AB125" before the carriage return.
		StringBuffer command = new StringBuffer(deviceId).append(functionId);
		if (action != null)
		{
			command.append(action);
		}
		if (parameter != null)
		{
			command.append(parameter);
		}
		return ControlDataObject.controlObjectSet(deviceTranslator, command.append(kEndOfCommand).toString());
	}
}
