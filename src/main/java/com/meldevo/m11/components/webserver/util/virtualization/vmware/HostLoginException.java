package com.meldevo.m11.components.webserver.util.virtualization.vmware;

/**
 * The Class HostLoginException.
 */
public class HostLoginException extends Exception
{
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -7034208084289335407L;
	

}
