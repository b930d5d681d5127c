package com.meldevo.m11.components.http;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Request view that also carries the parameters of a POST body as a Hashtable, kept apart from the
 * ordinary servlet parameter accessors.
 */
public interface ApcHttpServletRequest extends
	HttpServletRequest 
{

	/**
	 * A Hashtable containing the post-request parameters
	 * associated with this HttpServletRequest
	 *
	 * @return Hashtable
	 */

	public Hashtable getPostParameterMap();
}
