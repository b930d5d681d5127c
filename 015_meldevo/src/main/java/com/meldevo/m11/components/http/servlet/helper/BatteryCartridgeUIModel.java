/*
 * Builds the display data for one battery cartridge of one pack: a status row, an
 * installation-date row and a predicted replacement-date row, each a LabelValuePair. The
 * constructor does all the work at once, storing its inputs and then calling three private
 * builders in turn; afterwards the object only hands out the finished rows. The status text is
 * translated from the cartridge's error keys or, failing those, its first health key, and a css
 * class marks it severe or minor. The installation row and the hidden inputs come from the shared
 * UPSDateUIModel, which owns the date bounds.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.IBatteryCartridge;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class BatteryCartridgeUIModel {
	private static Logger logger = Logger.getLogger(BatteryFrameUIModel.class);
	public static final String kValueIdBatteryCartridgeStatus = "value_BatteryCartridgeStatus";
	public static final String kValueIdBatteryCartridgeReplacementDate = "value_BatteryCartridgeReplacementDate";
	private LocaleData locale = null;
	private int packNumber;
	private int cartridgeNumber;
	private IBatteryCartridge batteryCartridge = null;
	private LabelValuePair batteryCartridgeStatusLVP;
	private LabelValuePair batteryCartridgeInstallationDateLVP;
	private LabelValuePair batteryCartridgeReplacementDateLVP;
	/**
	 * Starts empty but is replaced by the list taken from the installation-date model while the
	 * constructor runs.
	 */
	ArrayList<InputValue> hiddenInputs = new ArrayList<InputValue>();
	
	/**
	 * The fields must be assigned before the builders run, since each builder reads them; a null
	 * locale, cartridge or date model is rejected first.
	 */
	public BatteryCartridgeUIModel(LocaleData aLocale, int aPackNumber, int acartridgeNumber,
			IBatteryCartridge aBatteryCartridge, UPSDateUIModel aUPSDateUIModel) {
		logger.info("Constructor called, packNumber: " + aPackNumber + ", cartridgeNumber: " + acartridgeNumber + ", batteryCartridge: " + aBatteryCartridge);
		if (null == aLocale || null == aBatteryCartridge || null == aUPSDateUIModel) {
			throw new IllegalArgumentException("Null constructor argument");
		}
		locale = aLocale;
		packNumber = aPackNumber;
		cartridgeNumber = acartridgeNumber;
		batteryCartridge = aBatteryCartridge;
		createBatteryCartridgeStatusLVP();
		createInstallationDateData(aUPSDateUIModel);
		createReplacementDateLVP();
	}

	public LabelValuePair getBatteryCartridgeStatusLVP() {
		return batteryCartridgeStatusLVP;
	}
	public LabelValuePair getBatteryCartridgeInstallationDateLVP() {
		return batteryCartridgeInstallationDateLVP;
	}
	
	public ArrayList<InputValue> getHiddenInputs() {
		return hiddenInputs;
	}
	
	public LabelValuePair getBatteryCartridgeReplacementDateLVP() {
		return batteryCartridgeReplacementDateLVP;
	}
	
	@Override
	public String toString() {
		return " \n BatteryCartridgeStatus Label: " + getBatteryCartridgeStatusLVP().getLabel() + " | Value: " + getBatteryCartridgeStatusLVP().getValues().get(0).getValue() 
				+ " \n BatteryCartridgeInstallationDate Label: " + getBatteryCartridgeInstallationDateLVP().getLabel() 
				+ " | Value: " + getBatteryCartridgeInstallationDateLVP().getValues().get(0).getValue() 
				+ " \n HiddenInputs: " + hiddenInputs;
	}
	
	private void createBatteryCartridgeStatusLVP() {
		logger.info("Entered setBatteryCartridgeStatusLVP()");
		// The label shows the cartridge number one-based: cartridgeNumber 0 fills the {0}
		// placeholder with 1.
		String cartridgeStatusLabel = MessageFormat.format(locale.getProperty("BatteryCartridgeStatus"), cartridgeNumber+1);
		// The id carries both numbers, e.g. pack 2, cartridge 0 gives
		// value_BatteryCartridgeStatus2_0.
		StringValue cartridgeStatusSV = new StringValue(kValueIdBatteryCartridgeStatus+packNumber+"_"+cartridgeNumber);
		String cartridgeStatus = WebServerUtils.concatMessagesFromPropertiesFile(locale, batteryCartridge.getCartridgeErrors());
		logger.debug("Translated status string after error sweep: " + cartridgeStatus);
		// Health is consulted only when no error text was produced, and only its first entry is
		// used; otherwise, meaning errors exist or the health list is empty, the value is marked
		// severe.
		if (cartridgeStatus.equals("") && batteryCartridge.getCartridgeHealth().size() > 0) {
			cartridgeStatus = locale.getProperty(batteryCartridge.getCartridgeHealth().get(0) );
			// Compared as translated text, so a health key whose translation matches the
			// lifetime-exceeded or near-end message gets the minor class.
			if (null != cartridgeStatus && 
					(cartridgeStatus.equals(locale.getProperty("LifeTimeExceeded")) || 
					cartridgeStatus.equals(locale.getProperty("LifeTimeNearEnd"))	)) {
					cartridgeStatusSV.addcssClass("minor");
			}
		} else {
			cartridgeStatusSV.addcssClass("severe");
		}
		logger.debug("Translated status string after health sweep: " + cartridgeStatus);
		
		// A missing translation or empty text falls back to the localized not-found message,
		// keeping whatever css class was already set.
		if (null == cartridgeStatus || cartridgeStatus.equals("")) {
			cartridgeStatus = locale.getProperty("ValueNotFound");
		}
		LabelValuePair lvp = new LabelValuePair();
		lvp.setLabel(cartridgeStatusLabel);
		cartridgeStatusSV.setValue(cartridgeStatus);
		lvp.getValues().add(cartridgeStatusSV);
		batteryCartridgeStatusLVP = lvp;
	}

	private void createInstallationDateData(UPSDateUIModel aUPSDateUIModel) {
		BatteryInstallationDateUIModel ibuim = aUPSDateUIModel.getInstallationDate(batteryCartridge.getCartridgeInstallationDate(), packNumber, cartridgeNumber);
		batteryCartridgeInstallationDateLVP = ibuim.getBatteryCartridgeInstallationDateLVP();
		// The list instance from the date model is taken over, not copied.
		hiddenInputs = ibuim.getHiddenInputs();
	}
	
	private void createReplacementDateLVP() {
		logger.debug("called createReplacementDateLVP()");
		String replacementDateLabel = locale.getProperty("BatteryPredictedReplacementDate");
		Date replacementDate = batteryCartridge.getCartridgeReplacementDate();
		String replacementDateValue = WebServerUtils.formatDateAsMonthString(locale, replacementDate);
		StringValue replacementDateSV = new StringValue(kValueIdBatteryCartridgeReplacementDate);
		replacementDateSV.setValue(replacementDateValue);
		LabelValuePair lvp = new LabelValuePair();
		lvp.setLabel(replacementDateLabel);
		lvp.getValues().add(replacementDateSV);
		batteryCartridgeReplacementDateLVP = lvp;
	}
	
}
