/*
 * Keeps every setting in one flat HashMap whose keys join section and key with a dot; for example,
 * section "Net" and key "port" give "Net.port". Each typed getter reads through getString(section,
 * key), which returns null for a missing key and throws ConversionException for a non-string
 * value. The defaulting and validator overloads catch those failures and fall back to a default.
 * setProperty stores values as strings, while addProperties and setProperties store whatever
 * objects they are given. Saving, reloading, autosave, delegation, error handlers and event
 * listeners have no effect here.
 */
package com.meldevo.pcns.configservice.configurationmanagers;

import com.meldevo.pcns.configservice.InvalidIniEntryException;
import com.meldevo.pcns.configservice.validation.ConfigurationEntryValidator;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.configuration2.event.Event;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventType;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;

/**
 * A basic configuration manager whose properties are kept in memory and can
 * be populated programmatically.
 */
@Deprecated
public class MemoryConfigurationManager implements ConfigurationManager {
   /**
    * getProperties hands out this same map, so changes made through it are seen by every getter.
    */
   private Map<String, Object> theProperties = new HashMap<>();

   @Override
   public Map<String, Object> getProperties() {
      return theProperties;
   }

   @Override
   public void addProperties(Map<String, Object> theValues) {
      // Values go in unconverted, so a non-string value stored here later makes getString throw
      // ConversionException.
      this.theProperties.putAll(theValues);
   }

   @Override
   public void setDelegate(ConfigurationManager aDelegate) {
   }

   @Override
   public void setAutoSave(boolean isAutosaving) {
   }

   @Override
   public boolean isAutoSave() {
      return false;
   }

   @Override
   public void save() {
   }

   @Override
   public String getString(String theSection, String theKey) throws ConversionException {
      // A non-string value stored via addProperties or setProperties is reported as a
      // ConversionException.
      Object theValue = theProperties.get(theSection + "." + theKey);

      // A missing key passes this check and yields null, which the other getters treat as absence.
      if (theValue != null && !(theValue instanceof String)) {
         throw new ConversionException("Value of " + theSection + "." + theKey + " is not a string");
      }

      return (String)theValue;
   }

   @Override
   public String getString(String theSection, String theKey, String theDefaultValue) {
      String result = null;

      try {
         result = getString(theSection, theKey);
      } catch (ConversionException e) {
         // ignore it.
      }

      // The default also replaces a non-string value, but an empty string is returned as is;
      // setProperty with a null value stores such an empty string.
      if (result == null) {
         result = theDefaultValue;
      }

      return result;
   }

   @Override
   public String getString(String theSection, String theKey, Pattern theRegexPattern)
         throws InvalidIniEntryException, ConversionException {
      String theProperty = getString(theSection, theKey);

      // A null pattern or a missing value skips the check.
      if (theRegexPattern != null && theProperty != null) {
         // The pattern is matched against the untrimmed value, and trimming happens only
         // afterwards. So " 12" fails the pattern \d+ even though the returned value would be
         // "12".
         if (!theRegexPattern.matcher(theProperty).matches()) {
            // getApplicationErrorHandler always returns null here, so a plain message is used
            // when no handler is available.
            ApplicationErrorHandler theHandler = getApplicationErrorHandler();
            String theMessage = theHandler == null ? theSection + "." + theKey
                  : theHandler.formatMessage("regex.failure", new Object[] {theSection, theKey});
            throw new InvalidIniEntryException(theMessage);
         }
      }

      if (theProperty != null) {
         theProperty = theProperty.trim();
      }

      return theProperty;
   }

   @Override
   public String getString(String theSection, String theKey, ConfigurationEntryValidator<String> theValidator)
         throws ConversionException {
      // A missing key reaches the validator as null, and the value is not trimmed; a non-string
      // value throws before validation.
      String theProperty = getString(theSection, theKey);

      // If it is bad, set it to the default.
      if (!theValidator.isValid(theProperty)) {
         theProperty = theValidator.getDefault();
      }

      return theProperty;
   }

   @Override
   public void setProperties(@NonNull Map<String, Object> values) {
      for (Map.Entry<String, Object> entry : values.entrySet()) {
         theProperties.put(entry.getKey(), entry.getValue());
      }
   }

   @Override
   public void setProperty(@NonNull String section, @NonNull String key, Object value) {
      Object theProperty = value;

      // Null is stored as an empty string and every other value through toString; for example,
      // Integer 5 becomes "5", which getInt can parse back.
      if (theProperty == null) {
         theProperty = "";
      }

      theProperties.put(section + "." + key, theProperty.toString());
   }

   @Override
   public Integer getInt(String section, String key) throws ConversionException, NoSuchElementException {
      Integer result = null;

      String stringProperty = getString(section, key);

      if (stringProperty != null) {
         // Integer.valueOf throws NumberFormatException, which the defaulting overloads catch;
         // e.g. "12 " fails because it is untrimmed.
         result = Integer.valueOf(stringProperty);
      } else {
         // An absent key is reported as NoSuchElementException, while a non-string value has
         // already thrown ConversionException from getString.
         throw new NoSuchElementException();
      }

      return result;
   }

