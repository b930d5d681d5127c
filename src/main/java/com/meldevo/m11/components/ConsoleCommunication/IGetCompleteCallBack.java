/*
 * Declares a single callback method that hands one CompositeRequest to its implementer.
 */
package com.meldevo.m11.components.ConsoleCommunication;

public interface IGetCompleteCallBack
{

	public void notifyGetComplete ( CompositeRequest theConsoleRequest );
}
