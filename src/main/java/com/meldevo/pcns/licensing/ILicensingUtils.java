/*
 * Declares licensing helpers: reading, parsing and storing the license quantity, validators and
 * regexes for quantity and activation ID, the device ID, and building and checking local licensing
 * server details.
 */
package com.meldevo.pcns.licensing;

import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.RegexValidator;

public interface ILicensingUtils {
    int getQuantityFromIni();

    IntRangeSetValidator getQuantityValidator();

    RegexValidator getActivationIdValidator();

    String getActivationIdRegex();

    String getPlaceholderPasswordRegex();

    int getQuantityFromParameter(String quantity);

    void setQuantityIni(int quantity);

    String getDeviceId();

    boolean isLicensedTier();

    String getLLSURL(boolean bIsLlsConfigured);

    boolean isLlsDetailsValid(String LLSAddress, String LLSPort);
}
