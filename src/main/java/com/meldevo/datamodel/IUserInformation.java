package com.meldevo.datamodel;

/**
 * The UI user's information that the UPS link registers in the DataModelRegistry.
 * M11UserInformation implements it; its callers use its static login state, no member of
 * this type.
 */
public interface IUserInformation
{
}
