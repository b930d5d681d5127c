package com.meldevo.m11.ds.powersource.state;

/**
 * StatusRegisterData describes the StatusRegisterData for
 * the State Register attribute.
 */
public class StatusRegisterData
{

    /**
     * No change between the previous value and the current value of the
     * state variable.
     */
    public static final int kNoChange = 0;

    /**
     * The state variable value has been set, i.e. there was no value
     * in the previous record.
     */
    public static final int kSetChange = 1;

    /**
     * The state variable value has been cleared, i.e. there is no value
     * in the current record.
     */
    public static final int kClearChange = 2;

    /**
     * Value when no State Variable bit is set.
     */
    public static final int kNoBitSet = 0x00000000;

    /**
     * Value of the Calibration State Variable bit.
     */
    public static final int kCalibrationBit = 0x00000001;

    /**
     * Value of the Smart Trim State Variable bit.
     */
    public static final int kSmartTrimBit  = 0x00000002;

    /**
     * Value of the Smart Boost State Variable bit.
     */
    public static final int kSmartBoostBit = 0x00000004;

    /**
     * Value of the On Battery State Variable bit.
     */
    public static final int kOnBatteryBit = 0x00000008;

    /**
     * Value of the On Line State Variable bit.
     */
    public static final int kOnLineBit = 0x00000010;

    /**
     * Value of the Overload State Variable bit.
     */
    public static final int kOverloadBit = 0x00000020;

    /**
     * Value of the Low Battery State Variable bit.
     */
    public static final int kLowBatteryBit = 0x00000040;

    /**
     * Value of the Bad Battery State Variable bit.
     */
    public static final int kBadBatteryBit = 0x00000080;

    /**
     * Value of the Self Test State Variable bit.
     */
    public static final int kSelfTestBit = 0x00000100;

    /**
     * Value of the Charging State Variable bit.
     */
    public static final int kChargingBit = 0x00000200;

    /**
     * No state mode constant
     */
    public static final int kNoStateMode = 0;

    /**
     * On Line mode constant.
     */
    public static final int kOnLineMode = 1;

    /**
     * On Battery mode constant.
     */
    public static final int kOnBatteryMode = 2;

    /**
     * Initializing mode constant
     */
    public static final int kInitializing = 3;

    /**
     * Unknown state constant.
     */
    public static final int kUnknown = 4;

    /**
     * The data being encapsulated by this object.
     */
    private Integer theRegisterData = null;


    /**
     * Creates a new instance of this class.
     */
    public StatusRegisterData ()
    {
    }


    /**
     * Creates a new instance of this class.
     */
    public StatusRegisterData (Integer theRegisterData)
    {
        // A null argument is kept as is and means an empty register, which the other methods treat
        // as having no bits set.
        this.theRegisterData = theRegisterData;
    }


    /**
     * Creates a new instance of this class.
     */
    public StatusRegisterData (int registerData)
    {
        // This constructor always produces a non-empty register, even when the value is zero.
        theRegisterData = new Integer(registerData);
    }


    /**
     * Mutator method.
     */
    public void setRegisterData (Integer theRegisterData)
    {
        this.theRegisterData = theRegisterData;
    }


    /**
     * Accessor method.
     */
    public Integer getRegisterData ()
    {
        return theRegisterData;
    }


    /** Determines whether or not two StatusRegisterData objects are equal.
     *  
     *  @return True if this StatusRegisterData is equal to the specified
     *          StatusRegisterData object.
     */
    public boolean equals (Object arg)
    {
        boolean theResult = false;

        // A null argument fails the instanceof test, so the result stays false for null.
        if ((arg != null ) && (arg instanceof StatusRegisterData))
        {
            // The actual argument is a StatusRegisterData object. Get the
            // actual argument to compare with this object.

            Integer theArgData = ((StatusRegisterData)arg).getRegisterData();

            // Two empty registers are equal, but an empty register never equals one holding a
            // value, not even zero.
            if ((theRegisterData == null) && (theArgData == null))
            {
                // Both objects being compared are empty.

                theResult = true;
            }
            else
            if (theRegisterData != null)
            {
                // This object has data that must match with the argument
                // data.

                theResult = theRegisterData.equals(theArgData);
            } 

            // Note: We don't consider the case where only the argument object
            // has data to be equal.
        }
        return theResult;
    }


