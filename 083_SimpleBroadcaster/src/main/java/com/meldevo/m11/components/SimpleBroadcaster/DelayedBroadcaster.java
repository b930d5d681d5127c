/*
 * DelayedBroadcaster is a thread that turns one triggering event into runs of an external notifier
 * program, either once or again and again. run works out the repeat period and loops over
 * broadcast_message, waiting on the object's own monitor between passes. cancelBroadcast, given
 * the matching trigger id, clears the enabled flag and interrupts that wait so the loop ends.
 * broadcast_message builds a command line of quoted fields. send_broadcast_message splits that
 * line back into an argument array with splitCommand and passes it to Runtime.exec.
 */
package com.meldevo.m11.components.SimpleBroadcaster;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastAddressList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DelayedBroadcaster extends Thread {

  private static final int kSecondsToMilliSecondsConversion = 1000;

  /**
   * Thirty seconds expressed in milliseconds (30000), the shortest period allowed between repeats.
   */
  private static final int kMinimumAllowedInterval = kSecondsToMilliSecondsConversion * 30;

  private static final String kComponentName = "DelayedBroadcaster";

  private static final String kFieldSeparator = " ";

  private static final String kAllRecipients = "ALL";

  private static final String kDomainRecipients = "DOMAIN";

  /**
   * The trailing space separates this keyword from the first quoted recipient that follows it.
   */
  private static final String kSpecificRecipients = "SPECIFIC ";

  // application name wrapped in double quotes so it is passed as a single
  // field on the command line
  private String theApplicationName;

  private boolean theBroadcastIsEnabled;

  private BroadcastEvent theBroadcastEvent;

  private Event theEvent;

  private String theExecutable;

  private IDataSource theDataSource;

  public DelayedBroadcaster(final String aApplicationName,
      final String aNotifierExecutable, final BroadcastEvent aBroadcastEvent,
      final Event aEvent, final IDataSource aDataSource) {
    theBroadcastIsEnabled = true;
    // The name is quoted once here because the same text is appended to every command this thread
    // builds.
    theApplicationName = quoteField(aApplicationName);
    theExecutable = aNotifierExecutable;
    theBroadcastEvent = aBroadcastEvent;
    theEvent = aEvent;
    theDataSource = aDataSource;
  }

  public synchronized void run() {
    // The interval is in seconds. For example, 10 becomes 10000 ms, which is below the minimum and
    // is raised to 30000. Zero or a negative value means a single broadcast.
    int aBroadcastInterval = theBroadcastEvent.getPeriodicInterval();
    aBroadcastInterval *= kSecondsToMilliSecondsConversion;
    // check to see if periodic interval is less the minimum allowed
    if ((aBroadcastInterval > 0) && (aBroadcastInterval < kMinimumAllowedInterval)) {
      aBroadcastInterval = kMinimumAllowedInterval;
    }

    boolean keepRunning = true;
    while (keepRunning) {
      // The flag is cleared first so that a non-periodic event leaves the loop after one pass.
      keepRunning = false;
      broadcast_message();

      if (aBroadcastInterval > 0) {

        try {
          // wait releases this monitor, which is what lets the synchronized cancelBroadcast run. A
          // timeout and an interrupt both fall through to the flag check below.
          this.wait(aBroadcastInterval);
        } catch (InterruptedException e) {
        }

        keepRunning = isBroadcastEnabled();
      }
    }
  }

  /**
   * Because this method shares the monitor with run, it can only take the lock while run is
   * waiting or not running. A call with a different trigger id changes nothing.
   */
  public synchronized void cancelBroadcast(final ObjectId aTriggerEventId) {

    if (theEvent.getObjectId().equals(aTriggerEventId)) {

      theBroadcastIsEnabled = false;
      interrupt();
    }
  }

  public ObjectId getTriggerId() {
    return theEvent.getObjectId();
  }

  private synchronized boolean isBroadcastEnabled() {
    return theBroadcastIsEnabled;
  }

  private void broadcast_message() {

    final IFormatter formatter = theEvent.getFormatter();

    try {

      String command = theExecutable + kFieldSeparator;
      String message;

      // On a Linux host with a Japanese default locale, the text is formatted for an empty locale
      // instead of the default one.
      if (Locale.getDefault().toString().compareToIgnoreCase("ja_JP") == 0
          && System.getProperty("os.name").compareToIgnoreCase("Linux") == 0) {

        Locale tmpLocale = new Locale("", "", "");

        message = formatter.format(theEvent, tmpLocale);

      } else {
        message = formatter.format(theEvent);

      }

      // The command now reads: executable "message" "application" , followed by the recipient part
      // added below.
      command += quoteField(message) + kFieldSeparator + theApplicationName + kFieldSeparator;

      // Type 1 sends to the specific list, 2 to ALL, 3 to both (two processes), and 4 to DOMAIN.
      // Any other value sends nothing.
      final int broadcastType = theBroadcastEvent.getBroadcastType();

      if (2 == broadcastType || 3 == broadcastType) {
        final String allRecipientsCommand = command.concat(kAllRecipients);
        send_broadcast_message(allRecipientsCommand);
      }

      if (4 == broadcastType) {
        final String domainRecipientsCommand = command.concat(kDomainRecipients);
        send_broadcast_message(domainRecipientsCommand);
      }

      if (1 == broadcastType || 3 == broadcastType) {
        String specificRecipientsCommand = command.concat(kSpecificRecipients);
        Iterator iterator = null;
        try {
          // The address list is read fresh on each pass. Any failure leaves the iterator null, and
          // the specific broadcast is skipped.
          iterator = (Iterator) theDataSource.get(BroadcastAddressList.kOid).getValue();
        } catch (Exception e) {
        }
        if (null != iterator && iterator.hasNext()) {
          while (iterator.hasNext()) {

            String aRecipient = (String) iterator.next();
            specificRecipientsCommand += quoteField(aRecipient);
            specificRecipientsCommand += kFieldSeparator;
          }
          send_broadcast_message(specificRecipientsCommand);
        }
      }

    } catch (FormatterException e) {

      DEBUG.Log(kComponentName, "Format Exception for event: (event)",
          new ParameterDebugModel(theEvent));
    } catch (UnsupportedLocaleException e) {

      DEBUG.Log(kComponentName, "Unsupported localed for event: (event)",
          new ParameterDebugModel(theEvent));
    }
  }

  /**
   * Double quotes become single quotes so the text cannot close the field early. Trailing
   * backslashes are doubled so they do not escape the closing quote: abc\ becomes "abc\\". A null
   * field becomes "null".
   */
  private static String quoteField(final String aField) {
    final String text = String.valueOf(aField).replace('"', '\'');
    int end = text.length();
    while (end > 0 && text.charAt(end - 1) == '\\') {
      end--;
    }
    final StringBuffer buffer = new StringBuffer("\"");
    buffer.append(text.substring(0, end));
    for (int i = end; i < text.length(); i++) {
      buffer.append("\\\\");
    }
    buffer.append('"');
    return buffer.toString();
  }

  /**
   * The command is split on whitespace outside quotes. Quote characters toggle quoting and are
   * dropped, so an empty "" still yields an empty argument. For example, "abc\\" yields the single
   * argument abc\.
   */
  private static String[] splitCommand(final String aCommand) {
    final List tokens = new ArrayList();
    final StringBuffer token = new StringBuffer();
    boolean quoted = false;
    boolean inToken = false;
    for (int i = 0; i < aCommand.length(); i++) {
      final char c = aCommand.charAt(i);
      if (c == '"') {
        quoted = !quoted;
        inToken = true;
      } else if (quoted && c == '\\') {
        int j = i;
        while (j < aCommand.length() && aCommand.charAt(j) == '\\') {
          j++;
        }
        int count = j - i;
        // A run of backslashes is halved only when it comes just before a quote, using integer
        // division: two backslashes give one, three give one.
        if (j < aCommand.length() && aCommand.charAt(j) == '"') {
          count /= 2;
        }
        for (int k = 0; k < count; k++) {
          token.append('\\');
        }
        // Setting i to j - 1 makes the loop's increment resume at the first character after the
        // backslash run.
        i = j - 1;
        inToken = true;
      } else if (!quoted && Character.isWhitespace(c)) {
        if (inToken) {
          tokens.add(token.toString());
          token.setLength(0);
          inToken = false;
        }
      } else {
        token.append(c);
        inToken = true;
      }
    }
    if (inToken) {
      tokens.add(token.toString());
    }
    return (String[]) tokens.toArray(new String[tokens.size()]);
  }

  private void send_broadcast_message(String aCommand) {

    if (null != aCommand) {

      try {

        Runtime runtime = Runtime.getRuntime();
        DEBUG.Trace("$$$$$$$$$$$$$$ SimpleBroadcaster command");
        DEBUG.Trace(aCommand);
        DEBUG.Trace("$$$$$$$$$$$$$$$$$$$$$$$$$");
        if (OEMDebug.OEM) {
          OEMDebug.log(aCommand);
        }
        // Passing an array keeps exec from re-tokenizing the command. The started process is not
        // waited for.
        runtime.exec(splitCommand(aCommand));

      } catch (Exception e) {

        DEBUG.Log(kComponentName, "Could not launch broadcast executable: "
            + aCommand);
      }
    }
  }
}
