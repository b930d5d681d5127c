package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The allowed values of a specific communication parameter, given as a list.
 * 
 */
public class AllowedValuesList extends ArrayList implements IAllowedValues {
    /**
     * Default Serial Version UID.
     */
    private static final long serialVersionUID = 1314425166467811422L;

    /**
     * @see com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues#isRange()
     */
    @Override
    public boolean isRange() {
        // A list never reports itself as a range, so callers should branch on isList and read
        // getList instead.
        return false;
    }

    /**
     * @see com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues#getRangeMin()
     */
    @Override
    public int getRangeMin() {
        // Range bounds have no meaning for a list and are always 0; don't read them as a real 0..0
        // range.
        return 0;
    }

    /**
     * @see com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues#getRangeMax()
     */
    @Override
    public int getRangeMax() {
        return 0;
    }

    /**
     * @see com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues#getIncrement()
     */
    @Override
    public int getIncrement() {
        return 0;
    }

    /**
     * @see com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues#isList()
     */
    @Override
    public boolean isList() {
        return true;
    }

    /**
     * @see com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues#getList()
     */
    @Override
    public List getList() {
        // Returns this live instance, not a copy, so changes made through the returned list change
        // the allowed values.
        return this;
    }

    /**
     * Brief Convenience method used for initializing the list of allowed values used by this class.
     * 
     * @param anArrayOfObjects The objects to add to this objects list.
     */
    public void setList(Object[] anArrayOfObjects) {
        // Appends to any values already present rather than replacing them, so calling it twice
        // keeps both sets.
        this.addAll(Arrays.asList(anArrayOfObjects));
    }

}
