/*
 * Computes, once per instance, year and month bounds for battery installation dates and uses them
 * to build installation-date inputs for each cartridge. The constructor reads the manufacture date
 * and the maximum installation date from the data model registry, turns both into one-based months
 * and clamps the manufacture date into range. getInstallationDate turns a cartridge's date into
 * bounded month and year inputs plus hidden copies of the starting values, or a plain not-found
 * value when the bounds were never read. One instance can be passed to every cartridge model so
 * all share the same bounds.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class UPSDateUIModel {
	private static Logger logger = Logger.getLogger(UPSDateUIModel.class);
	public static final String kValueIdBatteryCartridgeStatus = "value_BatteryCartridgeStatus"; 
	public static final String kValueIdBatteryInstallation = "BatteryInstallation"; 
	public static final String kValueIdBatteryInstallationMonth = "value_BatteryInstallationMonth"; 
	public static final String kValueIdBatteryInstallationYear = "value_BatteryInstallationYear"; 
	private LocaleData locale = null;
	/**
	 * All month fields here hold 1 to 12; a field stays 0 when its source date could not be read,
	 * which getInstallationDate treats as missing.
	 */
	private int yearNow = 0;
	private int monthNow = 0;
	private int manuYear = 0;
	private int manuMonth = 0;
	private int minYear = 0;
	private int maxMonth = 0;
	private int maxYear = 0;

	public UPSDateUIModel(LocaleData aLocale) {
		if(null == aLocale) {
			throw new IllegalArgumentException("aLocale is null");
		}
		locale = aLocale;
		createInstallationDateData();
	}

	public int getYearNow() {
		return yearNow;
	}

	public int getMonthNow() {
		return monthNow;
	}

	public int getManuYear() {
		return manuYear;
	}

	public int getManuMonth() {
		return manuMonth;
	}

	public int getMinYear() {
		return minYear;
	}

	public int getMaxMonth() {
		return maxMonth;
	}

	public int getMaxYear() {
		return maxYear;
	}

	public BatteryInstallationDateUIModel getInstallationDate(Date cartridgeInstallationDate, int packNumber, int cartridgeNumber) {
		logger.info("Entered createInstallationDateData(), cartridgeInstallationDate: " + cartridgeInstallationDate + ", packNumber: " + packNumber + ", cartridgeNumber: " + cartridgeNumber);
		if (null == cartridgeInstallationDate) {
			throw new IllegalArgumentException("cartridgeInstallationDate is null");
		}
		
		BatteryInstallationDateUIModel rc = new BatteryInstallationDateUIModel();
		String monthCurr = null;
		String yearCurr = null;
		Integer month = null;
		Integer year = null;

		// Month and year come from formatting the date, so a date in March yields "03", parsed to
		// 3, matching the one-based range of the month input.
		month = Integer.parseInt((new SimpleDateFormat("MM").format(cartridgeInstallationDate)));
		year = Integer.parseInt((new SimpleDateFormat("yyyy").format(cartridgeInstallationDate)));
		
		LabelValuePair installationDateLVP = null;
		
		// The inputs are built only when minYear, maxYear and maxMonth are all positive, i.e. both
		// the manufacture date and the maximum installation date were read.
		if (null != month && null != year && (getMinYear() > 0) && (getMaxYear() > 0) && (getMaxMonth() > 0)) {
			installationDateLVP = new LabelValuePair(locale, "BatteryInstallationDate");

			//*********************************************************************
			//Create inputs for the installation month 'mm' and year 'yyyy'
			//
			String partialName = packNumber +"_" + cartridgeNumber;
			// Ids join the new_ or old_ prefix, the constant and pack_cartridge, e.g.
			// new_value_BatteryInstallationMonth2_0; the same string is the name and the first
			// value until setValue replaces it.
			String id = "new_" + kValueIdBatteryInstallationMonth+partialName;
			InputValue mminput = new InputValue(id,id);
			// The bounds are set after construction, so the constructor's equal-bounds read-only
			// rule never runs here; read-only is cleared explicitly below.
			mminput.setMaxValue(12);
			mminput.setMinValue(1);
			mminput.setMaxLength(2);
			mminput.setMinLength(1);
			mminput.setUnit(locale, "MonthsShort");
			mminput.setValue(month.toString());
			mminput.setRequired(true);
			mminput.setReadOnly(false);

			// The old_ copy keeps the value as first shown and goes only into the hidden input
			// list, not into the displayed row.
			id = "old_" + kValueIdBatteryInstallationMonth+partialName;
			InputValue mminputold = new InputValue(id,id);	
			mminputold.setValue(mminput.getValue());			
			rc.getHiddenInputs().add(mminputold);
			
			id = "new_" + kValueIdBatteryInstallationYear+partialName;
			InputValue yyyyinput = new InputValue(id,id);
			// The year accepts exactly four digits between minYear and maxYear, e.g. 2000 up to
			// the year of the maximum installation date.
			yyyyinput.setMaxValue(getMaxYear());
			yyyyinput.setMinValue(getMinYear());
			yyyyinput.setMaxLength(4);
			yyyyinput.setMinLength(4);
			yyyyinput.setUnit(locale, "YearsShort");
			yyyyinput.setValue(year.toString());
			yyyyinput.setRequired(true);
			yyyyinput.setReadOnly(false);

			id = "old_" + kValueIdBatteryInstallationYear+partialName;
			InputValue yyyyinputold = new InputValue(id,id);
			yyyyinputold.setValue(yyyyinput.getValue());			
			rc.getHiddenInputs().add(yyyyinputold);
			
			// Only the exact pattern yyyy/MM/dd puts the year field first; every other pattern
			// shows month then year.
			String pattern = WebServerUtils.getDateFormatPattern(locale.getResourcesLocale(), 0);
			if (pattern.equals("yyyy/MM/dd")) {
				installationDateLVP.getValues().add(yyyyinput);
				installationDateLVP.getValues().add(mminput);
			} else {
				installationDateLVP.getValues().add(mminput);
				installationDateLVP.getValues().add(yyyyinput);
			}			
		}

		// catch all to supply a useful default value (if no data is available at all)
		if (null == installationDateLVP) {
			// Reached when the bounds were missing: the row shows the localized not-found text and
			// the hidden list stays empty.
			installationDateLVP = new LabelValuePair(locale, "BatteryInstallationDate");
			StringValue sv = new StringValue();
			sv.setValue(locale, "ValueNotFound");
			installationDateLVP.getValues().add(sv);
		}
		rc.setBatteryCartridgeInstallationDateLVP(installationDateLVP);

		return rc;
	}

	@Override
	public String toString() {
		return "yearNow: " + yearNow + " | monthNow: " + monthNow + " | manuYear: " + manuYear
				+ " | manuMonth: " + manuMonth + " | minYear: " + minYear + " | maxMonth: "
				+ maxMonth + " | maxYear: " + maxYear;
	}

	private void createInstallationDateData() {
		logger.info("Entered createInstallationDateData()");
		yearNow = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January (0) becomes 1 after the increment.
		monthNow = Calendar.getInstance().get(Calendar.MONTH);
		++monthNow; // in line with labels generated for select boxes (1-12 in place of (0-11)
		Date manufacturerDate = ((IManufacturerData) DataModelRegistry.getDataModel(IManufacturerData.class)).getManufactureDate();
		if(null != manufacturerDate) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(manufacturerDate);
			// minYear is set only when a manufacture date exists; a manufacture year before 2000,
			// e.g. 1998, is raised to 2000.
			minYear = 2000; // default minYear to 2000
			manuYear = calendar.get(Calendar.YEAR);
			manuMonth = calendar.get(Calendar.MONTH);
			++manuMonth; // in line with labels generated for select boxes (1-12 in place of (0-11)
			if (manuYear < minYear) {
				manuYear = minYear;
			}
		} else {
			logger.error("manufacturerDate from UPS was null!!");
		}
		IBatterySystem batterySystem = ((IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class));
		// A DataModelException or a null date is only logged, leaving maxYear and maxMonth at 0.
		try {
			Date maxDate = batterySystem.getMaxBatteryInstallationDate();
			if (null != maxDate) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(maxDate);
				maxYear = calendar.get(Calendar.YEAR);
				maxMonth = calendar.get(Calendar.MONTH);
				++maxMonth; // in line with labels generated for select boxes (1-12 in place of (0-11)
			} else {
				logger.error("maxDate from UPS was null!!");
			}
		} catch (DataModelException e) {
			logger.error("Problem getting max battery installation date");
		}
		// A manufacture date past the maximum is pulled back: a later year resets manuYear to
		// minYear, and a later month in the same year is capped at maxMonth; with maxYear still 0,
		// any positive manuYear takes the first branch.
		if(manuYear > maxYear){
			manuYear = minYear;
		} else if(manuYear == maxYear && manuMonth > maxMonth) {
			manuMonth = maxMonth;
		}
	}	
	
}
