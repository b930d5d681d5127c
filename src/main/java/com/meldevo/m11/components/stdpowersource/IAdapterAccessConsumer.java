package com.meldevo.m11.components.stdpowersource;

/**
 * Callback interface for a client waiting for access to an adapter.
 * <p>
 * The consumer receives a tokenGranted callback when access is granted.
 * 
 */
public interface IAdapterAccessConsumer {

	/**
	 * Provide the partially configured accessor. It is possible that the tocken
	 * may be null.
	 * 
	 * @param token
	 * @param object
	 */
	public void tokenGranted(String token, PendingRequest object);
}
