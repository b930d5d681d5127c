/*
 * Holds one communications status log entry: a resource key, the address it concerns, a timestamp
 * and format parameters. getLogMsg looks the key up through Utils, fills MessageFormat
 * placeholders from the parameters, and then replaces any {*} token with the parameters joined by
 * arrayToString. compareTo sorts entries by id, highest first, while equals and hashCode compare
 * the other four fields and ignore the id.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommunicationsStatusLogEntry implements Comparable<CommunicationsStatusLogEntry> {
	private InetAddress ip;
	private Date timestamp;
	private String entry;
	private List<Object> params;
	private Integer entryId;
	private final static Logger logger = LogManager.getLogger(CommunicationsStatusLogEntry.class);
	
	public CommunicationsStatusLogEntry(Integer entryId, Date timestamp, InetAddress ip, String entry, List<Object> params) {
		this.ip = ip;
		this.entryId = entryId;
		// A null timestamp becomes the construction time, and a non-null one is copied, so the
		// stored Date is never the caller's object.
		if(timestamp != null) {
			this.timestamp = new Date(timestamp.getTime());
		} else {
			this.timestamp = new Date();
		}
		this.entry = entry;
		this.params = params;
	}
	
	public InetAddress getIp() {
		return ip;
	}
	
	public Date getTimestamp() {
		return new Date(timestamp.getTime());
	}
	
	public String getEntry() {
		return entry;
	}
	
	public String getLogMsg(ResourceBundleWrapper bundleWrapper) {
		String msg = entry;
		
		// If the lookup or formatting throws, the message built so far is returned, which is the
		// raw key when the lookup itself failed.
		try {
			msg = Utils.getResourceString(bundleWrapper, entry);
			List<Object> params = getParams();
			if(params != null) {
				msg = MessageFormat.format(msg, params.toArray());
			}
			if(msg.contains("{*}") && params != null) {
				msg = msg.replaceAll("\\{\\*\\}", arrayToString(params.toArray()));
			}
		} catch (Exception e) {
			logger.debug("error loading resource:" + entry, e);
		}
				
		return msg;
	}

	public List<Object> getParams() {
		return params;
	}

	@Override
	public int compareTo(CommunicationsStatusLogEntry entryToCompare) {
		// The operands are swapped so entries sort by descending id: comparing an entry with id 5
		// to one with id 3 returns a negative value, which puts 5 first.
		return entryToCompare.entryId.compareTo(this.entryId);
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof CommunicationsStatusLogEntry)){
			return false;
		}
		CommunicationsStatusLogEntry comLogEntry = (CommunicationsStatusLogEntry)obj;
		boolean result = true;
		if(entry != null) {
			result = result & entry.equals(comLogEntry.entry);
		}
		else{
			result = result & comLogEntry.entry == null;
		}
		if(ip != null) {
			result = result & ip.equals(comLogEntry.ip);
		}
		else{
			result = result & comLogEntry.ip == null;
		}
		if(params != null){
			result = result & params.equals(comLogEntry.params);
		}
		else{
			result = result & comLogEntry.params == null;
		}
		if(timestamp != null){
			result = result & timestamp.equals(comLogEntry.timestamp);
		}
		else{
			result = result & comLogEntry.timestamp == null;
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// The field hashes are summed over the same four fields that equals compares, so entries
		// that differ only in entryId get the same hash.
		int result = 0;
		if (entry != null)
			result += entry.hashCode();
		if (ip != null)
			result += ip.hashCode();
		if (params != null)
			result += params.hashCode();
		if(timestamp != null) 
			result += timestamp.hashCode();
		return result;
	}
	
	/**
	 * Joins the non-null elements with ", " and appends a period after the last element when it is
	 * non-null, so ["a", null, "b"] gives "a, b.".
	 */
	public static String arrayToString(Object[] array) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < array.length; i++){
			Object obj = array[i];
			if(obj != null){
				if(i == array.length - 1 ){
					sb.append(obj.toString()+".");
				} else {
					sb.append(obj.toString()+", ");
				}
			}
		}
		return sb.toString();
	}
}
