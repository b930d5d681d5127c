package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReasonStateValue;

/**
 * This class is used to accumulates reason/state value pairs
 */
public class ReasonStateValue implements IReasonStateValue
{
    protected Integer theStateValue = null;
    protected Integer theReasonValue = null;

    /**
     * Class constructor
     *
     * @param aStateValue - the state value to store in this object
     * @param aReasonValue  - the reason value to store in this object
     */
    public ReasonStateValue(Integer aStateValue, Integer aReasonValue)
    {
        this.theStateValue = aStateValue;
        this.theReasonValue = aReasonValue;
    }

    /**
     * Get the state value accumulated by this object
     *
     * @return the state value accumulated by this object
     */
    public Integer getStateValue()
    {
        return theStateValue;
    }

    /**
     * Get the reason value accumulated by this object
     *
     * @return the reason value accumulated by this object
     */
    public Integer getReasonValue()
    {
        return theReasonValue;
    }

    /**
     * compar aObj to this and return results
     *
     * @param aObj - object to compare
     *
     * @return true if objects are equivalent
     */
    public boolean equals(Object aObj)
    {
        boolean equals = false;
        if (aObj != null)
        {
            if (aObj instanceof ReasonStateValue)
            {
                ReasonStateValue aRSV = (ReasonStateValue) aObj;
                // Delegates to the pair comparison, where null only equals null.
                equals = equals(aRSV.theStateValue, aRSV.theReasonValue);
            }
        }
        return equals;
    }

    /**
     * compare this reason/state pair to another
     *
     * @param aStateValue  - the state to compare with
     * @param aReasonValue - the reason to compare with
     *
     * @return true if the state-reason pairs are equivalent
     */
    public boolean equals(Integer aStateValue, Integer aReasonValue)
    {
        boolean equals = false;
        if (    ((this.theStateValue == null) && (aStateValue == null))
                || ((this.theStateValue != null) && this.theStateValue.equals(aStateValue)) )
        {
            if (    ((this.theReasonValue == null) && (aReasonValue == null))
                || ((this.theReasonValue != null) && this.theReasonValue.equals(aReasonValue)) )
            {
                equals = true;
            }
        }
        return equals;
    }

    /**
     * hash of the state and reason values, consistent with equals
     *
     * @return the hash code of this reason/state pair
     */
    public int hashCode()
    {
        int hash = (this.theStateValue == null) ? 0 : this.theStateValue.hashCode();
        return 31 * hash + ((this.theReasonValue == null) ? 0 : this.theReasonValue.hashCode());
    }

    public String toString()
    {
        return "ReasonStateValue: State=" + this.theStateValue + " Reason=" + this.theReasonValue;
    }
}
