package com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces;

import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;

/**
 * Controls the translator that talks to a MicroLink device and gives access to its usages by FQUN.
 */
public interface IMicroLinkSlave
{
					
	/**
	 * Listeners are presumably registered before the translator starts, so they do not miss early
	 * events.
	 */
	public abstract void startTranslator();
	public abstract void stopTranslator();

	/**
	 * Tells the UPS that the host's shutdown has started.
	 */
	public abstract void sendShutdownStartedSignal();
	
	/**
	 * Search the microlink DOM for an xpath and convert the results into a fqun.
	 * 
	 * @param xpath
	 * 		The Xpath string
	 * @return
	 * 		An array containing the fqun's matching the xpath passed in.
	 * 		NOTE: This could be a one element array.
	 * @throws CommunicationException 
	 */
	public String[] getFQUN(String xpath) throws CommunicationException;

	/**
	 * Return a usage descriptor for the fully qualified usage name specified
	 * by pFqun
	 * 
	 * @param pFqun
	 *            The fqun as specified
	 * @return The usage descriptor
	 * @throws CommunicationException 
	 */
	public IUsageDescriptor getUsageDescriptor(String pFqun) throws CommunicationException;
	
	
	/**
	 * Return the UsageData for the specified fully qualified usage name
	 * 
	 * @param pFqun
	 *            as specified
	 * @return The UsageData
	 * @throws CommunicationException 
	 */
	public IUsageData getData(String pFqun) throws CommunicationException;
	
	/**
	 * Set the UsageData for the specified fully qualified usage name
	 * 
	 * @param pFqun
	 *            as specified
	 * @param value
	 * 		The value
	 * 
	 * @throws CommunicationException 
	 */
	public void setData(String pFqun, Object value) throws MicroLinkWriteException, TimeoutException, CommunicationException;

	/**
	 * Return true if this slave is a LynxDSP model
	 * @return true for a LynxDSP model
	 * @throws CommunicationException 
	 */
	public boolean isLynxDSP() throws CommunicationException;

	/**
	 * Return the microlink series id value as a integer
	 * @return the series id
	 * @throws CommunicationException 
	 */
	public int getMicrolinkSeriesID() throws CommunicationException;

	/**
	 * Return the data version of the microlink series
	 */
	public int getMicrolinkSeriesDataVersion() throws CommunicationException;

	/**
	 * Registers a callback that is notified of device detection.
	 */
	public void addDetectCallbackListener(IDetectCallback detectCallbackListener);
	
	
	/**
	 * Adds a listener for asynchronous usage updates. The listener's getUsagesToBeMonitored result
	 * limits which updates it receives, and null means it receives all of them.
	 */
	public void addDataUpdateListener(IDataUpdateListener dataUpdateListener );
}
