package com.meldevo.m11.ds.services.Security.http;

/**
 * The stored data of one user, the value of UserData.
 */
public interface IUserDataPacket
{
	/**
	 * Only the password is exposed here; UserDataPacket also holds the name and resources.
	 */
	public String getPassword();
}
