package com.valbeza.ui;

/**
 * Something that shows the progress text and progress units of a long task.
 */
public interface TextDisplayable
{
    public void displayText(String text);

    /**
     * Takes progress units of the task, on a scale the implementer chooses.
     */
    public void displayProgress(int progress);
}
