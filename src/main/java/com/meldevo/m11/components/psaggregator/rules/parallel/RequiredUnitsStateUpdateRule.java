/*
 * Computes how many units the current total load needs and stores the count in the shared state,
 * where the redundancy, low-battery and turn-off rules read it back through
 * getUnitsRequiredForLoad.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class RequiredUnitsStateUpdateRule.
 */
public class RequiredUnitsStateUpdateRule extends PSAggregatorRule implements IRule
{
  /** The Logger. */
  private static final Logger logger = LogManager.getLogger(RequiredUnitsStateUpdateRule.class);
  
  /** The max load per unit. */
  private static final int kMaxLoadPerUnit = 100;
  
  @Override
  public void calculate()
  {
    int required_units;
    int load = theState.getTotalLoad();
    // Ceiling division by the per-unit load: a load of 250 gives 2 here and the remainder of 50
    // raises it to 3, while a load of 0 gives 0, which the check below raises to 1.
    required_units = load / kMaxLoadPerUnit;
    if (load % kMaxLoadPerUnit != 0)
      required_units++;
    // don't allow a zero value
    if (required_units == 0)
      required_units++;
    theState.setUnitsRequiredForLoad(required_units);
    
    logger.debug("calculate() - TotalLoad:" + load + " required_units:" + required_units);
  }
}
