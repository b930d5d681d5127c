package com.meldevo.datamodel;

/**
 * The update check's result as the web pages read it: whether the product is up to date, and
 * else the address of the update. The update check page reads it.
 */
public interface IAutoUpdate
{
	boolean isUpToDate();
	String getAutoUpdateValue();
}
