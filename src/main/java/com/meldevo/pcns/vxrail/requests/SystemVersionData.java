/*
 * Immutable holder for a checked version string: a null argument fails via Lombok, blank text
 * raises IllegalArgumentException, and text not matching the pattern raises
 * InputMismatchException.
 */
package com.meldevo.pcns.vxrail.requests;

import com.meldevo.pcns.restservice.RestResponse;

import java.util.InputMismatchException;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class SystemVersionData implements RestResponse {

    @Getter
    private final String version;

    /**
     * The whole string must start with a digit and then hold only digits, dots or hyphens:
     * "7.0.400" and "4-1" pass, while "7.0a" and " 7" fail.
     */
    private static final String VERSION_PATTERN = "^\\d+[\\.\\-\\d]*";
    private Pattern versionPattern = Pattern.compile(VERSION_PATTERN);

    public SystemVersionData(@NonNull String version) {
        if (StringUtils.isBlank(version)) {
            throw new IllegalArgumentException("Invalid blank value");
        }
        if (!versionPattern.matcher(version).matches()) {
            throw new InputMismatchException("Invalid characters");
        }

        this.version = version;
    }
}
