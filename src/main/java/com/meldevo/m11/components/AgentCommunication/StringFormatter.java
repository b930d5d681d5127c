package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.debug.M11Debug;

import java.util.Locale;

// ---------- StringFormatter ----------
// A simple IFormatter implementation that does strings only
public class StringFormatter
 implements IFormatter
{
  // String representation to be displayed to end user
  private String theString;

  /**
   * toString and both format methods return the same stored string, which may be null.
   */
  @Override
  public String toString() {return(theString);}

  // ---------- constructor ----------
  // This is the only constructor for this class.  The new
  // formatter will return this String rep on all format()
  // calls.
  // Params:
  //   theString       The string that we will display from now on
  // Returns:
  //   none
  // Throws:
  //   Nothing.
  public StringFormatter(String theString)
  {
    if (M11Debug.Invocations)   M11Debug.enter(this);
    
    this.theString = theString;
    
    if (M11Debug.Invocations)   M11Debug.exit(this);
  }
  
  // ---------- format ----------
  // Just return what we were constructed with  
  public String format(Object o)
    throws FormatterException, UnsupportedLocaleException
  {
    if (M11Debug.Invocations)   M11Debug.enter(this);
    if (M11Debug.Invocations)   M11Debug.exit(this);
    // The object is ignored; the string fixed at construction is always returned.
    return(theString);
  }
  
  // ---------- format ----------
  // Just return what we were constructed with  
  public synchronized String format(Object o, Locale theLocale)
    throws FormatterException, UnsupportedLocaleException
  {
    // The locale is ignored as well, so no locale check or exception happens here.
    if (M11Debug.Invocations)   M11Debug.enter(this);
    if (M11Debug.Invocations)   M11Debug.exit(this);
    return(theString);
  }
}
