/*
 * Shared constant strings: the names of the menu and content frames and the product name.
 */
package com.meldevo.m11.components.webserver.pages;

public class Defaults {
	public static final String  kMenuFrameName =  "menu"; //$NON-NLS-1$
	public static final String  kContentFrameName = "content"; //$NON-NLS-1$
	public static final String	kProductName = "PowerChute Network Shutdown"; //$NON-NLS-1$
}
