package com.valbeza.ui;

import java.awt.Font;

import javax.swing.JComponent;

/**
 * The fonts of the installer's labels.
 */
public class Fonts
{
    /**
     * All four fonts use the logical Dialog family. Sizes are in points, and the instances are
     * shared by every caller.
     */
    public static final Font Dialog = new Font("Dialog", Font.PLAIN, 12);
    public static final Font Small = new Font("Dialog", Font.PLAIN, 10);
    public static final Font Bold = new Font("Dialog", Font.BOLD, 12);
    public static final Font Big = new Font("Dialog", Font.BOLD, 16);

    public static void setFont(JComponent component, Font font)
    {
        component.setFont(font);
    }
}
