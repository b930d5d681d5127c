/*
 * Two token kinds, bearer and basic, as plain constants with no behaviour.
 */
package com.meldevo.pcns.restservice;

public enum TokenType { BEARER, BASIC };
