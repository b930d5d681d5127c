/*
 * Looks up type templates for usage strings and uses them to convert values. Each lookup reduces a
 * fully qualified usage string to a short "namespace:usage" key, so only templates stored under
 * keys in that form are found. Raw chars are decoded by the template's createMicrolinkValue; the
 * Integer, Long and Float overloads encode a number into bytes for matching template types and
 * return null otherwise.
 */
package com.meldevo.lib.microlink.xml;

import com.meldevo.lib.microlink.Usage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XmlInterpreter
  implements IDataInterpreter {

  private static final Logger theLogger = LogManager.getLogger(XmlInterpreter.class);
  private Map theMasterUsageMap;

  public XmlInterpreter() {
    theMasterUsageMap = new HashMap();
  }

  /**
   * Keeps the given map itself, so templates added later also land in it.
   */
  public XmlInterpreter(Map aMasterUsageMap) {
    theMasterUsageMap = aMasterUsageMap;
  }

  /**
   * Stores under the key exactly as given, with no reduction.
   */
  public void addUsageTemplate(String aUsageID, Serializable aUsageTemplate) {
    theMasterUsageMap.put(aUsageID, aUsageTemplate);
  }

  public Map getMasterUsageMap() {
    return theMasterUsageMap;
  }

  public IMicrolinkValue interpret(String aUsage, char[] aChar) {
    IMicrolinkValue result = null;
    
    // strip out the fully qualified name to provide a lookup string..
    String namespaceUsageIDPair = createNamespaceUsageIDPair(aUsage);

    IXmlTypeTemplate template = getUsageTemplate(aUsage);

    // An unknown usage leaves template null, which fails here when assertions are on and at the
    // next call otherwise.
    assert template != null;
    result = template.createMicrolinkValue(aChar);

    return result;
  }

  public IMicrolinkValue interpret(Usage aUsageObject, Integer aInteger) {
    IMicrolinkValue result = null;

    IXmlTypeTemplate template = getUsageTemplate(aUsageObject.getFQUN());

    // The Integer is taken as the raw fixed-point integer with no binary-point scaling; templates
    // other than these two give null.
    if (template instanceof BinaryPointIntegerTemplate) {
      result = new BinaryPointInteger(new Long(aInteger.longValue()),
                                      (BinaryPointIntegerTemplate) template);
    }
    else if (template instanceof EnumerationTemplate) {
      result = new MicrolinkEnumeration(aInteger, (EnumerationTemplate) template);
    }

    return result;
  }

  public IMicrolinkValue interpret(Usage aUsageObject, Long aLong) {
    IMicrolinkValue result = null;

    IXmlTypeTemplate template = getUsageTemplate(aUsageObject.getFQUN());

    if (template instanceof BitFieldTemplate) {      
      BitFieldTemplate bfTemplate = (BitFieldTemplate) template;
      // Low byte goes to the last slot, so 0x0102 with size 3 gives {0x00, 0x01, 0x02}; higher
      // bytes beyond the size are dropped.
      int size = aUsageObject.getSize();
      char[] data = new char[size];
      long tempValue = aLong.longValue();
      for (int i = 0; i < size; i++) {
        int index = size - i - 1;
        data[index] = (char) ((tempValue >> (i*8)) & 0xFF);
      }
      result = new MicrolinkBitField(data, bfTemplate);
    }
    
    return result;
  }

  public IMicrolinkValue interpret(Usage aUsageObject, Float aFloat) {
    IMicrolinkValue result = null;

    IXmlTypeTemplate template = getUsageTemplate(aUsageObject.getFQUN());

    // For example 1.75 with binary point 8 gives raw 448, and -0.3 floors to -77.
    if (template instanceof BinaryPointIntegerTemplate) {
      // The float is the real value: scaled by 2^binPoint to the raw integer, dropping finer bits.
      result = new BinaryPointInteger(new Long((long) Math.floor(aFloat.doubleValue() *
                                      Math.pow(2, ((BinaryPointIntegerTemplate) template).getBinPointLocation()))),
                                      (BinaryPointIntegerTemplate) template);
    }

    return result;
  }

  public IMicrolinkValue interpret(Usage aUsageObject, String aString) {    
    // No template type is handled for strings, so this is always null.
    return null;
  }

  public IXmlTypeTemplate getUsageTemplate(String aUsageID) {
    // strip out the fully qualified name to provide a lookup string..
    String namespaceUsageIDPair = createNamespaceUsageIDPair(aUsageID);

    IXmlTypeTemplate template = (IXmlTypeTemplate) theMasterUsageMap.get(namespaceUsageIDPair);
    if (template == null) {
      theLogger.error("getUsageTemplate() - could not retrieve Template for usage: " + aUsageID);
    }
    
    return template;
  }

  /**
   * Splits at the last colon, keeps the text after the last dot on each side and pads
   * one-character parts with a zero, so "a.b.3:x.y.12" gives "03:12"; null input, no colon, an
   * empty side or any exception gives an empty string.
   */
  private String createNamespaceUsageIDPair(String aUsage) {
    String namespaceID = "";
    String usageID = "";
    
    if (aUsage == null)
      return "";
    
    try {
      int colIndex = aUsage.lastIndexOf(':');
      if (colIndex < 0) // valid usages should have a colon to split off the namespace
        return "";
      String namespace = aUsage.substring(0, colIndex);
      String usage = aUsage.substring(colIndex + 1);
      
      if (namespace.length() == 0  || usage.length() == 0)
        return "";

      int dotIndex = usage.lastIndexOf('.');
      if (dotIndex == -1) { 
        if (usage.length() > 0) {
          usageID = usage;
        } else {
          return "";
        }
      }
      else {
        usageID = usage.substring(dotIndex + 1);
      }

      dotIndex = namespace.lastIndexOf('.');
      if (dotIndex == -1) {
        if (namespace.length() > 0) {
          namespaceID = namespace;
        } else {
          return "";
        }
      }
      else {
        namespaceID = namespace.substring(dotIndex + 1);
      }

      if (namespaceID.length() == 1) {
        namespaceID = "0" + namespaceID;
      }
      if (usageID.length() == 1) {
        usageID = "0" + usageID;
      }
    }
    catch (Exception e) {
      return "";
    }

    return namespaceID + ":" + usageID;
  }
}
