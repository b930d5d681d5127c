/*
 * Sets No as the default, closes the dialog through a window-closing event as the frame's close
 * button would, and expects no() to be true.
 */
package com.valbeza.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;

import org.junit.jupiter.api.Test;

/**
 * The installer's yes/no question. Needs a display.
 */
public class YesNoDialogTest
{
    @Test
    public void closingFromTheWindowFrameGivesTheDefaultNo() throws Exception
    {
        YesNoDialog d = new YesNoDialog();
        d.setNoToDefault();
        d.createPanel();
        d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
        assertTrue(d.no());
    }
}
