/*
 * Serves an energy-usage report and the pages that edit its settings and reporting period,
 * choosing what to do from the ending of the servlet path. Every request first fetches the
 * IEnergyUsageReporting model from the registry, works out a locale-ordered date pattern, and
 * clamps the stored period between the agent install date and now. The view paths set request
 * attributes and forward to a JSP. The set paths write form values into the model and then
 * redirect back to /energymgt with the credentials appended. CO2 values are held in kilograms and
 * shown in pounds when the model is not metric.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.EnergyUsageResult;
import com.meldevo.datamodel.IEnergyUsageReporting;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnergyMgtServlet extends M11Servlet {
   /**
    * Kilograms per pound. Dividing a kilogram value by it gives pounds, and multiplying a pound
    * value by it gives kilograms; for example, 1 kg / 0.45359237 is about 2.2046 lb.
    */
   public static final double IMPERIAL_LB_FACTOR = 0.45359237;
   private static final String ATTR_LOCALE_DATA = "localeData";
   private static final String ATTR_SILENT_AUTH = "silentAuth";
   private static final String PARAM_APPLY = "apply";
   private static final String ATTR_ENERGY_TOTAL = "energytotal";
   private static final String ATTR_COST_TOTAL = "costtotal";
   private static final String ATTR_HELPPAGE = "helppage";
   private static final String ATTR_CO2_TOTAL = "co2total";
   private static final String ATTR_USAGE = "usage";
   private static final String ATTR_STARTDATE = "startdate";
   private static final String ATTR_ENDDATE = "enddate";
   private static final String PARAM_STARTDATE = "startdate";
   private static final String PARAM_USE_ENDDATE = "useEndDate";
   private static final String PARAM_ENDDATE = "enddate";
   private static final String PARAM_COUNTRY = "country";
   private static final String PARAM_COST_KWH = "costkwh";
   private static final String PARAM_CO2_KWH = "co2kwh";
   private static final String PARAM_MASS_UNIT = "massunit";
   private static final String PARAM_MANUAL_CHECK = "manualCheck";
   private static final String ATTR_CO2_LB = "co2lb";
   private static final String ATTR_CO2_DEFAULT_LB = "co2defaultlb";
   private static final String ATTR_COUNTRIES = "countries";
   private static final String ATTR_DEFAULTDATE = "defaultdate";
   private static final String ATTR_MINDATE = "mindate";
   private static final String ATTR_MAXDATE = "maxdate";
   private static final String ATTR_USE_ENDDATE = "useEndDate";
   private static final String ATTR_DATE_PATTERN = "datepattern";
   private static final String ATTR_ERROR_MESSAGES = "errormessages";
   /**
    * Returned by getResourceKeys. They cover the page labels, validation texts and
    * error.EndDateBeforeStartDate, which setenergyperiod reads through ld.getProperty.
    */
   protected static final String[] theResourceKeys = new String[]{"TitleOfPage", "header", "label.kg", "label.lb", "label.kwh", "label.ReportingPeriod", "label.EnergyConsumed", "label.CostIncurred", "label.CO2Emitted", "label.EnergyCountry", "label.StartDate", "label.EndDate", "label.CustomEndDate", "label.CountryText", "label.OverrideDefaultSettings", "label.CostKWh", "label.CO2KWh", "label.Kilograms", "label.Pounds", "button.Apply", "button.Cancel", "button.ConfigurePeriod", "button.ConfigureSettings", "tooltip.ConfigureSettings", "tooltip.ConfigurePeriod", "validate.Required", "validate.NotANumber", "validate.ZeroNotAllowed", "validate.formatCost", "validate.formatC02", "error.General", "error.EndDateBeforeStartDate", "label.CountrySelection", "subHeaderPeriod", "subHeaderSummary", "subHeaderStartDate", "subHeaderEndDate", "subHeaderCountry", "subHeaderConstants", "subHeaderSettings"};
   /**
    * Same bundle name that getResourceFilename returns as a literal.
    */
   private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EnergyMgt";

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp, Hashtable credentials, LocaleData ld) throws ServletException, IOException {
      req.getSession().setAttribute("nohelp", true);
      req.setAttribute("localeData", ld);
      req.setAttribute("silentAuth", this.isConsoleRequest(req));
      IEnergyUsageReporting dataModel = DataModelRegistry.getDataModel(IEnergyUsageReporting.class);
      // Without the model no page can be built, so the request fails here before any path is
      // examined.
      if (dataModel == null) {
         throw new ServletException("Failed to retrieve IEnergyUsageReporting from DataModelRegistry");
      } else {
         DecimalFormat decfmt2 = new DecimalFormat("#0.00#");
         DecimalFormatSymbols dfs = new DecimalFormatSymbols(ld.getResourcesLocale());
         // Uses the separators of the resources locale and always shows two decimals; for example,
         // 1234.5 prints as 1,234.50 in an English locale.
         DecimalFormat decfmt8 = new DecimalFormat("###,###,###,##0.00", dfs);
         // Style 3 is DateFormat.SHORT. Its pattern is lower-cased only to find which field comes
         // first, and the cast relies on the returned format being a SimpleDateFormat.
         SimpleDateFormat dtfmt = (SimpleDateFormat)SimpleDateFormat.getDateInstance(3, ld.getLocale());
         String datePattern = dtfmt.toPattern().toLowerCase();
         String jsDatePattern;
         String prettyPattern;
         // Pick the date-picker and display patterns matching the locale's field order
         switch(datePattern.charAt(0)) {
         case 'd':
            jsDatePattern = "dd/mm/yy";
            prettyPattern = "dd/MM/yyyy";
            break;
         case 'm':
            jsDatePattern = "mm/dd/yy";
            prettyPattern = "MM/dd/yyyy";
            break;
         // Any pattern that starts with neither d nor m, such as a year-first one, gets
         // year/month/day order.
         default:
            jsDatePattern = "yy/mm/dd";
            prettyPattern = "yyyy/MM/dd";
         }

         // From here on dtfmt formats and parses with a four-digit year, so the strings sent to
         // the JSPs are the ones setenergyperiod parses back.
         dtfmt.applyPattern(prettyPattern);
         boolean useEndDate = true;
         Date endDate = dataModel.getReportingPeriodEndDate();
         // A null stored end means an open-ended period that runs to now. useEndDate records which
         // case applies, for the period page.
         if (endDate == null) {
            useEndDate = false;
            endDate = new Date();
         }

         Date maxDate = new Date();
         // An end date in the future is pulled back to the current moment.
         if (maxDate.before(endDate)) {
            endDate = maxDate;
         }

         Date startDate = dataModel.getReportingPeriodStartDate();
         if (startDate == null) {
            // With no stored start, the period defaults to the year before the end.
            startDate = this.createDefaultStartDate(endDate, ld.getLocale());
         }

         // cal keeps the install date and is also handed to the period page as mindate, as a
         // Calendar, while maxdate is a Date.
         Calendar cal = Calendar.getInstance(ld.getLocale());
         cal.setTime(dataModel.getPCBEAgentInstallDate());
         Date minDate = cal.getTime();
         if (startDate.before(minDate)) {
            startDate = minDate;
         }

         // The clamps run in order: end no later than now, start no earlier than install, then
         // start no later than end. For example, with end now and no stored start, start is a year
         // ago; if the agent was installed three months ago, start becomes the install date.
         if (endDate.before(startDate)) {
            startDate = endDate;
         }

         // Path suffixes are tested in turn; a path matching none of them produces no response
         // body here.
         if (req.getServletPath().endsWith("/energymgt")) {
            Object op = null;

            try {
               EnergyUsageResult result = dataModel.calculateEnergyUsage();
               req.setAttribute("energytotal", decfmt8.format(result.getConsumedKWh()));
               req.setAttribute("costtotal", decfmt8.format(result.getCostIncurred()));
               req.setAttribute("helppage", "/contexthelp" + "?page=DeviceModel.htm#EnergyUsage");
               // getCo2Emitted is in kilograms, so a non-metric model divides by the pound factor:
               // 10 kg shows as about 22.05.
               if (!dataModel.isUseMetric()) {
                  req.setAttribute("co2total", decfmt8.format(result.getCo2Emitted() / 0.45359237));
               } else {
                  req.setAttribute("co2total", decfmt8.format(result.getCo2Emitted()));
               }
            } catch (DataModelException e) {
               throw new ServletException(e);
            }

            // The model itself is exposed so the JSP can read its current settings.
            req.setAttribute("usage", dataModel);
            req.setAttribute("startdate", dtfmt.format(startDate));
            req.setAttribute("enddate", dtfmt.format(endDate));
            req.getRequestDispatcher("/jsp/energymgt.jsp").forward(req, resp);
         } else if (req.getServletPath().endsWith("/energycfg")) {
            req.setAttribute("helppage", "/contexthelp" + "?page=DeviceModel.htm#EnergyUsage");
            req.setAttribute("usage", dataModel);
            if (!dataModel.isUseMetric()) {
               // The configured and country-default emission rates per kWh are given in pounds
               // only when the model is not metric.
               req.setAttribute("co2lb", dataModel.getCo2EmissionKilosPerKWh() / 0.45359237);
               req.setAttribute("co2defaultlb", dataModel.getCountry().getDefaultCO2EmissionKWh() / 0.45359237);
            }

            // Copies the country map's values into a list for the JSP.
            req.setAttribute("countries", new ArrayList(dataModel.getCountries().values()));
            req.getRequestDispatcher("/jsp/energycfg.jsp").forward(req, resp);
         } else if (req.getServletPath().endsWith("/setenergycfg")) {
            // Without apply, for example on cancel, nothing is written and the user is simply
            // redirected.
            if (req.getParameter("apply") != null) {
               String newCountry = req.getParameter("country");
               String costString = req.getParameter("costkwh");
               String co2String = req.getParameter("co2kwh");
               String massString = req.getParameter("massunit");
               // A missing mass unit keeps the current setting; any value other than "kg" selects
               // pounds.
               boolean useMetric = dataModel.isUseMetric();
               if (massString != null) {
                  useMetric = massString.equals("kg");
               }

               try {
                  // The presence of manualCheck means the box is ticked, and only then are the
                  // cost and CO2 fields applied.
                  boolean userData = req.getParameter("manualCheck") != null;
                  if (userData != dataModel.isUserData()) {
                     dataModel.setUserData(userData);
                  }

                  if (userData && costString != null) {
                     double cost = Double.parseDouble(costString);
                     dataModel.setCostPerKWh(cost);
                  }

                  if (userData && co2String != null) {
                     double co2 = Double.parseDouble(co2String);
                     // The unit just submitted decides the conversion, not the stored one; an
                     // entry of 1 lb/kWh is stored as 0.45359237 kg/kWh.
                     if (!useMetric) {
                        co2 *= 0.45359237;
                     }

                     dataModel.setCo2EmissionKilosPerKWh(co2);
                  }

                  // Each setter is called only when its value differs from the model's.
                  if (useMetric != dataModel.isUseMetric()) {
                     dataModel.setMetricUnits(useMetric);
                  }

                  if (newCountry != null && !newCountry.equals(dataModel.getCountry().getCountryCode())) {
                     dataModel.setCountry(newCountry);
                  }
               } catch (DataModelException e) {
                  throw new ServletException(e);
               } catch (NumberFormatException e) {
                  throw new ServletException(e);
               }
            }

            // Both the apply and the no-apply outcomes end on the report page.
            this.doRedirect(resp, credentials);
         } else if (req.getServletPath().endsWith("/energyperiod")) {
            req.setAttribute("helppage", "/contexthelp" + "?page=DeviceModel.htm#EnergyUsage");
            req.setAttribute("startdate", dtfmt.format(startDate));
            req.setAttribute("enddate", dtfmt.format(endDate));
            // The current date in the same pattern, for the page.
            req.setAttribute("defaultdate", dtfmt.format(new Date()));
            req.setAttribute("mindate", cal);
            req.setAttribute("maxdate", maxDate);
            req.setAttribute("useEndDate", useEndDate);
            // This is the lower-case picker pattern with the same field order as dtfmt.
            req.setAttribute("datepattern", jsDatePattern);
            req.getRequestDispatcher("/jsp/energyperiod.jsp").forward(req, resp);
         } else if (req.getServletPath().endsWith("/setenergyperiod")) {
            if (req.getParameter("apply") != null) {
               String startDateStr = req.getParameter("startdate");
               String endDateStr = req.getParameter("enddate");
               // When the box is unticked, the period ends now and the model later receives a null
               // end.
               useEndDate = req.getParameter("useEndDate") != null;
               if (useEndDate && endDateStr != null) {
                  try {
                     // An end date that cannot be parsed falls back to now.
                     endDate = dtfmt.parse(endDateStr);
                  } catch (ParseException e) {
                     endDate = new Date();
                  }
               } else {
                  endDate = new Date();
               }

               if (startDateStr != null) {
                  try {
                     startDate = dtfmt.parse(startDateStr);
                  } catch (ParseException e) {
                     // A missing or unparsable start falls back to one year before the end.
                     startDate = this.createDefaultStartDate(endDate, ld.getLocale());
                  }
               } else {
                  startDate = this.createDefaultStartDate(endDate, ld.getLocale());
               }

               // Stretch the period from the start of the first day to the end of the last day
               Calendar periodCal = Calendar.getInstance(ld.getLocale());
               periodCal.setTime(startDate);
               // Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND; milliseconds are left as
               // parsed. A start at 14:30 becomes 00:00:00 and the end becomes 23:59:59.
               periodCal.set(11, 0);
               periodCal.set(12, 0);
               periodCal.set(13, 0);
               startDate = periodCal.getTime();
               periodCal.setTime(endDate);
               periodCal.set(11, 23);
               periodCal.set(12, 59);
               periodCal.set(13, 59);
               endDate = periodCal.getTime();
               ArrayList alErrors = new ArrayList();
               // After the stretch a single-day period passes this check. The install-date and now
               // limits are not checked here; they are applied when the period is next read at the
               // top of doGet.
               if (endDate.before(startDate)) {
                  alErrors.add(ld.getProperty("error.EndDateBeforeStartDate"));
               }

               if (alErrors.size() > 0) {
                  // On error the period form is shown again with the submitted dates and the
                  // message list.
                  req.setAttribute("errormessages", alErrors);
                  req.setAttribute("startdate", dtfmt.format(startDate));
                  req.setAttribute("enddate", dtfmt.format(endDate));
                  req.setAttribute("defaultdate", dtfmt.format(new Date()));
                  req.setAttribute("mindate", cal);
                  req.setAttribute("useEndDate", useEndDate);
                  req.setAttribute("datepattern", jsDatePattern);
                  req.getRequestDispatcher("/jsp/energyperiod.jsp").forward(req, resp);
               } else {
                  try {
                     // Storing a null end keeps the period open-ended.
                     if (useEndDate) {
                        dataModel.setReportingPeriod(startDate, endDate);
                     } else {
                        dataModel.setReportingPeriod(startDate, (Date)null);
                     }
                  } catch (DataModelException e) {
                     throw new ServletException(e);
                  }

                  this.doRedirect(resp, credentials);
               }
            } else {
               this.doRedirect(resp, credentials);
            }
         }

      }
   }

   /**
    * Sends the client to /energymgt under the redirect context path, adding the credential string
    * when the base class returns one. encodeRedirectURL may add the session id.
    */
   private void doRedirect(HttpServletResponse resp, Hashtable credentials) throws IOException {
      String redirectURL = this.getRedirectContextPath() + "/energymgt";
      String credentialsStr = this.getUrlCredentials(credentials);
      if (credentialsStr != null) {
         redirectURL = redirectURL + credentialsStr;
      }

      resp.sendRedirect(resp.encodeRedirectURL(redirectURL));
   }

   /**
    * Field 1 is Calendar.YEAR, so the result is one year before endDate; Calendar moves a leap-day
    * end to the 28th of February.
    */
   private Date createDefaultStartDate(Date endDate, Locale locale) {
      Calendar cal = Calendar.getInstance(locale);
      cal.setTime(endDate);
      cal.add(1, -1);
      return cal.getTime();
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable credentials, LocaleData ld) throws ServletException, IOException {
      this.doGet(req, resp, credentials, ld);
   }

   @Override
   protected String getResourceFilename() {
      // Same name as theResourceFile.
      return "com.meldevo.m11.components.http.servlet.I18N.EnergyMgt";
   }

   @Override
   protected String[] getResourceKeys() {
      // Hands back the shared static array itself, not a copy.
      return theResourceKeys;
   }
}
