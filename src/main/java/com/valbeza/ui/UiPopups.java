package com.valbeza.ui;

import com.valbeza.runtime.OS;
import com.valbeza.ui.awt.ErrorDialog;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Displays a small popup window.
 */
public class UiPopups {

    private static final String InfoIcon = "info-valbeza.png";
    private static final String QuestionIcon = "question-valbeza.png";

    public static boolean ask(Object question) {
        return ask(null, question);
    }

    public static boolean ask(Component aComponent, Object question) {
        String title = "Question";
        int optionType = JOptionPane.YES_NO_OPTION;
        int messageType = JOptionPane.QUESTION_MESSAGE;
        // A new ButtonsIcons is created for each dialog to look up the icon by resource name.
        Icon icon = new ButtonsIcons().getIcon(QuestionIcon);

        int ret = JOptionPane.showConfirmDialog(aComponent, question, title, optionType, messageType, icon);
        // Choosing No and closing the window both give false.
        return ret == JOptionPane.YES_OPTION;
    }

    public static boolean ask(Object question, String title, String option1, String option2) {
        return ask(null, question, title, option1, option2);
    }

    public static boolean ask(Component aComponent, Object question, String title, String option1, String option2) {
        String defaultButton = option1;
        return ask(aComponent, question, title, option1, option2, defaultButton);
    }

    /**
     * showOptionDialog returns the chosen option's index. YES_OPTION is 0, so true means option1
     * was picked; closing the window returns CLOSED_OPTION and gives false. defaultButton should
     * be one of the options to get initial focus.
     */
    public static boolean ask(Component aComponent, Object question, String title, String option1, String option2, String defaultButton) {
        int optionType = JOptionPane.YES_NO_OPTION;
        int messageType = JOptionPane.QUESTION_MESSAGE;
        Icon icon = new ButtonsIcons().getIcon(QuestionIcon);
        Object[] options = {option1, option2};

        int ret = JOptionPane.showOptionDialog(aComponent, question, title, optionType, messageType, icon, options, defaultButton);
        return ret == JOptionPane.YES_OPTION;
    }

    /**
     * Pops an information window with an OK button. Blocks until acknowledged.
     */
    public static void note(Object message) {
        // The cast picks the Component overload explicitly.
        note((Component) null, message);
    }

    /**
     * Pops an information window with an OK button. Blocks until acknowledged.
     */
    public static void note(Component aComponent, Object message) {
        String title = "";
        int messageType = JOptionPane.INFORMATION_MESSAGE;
        Icon icon = new ButtonsIcons().getIcon(InfoIcon);

        JOptionPane.showMessageDialog(aComponent, message, title, messageType, icon);
    }

    /**
     * Pops an information window with the given button. Blocks until acknowledged.
     */
    public static void note(Object message, String button) {
        note(null, message, button);
    }

    /**
     * Pops an information window with the given button. Blocks until acknowledged.
     */
    public static void note(Component aComponent, Object message, String button) {
        String title = "";
        // With an explicit options array, the option type adds no buttons. Only the given button
        // shows, and its result is ignored.
        int optionType = JOptionPane.YES_NO_OPTION;
        int messageType = JOptionPane.PLAIN_MESSAGE;
        Icon icon = new ButtonsIcons().getIcon(InfoIcon);
        Object[] options = {button};

        JOptionPane.showOptionDialog(aComponent, message, title, optionType, messageType, icon, options, button);
    }

    /**
     * Pops an error window with an OK button. Blocks until acknowledged.
     */
    public static void noteError(Object message) {
        noteError(null, message);
    }

    /**
     * Pops an error window with an OK button. Blocks until acknowledged.
     */
    public static void noteError(Component aComponent, Object message) {
        String title = "Error";
        int messageType = JOptionPane.ERROR_MESSAGE;

        JOptionPane.showMessageDialog(aComponent, message, title, messageType);
    }

    /**
     * Pops an error window with the given button. Blocks until acknowledged.
     */
    public static void noteError(Object message, String button) {
        // The cast is required: with a null first argument, both three-argument noteError
        // overloads apply and the call would be ambiguous.
        noteError((Component) null, message, button);
    }

    /**
     * Pops an error window with the given button. Blocks until acknowledged.
     */
    public static void noteError(Component aComponent, Object message, String button) {
        noteError(aComponent, null, message, button);
    }

    /**
     * Pops an error window with the given button. Blocks until acknowledged.
     */
    public static void noteError(String title, Object message, String button) {
        noteError(null, title, message, button);
    }

    /**
     * Pops an error window with the given button. Blocks until acknowledged.
     */
    public static void noteError(Component aComponent, String title, Object message, String button) {
        int optionType = JOptionPane.YES_NO_OPTION;
        int messageType = JOptionPane.ERROR_MESSAGE;
        // A null icon lets JOptionPane use its standard error icon for the message type.
        Icon icon = null;
        Object[] options = {button};

        JOptionPane.showOptionDialog(aComponent, message, title, optionType, messageType, icon, options, button);
    }

    /**
     * Pops a simple AWT error window.
     * @see com.valbeza.ui.awt.ErrorDialog
     */
    public static void awtNoteError(String message) {
        String title = "Error";
        ErrorDialog.show(title, message);
    }

    public static void unexpectedStartupError() {

        String msg = "Unable to start application. It's possible that you are missing class files.";
        // Only systems that are neither Windows nor Mac get the X-Windows hint.
        if (!OS.isWindows() && !OS.isMac()) {
            msg += "\nAlso, be sure to start app from X-Windows environment.";
        }

        awtNoteError(msg);
    }
}
