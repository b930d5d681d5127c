package com.meldevo.m11.components.omaha;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelChecks {
	
	private static final Logger logger = LogManager.getLogger(ModelChecks.class);

	private static final String kSymmetra = "SYMMETRA";
	private static final String kSymmetra_pattern = ".*SYMMETRA.*";
	private static final String kIBMUnion_pattern = ".*IBM.UPS.*";
	private static final String kStallion = "IBM UPS";
	private static final String kGalaxy7000_pattern = ".*GALAXY 7\\d\\d\\d.*";
	private static final String kGalaxy7000 = "GALAXY 7000";
	private static final String kGalaxy300_pattern = ".*MGE GALAXY 3\\d\\d.*";
	private static final String kGalaxy300 = "GALAXY 300";
	private static final String kGalaxy_pattern = ".*GALAXY.*";
	private static final String kGalaxy = "GALAXY";
	private static final String kSmart_ups_rt_pattern = ".*SMART-UPS RT.*";
	private static final String kSmart_ups_srt_pattern = ".*SMART-UPS SRT.*";
	private static final String kSmart_ups_rc_pattern = ".*SMART-UPS RC.*";
	private static final String kSmart_ups_rt = "SMART-UPS RT";
	private static final String kSmart_ups_vt_pattern = ".*SMART-UPS VT.*";
	private static final String kSmart_ups_vt = "SMART-UPS VT";
	private static final String kSiliconDP3_pattern = ".*DP3.*";
	private static final String kSiliconDP3 = "SILICON DP3";
	private static final String kSmart_ups_dp_pattern = ".*SMART-UPS DP .*";
	private static final String kSmart_ups_dp = "SMART-UPS DP";
	private static final String kSmart_ups_pattern = ".*SMART-UPS.*";
	private static final String kSmart_ups = "SMART-UPS";
	private static final String kMatrix_pattern = ".*MATRIX.*";
	private static final String kMatrix = "MATRIX";
    private static final String kSRC_pattern = ".*SMART-UPS SRC.*";
    private static final String kSRC = "SMART_UPS SRC";
    private static final String kSURTD = "SURTD";
    private static final String kSMX = "SMX";
	
    private static final char CTRL_A = '\u0001';	// control character that may appear in model names
	
	
	/**
	 * checks the passed list of models to determine if they can be used
	 * in a redundant configuration
	 * @param names the list of model names
	 * @param fwRevisions the list of firmware revisions
	 * @param counts the list of counts
	 * @param featureMasks the list of event selectors
	 * @return an Integer that signals the results of the check
	 */
	public static Integer isRedundant(Vector<String> names, Vector<String> fwRevisions, Vector<Integer> counts, Vector<String> featureMasks)
	{
		Integer retval = 101;				// successful unless stated otherwise

		if (featureMasks != null && featureMasks.size() == names.size()) {			// means we have the 'Identification.FeatureMask" number(s)
			// call the bitmask utils routine to see if the bitmasks are compatible for this functionality
			if (!BitmaskUtils.hasCompatibleBitmasks(featureMasks))
				retval = 102;
		} else {
			// we do NOT have the 'Identification.FeatureMask' number(s) so determine if the selected models are part
			// of a group of 'related' models.
			int index = 0;
			String fam = null;
			Iterator<String> iter = names.iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				String fw = fwRevisions.get(index);
				if (fam == null)
					fam = getSupportedFamilyName(name, fw);
				if (!fam.equals(getSupportedFamilyName(name, fw))) {
					retval = 102;
					return retval;
				}
				index = index + 1;
			}
		}

		if (counts != null) {
			Iterator<Integer> iterator = counts.iterator();
			while (iterator.hasNext()) {
				int c = iterator.next().intValue();
				if (c > 1) {
					retval = 103;
					break;
				}
			}
		}
		return retval;
	}
	
	/**
	 * checks the passed list of models to determine if they can be used
	 * in an advanced configuration
	 * @param names the list of model names
	 * @param fwRevisions the list of firmware revisions
	 * @param counts the list of counts
	 * @param featureMasks the list of event selectors
	 * @return an Integer that signals the results of the check
	 */
	public static Integer isAdvanced(Vector<String> names, Vector<String> fwRevisions, Vector<Integer> counts, Vector<String> featureMasks)
	{
		logger.debug("isAdvanced() - start");
		Integer retval = 101;				// successful unless stated otherwise

		if (featureMasks != null && names != null && featureMasks.size() == names.size()) { // means we have the 'Identification.FeatureMask" number(s)
			logger.debug("isAdvanced() using feature masks {}", featureMasks);
			// call the bitmask utils routine to see if the bitmasks are compatible for this functionality
			if (!BitmaskUtils.hasCompatibleBitmasks(featureMasks))
				retval = 102;
		} else {
			logger.debug("isAdvanced() - using model names {}", names);
			// we do NOT have the 'Identification.FeatureMask' number(s) so determine if the selected models are part
			// of a group of 'related' models.
			int index = 0;
			String fam = null;
			Iterator<String> iter = names.iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				String fw = fwRevisions.get(index);
				if (fam == null)
					fam = getSupportedFamilyName(name, fw);
				else if (!fam.equals(getSupportedFamilyName(name, fw))) {
					retval = 102;
					return retval;
				}
				index = index + 1;
			}
		}

		if (counts != null) {
			for (Integer c : counts) {
				if (c > 1) {
					retval = 109;
					break;
				}
			}
		}
		return retval;
	}
	
	/**
	 * checks the passed list of models to determine if they can be used
	 * in a parallel configuration
	 * @param names the list of model names
	 * @param fwRevisions the list of firmware revisions
	 * @param counts the list of counts
	 * @param featureMasks the list of event selectors
	 * @return an Integer that signals the results of the check
	 */
	public static Integer isParallel(Vector<String> names, Vector<String> fwRevisions, Vector<Integer> counts, 
			Vector<String> featureMasks)
	{
		Integer retval = 101;						// successful unless stated otherwise

		int index = 0;
		String fam = null;
		Iterator<String> iter = names.iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			String fw = fwRevisions.get(index);
			if (fam == null)
				fam = getSupportedFamilyName(name, fw);
			if (!fam.equals(getSupportedFamilyName(name, fw))) {
				retval = 102;
				return retval;
			}
			index = index + 1;
		}

		if ((null != featureMasks) && (false == featureMasks.isEmpty())) {
			if (featureMasks.size() == names.size()) {	// means we have the 'Identification.FeatureMask" number(s)
				// call the bitmask utils routine to see if the bitmasks are compatible for this functionality
				if (!BitmaskUtils.hasCompatibleBitmasks(featureMasks))
					retval = 102;
			} 
			else	// not all of the selected models have a feature mask
				retval = 102;
		}

		if (counts != null) {
			if (counts.get(0) < 2)
				return 104;
			int most = counts.get(0).intValue();
			for (Integer c : counts) {
				if (most != c) {
					return 107;
				}
			}
			if (counts.get(0) != names.size())
				return 106;
		}
		return retval;
	}
	
	/**
	 * determines the supported family name for a name/fw pair
	 * @param name the model name
	 * @param fw the firmware revision
	 * @return the supported family name
	 */
	public static String getSupportedFamilyName(String name, String fw)
	{
		String fam = "NONE";

		if (name != null) {
			name = name.toUpperCase();
			if (Pattern.matches(kSymmetra_pattern, name))
				fam = kSymmetra;
			else if (Pattern.matches(kIBMUnion_pattern, name) && name.indexOf(CTRL_A) > 0)
				fam = kSmart_ups_rt;
			else if (Pattern.matches(kIBMUnion_pattern, name) && name.indexOf(CTRL_A) == -1)
				fam = kStallion;
			else if (Pattern.matches(kGalaxy7000_pattern, name))
				fam = kGalaxy7000;
			else if (Pattern.matches(kGalaxy300_pattern, name))
				fam = kGalaxy300;
			else if (Pattern.matches(kGalaxy_pattern, name))
				fam = kGalaxy;
			else if (Pattern.matches(kSmart_ups_rt_pattern, name) && name.indexOf(CTRL_A) > 0)
				fam = kSmart_ups_rt;
			else if (Pattern.matches(kSmart_ups_srt_pattern, name))
				fam = kSmart_ups_rt;
			else if (Pattern.matches(kSRC_pattern, name))
				fam = kSRC;
			else if (isInRange(fw, 400, 499) || isInRange(fw, 800, 809) ||
					 isInRange(fw, 1100, 1109) ||
					 Pattern.matches(kSmart_ups_rt_pattern, name) ||  Pattern.matches(kSmart_ups_rc_pattern, name))
				fam = kSmart_ups_rt;
			else if (isInRange(fw, 900, 921) || Pattern.matches(kSmart_ups_vt_pattern, name))
				fam = kSmart_ups_vt;
			else if (Pattern.matches(kSiliconDP3_pattern, name))
				fam = kSiliconDP3;
			else if (Pattern.matches(kSmart_ups_dp_pattern, name))
				fam = kSmart_ups_dp;
			else if (Pattern.matches(kSmart_ups_pattern, name) && name.indexOf(CTRL_A) > 0)
				fam = kSmart_ups;
			else if (Pattern.matches(kSmart_ups_pattern, name))
				fam = kSmart_ups;
			else if (Pattern.matches(kMatrix_pattern, name))
				fam = kMatrix;
		}
		return fam;
	}
	
	// private:
	
	private static boolean isInRange(String fw, int lo, int hi)
	{
		boolean retval = false;

		if (fw != null && fw.indexOf('.') != -1) {
			try {
				int fw1 = Integer.parseInt(fw.substring(0, fw.indexOf('.')));
				if (fw1 >= lo && fw1 <= hi)
					retval = true;
			} catch (NumberFormatException ex) {
				logger.warn("FlexEventList.isInRange: ignoring non-integer fw rev=" + fw);
			}
		}

		return retval;
	}
}
