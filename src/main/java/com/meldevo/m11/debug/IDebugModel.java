/*
 * Supplies the class name of the view that displays a debug model.
 */
package com.meldevo.m11.debug;

public interface  IDebugModel {
	String getViewClassName();
}
