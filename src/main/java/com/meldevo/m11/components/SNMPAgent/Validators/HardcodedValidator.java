/*
 * Answers oidAvailable with a fixed boolean given at construction; the shared static validator
 * instance always answers true.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.components.SNMPAgent.IValidationMethod;

public class HardcodedValidator implements IValidationMethod {
    boolean theValue = true;
    
    public HardcodedValidator(boolean value) {
        theValue = value;
    }

    
    @Override
    public boolean oidAvailable() {
        return theValue;
    }

    public static HardcodedValidator validator = new HardcodedValidator(true);
}
