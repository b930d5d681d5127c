/*
 * Builds, for one OmahaComponent, the table of flex-event descriptors that its UPS and any
 * environmental card can raise. generate_events reads the component's model name, firmware
 * revision and two card flags. It picks one of the add_*_events builders through an ordered chain
 * of substring and firmware-range tests, then appends probe and contact descriptors when a card is
 * present. The result is stored in theFlexEvents, keyed by each descriptor's getHTMLId; the
 * constructor builds it once and getValue rebuilds it on every read before handing out a shallow
 * clone. As an IDataObject the list is read-only: setValue always fails, and no allowed values or
 * formatter are offered.
 */
package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.components.omaha.IDataObject;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.BatteryAddedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BatteryChargeInRangeDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BatteryDischargedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.BatteryDisconnectedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.BatteryNeedsReplacmentDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.BatteryReconnectedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.BatteryRemovedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.BatteryReplacedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassContactorFailedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassContactorOkDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassDisabledDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassEnabledDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.CommunicationEstablishedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.CommunicationLostDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.CommunicationLostOnBatteryDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ContactFault1Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ContactFault2Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ContactFault3Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ContactFault4Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ContactNormal1Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ContactNormal2Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ContactNormal3Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ContactNormal4Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.EnvironmentCommunicationEstablishedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.EnvironmentCommunicationLostDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.FanFailureDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.FanNormalDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.HumidityInRangeProbe1Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.HumidityInRangeProbe2Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.HumidityOutOfRangeProbe1Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.HumidityOutOfRangeProbe2Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.InternalTempInRangeDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.ManualBypassEnabledDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MaxInternalTempExceededDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinLoadCapabilityLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinLoadCapabilityRegainedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinRedundancyLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinRedundancyRegainedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.NetCommunicationLostDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.OverloadBypassEnabledDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.OverloadDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.OverloadSolvedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.PowerFailedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.PowerModuleAddedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.PowerModuleFailedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.PowerModuleOkDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.PowerModuleRemovedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.PowerRestoredDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeExceededDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeWithinRangeDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.SinglePowerFailedDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.SinglePowerRestoredDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.SmartBoostEnabledDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.SmartTrimEnabledDescriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.TempInRangeProbe1Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.TempInRangeProbe2Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.TempOutOfRangeProbe1Descriptor;
import com.meldevo.m11.components.Omaha.FlexEventDescriptors.TempOutOfRangeProbe2Descriptor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Dynamically creates the list of supported Omaha flex events based on
* available UPS and environmental monitoring card.  Clones the lists
* when asked (getValue).  The list is recreated each time it is
* referenced rather than once at startup.
*/
public class FlexEventList implements IDataObject{

	/**
	 * Maps each descriptor's getHTMLId value to the descriptor. generate_events replaces it with a
	 * fresh Hashtable on every call rather than clearing it, so a clone handed out earlier keeps
	 * the entries it had.
	 */
	private Hashtable theFlexEvents;
 

	/**
	 * Substrings searched for in the UPS model name. kSmartUPSModelType, kSymmetraUPSType,
	 * kGalaxyModelType, kIBMUnionModelType and the leading-space RT, RC and VT markers are matched
	 * against the upper-cased name, and kMatrixUPSType is upper-cased before matching.
	 * kSmartUPSDPClusterModelType, kSmartUPSDP300ModelType and kSmartUPSDP100ModelType are matched
	 * case-sensitively against the name as given.
	 */
	private static final String kSmartUPSModelType = "SMART-UPS";
	private static final String kSmartUPSRTType = " RT";
	private static final String kSmartUPSRCType = " RC";
	private static final String kSmartUPSVTType = " VT";
	private static final String kMatrixUPSType = "Matrix";
	private static final String kSymmetraUPSType = "SYMMETRA";
	private static final String kSmartUPSDP300ModelType = "DP3";
	/**
	 * The trailing space means "DP" followed directly by a digit does not match this marker; such
	 * names are tested against kSmartUPSDP300ModelType, which runs earlier in generate_events.
	 */
	private static final String kSmartUPSDP100ModelType = "DP ";
	private static final String kSmartUPSDPClusterModelType = "Parallel";
	private static final String kGalaxyModelType = "GALAXY";
	private static final String kIBMUnionModelType = "IBM UPS";
	private static final char CTRL_A = 1; 

