/*
 * Pairs with FlexEventActions: each name there has a class name string here, which the matching
 * descriptor returns from getActionClassname.
 */
package com.meldevo.m11.components.Omaha.FlexEventActionDescriptors;

/**
 * Lists the implementing class name of each named event action.
 */
public class FlexEventActionClass {
	public static final String kShutdownClass = "com.meldevo.m11.components.http.omaha.action.ShutdownAction";
	public static final String kLogEventClass = "com.meldevo.m11.components.http.omaha.action.LogEventAction";
	/**
	 * As plain strings, these escape compiler checks, so moving or renaming an action class means
	 * editing them here.
	 */
	public static final String kRunCmdFileClass =
		"com.meldevo.m11.components.http.omaha.action.RunCommandFileAction";
	public static final String kSendNotificationClass =
		"com.meldevo.m11.components.http.omaha.action.NotifyUsersAction";
}
