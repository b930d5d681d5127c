package com.meldevo.m11.arch.datasource;

/**
 * A tag interface used to identify the basic IResult functions
 */

public interface IResult
{
}
