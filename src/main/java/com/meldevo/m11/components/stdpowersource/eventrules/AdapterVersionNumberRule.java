/*
 * Parses a version number from the "MV" entry of the rule's own copy of the configuration, taken
 * at construction. This happens each time the rule runs. The flex event generator is only stored,
 * and nothing is posted.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;

import java.util.Hashtable;

public class AdapterVersionNumberRule implements IEventRule {
  private static final String kVersionNumberSeparator = ".";
  private static final float kMinimumAdapterVersion = 1.5f;
  protected Hashtable<String, String> theConfigSet = new Hashtable<>();
  protected FlexEventGenerator theFlexEventGenerator;

  public AdapterVersionNumberRule(
      Hashtable<String, String> anUPSConfiguration, FlexEventGenerator aFlexEventGenerator) {
    // Copies the entries, so later changes to the caller's table do not reach this rule.
    this.theConfigSet.putAll(anUPSConfiguration);
    this.theFlexEventGenerator = aFlexEventGenerator;
  }

  @Override
  public synchronized void execute() {
    try {

      String tcpipAdapterVersionNumberString = this.theConfigSet.get("MV");
      float currentAdapterVersionNumber;
      // A missing "MV" entry, or text with fewer than two dots, throws here, and the version falls
      // back to 0.5.
      try {
        // Takes the text from the second character up to the second dot, for example "v2.1.3"
        // gives substring(1, 4), which is "2.1", or 2.1f.
        currentAdapterVersionNumber =
            Float.valueOf(
                tcpipAdapterVersionNumberString.substring(
                    1,
                    tcpipAdapterVersionNumberString.indexOf(
                        kVersionNumberSeparator,
                        tcpipAdapterVersionNumberString.indexOf(kVersionNumberSeparator) + 1)));

        // TODO:
        // add the logic to raise or clear an alarm depending on the adapter version
      } catch (Exception anException) {
        // this is a problem, as we cannot determine the tcp/ip adapter version
        currentAdapterVersionNumber = 0.5f;
      }

    } catch (Exception anException) {
    }
  }
}