    /**
     * Sets or clears the given bit in the register.
     */
    public void updateBitValue (int bitValue, boolean theFlag)
    {
        // An empty register starts from zero, so setting a bit on it yields exactly that bit. For
        // example, setting sixteen on an empty register gives sixteen.
        int theStatusRegisterValue = 0;

        if (theRegisterData != null)
        {
            // The data in this object is available, so use as the lead
            // instead of the local variable value of zero.

            theStatusRegisterValue = theRegisterData.intValue();
        }

        // Check the status from input, set the bit if the bit status
        // equals TRUE, otherwise clear the bit.

        if (theFlag)
        {
            // The mask may contain several bits, and all of them are set together.
            theStatusRegisterValue |= bitValue; 
        }
        else
        {
            // All bits in the mask are cleared and the others are kept. For example, clearing
            // eight from twenty four gives sixteen.
            theStatusRegisterValue &= ~bitValue; 
        }

        // After any update the register is no longer empty, even if every bit ended up cleared.
        theRegisterData = new Integer(theStatusRegisterValue);
    }


    /**
     * This function tests the bit value of the register.
     */
    public boolean isBitSet (int testBit)
    {
        // An empty register reports every bit as unset.
        boolean theResult = false;

        if (theRegisterData != null)
        {
            // There is data in this object, now perform a logical
            // AND on the the argument value to determine if the bit is set
            // or not set for the given value.

            theResult = (theRegisterData.intValue() & testBit) == testBit;
        }

        // With a mask of several bits the result is true only when all of them are set. For
        // example, mask twelve on register value eight gives false.
        return theResult;
    }


    /**
     * Tests to see if the given bit has changed between this object and
     * the argument object.
     */
    public int isValueChanged (StatusRegisterData theSRD, int bitToCheck)
    {
        // Zero means this register is empty, and it can never equal a set or clear state, so an
        // empty previous register always reports a change.
        int thePreviousState = 0;
        int theCurrentState = 0;
        int theResult = kNoChange;

        // The argument is the current record and this object is the previous one. An empty or null
        // argument always yields no change.
        if ((theSRD != null) && (theSRD.getRegisterData() != null))
        {
            // Need to determine the transition based on the state of the
            // attribute/bit in the argument object. First get the transition
            // state based on the status of the bit in the argument object.

            if (theSRD.isBitSet(bitToCheck))
            {
                // The bit in the argument is set to true.

                theCurrentState = kSetChange;
            }
            else
            {
                // The bit in the argument is set to false.

                theCurrentState = kClearChange;
            }

            // Now get the status of the bit for this object.

            if (theRegisterData != null)
            {
                // This applies the same bit test as for the argument, so a mask of several bits
                // counts as set only when all of them are set.
                if (isBitSet(bitToCheck))
                {
                    // This object's bit is set to true.

                    thePreviousState = kSetChange;
                }
                else
                {
                    // This object's bit is set to false.

                    thePreviousState = kClearChange;
                }
            }

            // Check to see if the previous and current states are the same,
            // if not, then indicate the transition.

            if (thePreviousState != theCurrentState)
            {
                // Have a change between the previous and current states.

                theResult = theCurrentState;
            }
        }

        // The result is set or clear, naming the current state, only when it differs from the
        // previous state. Otherwise it is no change.
        return theResult;
    }


    /**
     * Get the state of the device based on the state variable values
     * in the status register.
     */
    public int getUpsMode()
    {
        // Assume that there is no data in the status register.

        int theResult = kUnknown;

        // An empty register keeps the unknown result.
        if (theRegisterData != null)
        {
            // Get the UPS operating mode based on the bits that are set
            // in the status register.

            if (isBitSet(kOnLineBit) || isBitSet(kSmartBoostBit) ||
                isBitSet(kSmartTrimBit) || isBitSet(kCalibrationBit) ||
                isBitSet(kSelfTestBit))
            {
                // To be in Online mode, the UPS must be either online,
                // or in smart boost, or in smart trim, or in calibration,
                // or in self test.

                theResult = kOnLineMode;
            }
            else
            if (isBitSet(kOnBatteryBit))
            {
                // If not in online then state must at least be on battery.

                theResult = kOnBatteryMode;
            }
            else
            if (isBitSet(kNoBitSet))
            {
                // Any mask ANDed with zero gives zero, so the test is true for every non-empty
                // register. Any register with neither the on line group nor the on battery bit
                // therefore ends here, including a value of zero.
                theResult = kInitializing;
            }

        }

        // Order matters: the on line group of bits wins over on battery. For example, a value of
        // twelve, boost plus on battery, gives on line mode.
        return theResult;
    }

}
