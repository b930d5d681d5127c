package com.meldevo.m11.arch.datasource;

import java.util.Enumeration;

/**
 * This interface provides an enumeration interface which returns
 * values that are acceptable through the 'set' mechanism for a
 * particular object's parameter.
 */
public interface IAllowedValues extends Enumeration
{
}
