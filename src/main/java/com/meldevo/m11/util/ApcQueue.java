package com.meldevo.m11.util;

/**
 * Queue of requests waiting for an adapter. The secure transport adapter creates one for its
 * pending set requests; nothing in the build reads it yet.
 */
public class ApcQueue
{
    public ApcQueue()
    {
    }
}
