/*
 * Stateless common superclass for the validators in this package.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

public class BaseValidator {

	public BaseValidator() {
		super();
	}
}
