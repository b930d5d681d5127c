/*
 * Builds installer dialogs by looking up localized titles and button labels through the running
 * Installer and passing them to a new UserNotices on each call. The ask overloads chain into each
 * other: the one-argument form adds no extra lines, the two-argument form uses the localized
 * "Question" as title and localized "Yes" as default label, the four-argument form adds localized
 * Yes and No labels, and the six-argument form passes the caller's labels through unchanged. The
 * note methods show messages with a localized Ok label; the String forms of noteWarning and
 * noteError put their single message into a one-item list.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.ui.UserNotices;

import java.util.List;
import java.util.Vector;

public class InstallerPopups {
    public static boolean ask(String text) {
        return ask(text, null);
    }

    public static boolean ask(String text, List components) {
        String line1 = getLocalizedString("Question");
        String line2 = text;

        String defaultLabel = getLocalizedString("Yes");

        // The caller's text becomes the second line, under the localized Question title.
        return ask(line1, line2, components, defaultLabel);
    }

    public static boolean ask(String line1, String line2, List components, String defaultLabel) {
        String yesLabel = getLocalizedString("Yes");
        String noLabel = getLocalizedString("No");

        // A fresh UserNotices object is built for each question; this class keeps no state of its
        // own.
        return new UserNotices().ask(line1, line2, components, yesLabel, noLabel, defaultLabel);
    }


    /**
     * Asks a question with custom button labels.
     *
     * @param line1 - title of the question.
     * @param line2 - text to present to the user.
     * @param components - a List of further lines.
     * @param firstButtonLabel - the label of the yes button.
     * @param middleButtonLabel - the label of the no button.
     * @param lastButtonLabel - the label of the default button.
     */
    public static boolean ask(String line1, String line2, List components, String firstButtonLabel, String middleButtonLabel, String lastButtonLabel) {
        // Labels are passed as given, with no lookup, so callers such as the wizard's cancel
        // confirmation hand in strings they have already localized.
        return new UserNotices().ask(line1, line2, components, firstButtonLabel, middleButtonLabel, lastButtonLabel);
    }

    public static void noteWarning(String line1) {
        String line2 = getLocalizedString("Warning");
        String defaultButton = "";
        String line3 = getLocalizedString("Ok");
        List components = new Vector();
        components.add(line1);

        // The localized Warning is the title, an empty string fills the default button slot, and
        // the message travels as the only item of the component list.
        new UserNotices().note(line2, defaultButton, components, line3);
    }

    public static void note(String line1) {
        String defaultLabel = getLocalizedString("Ok");
        new UserNotices().note(line1, defaultLabel);
    }

    public static void note(String line1, List components) {
        String defaultLabel = getLocalizedString("Ok");
        new UserNotices().note(line1, components, defaultLabel);
    }

    public static void noteError(String line1) {
        String line2 = getLocalizedString("Error");
        String defaultButton = "";
        String okButton = getLocalizedString("Ok");
        List components = new Vector();
        components.add(line1);

        // Same shape as noteWarning, with the localized Error as title.
        new UserNotices().note(line2, defaultButton, components, okButton);
    }

    public static void noteError(List components) {
        String line1 = getLocalizedString("Error");

        String line2 = getLocalizedString("Ok");
        // Unlike noteError(String), this passes the caller's list as is, adding only the localized
        // Error title and Ok label.
        new UserNotices().note(line1, components, line2);
    }


    /**
     * Every label in this class is resolved through Installer.getInstaller(), so these popups
     * depend on that installer having been set up.
     */
    private static String getLocalizedString(String key)
    {
        return Installer.getInstaller().getLocalizedString(key);
    }
    private static String getLocalizedString(String key, String value)
    {
        return Installer.getInstaller().getLocalizedString(key, value);
    }
}
