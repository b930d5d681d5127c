package com.meldevo.m11.arch.storage;

import java.util.Vector;

/**
 * Interface to a repository where data is kept temporarily.
 */
public interface ITemporaryStorage {
/**
 * Get the saved vector.
 */
public Vector getVector();
/**
 * Save a vector for later retrieval.
 * 
 * @param theVector java.util.Vector The data to save.
 */
public void saveVector(Vector theVector);
}
