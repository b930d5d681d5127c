/*
 * Gathers UPS identification, runtime, date and shutdown-duration values from the injected data
 * source into two caller-supplied maps: one holds arrays with one entry per UPS, the other holds
 * single values. doUpdateUPSDetails polls the communication status until it reports established or
 * a timer runs out, then fills both maps through addUpdateUPSDetails and
 * addShutdownDurationsWithWait. Each read goes through m11Value, which turns strings, integers,
 * dates and vectors into an Object array and turns dates into yyyyMMdd integers. The min and max
 * years are taken from those integers. dataSource must be set before any call.
 */
package com.meldevo.pcns.analytics;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.pcns.util.CountdownTimer;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyseUPSs {

	private static final Logger logger = LogManager.getLogger(AnalyseUPSs.class);

	@Setter
	protected IDataSource dataSource = null; // data source for UPS comms

	/**
	 * Used both to format dates into integers such as 20210315 and to parse those integers back
	 * when finding years.
	 */
	private DateTimeFormatter intDateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
	private DateTimeFormatter longYearDateFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
	/**
	 * Tried only after the four-digit pattern fails, so "03/15/21" ends up as 20210315.
	 */
	private DateTimeFormatter shortYearDateFormatter = DateTimeFormatter.ofPattern("MM/dd/yy", Locale.US);

	/**
	 * Seconds to sleep between reads while the total shutdown durations are still absent.
	 */
	@Setter
	private long runtimeVerifierWait = 30L;

	/**
	 * heartbeatInterval, in minutes, is the whole retry budget and waitTimeInSeconds is the pause
	 * between tries. If communication is never established, neither map is changed.
	 */
	public void doUpdateUPSDetails(Map<String, Object[]> arrayPropertyBag, Map<String, Object> propertyBag,
			@NonNull Long heartbeatInterval, int waitTimeInSeconds) {

		logger.debug("doUpdateUPSDetails() - start");

		final CountdownTimer waitTimer = new CountdownTimer(heartbeatInterval, TimeUnit.MINUTES);
		logger.info("doUpdateUPSDetails() - Attempt to get the UPS details.  UPS needs to be in communications");

		boolean success = false;

		while (!waitTimer.hasElapsed() && !success) {
			try {
				// 2 = not established, 1 = established
				Integer communicationStatus = 2;
				final GetResult result = dataSource.get(Communication.CommunicationStatus.getObjectId());
				if (!result.hasError() && result.getValue() instanceof Integer) {
					communicationStatus = (Integer) result.getValue();
				}

				if (communicationStatus == 1) {
					logger.info("doUpdateUPSDetails() - UPS communications established");
					addUpdateUPSDetails(arrayPropertyBag, propertyBag);
					addShutdownDurationsWithWait(propertyBag);

					logger.debug("doUpdateUPSDetails() - Data Collected");
					success = true;
				}
				else {
					logger.debug("doUpdateUPSDetails() - UPS communications not established");
				}
			}
			catch (CommunicationException | InvalidObjectIdException e) {
				logger.info("doUpdateUPSDetails() - unable to get the UPS details.  Will re-attempt", e);
			}
			catch (Exception e) {
				logger.info("doUpdateUPSDetails() - unable to get the UPS details.", e);
				// Only stops the loop. Data may be partly collected or not collected at all.
				success = true; // Caught an unexpected exception, exit.
			}
			// Wait between UPS check attempts
			if (!success) {
				// Sits outside the try, so it runs after both retryable failures and a status
				// other than established.
				new CountdownTimer(waitTimeInSeconds, TimeUnit.SECONDS).sleep();
			}
		}
		logger.debug("doUpdateUPSDetails() - end");
	}

	/**
	 * Each key whose value can't be read is skipped, so any earlier entry for that key stays in
	 * the map.
	 */
	protected void addUpdateUPSDetails(Map<String, Object[]> arrayPropertyBag, Map<String, Object> propertyBag) {
		logger.debug("addUpdateUPSDetails() - start");
		addPropertyFromM11Array(arrayPropertyBag, "UPS_Model", Identification.ModelNameList.getObjectId());
		addPropertyFromM11Array(arrayPropertyBag, "UPS_FW", Identification.FirmwareRevision.getObjectId());
		addPropertyFromM11Array(arrayPropertyBag, "UPS_SKU", Identification.UPS_SKU.getObjectId());
		addPropertyFromM11Array(arrayPropertyBag, "NMC_FW", Identification.NMC_FW.getObjectId());
		addPropertyFromM11Array(arrayPropertyBag, "NMC_SKU", Identification.NMC_SKU.getObjectId());
		addPropertyFromM11Array(arrayPropertyBag, "UPS_low_batt", Configuration.LowBatteryRuntimeList.getObjectId());
		addPropertyFromM11Array(arrayPropertyBag, "UPS_runtime", Battery.RuntimeRemainingList.getObjectId());

		// Since ManufactureDate and LastBatteryReplacementDate are dates, we need to do more than just add the values. If
		// multiple UPSs, then we also want the min and max years of each type.  The following code
		// pulls the m11 value, converts to an integer array, and adds the min and max years to the map (handles the single
		// instance case too).
		Object[] m11InArray = m11Value(Identification.ManufactureDate.getObjectId());
		// Example: two manufacture dates that arrive as a Vector of Dates become [20190401,
		// 20211110]. The min year is then 2019 and the max is 2021.
		if (m11InArray != null) {
			Integer[] dateArray = dateToIntegerArray(m11InArray);
			arrayPropertyBag.put("UPS_manuf_date", dateArray);
			propertyBag.put("UPS_manuf_year_min", minYearInDateArray(dateArray));
			propertyBag.put("UPS_manuf_year_max", maxYearInDateArray(dateArray));
		}

		m11InArray = m11Value(Battery.LastBatteryReplacementDate.getObjectId());
		if (m11InArray != null) {
			Integer[] dateArray = dateToIntegerArray(m11InArray);
			arrayPropertyBag.put("UPS_batt_rep_date", dateArray);
			propertyBag.put("UPS_batt_rep_year_min", minYearInDateArray(dateArray));
			propertyBag.put("UPS_batt_rep_year_max", maxYearInDateArray(dateArray));
		}
	}

	/**
	 * Trims String elements in place in the array from m11Value before it is stored, so padded
	 * text such as " SMX " is stored as "SMX".
	 */
	void addPropertyFromM11Array(Map<String, Object[]> propertyBag, String key, ObjectId m11ValueToCollect) {
		Object[] newValue = m11Value(m11ValueToCollect);
		if (newValue != null) {
			for (int i = 0; i < newValue.length; i++) {
				if (newValue[i] instanceof String) {
					newValue[i] = ((String) newValue[i]).trim();
				}
			}
			propertyBag.put(key, newValue);
		}
	}

	/**
	 * Returns null when the result is missing, has an error, holds null or an unsupported type, or
	 * when the read throws. Otherwise it always returns an array, even for a single value.
	 */
	private Object[] m11Value(ObjectId o) {
		logger.debug("m11Value() - start {}", o);
		Object[] rval = null;

		try {

			final GetResult result = dataSource.get(o);
			if (Objects.isNull(result) || result.hasError()) {
				logger.debug("m11Value() - no result available for {}", o);
				return rval;
			}

			final Object returnedValue = result.getValue();

			if (Objects.isNull(returnedValue)) {
				logger.debug("m11Value() - result is null for {}", o);
			}

			else if (returnedValue instanceof String) {
				rval = new String[1];
				rval[0] = returnedValue;
			}

			else if (returnedValue instanceof Vector) {
				Vector<?> v = (Vector<?>) returnedValue;
				if (!v.isEmpty() && v.get(0) instanceof Date) {

					// Only the first element is checked, so every element goes through
					// dateToInteger, and any non-Date element becomes 0.
					rval = v.stream().map(this::dateToInteger).toArray();
				}
				else {
					rval = v.toArray();
				}
			}
			else if (returnedValue instanceof Integer) {
				rval = new Integer[1];
				rval[0] = returnedValue;
			}
			else if (returnedValue instanceof Date) {
				rval = new Integer[1];
				rval[0] = dateToInteger(returnedValue);
			}
			else {
				logger.info("m11Value() - invalid type {} for {}", returnedValue.getClass(), o);
			}
		}
		catch (Exception e) {
			logger.warn("m11Value() Error getting the m11 values for {}", o);
		}

		logger.debug("m11Value() - returns {} for {}", rval, o);
		return rval;
	}

	/**
	 * Makes at most four reads. It sleeps only when the value is null, so an unexpected type or a
	 * retryable exception leads straight to the next read. The largest duration is stored: [120,
	 * 300, 180] gives 300. If no attempt succeeds, no entry is added.
	 */
	private void addShutdownDurationsWithWait(final Map<String, Object> propertyBag) {
		logger.debug("addShutdownDurationsWithWait() - start");
		Integer shutdownDuration = null;
		GetResult result = null;
		int counter = 0;

		do {
			counter++;
			try {
				result = dataSource.get(RuntimeVerificationGroup.TotalShutdownDurations.getObjectId());
				if (result == null || result.getValue() == null) {
					logger.info("addShutdownDurationsWithWait() - Total Shutdown Durations not available yet.  Waiting.");
					new CountdownTimer(runtimeVerifierWait, TimeUnit.SECONDS).sleep();
				}
				else if (result.getValue() instanceof Integer[]) {
					shutdownDuration = Collections.max(Arrays.asList((Integer[]) result.getValue()));
				}
				else {
					logger.info("addShutdownDurationsWithWait() - invalid type ({}) returned for Shutdown Duration.",
							result.getValue().getClass());
				}
			}

			catch (final InvalidObjectIdException | CommunicationException e) {
				logger.info("addShutdownDurationsWithWait() - unable to get TotalShutdownDurations yet. ", e);
			}
		}
		while ((shutdownDuration == null) && counter < 4);
		if (shutdownDuration != null) {
			logger.debug("addShutdownDurationsWithWait() - adding shutdown duration {}", shutdownDuration);
			propertyBag.put("Shutdown_duration", shutdownDuration);
		}
	}

	/**
	 * Uses the system default zone, so the calendar day, and with it the integer, can depend on
	 * where the process runs. Anything that is not a Date gives 0.
	 */
	private Integer dateToInteger(Object o) {
		if (o instanceof Date)
			return Integer.valueOf(((Date) o).toInstant().atZone(ZoneId.systemDefault()).format(intDateFormatter));
		else
			return 0;
	}

	/**
	 * Given an Object array (expecting Integer formatted as yyyyMMdd), return the smallest year in the array.
	 * 
	 * @param in - array of dates to parse
	 * @return - the year from the lowest date in the array
	 */
	protected Integer minYearInDateArray(@NonNull Object[] in) {
		Integer minYear = null;

		for (final Object i : in) {
			if (i instanceof Integer) {
				try {
					// A 0 placeholder fails to parse and is skipped, so it never becomes the
					// minimum. An array with no valid dates returns null.
					final Integer tmp = LocalDate.parse(i.toString(), intDateFormatter).getYear();
					if ((minYear == null) || (tmp < minYear))
						minYear = tmp;
				}
				catch (DateTimeParseException e) {
					logger.warn("minYearInDateArray() - ingnoring invalid date {}", i);
				}
			}
		}

		return minYear;
	}

	/**
	 * Given an Object array, return the largest year in the array.
	 * 
	 * @param in - array of integer dates
	 * @return - the highest year in the array
	 */
	protected Integer maxYearInDateArray(@NonNull Object[] in) {
		Integer maxYear = null;

		for (final Object i : in) {
			if (i instanceof Integer) {
				try {
					// Same parsing as the minimum search: 0 placeholders and malformed integers
					// are ignored, and null means no year was found.
					final Integer tmp = LocalDate.parse(i.toString(), intDateFormatter).getYear();
					if ((maxYear == null) || (tmp > maxYear))
						maxYear = tmp;
				}
				catch (DateTimeParseException e) {
					logger.warn("maxYearInDateArray() - ingnoring invalid date {}", i);
				}
			}
		}

		return maxYear;
	}

	/**
	 * The output has the same length as the input. Integers pass through unchanged, Strings are
	 * parsed as dates, and null or any other type becomes 0.
	 */
	protected Integer[] dateToIntegerArray(@NonNull Object[] in) {

		final Integer[] intArray = new Integer[in.length];

		for (int i = 0; i < in.length; i++) {
			if (in[i] == null) {
				logger.debug("dateToIntegerArray() - Invalid input null");
				intArray[i] = 0;
			}
			else if (in[i] instanceof Integer) {
				intArray[i] = (Integer) in[i];
			}
			else if (in[i] instanceof String) {
				intArray[i] = dateStringToInteger((String) in[i]);
			}
			else {
				logger.warn("dateToIntegerArray() - Invalid input type:{}", in[i].getClass());
				intArray[i] = 0;
			}
		}
		return intArray;
	}

	/**
	 * The four-digit-year pattern is tried first, and a two-digit year does not fit it, so
	 * "03/15/2021" and "03/15/21" both give 20210315. Text that fits neither pattern gives 0.
	 */
	private Integer dateStringToInteger(String str) {
		Integer result = 0;
		TemporalAccessor temporal = null;
		TemporalAccessor date = null;

		try {
			temporal = longYearDateFormatter.parse(str);
			date = temporal;
		}
		catch (DateTimeParseException e) {
			logger.trace("dateToIntegerArray() - not the first date type, try the second");
		}

		if (date == null) {
			try {
				temporal = shortYearDateFormatter.parse(str);
				date = temporal;
			}
			catch (DateTimeParseException e) {
				logger.warn("dateToIntegerArray() - Invalid date format:{}", str);
			}
		}

		if (date != null) {
			// Re-formats the parsed month, day and year as yyyyMMdd so that string dates match the
			// integers produced by dateToInteger.
			result = Integer.valueOf(intDateFormatter.format(date));
		}

		return result;
	}
}
