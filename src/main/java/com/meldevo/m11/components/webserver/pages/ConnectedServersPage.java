/*
 * Answers a table request with JSON listing the dependent servers. It picks the device list for
 * the current setup, reads the paging values from the session, and starts one host-name lookup
 * thread per server. It then waits only on the threads for rows in the requested page. Each row
 * holds the host name and an HTML link to the server's web UI on port 6547. The fetchers field
 * carries the lookup threads from toHTML to getJSONAgents, filled in list order so that fetcher x
 * belongs to server x.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.util.DataTablesHelper;
import com.meldevo.m11.ds.powersource.DependentDevices;
import com.meldevo.pcns.ServiceManager;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectedServersPage implements HTML 
{
	private static final int kDefaultWebUIPort = 6547; 
	private Vector<HostNameFetcher> fetchers = new Vector<HostNameFetcher>();
	private Logger logger = LogManager.getLogger(ConnectedServersPage.class);
	private Integer draw = DataTablesHelper.DRAW_DEFAULT;
	private Integer iDisplayStart = DataTablesHelper.DISPLAY_START_DEFAULT;
	private Integer iDisplayLength = DataTablesHelper.LENGTH_DEFAULT;
	
	private ServiceManager services;
	public ConnectedServersPage(@NonNull ServiceManager sm)
	{
		services = sm;
	}

	@SuppressWarnings("unchecked")
	@Override
	public StringBuilder toHTML(PageContext p)
	{
	
		Vector<InetAddress> agents = new Vector<InetAddress>();
		
		Integer setup = (Integer) p.getSession().getAttribute("setup");
		
		// In advanced shutdown mode the session's setup value picks one group's list; a missing
		// setup, or an index at or beyond the group count, leaves the list empty, so the reply
		// reports zero records.
		if(services.getAdvancedSetupHelper().isAdvancedShutdownMode())
		{			
			// check if setup=index is specified and is valid, else leave the list empty
			if(setup != null)
			{	
				// Extract the Vector for the group based on 1. setup=index and 2.groups_vector
				Vector<Vector<InetAddress>> grpAgents = 
					(Vector<Vector<InetAddress>>) p.get(DependentDevices.GroupListOfDevices.getObjectId());
				
				// Retrieve the ListOfDevices for the concerned group
				if (grpAgents != null && grpAgents.size() > setup)
					agents = grpAgents.get(setup);  
			}
		}else{
			// Contains All the Agents ServerIP List
			agents = (Vector<InetAddress>) p.get(DependentDevices.ListOfDevices.getObjectId());
		}
		
		iDisplayLength = DataTablesHelper.readLengthValueFromSession(p);
		draw = DataTablesHelper.readDrawValueFromSession(p);
		iDisplayStart = DataTablesHelper.readDisplayStartValueFromSession(p);
		int recordsTotal = 0;
		JsonArray jArr = new JsonArray();
		// The lookups for every server are started before any row is built, so the name
		// resolutions run in parallel and getJSONAgents only joins the ones its page needs.
		if(agents!=null)
		{
			recordsTotal = agents.size();
			for(int x =0; x < agents.size(); x++)
			{
				InetAddress anAgent = agents.elementAt(x);
				HostNameFetcher f = new HostNameFetcher(anAgent);
				f.start();
				fetchers.add(f);
			}
			jArr = getJSONAgents(agents, p);
		}

		JsonObject json = new JsonObject();
		json.put("draw", draw); //$NON-NLS-1$
		 // Total no of servers before filtering
		json.put("recordsTotal", recordsTotal);  //$NON-NLS-1$
		// Total no of servers after filtering, in this case there is no filtered data.
		json.put("recordsFiltered", recordsTotal); //$NON-NLS-1$
		json.put("data", jArr); //$NON-NLS-1$
		StringBuilder theBuffer = new StringBuilder();
		theBuffer.append(json.toJson());
		return theBuffer;
	}

	private JsonArray getJSONAgents(Vector<InetAddress> serversList, PageContext p) 
	{
		// Rows run from iDisplayStart up to start plus length or the end of the list, whichever
		// comes first; for example start 10, length 10 and 15 servers give rows 10 to 14.
		int numberOfServers = serversList.size();
		JsonArray jArr = new JsonArray();
		// The upper bound is start plus length, so each page holds up to iDisplayLength rows.
		for(int x =iDisplayStart; x < serversList.size() && x < iDisplayStart + iDisplayLength; x++)
		{
			JsonArray record = new JsonArray();
			
			HostNameFetcher f = fetchers.elementAt(x);
			
			// join makes the name and address written by the lookup thread visible here; if the
			// wait is interrupted those values may still be null, and the row is built anyway.
			try {
				f.join();
			} catch (InterruptedException ie) {
				logger.warn("Fetcher can not join " + ie); //$NON-NLS-1$
			}
			Anchor ipAddress = new Anchor();
			ipAddress.setTarget("_blank");
			ipAddress.setHypertextReference("https://"+f.getHostAddress()+":"+kDefaultWebUIPort);
			ipAddress.add(new Text(f.getHostAddress()));
			
			record.add(f.getHostName());
			record.add(ipAddress.toHTML(p).toString());
			jArr.add(record);
		}

		return jArr; 	
	}
	
	/**
	 * getHostName may do a reverse name lookup, so each address resolves on its own thread and the
	 * results are read after join.
	 */
	private static class HostNameFetcher extends Thread 
	{
		String hostName;
		String hostAddress;
		InetAddress address;
		HostNameFetcher(InetAddress address)
		{
			this.address = address;
			hostName = null;
		}
		
		public void run()
		{
			hostName = address.getHostName();
			if(address instanceof Inet4Address) {
				hostAddress = address.getHostAddress();
			} else if (address instanceof Inet6Address) { 
				// IPv6 literals are put in brackets so the address can stand in the https URL
				// ahead of the port.
				hostAddress = "[" + address.getHostAddress() + "]";
			}
		}
		
		public String getHostAddress() {
			return hostAddress;
		}
		
		public String getHostName()
		{
			return hostName;
		}
	}
}
