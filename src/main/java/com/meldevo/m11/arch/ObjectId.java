package com.meldevo.m11.arch;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An object that holds an object identifier used in a PDU.
 *
 * <p>
 *     An ObjectId object contains a list of integer values separated by dots (.) that
 *     identify a variable.
 * </p>
 */
public class ObjectId implements Serializable {

    /**
     * The Java supplied serial version UID.
     */
    private static final long serialVersionUID = 8701988751690390710L;
    
    /**
     * The string that delimits each value in the object id.
     */
    private static final String kObjectIdDelimiter = ".";

    /**
     * A vector of Integers that corresponds to the Object Id.
     */
    private Vector theObjectId;

    /**
     * Creates a new ObjectId with an empty object id.
     */
    public ObjectId() {
        super();
        theObjectId = new Vector();
    }

    /**
     * Creates a new ObjectId from another object id.
     *
     * @param the_object_id The object id to create this new object from.
     */
    public ObjectId(final ObjectId the_object_id) {
        super();
        theObjectId = new Vector();
        // The copy takes its own Integer elements from the source, so later changes to either id
        // do not affect the other.
        setValue(the_object_id.getValue());
    }

    /**
     * Creates a new ObjectId.
     *
     * @param the_object_id The initial object id.
     */
    public ObjectId(final String the_object_id) {
        super();
        theObjectId = new Vector();
        // Empty tokens are skipped by StringTokenizer, so "1..3" and ".1.3" both give the list 1,
        // 3.
        StringTokenizer t = new StringTokenizer(the_object_id, kObjectIdDelimiter);
        while (t.hasMoreTokens()) {
            // A token that is not a decimal int makes Integer.valueOf throw NumberFormatException
            // out of the constructor.
            theObjectId.addElement(Integer.valueOf(t.nextToken()));
        }
    }

    /**
     * Creates a new ObjectId.
     *
     * @param the_object_id An enumeration of the integers that make up the object id.
     */
    public ObjectId(final Enumeration the_object_id) {
        super();
        theObjectId = new Vector();
        setValue(the_object_id);
    }

    /**
     * Checks to see if this object id is equal to <b>the_object_id</b>.
     *
     * @param the_object_id The object id to check against.
     *
     * @return <b>true</b> if this object id is equal to <b>the_object_id</b>, <b>false</b> otherwise.
     */
    public boolean equals(final ObjectId the_object_id) {
        boolean is_equal = true;

        // Get the value enumerations
        Enumeration my_value = getValue();
        Enumeration their_value = the_object_id.getValue();

        // Step through the enumerations, until they are different
        boolean different = false;
        // The loop stops at the first differing element or when either list runs out.
        while (!different && my_value.hasMoreElements() && their_value.hasMoreElements()) {

            // Compare the values
            Integer my_nth_value = (Integer) my_value.nextElement();
            Integer their_nth_value = (Integer) their_value.nextElement();
            if (!my_nth_value.equals(their_nth_value)) {
                is_equal = false;
                different = true;
            }
        }

        // Check for different lengths
        if (is_equal && (my_value.hasMoreElements() || their_value.hasMoreElements())) {
            is_equal = false;
        }

        return is_equal;
    }

    /**
     * Equal object ids are equal as keys of the maps and sets that hold them (EventLists'
     * event names), so a copied id finds its entry.
     */
    public boolean equals(final Object the_object) {
        return (the_object instanceof ObjectId) && equals((ObjectId) the_object);
    }

    public int hashCode() {
        return theObjectId.hashCode();
    }

    /**
     * Gets the value (list) of this object id.
     *
     * @return An enumeration of integers.
     */
    public Enumeration getValue() {
        return theObjectId.elements();
    }

    /**
     * Checks to see if <code>the_object_id</code> is a prefix of this object id.
     *
     * @param the_object_id The object id to check against.
     *
     * @return <b>true</b> if <b>the_object_id</b> is a prefix of this object id, <b>false</b> otherwise.
     */
    public boolean hasPrefixOf(final ObjectId the_object_id) {
        boolean is_prefix = true;

        // Get the value enumerations
        Enumeration my_value = getValue();
        Enumeration their_value = the_object_id.getValue();

        // Step through the enumerations, until they are different or one of them is finished
        boolean different = false;
        while (!different && my_value.hasMoreElements() && their_value.hasMoreElements()) {

            // Compare the values
            Integer my_nth_value = (Integer) my_value.nextElement();
            Integer their_nth_value = (Integer) their_value.nextElement();
            if (!my_nth_value.equals(their_nth_value)) {
                is_prefix = false;
                different = true;
            }
        }

        // Check for different lengths (the other object id has to be shorter)
        if (is_prefix && (!my_value.hasMoreElements() || their_value.hasMoreElements())) {
            is_prefix = false;
        }

        return is_prefix;
    }

