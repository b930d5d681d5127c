/*
 * One lookup returns an object for an ObjectId or throws InvalidObjectIdException.
 */
package com.meldevo.m11.arch.component;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;

public interface IComponent
{
    Object getInstanceOf(ObjectId aClassId) throws InvalidObjectIdException;
}
