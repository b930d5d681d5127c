/*
 * Unchecked exception that logConfigException throws around a ConfigurationException, so a
 * configuration failure can leave methods that do not declare checked exceptions. Its constructors
 * pass their arguments unchanged to the matching RuntimeException constructors.
 */
package com.meldevo.pcns.configservice.configurationmanagers;

/**
 * Runtime exception for failures raised by configuration initialisation
 *
 */
public class ConfigurationInitialisationException extends RuntimeException
{
    private static final long serialVersionUID = -6401223064903101563L;

    public ConfigurationInitialisationException()
    {
        super();
    }

    public ConfigurationInitialisationException(String message)
    {
        super(message);
    }

    public ConfigurationInitialisationException(Throwable cause)
    {
        super(cause);
    }

    public ConfigurationInitialisationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConfigurationInitialisationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