	/**
	 * Source of the model name, firmware revision and card flags; it must be non-null before
	 * generate_events runs, since every call dereferences it.
	 */
	private OmahaComponent theOmahaComponent = null;


	/**
	 * Descriptor set for names matching kSymmetraUPSType, with 38 descriptors. It is the only
	 * builder here that adds the redundancy, load-capability and power-module events, as well as
	 * battery added and removed. Each call makes new descriptor instances, so regenerating never
	 * reuses objects from a previous table.
	 */
	private Vector add_symmetra_events() {
		Vector events = new Vector();

    	events.addElement(new MaxInternalTempExceededDescriptor());
    	events.addElement(new InternalTempInRangeDescriptor());
    	events.addElement(new BatteryNeedsReplacmentDescriptor());
    	events.addElement(new BatteryReplacedDescriptor());
    	events.addElement(new BatteryDischargedDescriptor());
    	events.addElement(new BatteryChargeInRangeDescriptor());
    	events.addElement(new BatteryAddedDescriptor());
    	events.addElement(new BatteryRemovedDescriptor());
    	events.addElement(new BatteryDisconnectedDescriptor());
    	events.addElement(new BatteryReconnectedDescriptor());
    	events.addElement(new PowerFailedDescriptor());
    	events.addElement(new PowerRestoredDescriptor());
    	events.addElement(new OverloadDescriptor());
    	events.addElement(new OverloadSolvedDescriptor());
    	events.addElement(new BypassEnabledDescriptor());
    	events.addElement(new BypassDisabledDescriptor());
    	events.addElement(new BypassContactorFailedDescriptor());
    	events.addElement(new BypassContactorOkDescriptor());
    	events.addElement(new ManualBypassEnabledDescriptor());
    	events.addElement(new OverloadBypassEnabledDescriptor());
    	events.addElement(new CommunicationEstablishedDescriptor());
    	events.addElement(new CommunicationLostDescriptor());
    	events.addElement(new CommunicationLostOnBatteryDescriptor());
    	events.addElement(new NetCommunicationLostDescriptor());
    	events.addElement(new FanFailureDescriptor());
    	events.addElement(new FanNormalDescriptor());
    	events.addElement(new MinRedundancyLostDescriptor());
    	events.addElement(new MinRedundancyRegainedDescriptor());
    	events.addElement(new MinLoadCapabilityLostDescriptor());
    	events.addElement(new MinLoadCapabilityRegainedDescriptor());
    	events.addElement(new PowerModuleAddedDescriptor());
    	events.addElement(new PowerModuleRemovedDescriptor());
    	events.addElement(new PowerModuleFailedDescriptor());
    	events.addElement(new PowerModuleOkDescriptor());
    	events.addElement(new RunTimeExceededDescriptor());
    	events.addElement(new RunTimeWithinRangeDescriptor());
    	events.addElement(new SinglePowerFailedDescriptor());
    	events.addElement(new SinglePowerRestoredDescriptor());

    	return events;
	}

