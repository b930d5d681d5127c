package com.meldevo.m11.components.MicroLinkPowerSource.Exceptions;

/**
 * Signal a delegation occurred but was not supported as required by the command
 * 
 *
 */

public class DelegationNotSupportedException extends Exception {

	/**
	 * Constructors only forward an optional message; there is no cause constructor.
	 */
	private static final long serialVersionUID = -6802014871426814903L;
	
	public DelegationNotSupportedException( String astrMsg )
	{
		super( astrMsg );
	}
	
	public DelegationNotSupportedException()
	{
		super();
	}	


}
