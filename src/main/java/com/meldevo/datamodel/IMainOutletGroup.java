package com.meldevo.datamodel;

/**
 * The main outlet group, a switched outlet group.
 */
public interface IMainOutletGroup extends ISwitchedOutletGroup {
}
