/*
 * Holds an optional default value for validators and leaves isValid to subclasses; null means no
 * default, so hasDefault is false.
 */
package com.meldevo.pcns.configservice.validation;

public abstract class AbstractConfigurationEntryValidator<E> implements
		ConfigurationEntryValidator<E> {
	private E defaultValue;
	public
	AbstractConfigurationEntryValidator() {
		this.defaultValue = null;
	}
	public
	AbstractConfigurationEntryValidator(E defaultValue) {
		this.defaultValue = defaultValue;
	}
	@Override
	public E getDefault() {
		return defaultValue;
	}


	@Override
	public boolean hasDefault() {
		return defaultValue != null;
	}
}