	/**
	 * Chosen both for names holding kSmartUPSDP100ModelType after position 0 and for names
	 * containing kMatrixUPSType in any case. It has 26 descriptors, with internal temperature, fan
	 * and bypass events but no single-power or power-module events.
	 */
	private Vector add_matrix_events() {
		Vector events = new Vector();

    	events.addElement(new MaxInternalTempExceededDescriptor());
    	events.addElement(new InternalTempInRangeDescriptor());
    	events.addElement(new BatteryNeedsReplacmentDescriptor());
    	events.addElement(new BatteryReplacedDescriptor());
    	events.addElement(new BatteryDischargedDescriptor());
    	events.addElement(new BatteryChargeInRangeDescriptor());
    	events.addElement(new BatteryDisconnectedDescriptor());
    	events.addElement(new BatteryReconnectedDescriptor());
    	events.addElement(new PowerFailedDescriptor());
    	events.addElement(new PowerRestoredDescriptor());
    	events.addElement(new OverloadDescriptor());
    	events.addElement(new OverloadSolvedDescriptor());
    	events.addElement(new CommunicationEstablishedDescriptor());
    	events.addElement(new CommunicationLostDescriptor());
    	events.addElement(new CommunicationLostOnBatteryDescriptor());
    	events.addElement(new NetCommunicationLostDescriptor());
    	events.addElement(new FanFailureDescriptor());
    	events.addElement(new FanNormalDescriptor());
    	events.addElement(new BypassEnabledDescriptor());
    	events.addElement(new BypassDisabledDescriptor());
    	events.addElement(new BypassContactorFailedDescriptor());
    	events.addElement(new BypassContactorOkDescriptor());
    	events.addElement(new ManualBypassEnabledDescriptor());
    	events.addElement(new OverloadBypassEnabledDescriptor());
    	events.addElement(new RunTimeExceededDescriptor());
    	events.addElement(new RunTimeWithinRangeDescriptor());

    	return events;
	}

	/**
	 * Default set of 20 descriptors, used when the model name is null or no other test in
	 * generate_events matches. It is the only builder that adds SmartBoostEnabledDescriptor and
	 * SmartTrimEnabledDescriptor, and it has no bypass, fan or internal temperature events.
	 */
	private Vector add_smartups_events() {
		Vector events = new Vector();

    	events.addElement(new BatteryNeedsReplacmentDescriptor());
    	events.addElement(new BatteryReplacedDescriptor());
    	events.addElement(new BatteryDischargedDescriptor());
    	events.addElement(new BatteryChargeInRangeDescriptor());
    	events.addElement(new BatteryDisconnectedDescriptor());
    	events.addElement(new BatteryReconnectedDescriptor());
    	events.addElement(new PowerFailedDescriptor());
    	events.addElement(new PowerRestoredDescriptor());
    	events.addElement(new SmartBoostEnabledDescriptor());
    	events.addElement(new SmartTrimEnabledDescriptor());
    	events.addElement(new OverloadDescriptor());
    	events.addElement(new OverloadSolvedDescriptor());
       	events.addElement(new CommunicationEstablishedDescriptor());
    	events.addElement(new CommunicationLostDescriptor());
    	events.addElement(new CommunicationLostOnBatteryDescriptor());
    	events.addElement(new NetCommunicationLostDescriptor());
    	events.addElement(new RunTimeExceededDescriptor());
    	events.addElement(new RunTimeWithinRangeDescriptor());
    	events.addElement(new SinglePowerFailedDescriptor());
    	events.addElement(new SinglePowerRestoredDescriptor());

    	return events;
	}

	/**
	 * Set of 16 descriptors for names holding kSmartUPSDP300ModelType after position 0; unlike the
	 * parallel builders below, it has no battery events at all.
	 */
	private Vector add_smartups_DP_events() {
		Vector events = new Vector();

    	events.addElement(new PowerFailedDescriptor());
    	events.addElement(new PowerRestoredDescriptor());
    	events.addElement(new OverloadDescriptor());
    	events.addElement(new OverloadSolvedDescriptor());
     	events.addElement(new CommunicationEstablishedDescriptor());
    	events.addElement(new CommunicationLostDescriptor());
    	events.addElement(new CommunicationLostOnBatteryDescriptor());
    	events.addElement(new NetCommunicationLostDescriptor());
    	events.addElement(new BypassEnabledDescriptor());
    	events.addElement(new BypassDisabledDescriptor());
    	events.addElement(new ManualBypassEnabledDescriptor());
    	events.addElement(new OverloadBypassEnabledDescriptor());
    	events.addElement(new RunTimeExceededDescriptor());
    	events.addElement(new RunTimeWithinRangeDescriptor());
    	events.addElement(new SinglePowerFailedDescriptor());
    	events.addElement(new SinglePowerRestoredDescriptor());

    	return events;
	}

