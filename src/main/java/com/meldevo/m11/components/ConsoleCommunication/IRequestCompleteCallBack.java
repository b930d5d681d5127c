/*
 * Declares a single callback method that hands one CompositeRequest to its implementer.
 */
package com.meldevo.m11.components.ConsoleCommunication;

public interface IRequestCompleteCallBack
{

	public void notifyRequestComplete ( CompositeRequest theConsoleRequest );
}
