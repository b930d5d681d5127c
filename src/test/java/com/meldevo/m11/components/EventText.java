package com.meldevo.m11.components;

import com.meldevo.m11.arch.IFormatter;
import java.util.Locale;

/** An event's formatter that gives one fixed text, for the tests that read the text back where a component sent it. */
public class EventText implements IFormatter
{
    private final String theText;

    public EventText(String aText) { theText = aText; }
    /**
     * Both overloads ignore the value and the locale, so every event formats to this one text.
     */
    public String format(Object aValue) { return theText; }
    public String format(Object aValue, Locale aLocale) { return theText; }
}
