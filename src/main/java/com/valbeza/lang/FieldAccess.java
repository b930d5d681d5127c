package com.valbeza.lang;

import java.lang.reflect.Field;

/**
 * Gives a PropertyList the fields of a container, which only the container itself may read.
 */
public interface FieldAccess
{
    public Field[] getDeclaredFields();

    public Field getDeclaredField(String name) throws NoSuchFieldException;

    /**
     * Reads the field's value through the container, which alone may read it.
     */
    public Object getFieldObject(Field field) throws IllegalAccessException;
}