	/**
	 * Set for names containing kSmartUPSDPClusterModelType that fail both the VT and Galaxy tests.
	 * It holds the same 16 descriptors in the same order as add_parallel_smartups_RT_VT_events,
	 * but the two are separate lists, so editing one leaves the other unchanged.
	 */
	private Vector add_parallel_DP_events() {
		Vector events = new Vector();

    	events.addElement(new BatteryDischargedDescriptor());
    	events.addElement(new BatteryChargeInRangeDescriptor());
    	events.addElement(new PowerFailedDescriptor());
    	events.addElement(new PowerRestoredDescriptor());
    	events.addElement(new OverloadDescriptor());
    	events.addElement(new OverloadSolvedDescriptor());
    	events.addElement(new CommunicationEstablishedDescriptor());
    	events.addElement(new CommunicationLostDescriptor());
    	events.addElement(new CommunicationLostOnBatteryDescriptor());
    	events.addElement(new NetCommunicationLostDescriptor());
    	events.addElement(new BypassEnabledDescriptor());
    	events.addElement(new BypassDisabledDescriptor());
    	events.addElement(new ManualBypassEnabledDescriptor());
    	events.addElement(new OverloadBypassEnabledDescriptor());
    	events.addElement(new RunTimeExceededDescriptor());
    	events.addElement(new RunTimeWithinRangeDescriptor());

    	return events;
	}

	/**
	 * Set for parallel-cluster names that pass isSmartUPSVT or isGalaxy; see
	 * add_parallel_DP_events for how the two lists relate.
	 */
	private Vector add_parallel_smartups_RT_VT_events() {
		Vector events = new Vector();

    	events.addElement(new BatteryDischargedDescriptor());
    	events.addElement(new BatteryChargeInRangeDescriptor());
    	events.addElement(new PowerFailedDescriptor());
    	events.addElement(new PowerRestoredDescriptor());
    	events.addElement(new OverloadDescriptor());
    	events.addElement(new OverloadSolvedDescriptor());
    	events.addElement(new CommunicationEstablishedDescriptor());
    	events.addElement(new CommunicationLostDescriptor());
    	events.addElement(new CommunicationLostOnBatteryDescriptor());
    	events.addElement(new NetCommunicationLostDescriptor());
    	events.addElement(new BypassEnabledDescriptor());
    	events.addElement(new BypassDisabledDescriptor());
    	events.addElement(new ManualBypassEnabledDescriptor());
    	events.addElement(new OverloadBypassEnabledDescriptor());
    	events.addElement(new RunTimeExceededDescriptor());
    	events.addElement(new RunTimeWithinRangeDescriptor());

    	return events;
	}

	/**
	 * Delegates to the non-parallel RT/VT list, so editing add_smartups_RT_VT_events changes both
	 * branches. Giving this body its own list would affect only the Galaxy branch of
	 * generate_events.
	 */
	private Vector add_galaxy_events() {

		return add_smartups_RT_VT_events();
	}
	
