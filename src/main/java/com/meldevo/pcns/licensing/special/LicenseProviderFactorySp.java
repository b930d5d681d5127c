/*
 * Declares an empty class with no members or behaviour.
 */
package com.meldevo.pcns.licensing.special;

public class LicenseProviderFactorySp  {
}
