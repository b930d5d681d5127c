package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

/**
 <b>Interface for base runner classes - public methods that necessary to manage the life cycle of runner classes</b>
 */
public interface IBaseRunner {

	/**
	 Thread control - start the worker thread.
	 */
	public void start();

	/**
	 Thread control - stop the worker thread.
	 */
	public void stop();

}
