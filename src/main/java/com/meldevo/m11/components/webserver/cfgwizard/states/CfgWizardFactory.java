/*
 * Builds the lookup table of wizard states. It creates one instance of each state class and keys
 * it by its id, which is the same kind of string that states return from doGetNextPage and
 * doGetBackPage. printWizard logs the simple class names of a built table at debug level, and main
 * runs both to show the registered states.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CfgWizardFactory
{
	private static final Logger logger = LogManager.getLogger(CfgWizardFactory.class);

	public static String printWizard(Map<String,CfgWizardState> wizard)
	{
		logger.debug("-------ConfigWizard----------");
		// Names appear in the map's iteration order, not in the order the states were added.
		wizard.values().stream().forEach(s -> logger.debug("{}",s.getClass().getSimpleName()));
		logger.debug("-----------------------------");
		// Always returns null; the output goes only to the log.
		return null;
	}

	public Map<String,CfgWizardState> makeWizard()
	{
		Map<String,CfgWizardState> results = new HashMap<>();

		List<CfgWizardState> allWizardStates = new ArrayList<CfgWizardState>();
		allWizardStates.add(new CEIP());
		allWizardStates.add(new CertificateManagement());
		allWizardStates.add(new CfgGroupShutdown());
		allWizardStates.add(new FinalState());
		allWizardStates.add(new HostCertificateManagement());
		allWizardStates.add(new HostMapping());
		allWizardStates.add(new HyperFlexConnection());
		allWizardStates.add(new IPConfig());
		allWizardStates.add(new Licensing());
		allWizardStates.add(new LicensingDetails());
		allWizardStates.add(new Login());
		allWizardStates.add(new UPSShutdownConfiguration());
		allWizardStates.add(new MultipleIpIPv4());
		allWizardStates.add(new MultipleIpIPv6());
		allWizardStates.add(new OutletSet());
		allWizardStates.add(new SimpliVityConnection());
		allWizardStates.add(new SwitchOutletGroup());
		allWizardStates.add(new SwitchOutletGroupStartNode());
		allWizardStates.add(new UPSLayout());
		allWizardStates.add(new UpsConfigConfirmation());
		allWizardStates.add(new UpsConfigurationSelector());
		allWizardStates.add(new UpsConnect());
		allWizardStates.add(new UpsGroups());
		allWizardStates.add(new VMSettingsConfirm());
		allWizardStates.add(new VMSettingsSelection());
		allWizardStates.add(new VMSettingsStartNode());
		allWizardStates.add(new VirtualisationESX());
		allWizardStates.add(new VirtualisationHyperV());
		allWizardStates.add(new VirtualisationNutanixAHV());
		allWizardStates.add(new VirtualisationNutanixCluster());
		allWizardStates.add(new VirtualisationStandAloneHost());
		allWizardStates.add(new VirtualisationStartNode());
		allWizardStates.add(new VirtualisationVCenter());
		allWizardStates.add(new VxRailConnection());
		allWizardStates.add(new Welcome());
		// toUnmodifiableMap throws IllegalStateException if two states share an id and
		// NullPointerException on a null id, so every new state needs a distinct id that is set.
		// The returned map rejects changes.
		results = allWizardStates.stream().collect(Collectors.toUnmodifiableMap(CfgWizardState::getId, cws -> cws));
		return results;
	}

	/**
	 * Nothing is visible unless debug logging is enabled for this logger.
	 */
	public static void main(String[] args)
	{
		var cfgWizardFactory= new CfgWizardFactory();
		CfgWizardFactory.printWizard( cfgWizardFactory.makeWizard());
	}

}
