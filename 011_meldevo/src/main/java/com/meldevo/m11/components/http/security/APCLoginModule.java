package com.meldevo.m11.components.http.security;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.util.MD5;

import java.util.ArrayList;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.eclipse.jetty.plus.jaas.spi.AbstractLoginModule;
import org.eclipse.jetty.plus.jaas.spi.UserInfo;
import org.eclipse.jetty.util.security.Credential;

/**
 * Login Module fetching the user credentials from the data source.
 *
 */
public class APCLoginModule extends AbstractLoginModule {

	/**
	 * Added by APCFormAuthenticator for console logins and stripped here before lookup. Both
	 * classes must use this exact value.
	 */
	static final String CONSOLE_LOGIN_PREFIX = "__CONSOLE_LOGIN238905734896__";

	/**
	 * Shared by every module instance and must be set through SetDataSource before logins start.
	 * Otherwise the lookup fails and the user is reported as unknown.
	 */
	private static IDataSource theDataSource = null;
    private ArrayList<String> roleList = new ArrayList<String>();

    /**
	 * Sets the data source used to look up passwords.
	 *
	 * @param dataSource
	 */
	public static void SetDataSource(IDataSource dataSource) {
	    theDataSource = dataSource;
	}

	/**
     * Simple but necessary - overloaded to set up the roles list.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        super.initialize(subject, callbackHandler, sharedState, options);
        // Every user authenticated by this module gets the single role "user".
        roleList.add("user");
    }//method
    //The following forces M11 to GET from the database.
    //TODO This should be cached

    /**
     * Let us always be fetching the password via the datasource. This forces the memory
     * to always be in synch with presumably a database.
     */
    @Override
    public UserInfo getUserInfo(String username) throws Exception {
    	boolean isConsole = username.startsWith(CONSOLE_LOGIN_PREFIX);
    	if(isConsole) {

    	    username = username.substring(CONSOLE_LOGIN_PREFIX.length());

    	}
        // The lookup uses the stripped name, so console and form logins read the same record.
        String password = getPassword(username);
        if(password == null) {
            // as per doc, getUserInfo should return null when user does not exist
            return null;
        }

		// For console logins the stored value is hashed first, so the clear password supplied by
		// the fake request matches. For other users the stored value is used directly as the MD5
		// hex digest.
		if(isConsole) {
    	    MD5 hasher = new MD5();
    	    hasher.Init();
    	    hasher.Update(password);
    	    password = hasher.asHex();
    	}

        return new UserInfo(username, Credential.getCredential("MD5:" + password), roleList);
    }//method


    /**
     * Obtain the password from the data source.
     *
     * @param username
     * @return the associated password
     */
    private String getPassword(String username) {

        String password = null;

        if (M11Debug.Invocations) {
        	M11Debug.enter(this);
        }//if

        // Any failure, such as no data source, no record or a wrong packet type, leaves password
        // null. getUserInfo then reports the user as unknown.
        try {
            IUserDataPacket userDataPacket = (IUserDataPacket) theDataSource.get(UserData.kOid, username).getValue();

            password = userDataPacket.getPassword();
        }
        catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log(e);
            	M11Debug.log("Error getting password");
            }//if
        }//try

        if (M11Debug.Invocations) {
        	M11Debug.exit(this);
        }//if

        return password;

    }//method

}//class
