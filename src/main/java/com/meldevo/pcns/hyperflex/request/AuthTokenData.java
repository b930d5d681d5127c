package com.meldevo.pcns.hyperflex.request;

import com.meldevo.pcns.restservice.RestResponse;
import com.meldevo.pcns.restservice.TokenType;

import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to provide get operation to authentication token data.
 */
@Getter
public class AuthTokenData implements RestResponse {
    private final String accessToken;
    private final String refreshToken;
    private final TokenType tokenType;

    /**
     * Instantiates AuthTokenData from accessToken, refreshToken and token type.
     *
     * @param accessToken  User provided accessToken
     * @param refreshToken User provided refreshToken
     * @param typeString   provides token type string
     * @throws IllegalArgumentException if token type is invalid
     */
    public AuthTokenData(@NonNull String accessToken, @NonNull String refreshToken, @NonNull String typeString) throws IllegalArgumentException {

        // Lombok's @NonNull already rejects nulls; this check also rejects empty and
        // whitespace-only values.
        if (Stream.of(accessToken, refreshToken, typeString).anyMatch(StringUtils::isBlank)) {
            throw new IllegalArgumentException("Invalid blank values");
        }

        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        // Type matching ignores case and surrounding spaces, so " bearer " maps to BEARER; an
        // unknown name throws IllegalArgumentException from valueOf.
        this.tokenType = TokenType.valueOf(typeString.trim().toUpperCase());
    }
}