   @Override
   public Integer getInt(String section, String key, Integer defaultValue) {
      // Any failure leaves the default; for example, a stored "abc" fails Integer.valueOf and
      // defaultValue is returned.
      Integer result = defaultValue;

      try {
         result = getInt(section, key);
      } catch (ConversionException | NoSuchElementException | NumberFormatException e) {
      }

      return result;
   }

   @Override
   public Integer getInt(String section, String key, ConfigurationEntryValidator<Integer> validator) {
      Integer result = validator.getDefault();

      try {
         result = getInt(section, key);
      } catch (ConversionException | NoSuchElementException | NumberFormatException e) {
      }

      // The validator checks the fallback too, so a parsed value that fails isValid is replaced by
      // getDefault, and a default that fails isValid is still returned.
      if (!validator.isValid(result)) {
         result = validator.getDefault();
      }

      return result;
   }

   @Override
   public Boolean getBoolean(String section, String key) throws ConversionException, NoSuchElementException {
      Boolean result = null;

      String stringProperty = getString(section, key);

      if (stringProperty != null) {
         // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" read as
         // false instead of failing.
         result = Boolean.valueOf(stringProperty);
      } else {
         throw new NoSuchElementException();
      }

      return result;
   }

   @Override
   public Boolean getBoolean(String section, String key, Boolean defaultValue) {
      Boolean result = defaultValue;

      // Unlike getInt, no parse error can occur here, so only a missing or non-string value gives
      // the default.
      try {
         result = getBoolean(section, key);
      } catch (ConversionException | NoSuchElementException e) {
      }

      return result;
   }

   @Override
   public Boolean isEnabled(String section, String key) {
      Boolean result = null;

      // Missing or non-string values count as disabled, so this never returns null.
      try {
         result = getBoolean(section, key);
      } catch (ConversionException | NoSuchElementException e) {
         result = Boolean.FALSE;
      }

      return result;
   }

   @Override
   public boolean containsSection(String theSection) {
      // The section set is rebuilt from every key on each call.
      Set<String> sections = getSections();

      return sections.contains(theSection);
   }

   @Override
   public boolean containsKey(String theSection, String theKey) {
      // This is true even when the stored value is not a string and getString would throw.
      return theProperties.containsKey(theSection + "." + theKey);
   }

   @Override
   public void clearProperty(String theSection, String theKey) {
      theProperties.remove(theSection + "." + theKey);
   }

   public void clearProperties() {
      theProperties.clear();
   }

   @Override
   public void clearSection(String theSection) {
      // Keys are collected first and removed afterwards, because removing from the HashMap while
      // iterating its key set would throw ConcurrentModificationException.
      List<String> markedForDeletion = new ArrayList<>();

      Set<String> keys = theProperties.keySet();

      for (String key : keys) {
         // Matches the section itself or keys under "section."; "Network" is not cleared with "Net".
         if (StringUtils.equals(key, theSection) || StringUtils.startsWith(key, theSection + ".")) {
            markedForDeletion.add(key);
         }
      }

      for (String aKey : markedForDeletion) {
         theProperties.remove(aKey);
      }
   }

   @Override
   public ApplicationErrorHandler getApplicationErrorHandler() {
      // No error handler is kept; callers get null.
      return null;
   }

   @Override
   public void setApplicationErrorHandler(ApplicationErrorHandler theApplicationErrorHandler) {
   }

   @Override
   public void setAutoLog(boolean isAutoLogging) {
   }

   @Override
   public boolean isAutoLog() {
      return false;
   }

   @Override
   public void reload() {
   }

   @Override
   public Set<String> getSections() {
      Set<String> sections = new HashSet<>();

      Set<String> keys = theProperties.keySet();

      for (String aKey : keys) {
         // The section is the text before the first dot; for example, "Net.ip.v4" gives "Net", and
         // a key without a dot is its own section.
         String[] keyArray = aKey.split("\\.");
         sections.add(keyArray[0]);
      }

      return sections;
   }

   @Override
   public int keyCount(String section, String key) {
      return 0;
   }

   @Override
   public Set<String> getSectionKeys(String section) {
      return null;
   }

   @Override
   public <T extends Event> void addEventListener(EventType<T> eventType, EventListener<? super T> listener) {
   }

   @Override
   public <T extends Event> boolean removeEventListener(EventType<T> eventType, EventListener<? super T> listener) {
      return false;
   }

   @Override
   public <T extends Event> void addReloadingEventListener(EventType<T> eventType,
         EventListener<? super T> listener) {
   }

   @Override
   public <T extends Event> boolean removeReloadingEventListener(EventType<T> eventType,
         EventListener<? super T> listener) {
      return false;
   }

}
