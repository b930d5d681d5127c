package com.meldevo.m11.ds.services.picard;

import java.util.Locale;

/**
 * An interface class for CategoryDescriptor objects. 
 */

public interface ICategoryDescriptor extends Comparable{

    /**
     * Retrieve the name of an CategoryDescriptor object.
     * 
     * @return  the name of the CategoryDescriptor object 
     *          or null if there is none.
     */
    public String getName(Locale aLocale);

    /**
     * Return true if this flex event belongs to a informational category.
     * 
     * @return true if this flex event belongs to a informational category, false otherwise.
     */
    public boolean isInformational();

    /**
     * Return true if this flex event belongs to a warning category.
     * 
     * @return true if this flex event belongs to a warning category, false otherwise.
     */
    public boolean isWarning();

    /**
     * Return true if this flex event belongs to a critical category.
     * 
     * @return true if this flex event belongs to a critical category, false otherwise.
     */
    public boolean isCritical();

    /**
     * Declared again from the raw Comparable, so callers must pass objects this implementation can
     * compare, or a cast may fail at run time.
     */
    public int compareTo(Object obj);

    /**
     * Equality should agree with compareTo returning 0, so sorted collections and lookups treat
     * descriptors the same way.
     */
    public boolean equals(Object obj);
}
