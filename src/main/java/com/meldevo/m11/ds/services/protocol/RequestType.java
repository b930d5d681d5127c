package com.meldevo.m11.ds.services.protocol;

/**
 * This class is the basic enumeration style class for determining what
 * type of request is being made through the AgentRequest class.
 */
public class RequestType
{
    /**
     * Types start at 1, so a request left at the default type 0 matches none of them. Each type
     * adds one, so kRawSetRequest is 13. Inserting a type renumbers all later ones.
     */
    public static final int kGetRequest = 1;
    public static final int kSetRequest = kGetRequest + 1;
    public static final int kStatusRequest = kSetRequest + 1;
    public static final int kGetResponseRequest = kStatusRequest + 1;
    public static final int kSetResponseRequest = kGetResponseRequest + 1;
    public static final int kHandShake = kSetResponseRequest + 1;
    public static final int kHandShakeResponse = kHandShake +1;
    public static final int kEventRequest = kHandShakeResponse + 1;
    public static final int kAllowedValuesRequest = kEventRequest + 1;
    public static final int kAllowedValuesResponseRequest = kAllowedValuesRequest + 1;
    public static final int kPing = kAllowedValuesResponseRequest + 1;
    public static final int kPong = kPing + 1;
    public static final int kRawSetRequest = kPong + 1;

}
