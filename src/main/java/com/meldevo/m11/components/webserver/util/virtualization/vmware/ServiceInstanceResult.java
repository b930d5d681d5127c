package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.vmware.vim25.mo.ServiceInstance;

import lombok.Getter;
import lombok.Setter;

/**
 * Simple class to pass back return result from 
 * the ESXiConnectionCallable class.
 */
public class ServiceInstanceResult
{
	/**
	 * Connection from the attempt; read it together with serviceInstanceConnectionResult and
	 * exception below.
	 */
	@Setter
	@Getter
	private ServiceInstance serviceInstance;

	@Setter
	@Getter
	private ServiceInstanceConnectionResult serviceInstanceConnectionResult;

	@Setter
	@Getter
	private Exception exception;

}
