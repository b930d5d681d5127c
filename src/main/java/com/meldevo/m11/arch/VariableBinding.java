package com.meldevo.m11.arch;

import java.io.Serializable;

/**
 * Variable binding in a PDU
 *
 */
public class VariableBinding implements Serializable {

    /**
     * Object ID of variable
     */
    private ObjectId theObjectId;

    /**
     * Value of variable
     */
    private Object theValue;

    /**
     * Creates a new VariableBinding object
     */
    public VariableBinding() {
        super();
        // The default binding has an empty id and a null value.
        theObjectId = new ObjectId();
        theValue = null;
    }

    /**
     * Creates a new VariableBinding object
     *
     * @param the_id The object ID of the variable (copied)
     * @param the_value The value of the variable
     */
    public VariableBinding(final ObjectId the_id, final Object the_value) {
        super();
        // The id is copied, so later changes to the caller's id do not affect this binding.
        theObjectId = new ObjectId(the_id);
        theValue = the_value;
        return;
    }

    /**
     * Gets whether this variable binding is equal to another one
     *
     * @param the_object The variable binding to compare with
     *
     * @return <b>true</b> if both value and object ID are equal, <b>false</b> otherwise
     */
    public boolean equals(VariableBinding the_object) {
        boolean is_equal = false;
        // Null values are equal only to null values; ids are compared element
        // by element.
        if ((the_object.getValue() == null ? this.getValue() == null
                : the_object.getValue().equals(this.getValue()))
            && the_object.getObjectId().equals(this.getObjectId())) {
            is_equal = true;
        }
        return is_equal;
    }

    /**
     * Gets object ID of variable
     *
     * @return The object ID of variable
     */
    public ObjectId getObjectId() {
        // The stored id itself is returned, not a copy.
        return theObjectId;
    }

    /**
     * Gets the variable value
     *
     * @return The variable value
     */
    public Object getValue() {
        return theValue;
    }

    /**
     * Sets object ID
     *
     * @param the_id The object ID to set
     */
    public void setObjectId(ObjectId the_id) {
        // The id is copied here too, keeping the binding independent of the caller's object.
        theObjectId = new ObjectId(the_id);
        return;
    }

    /**
     * Sets value of variable.
     *
     * @param the_object The object instance to set
     */
    public void setValue(Object the_object) {
        theValue = the_object;
        return;
    }
}
