package com.valbeza.runtime;

/**
 * Declares no members, so implementing it adds only the type.
 */
public interface WindowsConstants
{
}
