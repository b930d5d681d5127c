package com.meldevo.m11.components.http.servlet;

import java.util.Locale;
import java.util.Properties;

/** 
 * This object has the Properties object for the Servlet and the Locale
 * information.  This exists so that it can be referenced to get this information.
 **/
public class LocaleData {

  /** The resource values **/
  private Properties theProperties = new Properties();
  
  /** The locale that normally should be used **/
  private Locale theLocale = null;

  /** The actual locale found searching */
   private Locale theActualLocale = null;


  /** 
   * the constructor for this object.
   */
  public LocaleData() {

  }

  /** 
   * Sets a specific property in this object's Properties.
   * @param name the name of the property
   * @param value the value of the property
   */
  public void setProperty(String name, String value) {
    // Properties.setProperty throws NullPointerException when name or value is null, so a missing
    // resource value cannot be stored as null.
    theProperties.setProperty(name, value);
  }
  
  /** 
   * The method to lookup a resource value.
   * @param key the resource key
   * @return String the value of the resource, or null if not found.
   */
  public String getProperty(String key) {
    // A null key returns null rather than being passed on, because Properties.getProperty would
    // throw on null.
    if(null != key)
      return theProperties.getProperty(key);
    
    return null;
  }

  /** 
   * @return Locale The desired locale
     */
  public Locale getLocale() {
    // return what is set.
    return theLocale;
  } // end of getLocale()


  /** 
   * Set the desired locale.
   * @param loc the desired locale.
   */
  public void setLocale(Locale loc) {
     // May be null. Callers that read getLocale and call toString on it will then fail.
     theLocale = loc;
  } // end of setLocale()


  /** 
   * @return Locale The actual locale this pulled from.
     */
  public Locale getActualLocale() {
    // return what is set.
    return theActualLocale;
  } // end of getActualLocale()


  /** 
   * Set the actual locale.
   * @param loc The actual locale this pulled from
   */
  public void setActualLocale(Locale loc) {
     // Kept separately from theLocale, so the requested locale and the one the resources were
     // found under can differ.
     theActualLocale = loc;
  } // end of setActualLocale()

  
  
  
} // end of LocaleData
