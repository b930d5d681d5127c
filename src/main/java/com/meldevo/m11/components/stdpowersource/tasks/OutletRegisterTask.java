/*
 * Variant of NMCRegisterTask whose run registers one outlet with the NMC's outlet group instead of
 * enrolling, and skips the shutdown-support check. It reuses the inherited component, service
 * manager and nmcComms field.
 */
package com.meldevo.m11.components.stdpowersource.tasks;

import com.meldevo.m11.components.stdpowersource.NMCComms;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletRegisterTask extends NMCRegisterTask {
	
	private static final Logger logger = LogManager.getLogger(OutletRegisterTask.class);

	private Integer outlet;
	
	public OutletRegisterTask(PowerSourceComponent stdPwrSrc, Integer outlet, ServiceManager services) throws IllegalArgumentException {
		super(stdPwrSrc, services);
		this.outlet = outlet;
	}

	@Override
	public void run() {
		String nmcAddressStr = theStdPwrSrc.getNMCAddressStr();
		logger.trace("Registering outlet " + outlet + " on IP: " + nmcAddressStr);
		
		// A new NMCComms is stored in the inherited field on each run, so the inherited
		// getRegistrationResult reads from it.
		nmcComms  = new NMCComms(theStdPwrSrc, services);
		nmcComms.registerWithOutletGroup(outlet);
		logger.trace("Registering outlet " + outlet + " on IP: " + nmcAddressStr + " completed.");
	}
}
