/*
 * Keeps an ordered list of listeners and hands each message, with its source, to every listener in
 * the order they were added, logging each delivery.
 */
package com.valbeza.util;

import com.valbeza.io.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MessageDelegate
{
    private static Log log = new Log("messagedelegate");

    private List listeners = new Vector();


    public void addListener(MessageListener l)
    {
        listeners.add(l);
        log.write("added listener for " + l.getClass().getName()
                     + " to " + getClass().getName());
    }

    /**
     * Both source and message are dereferenced for the log line before each listener is called, so
     * neither may be null unless the list is empty; delivery runs on the caller's thread.
     */
    public void sendMessage(Object source, Object message)
    {
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            MessageListener l = (MessageListener)iterator.next();
            log.write("sending message \"" + message.toString() + "\""
                         + " to " + source.getClass().getName());
            l.gotMessage(source, message);
        }
    }

}
