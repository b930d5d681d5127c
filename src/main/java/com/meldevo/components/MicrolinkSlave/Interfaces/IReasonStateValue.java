/*
 * Pairs a state value with a reason value, both as boxed Integers.
 */
package com.meldevo.components.MicrolinkSlave.Interfaces;

public interface IReasonStateValue {
    Integer getStateValue();
    Integer getReasonValue();

    boolean equals(Integer stateValue, Integer bitset);
}
