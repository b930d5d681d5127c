package com.meldevo.m11.components.AgentCommunication.Interfaces;

/**
 * An Interface generally used as Marker for ACM Request
 */
public interface IACMRequest
{
	// Just As Marker
}
