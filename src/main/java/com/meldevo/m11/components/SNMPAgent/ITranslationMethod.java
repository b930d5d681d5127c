/*
 * Converts a value from one type to another and returns the converted object.
 */
package com.meldevo.m11.components.SNMPAgent;

public interface ITranslationMethod
{
    public Object translate( Object value, Class fromType, Class toType );
}