	/**
	 * Holds 26 descriptors for on-line, VT, Galaxy and qualifying kIBMUnionModelType names. It
	 * adds internal temperature, bypass, fan and single-power events to the battery, power,
	 * overload, communication and run-time basics.
	 */
	private Vector add_smartups_RT_VT_events() {
		Vector events = new Vector();
       
    	events.addElement(new MaxInternalTempExceededDescriptor());
    	events.addElement(new InternalTempInRangeDescriptor());
    	events.addElement(new BatteryNeedsReplacmentDescriptor());
    	events.addElement(new BatteryReplacedDescriptor());
    	events.addElement(new BatteryDischargedDescriptor());
    	events.addElement(new BatteryChargeInRangeDescriptor());
    	events.addElement(new BatteryDisconnectedDescriptor());
    	events.addElement(new BatteryReconnectedDescriptor());
    	events.addElement(new PowerFailedDescriptor());
    	events.addElement(new PowerRestoredDescriptor());
    	events.addElement(new OverloadDescriptor());
    	events.addElement(new OverloadSolvedDescriptor());
     	events.addElement(new CommunicationEstablishedDescriptor());
    	events.addElement(new CommunicationLostDescriptor());
    	events.addElement(new CommunicationLostOnBatteryDescriptor());
    	events.addElement(new NetCommunicationLostDescriptor());
    	events.addElement(new BypassEnabledDescriptor());
    	events.addElement(new BypassDisabledDescriptor());
    	events.addElement(new ManualBypassEnabledDescriptor());
    	events.addElement(new OverloadBypassEnabledDescriptor());
    	events.addElement(new FanFailureDescriptor());
    	events.addElement(new FanNormalDescriptor());
    	events.addElement(new RunTimeExceededDescriptor());
    	events.addElement(new RunTimeWithinRangeDescriptor());
    	events.addElement(new SinglePowerFailedDescriptor());
    	events.addElement(new SinglePowerRestoredDescriptor());
 
    	return events;
	}

	/**
	 * Returns true if either the firmware test or the name test passes, so each one alone is
	 * enough. For firmware "805.1", isInRange reads 805, which lies in 800..809, so the result is
	 * true whatever the name. The name test upper-cases first, so lower-case input still matches
	 * kSmartUPSModelType plus " RT" or " RC".
	 */
	private boolean isSmartUPSOnLine(String firmwareRevision, String theUPSModelName) {
		//Online firmware/models covered by this test
		//
		// 400 - 499
		// 800 - 809
		// 1100 - 1109
		// Model names containing "Smart-UPS" and " RT" or " RC"
		
		boolean on_line = false;

		// A null revision skips the firmware test, leaving the decision to the name.
		if (firmwareRevision != null) {
			if (isInRange(firmwareRevision, 400, 499) ||
				isInRange(firmwareRevision, 800, 809) ||
				isInRange(firmwareRevision, 1100, 1109) )
				on_line = true;
		}

		if (theUPSModelName != null) {
			if ((theUPSModelName.toUpperCase()).indexOf(kSmartUPSModelType) >= 0 
			&& ((theUPSModelName.toUpperCase()).indexOf(kSmartUPSRTType) >= 0
			|| (theUPSModelName.toUpperCase()).indexOf(kSmartUPSRCType) >= 0))
			on_line = true;
		}

		if (M11Debug.Development)
			M11Debug.log("Omaha - UPS F/W "+ firmwareRevision +", return "+ on_line );

		return on_line;
	}

	/**
	 * Unlike the other model tests, the result depends only on the model name containing
	 * kGalaxyModelType in any case. firmwareRevision appears only in the debug message, and a null
	 * name yields false.
	 */
	private boolean isGalaxy(String firmwareRevision, String theUPSModelName) {
		//Galaxy is supported
		
		boolean galaxy = false;

		// Check Model name
		if (theUPSModelName != null) {
			if ((theUPSModelName.toUpperCase()).indexOf(kGalaxyModelType) >= 0)
			galaxy = true;
		}

		if (M11Debug.Development)
			M11Debug.log("Omaha - UPS F/W "+ firmwareRevision +", return "+ galaxy );

		return galaxy;
	}

	/**
	 * Same shape as isSmartUPSOnLine, with a single firmware band. "915.2" gives 915 and passes.
	 * "922.0" fails the firmware test, so the result depends on the upper-cased name holding both
	 * kSmartUPSModelType and " VT".
	 */
	private boolean isSmartUPSVT(String firmwareRevision, String theUPSModelName) {
		//Firmware/models covered by this test
		//
		// 900 - 921
		// 	
		// Model names containing "Smart-UPS" and " VT"
		boolean VT_ups = false;

		if (firmwareRevision != null) {
			if (isInRange(firmwareRevision, 900, 921) )
 				VT_ups = true;
		}	

		if (theUPSModelName != null) {
			if ((theUPSModelName.toUpperCase()).indexOf(kSmartUPSModelType) >= 0
			&&((theUPSModelName.toUpperCase()).indexOf(kSmartUPSVTType) >= 0))
				VT_ups = true;
		}

		if (M11Debug.Development)
			M11Debug.log("Omaha - UPS F/W "+ firmwareRevision +", return "+ VT_ups );

		return VT_ups;	
	}

