package com.meldevo.m11.components.webserver.html;

/**
 * Elements that accept id, name and data-jstree attributes.
 */
public interface HTMLwithId extends HTML {
    /**
     * Sets the id.
     *
     * @param aId the new id
     */
    public void setId(String aId);

    /**
     * Sets the name.
     *
     * @param aName the new name
     */
    public void setName(String aName);

    /**
     * Sets the data-jstree attribute.
     *
     * @param type the jstree entity
     */
    public void setDataJstree(String type);
}
