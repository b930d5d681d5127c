/*
 * Shows message dialogs to the user through chains of overloads that fill in defaults. Those
 * chains end in ask, note or noteError, plus a separate AWT path. ask builds a YesNoDialog, shows
 * it and returns the user's choice. note and noteError hand their text to a NoteSwinger, which
 * builds a NoteDialog in swingBefore and shows it in workInBackground. note uses the info icon and
 * noteError uses the error icon. Exceptions while building or showing a Swing dialog are written
 * to the "notices" log rather than thrown.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.ui.awt.ErrorDialog;

import java.util.List;
import java.util.Vector;

/**
 * Displays notices to users notifying them of information,
 * of a need for them to have to take an action, or an error
 * that they should be informed about because it might need
 * to be corrected.
 */
public class UserNotices {

    /**
     * Icon resource names passed to the dialogs with setIconName: info for notes, question for
     * ask, error for noteError.
     */
    private static final String InfoIcon = "info-valbeza.png";
    private static final String QuestionIcon = "question-valbeza.png";
    private static final String ErrorIcon = "error-valbeza.png";

    private static final Log log = new Log("notices");

    /**
     * The yes option is also the default button here.
     */
    public boolean ask(String title, String header, String yesOption, String noOption) {
        return ask(title, header, null, yesOption, noOption);
    }

    public boolean ask(String title, String header, List note, String yesOption, String noOption) {
        return ask(title, header, note, yesOption, noOption, yesOption);
    }

    /**
     * The preset answer is what gets returned if showing the dialog fails after the default is
     * chosen. Otherwise yes() supplies the result. If defaultButtonOption is null, equals throws,
     * the exception is logged, and the result is false.
     */
    public boolean ask(String title, String header, List note, String yesOption, String noOption, String defaultButtonOption) {
        boolean answer = false;
        try {
            YesNoDialog askDialog = new YesNoDialog();
            askDialog.setTitle(title);
            askDialog.setHeader(header);
            askDialog.setNote(note);
            askDialog.setIconName(QuestionIcon);
            askDialog.setYesLabel(yesOption);
            askDialog.setNoLabel(noOption);
            // The default button is matched by its label text, so if the yes and no labels are
            // equal, the no button becomes the default.
            if (defaultButtonOption.equals(noOption)) {
                askDialog.setNoToDefault();
                answer = false;
            } else {
                askDialog.setYesToDefault();
                answer = true;
            }
            askDialog.createPanel();
            askDialog.setVisible(true);
            answer = askDialog.yes();
        } catch (Exception e) {
            log.write(e);
        }
        return answer;
    }

    /**
     * Wraps the single message in a one-element list and uses "OK" as the button label.
     */
    public void note(String onePieceOfNews) {
        List note = new Vector();
        note.add(onePieceOfNews);
        note(note, "OK");
    }

    public void note(String onePieceOfNews, String ok) {
        List note = new Vector();
        note.add(onePieceOfNews);
        note(note, ok);
    }

    /**
     * Continues with a null header.
     */
    public void note(List note, String ok) {
        note(null, note, ok);
    }

    /**
     * Continues with an empty title; the noteError chain passes null instead.
     */
    public void note(String header, List note, String ok) {
        note("", header, note, ok);
    }

    public void note(String title, String header, List note, String ok) {
        note(title, header, note, ok, InfoIcon);
    }

    public void note(String title, String header, List note, String ok, String iconName) {
        NoteSwinger swinger = new NoteSwinger(title, header, note, ok, iconName);
        swinger.execute();
    }

    /**
     * Continues through the overloads with "OK" as the button, then a null title, then a null
     * header with the message wrapped in a one-element list.
     */
    public void noteError(String note) {
        String ok = "OK";
        noteError(note, ok);
    }

    public void noteError(String note, String ok) {
        String title = null;
        noteError(title, note, ok);
    }

    public void noteError(String title, String note, String ok) {
        String header = null;
        List noteList = new Vector();
        noteList.add(note);
        noteError(title, header, noteList, ok);
    }

    public void noteError(String title, String header, List note, String ok) {
        NoteSwinger swinger = new NoteSwinger(title, header, note, ok, ErrorIcon);
        swinger.execute();
    }

    // Shows an error using an AWT dialog instead of Swing
    public void awtNoteError(String onePieceOfNews) {
        ErrorDialog.show("Error", onePieceOfNews);
    }

    public void unexpectedStartupError() {
        awtNoteError("Unable to start application. It's possible that you are missing class files.");
    }


    // Builds the note dialog on the Swing thread, then shows it in the background
    private class NoteSwinger extends Swinger {

        /**
         * Stays null if building the dialog fails, and workInBackground then shows nothing.
         */
        private NoteDialog dialog = null;
        private String title;
        private String header;
        private List note;
        private String ok;
        private String iconName;

        /**
         * Only stores the arguments; the dialog is built later in swingBefore.
         */
        public NoteSwinger(String title, String header, List note, String ok, String iconName) {
            this.title = title;
            this.header = header;
            this.note = note;
            this.ok = ok;
            this.iconName = iconName;
        }

        @Override
        public void swingBefore() {
            // All setters run before createPanel, so the panel is built from the final title,
            // header, note, icon and button label.
            try {
                dialog = new NoteDialog();
                dialog.setTitle(title);
                dialog.setHeader(header);
                dialog.setNote(note);
                dialog.setIconName(iconName);
                dialog.setOkLabel(ok);
                dialog.createPanel();
            } catch (Exception e) {
                UserNotices.log.write(e);
            }
        }

        @Override
        public void workInBackground() {
            // The null check skips showing when construction failed in swingBefore.
            if (dialog != null) {
                dialog.setVisible(true);
            }
        }

    }

}
