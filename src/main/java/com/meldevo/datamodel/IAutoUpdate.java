package com.meldevo.datamodel;

/**
 * The update check's result as the web pages read it: whether the product is up to date, and
 * else the address of the update. Written from its callers (the update check page).
 */
public interface IAutoUpdate
{
	boolean isUpToDate();
	String getAutoUpdateValue();
}
