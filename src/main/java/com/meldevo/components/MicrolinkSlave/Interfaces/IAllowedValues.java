/*
 * Describes a value's permitted inputs, either as a min/max range with a step or as an explicit
 * list.
 */
package com.meldevo.components.MicrolinkSlave.Interfaces;

import java.util.List;

public interface IAllowedValues {
    public boolean isRange();
    public int getRangeMin();
    public int getRangeMax();
    public int getIncrement();

    public boolean isList();
    public List getList();
}
