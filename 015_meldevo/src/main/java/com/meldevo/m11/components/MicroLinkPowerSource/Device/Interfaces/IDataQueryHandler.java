package com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces;

import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;

/**
 * Resolves fully qualified usage names and OIDs against the device DOM, and reads or writes usage
 * values.
 */
public interface IDataQueryHandler
{	
	/**
	 * A single FQUN can correspond to several usage values, which is why an array is returned.
	 */
	public IUsageData[] getData(final String  fqun)
                            throws InvalidObjectIdException, CommunicationException;
	
	/**
	 * This method checks to see if a given OID is mapped to an FQUN
	 * in the DOM
	 */
	 public boolean isOidMappedToFQUNInDOM(String oid) throws InvalidObjectIdException, CommunicationException;
	 
	/**
	 * This method returns an array of UsageDescriptors represented
	 * by a fqun.  The routed usages will have an array of
	 * UsageDescriptors that are not null, and the unrouted usages
	 * will have an array with a size of 1.
	 * 
	 * @param fqun a fully qualified usage name
	 * @return the usage descriptors for the fqun
	 */
	public IUsageDescriptor[] getUsageDescriptors(final String fqun)
                                            throws  InvalidObjectIdException, CommunicationException;

	
	/**
	 * Used to set values in a Microlink device
	 * @param fqun the fully qualified usage name
	 * @param aValue the value to set
	 * @throws CommunicationException 
	 * @throws InvalidObjectIdException If there is a problem resolving the oid.
	 */
	public  void set(final String fqun, Object aValue) 
					throws InvalidObjectIdException, CommunicationException, TimeoutException, MicroLinkWriteException;
	
	
	 
	/**
	 * Convert an xpath to a list of FQUNs
	 * 
	 * @param xpath
	 *            The xpath to be converted
	 * @return String list of FQUNs corresponding to the XPath, null if
	 *         unmatchable
	 */
	public String[] xpathToFQUN(String xpath);

	
	/**
	 * Returns the fquns corresponding to an oid, based on current device.dom
	 * 
	 * @param anOid The oid we wish to obtain the corresponding fquns for.
	 * @return The fquns mapped to the oid.
	 */
	public String [] oidToFqun(final String anOid) throws InvalidObjectIdException, CommunicationException ;
} // End interface
