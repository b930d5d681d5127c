package com.meldevo.m11.arch.storage;

import java.util.Vector;

/**
 * Implementation of the temporary storage interface.
 */
public class TemporaryStorage implements ITemporaryStorage{
    /**
     * Holds the caller's Vector reference itself; it is null until saveVector is called.
     */
    private Vector theSavedData;

public TemporaryStorage() {
    super();
}
/**
 * Get the saved vector.
 */
 public Vector getVector() {
    return theSavedData;
}
/**
 * Save a vector for later retrieval.
 */
 public void saveVector(Vector aVector) {
    theSavedData = aVector;
}
}
