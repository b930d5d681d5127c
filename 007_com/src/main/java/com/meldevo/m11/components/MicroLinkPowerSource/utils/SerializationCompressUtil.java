package com.meldevo.m11.components.MicroLinkPowerSource.utils;

/**
 * Declares no members, so it holds no state and no behaviour.
 */
public class SerializationCompressUtil
{
}
