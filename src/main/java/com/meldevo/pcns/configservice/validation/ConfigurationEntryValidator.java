package com.meldevo.pcns.configservice.validation;

/**
 * Validates a configuration entry value and optionally supplies a default
 * value for it.
 */
public interface ConfigurationEntryValidator<E> {
	boolean isValid(E value);

	E getDefault();

	/**
	 * Lets callers check for a default before relying on getDefault().
	 */
	boolean hasDefault();
}
