/*
 * Reads login credentials and the server version from an attached data source and forwards sets to
 * it. Every method catches all exceptions, logs them when critical debugging is on, and returns
 * null instead of throwing. Until setDataSource supplies a source, the accessors fail inside their
 * try blocks and return null.
 */
package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.ProductVersion;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserList;

import java.util.Enumeration;

public class ACMDataConsumer implements IDataConsumer {

	IDataSource theDataSource;

	public void setDataSource(IDataSource newSource) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theDataSource = newSource;

		if (M11Debug.Invocations)
			M11Debug.exit(this);
	}

	/**
	 * Uses the first entry of the user list enumeration as the username. An empty list gives null,
	 * and so does a non-String entry, because its cast fails inside the try block.
	 */
	public String getUsername() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		String username = null;
		Enumeration e = null;
		try {
			e = (Enumeration) theDataSource.get(UserList.kOid).getValue();

			if (e.hasMoreElements())
				username = (String) e.nextElement();

		} catch (Exception ex) {
			if (M11Debug.Critical) {
				M11Debug.log(ex);
				M11Debug.log("Error getting username");
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return username;
	}

	/**
	 * Fetches the user data record keyed by username and returns its password. A failed lookup, a
	 * null value or a value that is not an IUserDataPacket all yield null.
	 */
	public String getPassword(String username) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		String password = null;

		try {
			IUserDataPacket theData = (IUserDataPacket) theDataSource.get(
					UserData.kOid, username).getValue();
			password = theData.getPassword();
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
				M11Debug.log("Error getting password");
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return password;
	}

	public String getServerVersion() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		String version = null;
		String username = null;

		try {
			version = (String) (theDataSource.get(ProductVersion.kOid)
					.getValue());
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
				M11Debug.log("Error getting server version");
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return version;
	}

	/**
	 * Returns the data source's SetResult, or null if set threw, so a caller has to treat null as
	 * a failed set.
	 */
	public SetResult doSet(ObjectId theId, Object theMessage) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		SetResult theResult = null;

		try {
			theResult = theDataSource.set(theId, theMessage);
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
				M11Debug.log("Error performing M11 set");
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

		return theResult;
	}

}
