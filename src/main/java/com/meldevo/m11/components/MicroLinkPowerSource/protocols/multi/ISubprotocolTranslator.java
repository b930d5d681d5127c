/*
 * Joins the two imported interfaces into one type and adds no members of its own.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.multi;

import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolControl;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolTranslator;

public interface ISubprotocolTranslator extends IProtocolTranslator, IProtocolControl
{
}
