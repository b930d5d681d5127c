package com.valbeza.JExpress.Uninstaller;

import java.util.Vector;

/**
 * One line of the uninstall instructions: a command word and its arguments.
 */
class Command
{
    String name;
    /**
     * The words after the command name, in order.
     */
    Vector args;

    Command(String name, Vector args)
    {
        this.name = name;
        this.args = args;
    }
}
