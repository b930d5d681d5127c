/*
 * Supplies Jetty's JAAS login with user records. getUserInfo reads the stored password for a name
 * from a data source that SetDataSource must install before any login. It wraps that password as
 * an MD5 credential with the single role "user". Any lookup failure yields a null password, which
 * getUserInfo returns as a null UserInfo, meaning the user is unknown.
 */
package com.meldevo.m11.components.http.security;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;

import java.util.ArrayList;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import org.mortbay.jetty.plus.jaas.spi.AbstractLoginModule;
import org.mortbay.jetty.plus.jaas.spi.UserInfo;
import org.mortbay.jetty.security.Credential;

public class APCLoginModule
    extends AbstractLoginModule
{
  /**
   * Static, so one data source is shared by every module instance.
   */
  private static IDataSource theDataSource = null;
  private ArrayList<String> roleList = new ArrayList<String>();

  public static void SetDataSource(IDataSource ds)
  {
    theDataSource = ds;
  }
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map options, Map map1) {
    super.initialize(subject, callbackHandler, options, map1);
    roleList.add("user");
  }

  public UserInfo getUserInfo(String username)
    throws Exception
  {
    String str = getPassword(username);
    if (str == null)
    {
      return null;
    }

    // The "MD5:" prefix makes Jetty's Credential treat the stored string as an MD5 digest,
    // compared against the digest of the entered password.
    return new UserInfo(username, Credential.getCredential("MD5:" + str), roleList);
  }

  private String getPassword(String user)
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }
    String str = null;
    try
    {
      str = ((IUserDataPacket) theDataSource.get(UserData.kOid, user).getValue()).getPassword();
    }
    catch (Exception e)
    {
      if (M11Debug.Critical)
      {
        M11Debug.log(e);
        M11Debug.log("Error getting password");
      }
    }
    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
    return str;
  }

}
