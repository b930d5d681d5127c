package com.meldevo.lib.microlink;

import com.melrerio.qf.QEvent;

/**
 * Class to contain data to pass to the slave statechart.
 * All possible data that could be needed should go in here since
 * the size of the event is already known.
 * 
 */
public class MicroLinkSlaveHSMEvent extends QEvent
{
	/**
	 * set to the proxy number for SEND_MESSAGE_SIG events
	 */
	private int _proxyNum;

	/**
	* Default constructor.
	*/
	public MicroLinkSlaveHSMEvent()
	{
		super();
	}

	/**
	 * Constructor for Class.
	 * 
	 * @param signal signal number for the event
	 */
	public MicroLinkSlaveHSMEvent(int signal)
	{
		// The proxy number stays 0 until setProxy is called.
		super(signal);
	}

	/**
	 * State that should be unique based on variable values.
	 * 
	 * @return requested string
	 */
	public String toString()
	{
		// The output shows only the signal and proxy number.
		StringBuffer stringbuffer = new StringBuffer();

		stringbuffer.append("ProxyEvent( sig:").append(getSignal()).append(
				" proxy:").append(_proxyNum).append(" )");

		return (stringbuffer.toString());
	}

	/**
	 * Get the proxy number needed for SEND_MESSAGE_SIG events.
	 * 
	 * @return int proxy number
	 */
	public int getProxy()
	{

		return _proxyNum;
	}

	/**
	 * Set the proxy number needed for SEND_MESSAGE_SIG events.
	 * @param proxy proxy number
	 */
	public void setProxy(int proxy)
	{

		_proxyNum = proxy;
	}

}
