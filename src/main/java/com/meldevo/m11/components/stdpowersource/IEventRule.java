package com.meldevo.m11.components.stdpowersource;

/**
 * The rule that will trigger one or many responses.
 */
public interface IEventRule
{
	/**
	 *	This is entry point to execute the action set.
	 */
	public void execute();

}
