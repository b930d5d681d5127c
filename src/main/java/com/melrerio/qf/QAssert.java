package com.melrerio.qf;

/** Checks of the framework's contracts; a failed check throws an Error. */
public final class QAssert
{
    private QAssert()
    {
    }

    /** Checks a precondition. */
    public static void require(boolean condition)
    {
        if (!condition)
        {
            // Thrown as an Error rather than an Exception, so catch (Exception) blocks do not
            // swallow a broken contract.
            throw new AssertionError("QF precondition failed");
        }
    }

    /** Checks an invariant. */
    public static void assertTrue(boolean condition)
    {
        if (!condition)
        {
            throw new AssertionError("QF assertion failed");
        }
    }
}
