/*
 * Shows the readme text named by the installReadmeFilename property, using TextPanel's display.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.util.PropertyList;

public class ReadMePanel extends TextPanel
{

    public ReadMePanel(PropertyList list)
    {
        super(list, list.getProperty("installReadmeFilename"));
    }

    public String getName()
    {
        return "ReadMePanel";
    }

}
