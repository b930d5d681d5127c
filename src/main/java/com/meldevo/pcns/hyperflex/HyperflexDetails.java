package com.meldevo.pcns.hyperflex;

import java.io.Serializable;
import java.util.stream.Stream;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the properties provided by hyperflex to perform a connection
 */
@Data
public class HyperflexDetails implements Serializable {

	/**
	 * Fixed so serialized instances stay readable as long as the field set is unchanged.
	 */
	private static final long serialVersionUID = 2746194258541142327L;

	/**
	 * The hostname of the hyperflex system
	 */
	private String host;
	
	/**
	 * The username to use for hyperflex authentication
	 */
	private String username;
	
	/**
	 * The password to use for hyperflex authentication
	 */
	private String password;
	
	/**
	 * The clientId to use for hyperflex authentication
	 */
	private String clientId;
	
	/**
	 * The clientSecret to use for hyperflex authentication
	 */
	private String clientSecret;
	
	/**
	 * The redirect URL to use for hyperflex authentication
	 */
	private String redirectUri;
	
	/**
	 * Values are stored as given, with no checks; use hasValidConnectionDetails to test them.
	 */
	public HyperflexDetails(String host, String username, String password, String clientId, String clientSecret, String redirectUri) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}
	
	/**
	 * @return true if the hyperflex connection details are not null or empty
	 */
	public boolean hasValidConnectionDetails() {
		// clientId, clientSecret and redirectUri are not part of this check, although getAuthToken
		// rejects them when blank.
		Stream<String> nonEmptyDetails = Stream.of(host, username, password);
		
		// Blank means null, empty or only whitespace, so a host of "  " also fails the check.
		return !nonEmptyDetails.anyMatch(StringUtils::isBlank);
	}
	
}
