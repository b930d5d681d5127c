/*
 * Turns an Event into one line of text through a single shared instance. The event's active flag
 * is looked up under a resource root named by the event id. A server address found among the
 * event's variable bindings adds an agent phrase and a host name. The parts are then put into the
 * template stored under the "allEvents" root. Because the resource root is instance state on the
 * shared instance, each step that sets the root and then looks values up runs while holding a lock
 * on it.
 */
package com.meldevo.m11.components.SmartEventHandler;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class EventFormatter extends BaseEventFormatter implements IFormatter {

    /**
     * Created once when the class loads; the private constructor keeps it the only instance, so
     * all callers share its resource root.
     */
    private static IFormatter theOnlyEventFormatter = new EventFormatter();

    private EventFormatter() {
        // Do nothing.
    }

    public static IFormatter getEventFormatter() {
        return theOnlyEventFormatter;
    }

    public String format(Object a_object) throws FormatterException, UnsupportedLocaleException {
        return format(a_object, Locale.getDefault());
    }

    public String format(Object a_eventObj, Locale a_locale) throws FormatterException, UnsupportedLocaleException {
        String _formattedEventStr = null;
        if (a_eventObj instanceof Event) {
            Event _event = (Event) a_eventObj;

            // Format message parts.
            String _eventId = _event.getObjectId().toString();
            // Its text makes the bundle key either "<eventId>.true" or "<eventId>.false".
            Boolean _activeState = new Boolean(_event.isActive());
            Vector _messagePartsVector = new Vector();
            synchronized (this) {
                setResourceRoot(_eventId);
                _messagePartsVector.addElement(lookupValue(_activeState.toString(), a_locale));
            }
            InetAddress _address = null;
            Enumeration _varBindEnum = _event.getVariableBindings();
            while (_varBindEnum.hasMoreElements()) {
                VariableBinding _binding = (VariableBinding) _varBindEnum.nextElement();
                // If several bindings carry the server address id, the last one wins.
                if (_binding.getObjectId().equals(ServerAddress.kOid)) {
                    _address = (InetAddress) _binding.getValue();
                }
            }
            // Set and used under the same lock, so a concurrent call cannot change the root before
            // these lookups run.
            synchronized (this) {
                setResourceRoot("allEvents");
                if (_address != null) {
                    _messagePartsVector.addElement(lookupValue("on_agent", a_locale));
                    _messagePartsVector.addElement(_address.getHostName());
                } else {
                    // Two empty parts keep the count at three, so with the default "## ## ##" an
                    // event without an address formats as the state text followed by two spaces.
                    _messagePartsVector.addElement(new String());
                    _messagePartsVector.addElement(new String());
                }
                // The template is itself looked up as "allEvents.template", so the root must still
                // be "allEvents" at this point.
                _formattedEventStr = getFormattedString(_messagePartsVector, a_locale);
            }
        } else {
            // Need to throw an exception.
            throw new FormatterException(1);
        }

        return _formattedEventStr;
    }

}
