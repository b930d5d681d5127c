package com.valbeza.JExpress.Updater;

/**
 * Declares no names, so implementing it adds nothing to a class.
 */
public interface UpdatePropertyNames
{
}
