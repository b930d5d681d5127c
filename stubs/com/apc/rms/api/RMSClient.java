/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. Each call goes to the server that the setting com.apc.rms.api.server
 * names (e.g. http://127.0.0.1:PORT); with none set, or when the server refuses, the call fails. */
package com.apc.rms.api;

import com.apc.rms.ejb.exception.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class RMSClient {
	public static final String kServer = "com.apc.rms.api.server";

	private RMSClient() {}

	/** Posts OP with its name=value pairs to the server; the answer is name=value lines. A refusal's
	 *  body is "FaultName: text", thrown as that fault. */
	public static Properties call(String op, String... nameValues) {
		String server = System.getProperty(kServer);
		if (server == null || server.length() == 0)
			throw new RMSFaultException("no remote-monitoring server set (" + kServer + ")");
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(String.valueOf(nameValues[i + 1]), StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server + "/" + op).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
			int code = c.getResponseCode();
			InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream();
			String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (code >= 300) throw fault(text.trim().length() > 0 ? text.trim() : "refused: HTTP " + code);
			Properties answer = new Properties();
			answer.load(new StringReader(text));
			return answer;
		} catch (IOException e) {
			throw new RMSFaultException("remote-monitoring server not reached: " + e);
		}
	}

	private static RMSFaultException fault(String text) {
		int colon = text.indexOf(':');
		String name = colon > 0 ? text.substring(0, colon).trim() : "";
		String msg = colon > 0 ? text.substring(colon + 1).trim() : text;
		switch (name) {
			case "DuplicateCompany": return new DuplicateCompanyException(msg);
			case "DuplicateContact": return new DuplicateContactException(msg);
			case "DuplicateLocation": return new DuplicateLocationException(msg);
			case "DuplicateLogin": return new DuplicateLoginException(msg);
			case "DuplicatePhone": return new DuplicatePhoneException(msg);
			case "EmptyEmailAddress": return new EmptyEmailAddressException(msg);
			default: return new RMSFaultException(text);
		}
	}
}
