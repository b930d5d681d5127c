/*
 * Outcome categories of an attempt to connect to a VMware service instance.
 */
package com.meldevo.m11.components.webserver.util.virtualization.vmware;

public enum ServiceInstanceConnectionResult
{
	SUCCESS, 
	NO_PERMISSION, 
	NOT_AUTHENTICATED,
	INVALID_LOGIN, 
	MALFORMED_URL_EXCEPTION, 
	REMOTE_EXCEPTION, 
	EXCEPTION
}
