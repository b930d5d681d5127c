/*
 * Reports whether an OID is currently available, gating both reads and writes.
 */
package com.meldevo.m11.components.SNMPAgent;

public interface IValidationMethod
{
    public boolean oidAvailable();
}
