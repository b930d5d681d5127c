package com.valbeza.ui;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * The installer's logo marquee, updated in place after its settings change. Needs a display.
 */
public class MarqueeTest
{
    @Test
    public void updatingTwiceAfterTheCloseRowIsDroppedKeepsTheMainText() throws Exception
    {
        Marquee m = new Marquee();
        m.setBackgroundFilename("logo.gif");
        m.setCloseLabel("Close");
        JPanel p = m.getPanel();
        m.setCloseLabel(null);
        m.updatePanel();
        m.updatePanel();
        assertEquals(1, p.getComponentCount());
        assertFalse(p.getComponent(0) instanceof JPanel, "the main text stays");
    }
}
