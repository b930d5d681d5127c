package com.meldevo.m11.ds.services.omaha;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;

/**
 * Defines a flex param event descriptor.
 */
public interface IFlexParamEventDescriptor extends IFlexEventDescriptor {

    /**
     * The param object id.
     *
     * @return the param object id
     */
    ObjectId getParamObjectId();

    /**
     * The formatter for the param.
     *
     * @return the formatter
     */
    IFormatter getParamFormatter();
}
