/*
 * Stand-in for the Countly analytics SDK (ly.count.sdk.java), which no registry serves.
 * It sends nothing: sessions, events and user profiles are kept in memory only.
 */
package ly.count.sdk.java.internal;

import ly.count.sdk.java.Config;

/** The settings the SDK's own parts (its log among them) are set up from. */
public class InternalConfig extends Config
{
    public InternalConfig()
    {
        super(null, null);
    }
}
