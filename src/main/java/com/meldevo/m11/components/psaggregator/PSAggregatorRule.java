/*
 * Base for aggregator rules that holds the aggregator state, the event rule manager and the
 * service manager, each injected through a setter; setServices rejects null with an
 * IllegalArgumentException.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

public abstract class PSAggregatorRule
{
  protected AggregatorState theState;
  protected EventAggregatorRuleManager theManager;
  @NonNull
  protected ServiceManager services;
    public void setAggregatorState(AggregatorState theState)
    {
        this.theState = theState;
    }

    public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
    {
        this.theManager = theManager;
    }

    public void setServices(@NonNull ServiceManager services)
    {
        if (services == null) {
            throw new IllegalArgumentException("services is marked non-null but is null");
        }
        this.services = services;
    }
}
