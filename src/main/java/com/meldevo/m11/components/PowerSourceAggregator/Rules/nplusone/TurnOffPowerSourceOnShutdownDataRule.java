/*
 * Exposes the turn-off-power-source-on-shutdown setting across all power sources in the manager.
 * Reads come from the first source alone, while set writes the value to every source and merges
 * their answers into one SetResult.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSourceAggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IDataRule;
import com.meldevo.m11.ds.powersource.control.TurnOffPowerSourceOnShutdown;

import java.util.Iterator;
import java.util.Vector;

public class TurnOffPowerSourceOnShutdownDataRule implements IDataRule
{
  DataAggregatorRuleManager theManager;

  public TurnOffPowerSourceOnShutdownDataRule()
  {
  }

  public Iterator getOids()
  {
    Vector v = new Vector();

    v.add(TurnOffPowerSourceOnShutdown.kOid);

    return v.iterator();
  }

  public GetResult get(ObjectId id) throws InvalidObjectIdException, CommunicationException
  {
    return theManager.getFirstDataSource().get(id);
  }

  public GetResult get(ObjectId id, int i) throws InvalidObjectIdException, CommunicationException
  {
    return theManager.getFirstDataSource().get(id, i);
  }

  public GetResult get(ObjectId id, Object o) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    return theManager.getFirstDataSource().get(id, o);
  }

  public SetResult set(ObjectId id, Object o) throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    // The loop does not stop on a refusal, so later sources are still set; an exception from any
    // ds.set leaves earlier sources changed and later ones untouched.
    Vector v = theManager.getAllDataSources();
    // With no sources the loop is skipped and the result is successful.
    boolean allSet = true;

    for (Iterator itr = v.iterator(); itr.hasNext();)
    {
      IDataSource ds = (IDataSource)itr.next();

      SetResult dsResult = ds.set(id,o);
      // A null or not-yet-done result counts as success. Example: with three sources where the
      // second is done and unsuccessful, allSet becomes false, and the first and third results
      // don't change that.
      if (dsResult != null && dsResult.isDone() && !dsResult.wasSuccessful())
        allSet = false;
    }

    // Success is reported whenever no source threw, unless a source has refused the set.
    SetResult result = new SetResult();
    result.setSuccessful(allSet);

    return result;
  }

  public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager)
  {
    this.theManager = theManager;
  }

}
