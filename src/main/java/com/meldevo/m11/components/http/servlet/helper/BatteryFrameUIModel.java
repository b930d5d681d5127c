/*
 * Builds the display data for one battery pack: a title, a condition row and one
 * BatteryCartridgeUIModel per cartridge in the frame. The constructor checks its arguments, stores
 * them and runs the three builders in that order, since each reads the stored fields. The shared
 * UPSDateUIModel is passed on unchanged to every cartridge model.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.IBatteryCartridge;
import com.meldevo.datamodel.IBatteryFrame;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class BatteryFrameUIModel {
	public static final String kValueIdBatteryPackCondition = "value_BatteryPackCondition";
	private static Logger logger = Logger.getLogger(BatteryFrameUIModel.class);
	private String batteryPackTitle; // this includes number and SKU
	private LabelValuePair batteryPackConditionLVP;
	private ArrayList<BatteryCartridgeUIModel> batteryCartridgeUIModels = new ArrayList<BatteryCartridgeUIModel>();
	private int packNumber;
	private LocaleData locale = null;
	private IBatteryFrame batteryFrame = null;

	public BatteryFrameUIModel(LocaleData aLocale, IBatteryFrame aBatteryFrame, int aPackNumber, UPSDateUIModel aUPSDateUIModel) {
		logger.info("Constructor, packNumber: " + aPackNumber + ", batteryFrameIn: " + aBatteryFrame);
		if (null == aLocale || null == aBatteryFrame || null == aUPSDateUIModel) {
			throw new IllegalArgumentException("Null constructor argument");
		}
		packNumber = aPackNumber;
		locale = aLocale;
		batteryFrame = aBatteryFrame;
		createBatteryPackTitle();
		createBatteryPackConditionLVP();
		createBatteryCartridgeUIModels(aUPSDateUIModel);
	}

	public String getBatteryPackTitle() {
		return batteryPackTitle;
	}

	public LabelValuePair getBatteryPackConditionLVP() {
		return batteryPackConditionLVP;
	}

	public ArrayList<BatteryCartridgeUIModel> getBatteryCartridgeUIModels() {
		return batteryCartridgeUIModels;
	}

	@Override
	public String toString() {
		return "Title: " + getBatteryPackTitle() 
				+ "\nBatteryPackCondition Label: " + getBatteryPackConditionLVP().getLabel() 
				+ " | Value: " + getBatteryPackConditionLVP().getValues().get(0).getValue() 
				+ " \nBattery Cartridges: " + batteryCartridgeUIModels;
	}

	private void createBatteryPackTitle() {
		String batteryPackSKU = batteryFrame.getSKU();
		logger.info("Entered setBatteryPackTitle(), packNumber: " + packNumber + ", batteryPackSKU: " + batteryPackSKU);
		// The pack number is used as given, unlike the cartridge label which adds one: pack 1
		// fills the {0} placeholder with 1, and the SKU follows after a dash.
		String localizedBattery = MessageFormat.format(locale.getProperty("BatteryPack"), packNumber);
		batteryPackTitle = localizedBattery + " - " + batteryPackSKU;
	}

	private void createBatteryPackConditionLVP() {
		ArrayList batteryPackErrors = batteryFrame.getFrameErrors();
		logger.info("Entered setBatteryPackConditionLVP(), packNumber: " + packNumber + ", batteryPackErrors: " + batteryPackErrors);
		String translatedError = WebServerUtils.concatMessagesFromPropertiesFile(locale, batteryPackErrors);
		logger.debug("Translated condition string: " + translatedError);
		LabelValuePair lvp = new LabelValuePair(locale, "BatteryPackCondition");
		// The id carries the pack number, e.g. value_BatteryPackCondition1 for pack 1.
		StringValue sv = new StringValue(kValueIdBatteryPackCondition+packNumber);
		// When the joined error text is empty the row shows the localized Normal text with no css
		// class; any other text is marked severe.
		if (translatedError.equals("")) {
			translatedError = locale.getProperty("Normal");
		} else {
			sv.addcssClass("severe");
		}
		sv.setValue(translatedError);
		lvp.getValues().add(sv);
		batteryPackConditionLVP = lvp;
	}

	private void createBatteryCartridgeUIModels(UPSDateUIModel aUPSDateUIModel) {
		ArrayList<IBatteryCartridge> cartridges= batteryFrame.getBatteryCartridges();
		logger.info("Entered setBatteryCartridgeUIModels(), batteryCartridge: " + cartridges);
		ArrayList<BatteryCartridgeUIModel> rc = new ArrayList<BatteryCartridgeUIModel>();
		for(int i=0; i<cartridges.size();i++){
			IBatteryCartridge batteryCartridge = cartridges.get(i);
			// The list index is the zero-based cartridge number; a null cartridge makes the
			// cartridge model throw IllegalArgumentException, which aborts this constructor as
			// well.
			BatteryCartridgeUIModel batteryCartridgeUIModel = new BatteryCartridgeUIModel(locale, packNumber, i, batteryCartridge, aUPSDateUIModel);
			rc.add(batteryCartridgeUIModel);
		}
		// The field is assigned only after all cartridge models were built.
		batteryCartridgeUIModels = rc;
	}

}
