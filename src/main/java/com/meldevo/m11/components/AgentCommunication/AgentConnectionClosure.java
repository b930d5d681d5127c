/*
 * Declares an empty package-private class with no fields, methods or constructors.
 */
package com.meldevo.m11.components.AgentCommunication;

class AgentConnectionClosure {}
