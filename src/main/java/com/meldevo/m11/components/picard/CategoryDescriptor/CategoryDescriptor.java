package com.meldevo.m11.components.picard.CategoryDescriptor;

import com.meldevo.m11.ds.services.picard.ICategoryDescriptor;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A category is identified by its rank: 1 informational, 2 warning, 3 critical.
 */
public class CategoryDescriptor implements ICategoryDescriptor {
    private static final String kResourceBasename = "com.meldevo.m11.components.http.servlet.I18N.PCBEAgent";
    /**
     * Per-locale bundle cache shared by all instances; Hashtable keeps the get and put
     * individually synchronized, but two threads can still both load and store the same locale.
     */
    private static final Hashtable theResources = new Hashtable();
    private static final String   kNameAttribute= ".name";

    private  String    theCategory;
    private  String    theNameProperty;
    private  int       theRanking;

    public static final CategoryDescriptor informational =
            new CategoryDescriptor("Informational", 1);
    public static final CategoryDescriptor warning =
            new CategoryDescriptor("Warning", 2);
    public static final CategoryDescriptor critical =
            new CategoryDescriptor("Critical", 3);


    public CategoryDescriptor(String aCategory, int aRanking) {
        theRanking = aRanking;
        theCategory = aCategory;
        // For example "Warning" gives the key "Warning.name".
        theNameProperty = theCategory + kNameAttribute;
    }


    /**
     * This method returns a properly i18n'ized string representation of a category
     * name.
     */
    @Override
    public String getName(Locale aLocale) {
        return getPropertyValue(aLocale, theNameProperty);
    }


    /**
     * This method tests whether this category is critical.
     */
    public boolean isCritical() {
        return theRanking == 3;
    }

    /**
     * This method tests whether this category is warning
     */
    public boolean isWarning() {
        return theRanking == 2;
    }


    /**
     * This method tests whether this category is informational
     */
    public boolean isInformational() {
        return theRanking == 1;
    }

    /**
     * This method will be used for sorting category descriptors according
     * to their ranks.
     */
    public int compareTo(Object anObj) {

        int result = -1;

        if (anObj instanceof CategoryDescriptor) {

            CategoryDescriptor desc = (CategoryDescriptor) anObj;

            if (desc.theRanking > theRanking) {
                result = 1;
            }
            else if (desc.theRanking == theRanking) {
                result = 0;
            }
        }
        return result;
    }


    /**
     * this is override so that the rank be used for checking equality
     * of objects.
     */
    @Override
    public boolean equals(Object anObj){

        boolean result = false;
        if(anObj instanceof CategoryDescriptor){
            CategoryDescriptor desc = (CategoryDescriptor)anObj;
            if(desc.theRanking == theRanking){
                result = true;
            }
        }
        return result;
    }


    /**
     * The hash code is based on the rank, consistent with equals.
     */
    @Override
    public int hashCode(){
        return theRanking;
    }


    private String getPropertyValue(Locale aLocale, String aKey) {
        String value = null;
        ResourceBundle resource = CategoryDescriptor.getResource(aLocale);
        if (null != resource) {
            // Throws MissingResourceException if the key is absent from the bundle.
            value = resource.getString(aKey);
        }
        return value;
    }


    private static ResourceBundle getResource(Locale aLocale) {
        ResourceBundle resource = (ResourceBundle) theResources.get(aLocale);
        if (null == resource) {
            // The no-fallback control ignores the default locale, so an unmatched locale falls to
            // the base bundle or throws MissingResourceException; getBundle never returns null.
            resource = ResourceBundle.getBundle(
               CategoryDescriptor.kResourceBasename, 
               aLocale, 
               ResourceBundle.Control.getNoFallbackControl (ResourceBundle.Control.FORMAT_PROPERTIES));
            if (null != resource) {
                theResources.put(aLocale, resource);
            }
        }
        return resource;
    }
}
