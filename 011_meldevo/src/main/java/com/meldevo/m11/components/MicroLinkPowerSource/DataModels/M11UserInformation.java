/*
 * Looks up a user's password by querying the M11 data source with the user data object id plus the
 * username, then reading the password from the returned packet.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.IUserInformation;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;

import org.apache.log4j.Logger;

public class M11UserInformation implements IUserInformation
{
    private static Logger logger = Logger.getLogger(M11UserInformation.class);
    
    private IDataSource theDataSource;
    
    /**
     * <p>Conventional M-11 Component constructor.</p>
     * @param   theDataSource       The datasource for M11.
     */ 
    public M11UserInformation (IDataSource theDataSource)
    {
    	if (M11Debug.Development)
    	{
    		logger.debug("Creating M11UserInformation and setting Data Source (m11 bus)");
    	}
    	this.theDataSource = theDataSource;
    }

	@Override
	public String getPassword(String username) 
	{
		// This stays null when the lookup throws, when the value is null or not an
		// IUserDataPacket, or when the packet holds none. Errors are only logged, so callers must
		// treat null as no password.
		String password = null;
		try 
		{
			IUserDataPacket data = (IUserDataPacket) theDataSource.get( UserData.kOid, username).getValue();
			password = data.getPassword();
		}
		catch (Exception e)
		{
			if ( M11Debug.Critical )
				M11Debug.log( "Unable to get password: " + e);
			logger.error("Problem checking if comms are established from m11 data source" + e);
		}
		return password;
	}
}
