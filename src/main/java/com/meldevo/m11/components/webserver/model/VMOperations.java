/*
 * Three VM operations, matching the migration, shutdown and startup duration sets in
 * VMPrioritizationOperations.
 */
package com.meldevo.m11.components.webserver.model;

public enum VMOperations {
	MIGRATION,
	SHUTDOWN,
	STARTUP
}
