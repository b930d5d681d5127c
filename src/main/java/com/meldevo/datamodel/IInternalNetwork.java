package com.meldevo.datamodel;

/**
 * The UPS's internal network data model, registered by the MicroLink device translator.
 * No caller asks it through this type yet.
 */
public interface IInternalNetwork
{
}
