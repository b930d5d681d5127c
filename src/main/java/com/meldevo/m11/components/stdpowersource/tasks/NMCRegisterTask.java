/*
 * Runnable that, when run, builds an NMCComms from the stored power source component and service
 * manager, enrols with the NMC and then checks its shutdown support. getRegistrationResult reads
 * its outcome from that NMCComms, so it reports a real result only after run has created it.
 */
package com.meldevo.m11.components.stdpowersource.tasks;

import com.meldevo.m11.components.stdpowersource.NMCComms;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NMCRegisterTask implements Runnable {


	private static final Logger logger = LogManager.getLogger(NMCRegisterTask.class);

	/**
	 * Protected so OutletRegisterTask can reuse the component, comms and services in its own run.
	 */
	protected PowerSourceComponent theStdPwrSrc;
	protected NMCComms nmcComms;
	protected ServiceManager services;
	
	public NMCRegisterTask(PowerSourceComponent stdPwrSrc, 
			@NonNull ServiceManager sm) {
		
		logger.debug("NMCRegister thread ctor");

		this.services  = sm;
		this.theStdPwrSrc =  stdPwrSrc;
	}
	
	@Override
	public void run() {
		logger.trace("started");

		nmcComms  = new NMCComms(theStdPwrSrc, services);
		nmcComms.enrolWithNMC();
		nmcComms.checkNmcShutdownSupport();

		logger.trace("completed");
		
	}


	public int getRegistrationResult() {
		// Stays 0 when run has not yet created nmcComms; otherwise the value comes from it.
		int r = 0;
		
		if (nmcComms != null) {
			r = nmcComms.getRegistrationResult();
		}
		
		return r;
	}
	

}
