/*
 * Stand-in for the FlexNet licensing client API (com.flexnet.*), which no registry serves.
 * It plays a licence server that always refuses: no licence is ever granted, no trial is
 * loaded, and every request to a server fails.
 */
package com.flexnet.licensing.exceptions;

import com.flexnet.lm.FlxException;

public class InputTypeMismatchException extends FlxException
{
    public InputTypeMismatchException(String message)
    {
        super(message);
    }
}
