/*
 * Loads a classpath resource once, at construction, into a map from each OID key to an ordered set
 * of XPath strings, and resolves an OID by asking the microlink client to evaluate each of those
 * XPaths into usage names. getData, getUsageDescriptors and set all resolve the OID through
 * oidToFqun and then make one client call per resolved name, in order. isOidMappedToFQUNInDOM uses
 * a variant that returns null instead of throwing when none of the XPaths resolves. The map is
 * filled only in the constructor and only read after that.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device;

import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.debug.M11Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataQueryHandler  implements IDataQueryHandler {

	private static final String OID_TO_XPATH_PROPS = "oid2xpath.properties";
	/**
	 * Insertion-ordered map and sets keep the resource's line order, so a key's XPaths are tried,
	 * and their names returned, in file order; a repeated identical key=value line is stored once.
	 */
	private final Map<String,Set<String>> theOidToXPath = new LinkedHashMap();
	private final IMicroLinkSlave theMicroLinkClient;

	public DataQueryHandler(IMicroLinkSlave theMicroLinkClient) {
		super();
		this.theMicroLinkClient = theMicroLinkClient;
				
		// Load property file	
		{
			try {
				InputStream is;
				String resourceName = OID_TO_XPATH_PROPS;

				is = getClass().getResourceAsStream(resourceName);

				// A bare resource name is looked up relative to this class's package; without it
				// the handler cannot be constructed at all.
				if (is == null) {
					M11Debug.log(M11Debug.kSeverityCritical,
							"Resource was not found, can not create M11OID to Xpath map: "
							+ OID_TO_XPATH_PROPS);
					throw new RuntimeException(
							"Resource was not found, can not create M11OID to Xpath map: "
							+ OID_TO_XPATH_PROPS);
				}
				if(M11Debug.Development)
					M11Debug.log(OID_TO_XPATH_PROPS + " Loaded.");
				// No charset is given, so the resource is decoded with the platform default
				// charset.
				BufferedReader fileReader = new BufferedReader (new InputStreamReader(is));
				// Reading stops as soon as ready() reports false.
				while (fileReader.ready()) {
					// Trimming first means indented '#' lines are skipped too.
					String nextLine = fileReader.readLine().trim();
					if (nextLine.startsWith("#")) {
						continue;
					}					
					// Lines with no '=' (blank lines included) are ignored.
					if (nextLine.contains("=")) {
						// The split is at the first '=', so the value may itself contain '='; for
						// example "a.b = /x[@k='1']" gives key "a.b" and value "/x[@k='1']".
						int ix =nextLine.indexOf("=");
						String oidKey=nextLine.substring(0, ix).trim();
						// A key holding any of [ ] / ' or a double quote aborts construction with
						// a RuntimeException.
						if(oidKey.contains("[") || oidKey.contains("]") || oidKey.contains("/") | oidKey.contains("'") || oidKey.contains("\""))
							throw new RuntimeException("Illegal character in OID: "+ oidKey);
						String oidValue=nextLine.substring(ix+1).trim();
						// The first line for a key creates its set; later lines with the same key
						// add more XPaths to it.
						if (!theOidToXPath.containsKey(oidKey)) {
							theOidToXPath.put(oidKey, new LinkedHashSet());
						}
						theOidToXPath.get(oidKey).add(oidValue);
					}
				}
			} catch (IOException e) {
				// The IOException is wrapped unchecked so the constructor declares no checked
				// exception.
				throw new RuntimeException("Error reading "	+ OID_TO_XPATH_PROPS + " resource.", e);
			}
		}	
		if(M11Debug.Development)
			M11Debug.log("DataQueryHandler constructed");
	}


	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler#getData(java.lang.String)
	 */
	@Override
	public IUsageData[] getData(String oid) throws InvalidObjectIdException, CommunicationException {

		// oidToFqun either throws or returns at least one name, so the array is never empty.
		String[] fqun = oidToFqun(oid);
		IUsageData[] dataArray = new IUsageData[fqun.length];
		// One client read per name, stored at the same index; the first failure aborts the call
		// and discards the values already read.
		for (int index = 0; index < fqun.length; index++) {
			try {
				IUsageData nextData = theMicroLinkClient.getData(fqun[index]);
				dataArray[index] = nextData;
			} catch (Exception e) {
				throw new CommunicationException("Error retrieving data with with OID: " + oid + " FQUN: " +fqun[index], e);
			}
		}
		return dataArray;
	}
	
	@Override
	public boolean isOidMappedToFQUNInDOM(String oid)throws InvalidObjectIdException, CommunicationException {
		// An unknown OID still throws InvalidObjectIdException; false is returned only for a known
		// OID whose XPaths all fail to resolve.
		String[] fqun = oidToFqunReturningNull(oid);
		return (fqun != null);
	}

	@Override
	public IUsageDescriptor[] getUsageDescriptors(String oid) throws InvalidObjectIdException, CommunicationException {

		// Same resolution and per-name loop as getData, but reading descriptors.
		String[] fqun = oidToFqun(oid);
		IUsageDescriptor[] dataArray = new IUsageDescriptor[fqun.length];
		for (int index = 0; index < fqun.length; index++) {
			try {
				IUsageDescriptor nextData = theMicroLinkClient.getUsageDescriptor(fqun[index]);
				dataArray[index] = nextData;
			} catch (Exception e) {
				throw new CommunicationException("Error retrieving descriptor with with OID: " + oid, e);
			}
		}
		return dataArray;
	}
	


	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler#set(java.lang.String, java.lang.Object)
	 */
	@Override
	public void set(String oid, final Object value)
			throws InvalidObjectIdException, CommunicationException, TimeoutException, MicroLinkWriteException {
		// Resolution sits outside the try, so its exceptions reach the caller unwrapped.
		final String[] fqun = oidToFqun(oid);
			try {
				// The same value is written to every resolved name in order; a failure stops the
				// remaining writes while earlier ones stay written.
				for (int index = 0; index < fqun.length; index++) {
					theMicroLinkClient.setData(fqun[index], value);
				}
			} catch (MicroLinkWriteException mw){
				throw mw;
			} catch (Exception e) {
				throw new CommunicationException("Error writing value with OID:" + oid, e);
			}
	}

	/**
	 * will return fully qualified array of usage names e.g. [S01:U21, S02:U21] 
	 * or null if xpath could not be evaluated
	 * @param xpath
	 * @return
	 */
	@Override
	public String[] xpathToFQUN(String xpath) {
		// A CommunicationException is logged in development mode and swallowed, giving the same
		// result as an empty answer.
		String[] fqunPath = null;
		try{
			fqunPath = theMicroLinkClient.getFQUN(xpath);
		}catch(CommunicationException ce){
			if(M11Debug.Development)
				M11Debug.log("failed to get FQUN using query: "+xpath+" due to :"+ce);
		}
		// Null and empty arrays both become null, so callers test a single case.
		if(fqunPath==null || fqunPath.length==0)
			return null;
		else return fqunPath;
	}

	
	@Override
	public String[] oidToFqun(String oid) throws InvalidObjectIdException, CommunicationException {
		// An unknown key and a key with no XPaths are both reported as InvalidObjectIdException.
		Set<String> oidSet = theOidToXPath.get(oid);
		if (oidSet == null || oidSet.isEmpty()) {
			throw new InvalidObjectIdException("Can not translate OID to XPATH: " + oid);
		}
		List<String> result = new ArrayList<String>();
		// Each XPath's names are appended in order, null or empty names dropped and duplicates
		// kept; for example XPaths answering [S01:U21] and [S02:U21] give [S01:U21, S02:U21].
		for (String nextOid : oidSet) {
			String[] fqunPath = xpathToFQUN(nextOid);
			if(null != fqunPath)
			{
				for(String aPath: fqunPath)
				if(aPath != null && !aPath.equals(""))
					result.add(aPath);
			}
		}
		// A known key whose XPaths yield no names is a CommunicationException, unlike the
		// unknown-key case above.
		if(result.size() == 0)
		{
			String errMsg = "Can not map any of XPaths to FQUN: " + oidSet.toString();
			if(M11Debug.Development)
				M11Debug.log(errMsg);
			throw new CommunicationException(errMsg);
		}
		return result.toArray(new String[]{});
	}
	
	/**
	 * Same resolution as oidToFqun, except that when nothing resolves it logs in development mode
	 * and returns null instead of throwing.
	 */
	public String[] oidToFqunReturningNull(String oid) throws InvalidObjectIdException, CommunicationException {
		Set<String> oidSet = theOidToXPath.get(oid);
		if (oidSet == null || oidSet.isEmpty()) {
			throw new InvalidObjectIdException("Can not translate OID to XPATH: " + oid);
		}
		List<String> result = new ArrayList<String>();
		for (String nextOid : oidSet) {
			String[] fqunPath = xpathToFQUN(nextOid);
			if(null != fqunPath)
			{
				for(String aPath: fqunPath)
				if(aPath != null && !aPath.equals(""))
					result.add(aPath);
			}
		}
		String[] retFqunPathArray = null;
		if(result.size() == 0)
		{
			String errMsg = "Can not map any of XPaths to FQUN: " + oidSet.toString();
			if(M11Debug.Development)
				M11Debug.log(errMsg);
			retFqunPathArray = null;
		}
		else
			retFqunPathArray = (String[]) result.toArray(new String[]{});
		return retFqunPathArray;
	}
	



}
