package com.meldevo.pcns.configservice.validation;

/**
 * The protocols a licence server can be reached by, as they are written in the ini.
 */
public enum HttpProtocol
{
    HTTP("http"),
    HTTPS("https");

    /**
     * Lower-case spelling as written in the ini, unlike the constant name.
     */
    private final String value;

    HttpProtocol(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
