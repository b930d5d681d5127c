package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

/**
 <b>Designates an object as a command</b>
 */
public interface ICommand {

	/**
	 Identify the command as a failure (e.g. timeout).
	 */
	public void setErrorResult();
}
