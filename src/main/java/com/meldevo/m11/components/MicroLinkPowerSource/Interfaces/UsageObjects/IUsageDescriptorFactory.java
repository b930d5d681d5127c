/*
 * Builds an IUsageDescriptor from a Usage description and its values grouped by key, and exposes a
 * string-to-string name map.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

import com.meldevo.lib.microlink.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface IUsageDescriptorFactory
{
  public Map<String,String> getUsageNamemap();

  public IUsageDescriptor createUsageDescriptor(
      Usage usageDescription, HashMap<String, ArrayList<char[]>> valuesByKey);

} //end of IUsageDescriptorFactory