	/**
	 * Parses the digits before the first dot as a decimal integer and checks it against the
	 * inclusive range beginValue..endValue. For "1105.3" with 1100..1109, the prefix "1105" parses
	 * to 1105 and the result is true. A revision with no dot, such as "1105", is never in range,
	 * and neither is a null one.
	 */
	private boolean isInRange(String firmwareRevision, int beginValue, int endValue) {
		boolean in_range = false;
				
		if (firmwareRevision != null) {
			int dot_index = firmwareRevision.indexOf('.');

			// only the part before the first dot is compared
			if (dot_index != -1) {
				try {
					// An empty prefix, as in ".5", or one that is not a number throws
					// NumberFormatException, which the catch below handles.
					Integer integer_fw = new Integer(firmwareRevision.substring(0,dot_index));
					if (integer_fw.intValue() >= beginValue && integer_fw.intValue() <= endValue) 
						in_range = true;
				}
				catch (NumberFormatException e) {
					if (M11Debug.Development)
						M11Debug.log("FlexEventList.isInRange: invalid fw rev=" + firmwareRevision);
				}
			}
		}

		return in_range;

	}


	/**
	 * The component is stored before generate_events runs because that method reads every input
	 * from it; passing null makes construction fail with a NullPointerException on the first card
	 * query.
	 */
	public FlexEventList(OmahaComponent theOmahaComponent) {

		this.theOmahaComponent = theOmahaComponent;
		generate_events();
	}

