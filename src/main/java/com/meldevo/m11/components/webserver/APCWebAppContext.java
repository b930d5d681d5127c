/*
 * Declares a distinct subtype of Jetty's EE8 WebAppContext that adds no behavior.
 */
package com.meldevo.m11.components.webserver;

import org.eclipse.jetty.ee8.webapp.WebAppContext;

/**
 * Only the implicit no-argument constructor exists; all behavior is inherited unchanged.
 */
public class APCWebAppContext extends WebAppContext {

}
