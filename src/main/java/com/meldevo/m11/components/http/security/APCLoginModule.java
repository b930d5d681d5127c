/*
 * Supplies JAAS users to Jetty by reading each username's sealed hash from the SecurityPasswords
 * entry in permanent storage. If no hash is stored, the user is null. Otherwise the principal
 * holds an APCPassword wrapping the hash and is given the single role user.
 */
package com.meldevo.m11.components.http.security;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.util.SecurityProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.eclipse.jetty.security.UserPrincipal;
import org.eclipse.jetty.security.jaas.spi.AbstractLoginModule;

public class APCLoginModule extends AbstractLoginModule {
	/**
	 * Shared by all module instances and null until setPermanentStorage is called, so it must be
	 * set before any login is checked.
	 */
	private static IPermanentStorage thePermanentStorage = null;
	private ArrayList<String> roleList= new ArrayList<>();
	
	public static void setPermanentStorage(IPermanentStorage thePermanentStorage) {
		APCLoginModule.thePermanentStorage = thePermanentStorage;
	}


	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

		super.initialize(subject, callbackHandler, sharedState, options);

		roleList.add("user"); //hard coded role
	}
	
	@Override
	public JAASUser getUser(String username) throws Exception {
		String encryptedHashString= SecurityProvider.getSealedHashsetString(thePermanentStorage, "SecurityPasswords", username);

		return encryptedHashString==null?null:new JAASUser(new UserPrincipal(username, new APCPassword(encryptedHashString))) {
			@Override
			public List<String> doFetchRoles() {
				return roleList;
			}
		};
	}		
}