	/**
	 * Public so callers can force a rebuild; getValue also calls it on every read. Model tests run
	 * in a fixed order and the first match wins. A name holding both kSmartUPSDPClusterModelType
	 * and kSymmetraUPSType therefore gets a parallel list, never the Symmetra one. Reordering the
	 * branches changes which list such names receive.
	 */
	public void generate_events(){
		
		theFlexEvents = new Hashtable();

		// All four inputs are read fresh from the component on each call, so a card fitted or a
		// model reported after construction shows up on the next rebuild.
		boolean theEnvironmentalCardAvailable = theOmahaComponent.isEnvironmentalCardAvailable();
		boolean theIntegratedEnvCardAvailable = theOmahaComponent.isIntegratedEnvCardAvailable();
		String upsModel = theOmahaComponent.getUPSModel();
		String firmwareRevision = theOmahaComponent.getFirmwareRevision();

		if (upsModel != null && M11Debug.Development)
				M11Debug.log("Omaha - UPS Model Name:  "+ upsModel);

		Vector alarms;

		// With no model name, the firmware-only tests are skipped as well, so the default list is
		// used even if the revision would fall in an on-line band.
		if (upsModel == null) {
			if (M11Debug.Development)
					M11Debug.log("Omaha - Add Smart-UPS Events (1)");		
			alarms = add_smartups_events();
		}

		else if (upsModel.indexOf(kSmartUPSDPClusterModelType) >= 0) {
			// Inside a parallel cluster, the VT test can pass on firmware 900..921 alone and the
			// Galaxy test on the name alone. The cluster marker itself is matched
			// case-sensitively, so a name with only a lower-case form of it skips this branch.
			if (   isSmartUPSVT(firmwareRevision, upsModel) 
				|| isGalaxy(firmwareRevision, upsModel)){
					if (M11Debug.Development)
							M11Debug.log("Omaha - Add Smart-UPS RT/VT Events");		
					alarms = add_parallel_smartups_RT_VT_events();
			}
			else {	if (M11Debug.Development)
							M11Debug.log("Omaha - Add Parallel DP Events" );	
				alarms = add_parallel_DP_events();
			}	
		}
		else if (upsModel.indexOf(kSmartUPSDP300ModelType) > 0) {
			// The test is indexOf > 0, so the marker counts only after the first character. "Unit
			// DP310" matches at index 5, while a name starting with kSmartUPSDP300ModelType does
			// not match and moves on to the later tests.
			if (M11Debug.Development)
					M11Debug.log("Omaha - Add Smart-UPS DP Events");		
			alarms = add_smartups_DP_events();
		}
		else if ((upsModel.toUpperCase()).indexOf(kSymmetraUPSType) >= 0) {
			// Checked before the Matrix and on-line tests, so a name carrying kSymmetraUPSType and
			// also " RT" still gets the Symmetra list.
			if (M11Debug.Development)
					M11Debug.log("Omaha - Add Symmetra Events");		
			alarms = add_symmetra_events();
		}
		else if (upsModel.indexOf(kSmartUPSDP100ModelType) > 0) {
			// Again > 0: "Unit DP 20" finds kSmartUPSDP100ModelType at index 4 and gets the Matrix
			// list.
			if (M11Debug.Development)
					M11Debug.log("Omaha - Add Matrix Events (1)");		
			alarms = add_matrix_events();
		}
		else if ((upsModel.toUpperCase()).indexOf(kMatrixUPSType.toUpperCase()) >= 0) {
			if (M11Debug.Development)
					M11Debug.log("Omaha - Add Matrix Events (2)");		
			alarms = add_matrix_events();
		}
		else if (   isSmartUPSOnLine(firmwareRevision, upsModel)
				 || isSmartUPSVT(firmwareRevision, upsModel))
			{
				// Reached only after every earlier name test has failed. Either test here can pass
				// on firmware alone, so a name matching nothing still gets this list when its
				// revision falls in 400..499, 800..809, 900..921 or 1100..1109.
				if (M11Debug.Development)
					M11Debug.log("Omaha - Add Smart-UPS RT/VT Events");		
				alarms = add_smartups_RT_VT_events();
			}
		else if (isGalaxy(firmwareRevision, upsModel)) 
				{	if (M11Debug.Development)
								M11Debug.log("Omaha - Add Galaxy Events");		
					alarms = add_galaxy_events();
				}
		else if (((upsModel.toUpperCase()).indexOf(kIBMUnionModelType) >=0 )
			&& (upsModel.indexOf(1) > 0)) {
				// Requires the upper-cased name to contain kIBMUnionModelType and the raw name to
				// have the character with code 1 at index 1 or later. A name with the marker but
				// without that character gets the default list.
				if (M11Debug.Development)
					M11Debug.log("Omaha - Add Smart-UPS RT/VT Events");		
				alarms = add_smartups_RT_VT_events();
				}
				else {
					// Fallback when no marker or firmware band matches; this is the same list as
					// the null-model case.
					if (M11Debug.Development)
					M11Debug.log("Omaha - Add Smart-UPS Events (2)");		
				alarms = add_smartups_events();
			}

		// The two card branches are exclusive, so when both flags are true only this full set of
		// 18 descriptors is added and the integrated set is skipped. The full set covers
		// environment communication, two probes and four contacts.
		if (theEnvironmentalCardAvailable) {
			if (M11Debug.Development)
					M11Debug.log("Omaha - Add Environmental Events");		
			// env - Probe 1
			alarms.addElement(new EnvironmentCommunicationEstablishedDescriptor());
	    	alarms.addElement(new EnvironmentCommunicationLostDescriptor());
	    	alarms.addElement(new TempInRangeProbe1Descriptor());
	    	alarms.addElement(new TempOutOfRangeProbe1Descriptor());
	    	alarms.addElement(new HumidityInRangeProbe1Descriptor());
	    	alarms.addElement(new HumidityOutOfRangeProbe1Descriptor());

	    	// env - Probe 2 
	    	alarms.addElement(new TempInRangeProbe2Descriptor());
	    	alarms.addElement(new TempOutOfRangeProbe2Descriptor());
	    	alarms.addElement(new HumidityInRangeProbe2Descriptor());
	    	alarms.addElement(new HumidityOutOfRangeProbe2Descriptor());
	    	
	    	// env - Alarm 1-4
	    	alarms.addElement(new ContactNormal1Descriptor());
	    	alarms.addElement(new ContactNormal2Descriptor());
	     	alarms.addElement(new ContactNormal3Descriptor());
	    	alarms.addElement(new ContactNormal4Descriptor());
	     	alarms.addElement(new ContactFault1Descriptor());
	    	alarms.addElement(new ContactFault2Descriptor());
	    	alarms.addElement(new ContactFault3Descriptor());
	    	alarms.addElement(new ContactFault4Descriptor());
		}
		else if (theIntegratedEnvCardAvailable) {
			if (M11Debug.Development)
					M11Debug.log("Omaha - Add Integrated Env Events");		
			// The integrated card adds 8 descriptors: probe 1 temperature and humidity, plus
			// contacts 1 and 2, with no environment communication events.
			alarms.addElement(new TempInRangeProbe1Descriptor());
	    	alarms.addElement(new TempOutOfRangeProbe1Descriptor());
	    	alarms.addElement(new HumidityInRangeProbe1Descriptor());
	    	alarms.addElement(new HumidityOutOfRangeProbe1Descriptor());
	    	alarms.addElement(new ContactNormal1Descriptor());
	    	alarms.addElement(new ContactNormal2Descriptor());
	    	alarms.addElement(new ContactFault1Descriptor());
	    	alarms.addElement(new ContactFault2Descriptor());
		}

		// Now move the alarms Vector to the HashTable
		Enumeration e = alarms.elements();	
		// Each descriptor is keyed by getHTMLId. If two descriptors share an id, the one added
		// later replaces the earlier one, so the table can be smaller than the vector.
		while (e.hasMoreElements()) {
			// Every element must implement IFlexEventDescriptor, or the cast throws
			// ClassCastException.
			IFlexEventDescriptor theEvent = (IFlexEventDescriptor)e.nextElement();
			// Hashtable rejects null keys, so a descriptor whose getHTMLId returned null would
			// make put throw NullPointerException and leave theFlexEvents partly filled.
			theFlexEvents.put(theEvent.getHTMLId(),theEvent);
		}
	}	  

	
	  /* Regenerates the list and returns a clone of it.
	   */
	public Object getValue() throws CommunicationException {
		Object o = null;

		// Rebuilding first means the returned table reflects the component's current model,
		// firmware and cards rather than their state at construction.
		generate_events();
	 	// Hashtable.clone copies the table but not the descriptors. Callers may add or remove
	 	// entries freely, but they share descriptor objects with theFlexEvents until the next
	 	// rebuild replaces it.
	 	o = theFlexEvents.clone();

	  	return o;
	}
	
	
	  /**
	   * Method setValue
	   *
	   *   @param    value               a  Object
	   *   @param    r                   a  SetResult
	   *
	   */
	public void setValue(Object value, SetResult r) throws InvalidValueException, CommunicationException {

		// The result is marked unsuccessful before the throw, so a caller that inspects r after
		// catching sees the failure. A null r throws NullPointerException instead of
		// InvalidValueException.
		r.setSuccessful(false);
		throw new InvalidValueException(3);
	}
	
	
	  /**
	   * Method getAvailability
	   *
	   *   @return                       an IAvailability
	   *
	   */
	public IAvailability getAvailability() {
		  
	  	// Returns a new Availability(true) on every call, independent of whether the component or
	  	// any card is reachable.
	  	return new Availability(true);
	}
	
	
	  /**
	   * Method getAllowedValues
	   *
	   *   @return                       an IAllowedValues
	   *
	   */
	public IAllowedValues getAllowedValues() {
		// No allowed-value set is offered; callers get null and must check for it before use.
		return null;
	}
	
	
	  /**
	   * Method getFormatter
	   *
	   *   @return                       an IFormatter
	   *
	   */
	public IFormatter getFormatter() {
	  	// No formatter is supplied; callers receive null.
	  	return null;
	}
}
