package com.meldevo.m11.components.http.security;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;

import java.util.ArrayList;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.eclipse.jetty.jaas.spi.AbstractLoginModule;
import org.eclipse.jetty.jaas.spi.UserInfo;
import org.eclipse.jetty.util.security.Credential;

/**
 * The Class APCLoginModule.
 * 
 */
public class APCLoginModule extends AbstractLoginModule
{
    /** The the data source. */
    private static IDataSource theDataSource = null;
    
    /** The role list. */
    private ArrayList<String> roleList = new ArrayList<String>(); 
    
    /**
     * Sets the data source.
     *
     * @param theDataSource the new data source
     */
    public static void SetDataSource(IDataSource theDataSource) {
    	// Static, so every module instance shares it. It must be set before the first login, or
    	// getPassword fails and every user is treated as unknown.
    	APCLoginModule.theDataSource = theDataSource;
    }
    
    /**
     * Initializes the module and grants every user the "user" role.
     */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
	{
		super.initialize(subject, callbackHandler, sharedState, options);
		
		roleList.add("user");
	}

	/**
	 * Returns a UserInfo object given the username as argument. The UserInfo contains:
	 * - the name that was passed
	 * - the MD5 password from the data source
	 * - the list of roles (always "user")
	 * 
	 * Returns null if no password could be obtained for the user. 
	 */
	public UserInfo getUserInfo(String username) throws Exception
	{
		String usrPassword = this.getPassword(username);
		
		if (usrPassword == null) 
		{
			return null;
		}
		
		// The stored password is taken to be an MD5 digest; the "MD5:" prefix makes Jetty compare
		// it with the digest of the typed password.
		return new UserInfo(username, Credential.getCredential("MD5:" + usrPassword), roleList );	
	}
	
	
	/**
	 * Gets the password.
	 *
	 * @param username the username
	 * @return the password
	 */
	private String getPassword(String username) {
		
		if (M11Debug.Invocations) M11Debug.enter(this);

		
		String pw = null;
		
		try {
			
			// Every failure is caught and leaves pw null: no data source, unknown user, a null
			// value or an unexpected packet type. getUserInfo then reports no such user.
			pw = ((IUserDataPacket) theDataSource.get(UserData.kOid, username).getValue()).getPassword();
		}
		catch(Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
				M11Debug.log("Error getting password");
			}
		}
		
		
		// The catch above guarantees this exit pairs with the enter call.
		if (M11Debug.Invocations) M11Debug.exit(this);
		
		return pw;
	}
}
