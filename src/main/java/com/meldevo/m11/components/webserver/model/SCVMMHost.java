/*
 * Holds a host's name, platform, state and live-migration support as filled in by setters; after
 * the no-argument constructor the strings are null and the flag is false.
 */
package com.meldevo.m11.components.webserver.model;

public class SCVMMHost
{
	private String name = null;
	private String platform = null;
	private String state = null;
	private boolean isLiveMigrationSupported = false;

	public SCVMMHost()
	{
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public void setLiveMigrationSupported(boolean isLiveMigrationSupported)
	{
		this.isLiveMigrationSupported = isLiveMigrationSupported;
	}

	public String getName()
	{
		return name;
	}

	public String getPlatform()
	{
		return platform;
	}

	public String getState()
	{
		return state;
	}

	public boolean isLiveMigrationSupported()
	{
		return isLiveMigrationSupported;
	}

	@Override
	public String toString()
	{
		// Only the name is shown, so hosts with the same name print alike, and a null name prints
		// as "SCVMMHost: null".
		return "SCVMMHost: " + name;
	}
}
