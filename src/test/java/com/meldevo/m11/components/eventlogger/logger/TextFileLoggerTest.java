package com.meldevo.m11.components.eventlogger.logger;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.pcns.util.DateTimeFormatUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The event log file as the independent logger keeps it: time and text per event, read back, cleared, size limit. */
class TextFileLoggerTest
{
    /**
     * Returns the same fixed text for any value and locale, so the text column of the logged line
     * is known exactly.
     */
    static class Text implements IFormatter
    {
        final String theText;
        Text(String aText) { theText = aText; }
        public String format(Object aValue) { return theText; }
        public String format(Object aValue, Locale aLocale) { return theText; }
    }

    @TempDir
    Path theDir;

    private static Event event(String aText)
    {
        Event event = new Event(new ObjectId("3.5.1.5.4.1"), new Text(aText));
        // Calendar months count from 0, so 11 is December; the 13:14:15 set here is the time
        // column the expected line checks.
        event.setTimestamp(new GregorianCalendar(2026, 11, 12, 13, 14, 15).getTime());
        return event;
    }

    @Test
    void eventsAreWrittenWithTimeAndTextReadBackAndCleared() throws Exception
    {
        String file = theDir.resolve("EventLog.txt").toString();
        // The expected date column is built with this same formatter, so the check holds whatever
        // date format it produces.
        DateTimeFormatUtils dates = new DateTimeFormatUtils() {};
        TextFileLogger log = new TextFileLogger(file, dates);
        Event event = event("Utility power failed");
        log.log(event);
        // An event without a formatter has no text, and the file must still hold only the first
        // event's line.
        log.log(new Event(new ObjectId("3.5.1.5.4.2")));   // no formatter: not logged
        // One line per event: date, time, text and object id, separated by tabs.
        String line = dates.formatTableDate(event.getTimestamp()) + "\t13:14:15\tUtility power failed\t" + event.getObjectId();
        assertEquals(List.of(line), Files.readAllLines(Path.of(file)));

        // a new logger on the same file reads it back
        assertEquals(List.of(line), new TextFileLogger(file, new DateTimeFormatUtils() {}).getLoggedData().getAll());

        log.eraseLog();
        assertFalse(Files.exists(Path.of(file)));
        assertEquals(0, log.getLoggedData().getSize());
    }

    @Test
    void sizeLimitKeepsTheNewestTwoThirds() throws Exception
    {
        String file = theDir.resolve("EventLog.txt").toString();
        TextFileLogger log = new TextFileLogger(file, new DateTimeFormatUtils() {});
        // With six lines allowed, trimming to the newest two-thirds before writing into a full log
        // goes: e7 leaves e3..e7, e9 leaves e5..e9, so e10 ends with e5..e10.
        log.setLogMaximumSize(6);
        for (int i = 1; i <= 10; i++)
        {
            log.log("e" + i);
            assertTrue(log.getLoggedData().getSize() <= 6);
        }
        List<String> expected = new ArrayList<>();
        for (int i = 5; i <= 10; i++) expected.add("e" + i);
        assertEquals(expected, Files.readAllLines(Path.of(file)));
        assertEquals(expected, log.getLoggedData().getAll());
    }
}
