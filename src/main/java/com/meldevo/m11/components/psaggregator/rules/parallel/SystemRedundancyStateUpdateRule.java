package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;

/**
 * The Class SystemRedundancyStateUpdateRule.
 */
public class SystemRedundancyStateUpdateRule extends PSAggregatorRule implements IRule
{  
  /**
   * Sets redundancy state 1 when the count of units available to power the load meets the required
   * count, otherwise 2.
   */
  @Override
  public void calculate()
  {
    int state;
    int units_required;
    boolean[] available;
    
    units_required = theState.getUnitsRequiredForLoad();
    
    // count available units - ready to power the load
    int available_units = 0;
    available = theState.getAvailableToPowerLoad();
    int key, length = available.length;
    for ( key = 0; key < length; key++)
    {
      if (available[key] == true)
        available_units++;
    }
    // 1: enough units available, 2: not enough units available
    if (available_units >= units_required)
      state = 1;
    else
      state = 2;
    
    theState.setSystemRedundancyState(state);
  }

}
