/*
 * Names of the four event actions; each descriptor passes one to its EventActionNameFormatter.
 */
package com.meldevo.m11.components.Omaha.FlexEventActionDescriptors;

public class FlexEventActions {
	public static final String kShutdown = "Shutdown";
	public static final String kLogEvent = "LogEvent";
	public static final String kRunCmdFile = "RunCommandFile";
	public static final String kSendNotification = "SendNotification";
}