    /**
     * Checks to see if this object id is greater than <b>the_object_id</b>.
     *
     * @param the_object_id The object id to check against.
     *
     * @return <b>true</b> if this object id is greater than <b>the_object_id</b>, <b>false</b> otherwise.
     */
    public boolean isGreaterThan(final ObjectId the_object_id) {

        // Prepare for the search
        boolean obj_id_is_greater = false;
        Enumeration my_value = getValue();
        Enumeration their_value = the_object_id.getValue();
        // Both start at zero so the loop runs at least once whenever both ids have elements.
        int my_nth_value = 0;
        int their_nth_value = 0;

        // Step through the enumerations, until they are different
        while ((my_nth_value == their_nth_value) && (my_value.hasMoreElements()) && their_value.hasMoreElements()) {

            // Compare the values
            my_nth_value = ((Integer) my_value.nextElement()).intValue();
            their_nth_value = ((Integer) their_value.nextElement()).intValue();
        }

        // Check for different lengths
        if (my_value.hasMoreElements() && (!their_value.hasMoreElements())) {
            if (my_nth_value >= their_nth_value) {
                obj_id_is_greater = true;
            }
        } else if (my_nth_value > their_nth_value) {
            // Equal ids give false here, and so do two empty ids.
            obj_id_is_greater = true;
        } else {
            obj_id_is_greater = false;
        }

        return obj_id_is_greater;
    }

    /**
     * Checks to see if this object id is less than <b>the_object_id</b>.
     *
     * @param the_object_id The object id to check against.
     *
     * @return <b>true</b> if this object id is less than <b>the_object_id</b>, <b>false</b> otherwise.
     */
    public boolean isLessThan(ObjectId the_object_id) {

        // Prepare for the search
        boolean obj_id_is_less = false;
        Enumeration my_value = getValue();
        Enumeration their_value = the_object_id.getValue();
        int my_nth_value = 0;
        int their_nth_value = 0;

        // Step through the enumerations, until they are different
        while ((my_nth_value == their_nth_value) && (my_value.hasMoreElements()) && their_value.hasMoreElements()) {

            // Compare the values
            my_nth_value = ((Integer) my_value.nextElement()).intValue();
            their_nth_value = ((Integer) their_value.nextElement()).intValue();
        }

        // Check for different lengths
        if (!my_value.hasMoreElements() && their_value.hasMoreElements()) {
            if (my_nth_value <= their_nth_value) {
                obj_id_is_less = true;
            }
        } else if (my_nth_value < their_nth_value) {
            obj_id_is_less = true;
        } else {
            obj_id_is_less = false;
        }

        return obj_id_is_less;
    }

    /**
     * Checks to see if this object id is a prefix of <b>the_object_id</b>.
     *
     * @param the_object_id The object id to check against.
     *
     * @return <b>true</b> if this object id is a prefix of <b>the_object_id</b>, <b>false</b> otherwise.
     */
    public boolean isPrefixOf(final ObjectId the_object_id) {
        boolean is_prefix = true;

        // Get the value enumerations
        Enumeration my_value = getValue();
        Enumeration their_value = the_object_id.getValue();

        // Step through the enumerations, until they are different or I finish my enumeration
        boolean different = false;
        while (!different && my_value.hasMoreElements() && their_value.hasMoreElements()) {

            // Compare the values
            Integer my_nth_value = (Integer) my_value.nextElement();
            Integer their_nth_value = (Integer) their_value.nextElement();
            if (!my_nth_value.equals(their_nth_value)) {
                is_prefix = false;
                different = true;
            }
        }

        // Check for different lengths (this object id has to be shorter)
        if (is_prefix && (my_value.hasMoreElements() || !their_value.hasMoreElements())) {
            is_prefix = false;
        }

        return is_prefix;
    }

    /**
     * Sets the value (list) of this object id.
     * The value of this object id is set using an enumeration of integers that correspond to the object id.
     *
     * @param the_value An enumeration of integers that correspond to the object id.
     */
    private void setValue(final Enumeration the_value) {
        // Old elements are cleared first so the call replaces rather than appends.
        theObjectId.removeAllElements();
        // A null enumeration leaves the id empty.
        if (the_value != null) {
            while (the_value.hasMoreElements()) {
                Integer n = (Integer) the_value.nextElement();
                // Each element is copied into a new Integer so this id never shares elements with
                // the source.
                theObjectId.addElement(new Integer(n.intValue()));
            }
        }
        return;
    }

    /**
     * Returns the object id as a character string.
     *
     * @return The object id as a character string.
     */
    public String toString() {
        int last_element = theObjectId.size() - 1;
        StringBuffer obj_id_string = new StringBuffer();
        Enumeration numbers = theObjectId.elements();
        String obj_id_number;
        // Every element is preceded by the delimiter, so 1, 3, 6 gives ".1.3.6" and an empty id
        // gives an empty string.
        for (int n = 0; n <= last_element; n++) {
            obj_id_number = numbers.nextElement().toString();
            obj_id_string.append(kObjectIdDelimiter);
            obj_id_string.append(obj_id_number);
        }
        return obj_id_string.toString();
    }
}
