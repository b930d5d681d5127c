/*
 * Requests a URL through WebFile as soon as it is constructed and records whether the request
 * succeeded, the HTTP return code and, on failure, a shortened status message. Supplying a
 * non-empty proxy username and password clears those results and repeats the request with the
 * credentials applied. The log is a static field that every construction replaces.
 */
package com.valbeza.net;

import com.valbeza.io.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Attempts to reach a URL's host site with an HTTP request.
 */
public class PingHost {

	private boolean ok;
	private int resultCode;
	private String status = null;
	private String proxyUsername = null;
	private String proxyPassword = null;
	private String host;

	private static Log log;

	/**
	 * Main is for testing only.
	 *
	 * @param args	String[] args
	 */
	public static void main(String[] args) {
		try {
			String host = args[0];
			new PingHost(host);
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Attempts to ping a host site.
	 *
	 * @param host	string with url
	 */
	public PingHost(String host) {

		// init() runs before ping() because ping() writes to the log that init() creates.
		init();
		this.host = host;
		ping();
	}

	private void ping() {
		try {
			log.write("starting to ping: " + host);

			URL url = new URL(host);
			WebFile file = new WebFile();
			file.setLogErrors(false);

			if (proxyAuthenticating()) {
				file.setProxyUsername(proxyUsername);
				file.setProxyPassword(proxyPassword);
				log.write("set proxy authorization with " + proxyUsername);
			}
			file.getPage(url.toString());
			resultCode = file.getHttpReturnCode();
			ok = file.isOk();

			log.write("got ok: " + ok);

			// On success status is left untouched, so it stays null after construction or a
			// credential reset.
			if (!ok) {
				String s = file.getStatus();
				setErrorStatus(s);
			}

		} catch (MalformedURLException e) {
			ok = false;
			status = "No protocol for " + host;
			log.write(status);
			log.write(e);
		} catch (Exception e) {
			ok = false;
			log.write(e);
		}
	}

	public boolean isOk() {
		return ok;
	}

	public String getFinalStatus() {
		if (status == "Ok") {
			status = "";
		}
		return status;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setProxyCredentials(String username, String password) {
		proxyUsername = username;
		proxyPassword = password;
		// Only non-empty values for both trigger a new ping; otherwise earlier results stand.
		if (proxyAuthenticating()) {
			ok = false;
			status = null;
			resultCode = 0;
			ping();
		}
	}

	private boolean proxyAuthenticating() {
		return (proxyUsername != null && proxyUsername.length() > 0 && proxyPassword != null && proxyPassword.length() > 0);
	}

	private void setErrorStatus(String s) {
		status = s;
		log.write(status);
		// For "Error 404: Not Found" status becomes "Not Found"; without ": ", or with nothing
		// after it, the message is kept whole.
		int i = status.indexOf(ColonSpaceString);
		if (i >= 0 && status.substring(i + ColonSpaceString.length()).length() > 0) {
			status = status.substring(i + ColonSpaceString.length());
		}
	}

	private static final String ColonSpaceString = ": ";

	private void init() {
		ok = false;
		log = new Log("ping");
	}
}
