/*
 * Value object for an outlet group, validated once in the constructor through private setters and
 * not changed afterwards. Its identity is the pair of IP address text and group number: equals,
 * hashCode and compareTo use only these two fields, while state, name and selection are carried
 * along.
 */
package com.meldevo.m11.components.stdpowersource;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Immutable class holding the number, state, name, address and selection of an Outlet Group.
 *
 */
public class OutletGroup implements Comparable<OutletGroup>, Serializable {

    private static final long serialVersionUID = -3526707421417779287L;
    private static final Logger logger = LogManager.getLogger(OutletGroup.class);

    private Integer groupNumber;
    private Integer state;
    private String name;
    private String ipAddress;
    private boolean selected;

    /**
     * Throws IllegalArgumentException for a negative group number, a state outside 0 to 4, or a
     * null or empty IP address. A null name becomes the empty string, and a null group number or
     * state is kept as null.
     */
    public OutletGroup(
            Integer groupNumber, Integer state, String name, String ipAddress, boolean selected)
            throws IllegalArgumentException {
        logger.debug(
                "OutletGroup("
                    + groupNumber
                    + ", "
                    + state
                    + ", "
                    + name
                    + ", "
                    + ipAddress
                    + ", "
                    + selected
                    + ")");
        this.setGroupNumber(groupNumber);
        this.setState(state);
        this.setName(name);
        this.setIpAddress(ipAddress);
        this.setSelected(selected);
    }

    @Override
    public int compareTo(OutletGroup otherOutletGroup) {
        int comparisonValue;

        comparisonValue = ipAddress.compareTo(otherOutletGroup.ipAddress);
        if (comparisonValue == 0) {
            comparisonValue = groupNumber.compareTo(otherOutletGroup.groupNumber);
        }

        return comparisonValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OutletGroup)) {
            return false;
        }

        OutletGroup otherOutletGroup = (OutletGroup) o;

        // Equality needs a group number on this instance; given one, both the address and the
        // number must match.
        if (groupNumber == null) {
            return false;
        }

        return this.ipAddress.equals(otherOutletGroup.ipAddress)
            && this.groupNumber.equals(otherOutletGroup.groupNumber);
    }

    public Integer getGroupNumber() {
        return this.groupNumber;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public Integer getState() {
        return this.state;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal groups share address and number, so their sums match.
        return this.groupNumber == null
            ? this.ipAddress.hashCode()
            : this.groupNumber.hashCode() + this.ipAddress.hashCode();
    }

    private void setGroupNumber(Integer groupNumber) throws IllegalArgumentException {
        if (groupNumber == null) {
            this.groupNumber = null;
        } else if (groupNumber < 0) {
            IllegalArgumentException iae =
                new IllegalArgumentException("Group Number must be zero or larger.");
            logger.error(iae);
            throw iae;
        }
        this.groupNumber = groupNumber;
    }

    private void setIpAddress(String ipAddress) throws IllegalArgumentException {
        if (ipAddress == null || ipAddress.isEmpty()) {
            IllegalArgumentException iae =
                new IllegalArgumentException("IP Address must be specified.");
            logger.error(iae);
            throw iae;
        }
        this.ipAddress = ipAddress;
    }

    private void setName(String name) {
        if (name == null) {
            this.name = "";
        } else {
            this.name = name;
        }
    }

    private void setSelected(boolean selected) {
        this.selected = selected;
    }

    private void setState(Integer state) throws IllegalArgumentException {
        // Only states 0 to 4 are accepted; a null state is allowed and leaves the field null.
        if (state != null) {
            switch (state) {
                case 0:
                    this.state = state;
                    break;
                case 1:
                    this.state = state;
                    break;
                case 2:
                    this.state = state;
                    break;
                case 3:
                    this.state = state;
                    break;
                case 4:
                    this.state = state;
                    break;
                default:
                    IllegalArgumentException iae =
                        new IllegalArgumentException("Invalid outlet state specified.");
                    logger.error(iae);
                    throw iae;
            }
        }
    }
}
