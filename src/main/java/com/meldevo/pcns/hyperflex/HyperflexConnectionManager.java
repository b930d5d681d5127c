/*
 * Builds a HyperflexConnection for one host configuration. It checks only that the host is not
 * blank. It then pairs a new HyperflexRestClient, built on the shared RestService, with the
 * details and the ServiceManager singleton.
 */
package com.meldevo.pcns.hyperflex;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.restservice.RestService;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class HyperflexConnectionManager {

	private RestService restService;
	
	public HyperflexConnectionManager(@NonNull RestService restService) {
		this.restService = restService;
	}
	
	public HyperflexConnection getConnection(@NonNull HyperflexDetails hyperflexConfig) throws IllegalArgumentException {

		if(StringUtils.isBlank(hyperflexConfig.getHost())) {
			throw new IllegalArgumentException("Host cannot be blank");
		}
		
		HyperflexRestClient client = new HyperflexRestClient(restService, false);
		return new HyperflexRestConnection(client, hyperflexConfig, ServiceManager.getInstance());
	}
}
