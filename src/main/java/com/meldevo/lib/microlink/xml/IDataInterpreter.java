/*
 * Converts usage values both ways: raw bytes into IMicrolinkValue by usage string, numbers or text
 * into values for a Usage, plus template lookup.
 */
package com.meldevo.lib.microlink.xml;

import com.meldevo.lib.microlink.Usage;

public interface IDataInterpreter {

  IMicrolinkValue interpret(String aUsage, char[] aChar);

  IMicrolinkValue interpret(Usage aUsageObject, Integer aInteger);

  IMicrolinkValue interpret(Usage aUsageObject, Long aLong);
  
  IMicrolinkValue interpret(Usage aUsageObject, Float aFloat);
  
  IMicrolinkValue interpret(Usage aUsageObject, String aString);
  
  IXmlTypeTemplate getUsageTemplate(String aUsageID);
}
