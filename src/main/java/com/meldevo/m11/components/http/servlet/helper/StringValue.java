/*
 * Plain text value that identifies itself as a string through isStringValue.
 */
package com.meldevo.m11.components.http.servlet.helper;

public class StringValue extends Value
{
	public StringValue(String id) {
		super(id);
	}

	public StringValue() {
	}
	
	@Override
	public boolean isStringValue() {
		return true;
	}
}
