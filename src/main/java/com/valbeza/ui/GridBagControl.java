package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

/**
 The GridBagLayout is a powerful layout manger for Java AWT interfaces.
 However, it can be quite annoying to deal with it directly. 
 <p>
 This class is helpful for managing GridBagLayout constraints on all
 components added to a given Container.
 <p>
 This class is also helpful for creating components that use the default
 GridBagConstraints.
 <p>
 This helper class will create a new GridBagLayout if one is not specified via
 the constructor. In any case, you can always gain access to the GridBagLayout
 via getLayout(). The setLayout() method is handy if you want to use the
 GridBagConstraints-add methods of this class on a different layout.
 <p>
 This class is particularly handy when dealing with a very long series of
 components being added to a Container. It's a convenient way of managing
 adds.
 */
public class GridBagControl extends GridBagConstraints {

    /**
     * Shared by all instances. It is created on first use, and callers only ever receive clones of
     * it.
     */
    static GridBagConstraints defaultConstraints;
    Container container;
    GridBagLayout g;
    /**
     * The cumulative constraints used by add(Component), addBlankCell and endRow(Component).
     */
    GridBagConstraints gc;
    boolean newRowPending;

    public void setLayout(GridBagLayout layout) {
        g = layout;
        // Replaces the container's layout. Constraints already registered with the old layout are
        // not carried over.
        container.setLayout(g);
    }

    public GridBagLayout getLayout() {
        return g;
    }

    /**
     Adds a Component to the Container with the current
     constraints.  You may use this method as an alternative to
     specifying gridx, gridy, etc.
     */
    public void add(Component c) {
        // GridBagLayout.setConstraints stores its own copy, so changes to gc after this call only
        // affect later adds.
        add(gc, c);
    }

    /**
     Warning that you will likely want to use add(Component), instead.
     Adds a Component to the Container with the GridBagConstraints
     specified. That's the constraints equivalent to the Container.add(Component)
     method.
     */
    public void add(GridBagConstraints componentConstraints, Component c) {
        g.setConstraints(c, componentConstraints);
        container.add(c);
    }

    /**
     Put the given Component centered in its cell as the last one in
     its row, using a copy of the current constraints.
     */
    public void addCentered(Component c) {
        // A copy is passed so that the CENTER anchor does not stick to the cumulative constraints.
        addCentered(getConstraints(), c);
    }

    /**
     Warning that you will likely want to use addCentered(Component), instead.
     This was originally designed to center a component within a grid cell,
     but in practice it seems to make much more sense to treat it as an end-
     of-row component.
     */
    public void addCentered(GridBagConstraints componentConstraints, Component c) {
        // Changes the anchor of the given object itself. The one-argument form passes a copy for
        // this reason.
        componentConstraints.anchor = GridBagConstraints.CENTER;
        endRow(componentConstraints, c);
    }

    /**
     Adds a blank spacer with the current constraints.
     This leaves an empty cell in the grid.
     */
    public void addBlankCell() {
        // The spacer is a one-space label, so the cell keeps the height of a line of text.
        add(gc, spacer());
    }

    /**
     This will leave this row of components full of empty spaces and then
     continue to components on the next row. Rows are only created as needed,
     so if you are pretty much designing components explicitly you won't see
     any space.
     */
    public void addBlankRow() {
        endRow();
    }

    /**
     Make a gap between components.
     */
    public void addHorizontalSpace() {
        GridBagConstraints spaceGc;

        // Starts from the default constraints, not the cumulative ones. weightx 1 makes this cell
        // take up extra horizontal space.
        spaceGc = getDefaultConstraints();
        spaceGc.weightx = 1;
        add(spaceGc, spacer());
    }

    public void addVerticalSpace() {
        GridBagConstraints spaceGc;

        spaceGc = getDefaultConstraints();
        spaceGc.weighty = 1;
        // weighty 1 gives this row the extra vertical space, and the spacer closes the row.
        endRow(spaceGc, spacer());
    }

    /**
     Adds the Component as the last one in its row, using a copy of the
     given GridBagConstraints rather than the cumulative one.
     */
    public void endRow(GridBagConstraints gc, Component c) {
        GridBagConstraints endRowGc;

        // Cloned so that REMAINDER is not written into the caller's or the cumulative constraints.
        endRowGc = (GridBagConstraints) gc.clone();
        endRowGc.gridwidth = GridBagConstraints.REMAINDER;
        add(endRowGc, c);
    }

    /**
     Adds the Component as the last one in its row, using the
     GridBagControl's cumulative GridBagConstraints.
     */
    public void endRow(Component c) {
        endRow(gc, c);
    }

    /**
     Skip to the next row. This method is typically only appropriate
     when the current Container for the current row contains no Components.
     */
    public void endRow() {
        // An empty label closes the row. It still gets the default ipady, so even an otherwise
        // empty row has some height.
        endRow(getDefaultConstraints(), new JLabel());
    }

    /**
     Adds the Component with a copy of the given GridBagConstraints
     rather than the cumulative one.
     */
    public void endColumn(GridBagConstraints gc, Component c) {
        GridBagConstraints endColumnGc;

        endColumnGc = (GridBagConstraints) gc.clone();
        endColumnGc.gridheight = GridBagConstraints.REMAINDER;
        add(endColumnGc, c);
    }

    /**
     Adds the Component with a copy of the GridBagControl's cumulative
     GridBagConstraints.
     */
    public void endColumn(Component c) {
        endColumn(gc, c);
    }

    /**
     Adds an empty label with the default constraints.
     */
    public void endColumn() {
        endColumn(getDefaultConstraints(), new JLabel());
    }

    /**
     Set the constraints that will apply to components added, add infra.
     */
    public void setConstraints(GridBagConstraints gc) {
        // Stored without a copy. Later changes to the passed object apply to every later add.
        this.gc = gc;
    }

    /**
     Get the constraints that apply to addded components, add infra.
     */
    public GridBagConstraints getConstraints() {
        // Returns a copy. Changing it has no effect until it is passed to setConstraints.
        return (GridBagConstraints) gc.clone();
    }

    /**
     Warning: This method is not intended for normal use.
     It lets maintainers set commonly used constraints in a central place.
     */
    public static void setDefaultConstraints(GridBagConstraints gc) {
        // Stored without a copy. It affects every later getDefaultConstraints call, including
        // those made by constructors. Passing null restores the built-in default on the next call.
        defaultConstraints = gc;
    }

    /**
     Returns a brand new GridBagConstraints for you to use. It is a copy
     of the default constraints, which unless set otherwise have ipadx
     and ipady set to 6, and do not fill or expand to fill the Container.
     <p>
     If you don't need to set any components individually, just use
     add(Component) and addCentered(Component), and the appropriate
     constraints are automatically used for you.
     <p>
     To use a programmatic approach:
     <PRE>
     GridBagConstraints beConstraints;
     Container container;

     beConstraints = GridBagControl.getDefaultConstraints();
     beConstraints.gridx = 0;
     beConstraints.gridy = 0;
     container.add(someComponent, beConstraints);
     </PRE>
     <p>
     You probably won't want to mix this programmatic approach and the
     add(Component) approach, because the latter may add components using
     a set of constraints independent of the ones you generated by
     getDefaultConstraints().
     */
    public static GridBagConstraints getDefaultConstraints() {
        if (defaultConstraints == null) {
            defaultConstraints = new GridBagConstraints();
            // ipadx and ipady add to the component's minimum size. For example, a label 50 pixels
            // wide gets at least 56.
            defaultConstraints.ipadx = 6;
            defaultConstraints.ipady = 6;
        }

        // A clone, so callers can change the result without affecting the shared default.
        return (GridBagConstraints) defaultConstraints.clone();
    }

    /**
     Returns a brand new copy of the default constraints, anchored
     to the north east.
     */
    public static GridBagConstraints getLabelConstraints() {
        GridBagConstraints labelConstraints;

        labelConstraints = getDefaultConstraints();
        labelConstraints.anchor = GridBagConstraints.NORTHEAST;

        return labelConstraints;
    }

    /**
     Returns a brand new copy of the default constraints, anchored
     to the east.
     <br>
     Use this instead of getLabelConstraints if you have for example a
     Label followed by a text field or a Choice.
     */
    public static GridBagConstraints getLabelForTextConstraints() {
        GridBagConstraints labelForTextConstraints;

        labelForTextConstraints = getDefaultConstraints();
        labelForTextConstraints.anchor = GridBagConstraints.EAST;

        return labelForTextConstraints;
    }

    /**
     Returns a brand new copy of the default constraints for text fields,
     which fill and grab space across X. The number of columns is
     Defaulted at 2.
     */
    public static GridBagConstraints getTextConstraints() {
        int DefaultTextColumns;
        // With 2 columns, a text field spans two cells, for example after a label.
        DefaultTextColumns = 2;
        return getTextConstraints(DefaultTextColumns);
    }

    /**
     Returns a brand new copy of the default constraints for text fields,
     which span the given number of columns and fill and grab space
     across X.
     */
    public static GridBagConstraints getTextConstraints(int columns) {
        GridBagConstraints textConstraints;

        textConstraints = getDefaultConstraints();
        textConstraints.gridwidth = columns;
        // fillHorizontalConstraints changes and returns the same object.
        textConstraints = fillHorizontalConstraints(textConstraints);

        return textConstraints;
    }

    /**
     This should only be used for stand-alone buttons and labels.
     Returns a brand new copy of the default constraints that fills
     horizontally.
     */
    public static GridBagConstraints getButtonConstraints() {
        GridBagConstraints buttonConstraints;

        buttonConstraints = getDefaultConstraints();
        buttonConstraints.fill = GridBagConstraints.HORIZONTAL;

        return buttonConstraints;
    }

    /**
     Returns a brand new copy of the default constraints that fills
     horizontally.
     */
    public static GridBagConstraints getComboBoxConstraints() {
        GridBagConstraints comboBoxConstraints;

        comboBoxConstraints = getDefaultConstraints();
        comboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;

        return comboBoxConstraints;
    }

    /**
     Returns a brand new copy of the default constraints for lists,
     which fill and grab space across X and Y.
     The number of rows is Defaulted at 5.
     */
    public static GridBagConstraints getListConstraints() {
        int DefaultListRows;
        DefaultListRows = 5;
        return getListConstraints(DefaultListRows);
    }

    /**
     Returns a brand new copy of the default constraints for lists,
     which span the given number of rows and fill and grab space
     across X and Y.
     <p>
     Caution: it is usually more sane and robust to allow this method to fill
     all available space, and write your own code to do the right thing rather
     than say what dimensions you want to use.
     */
    public static GridBagConstraints getListConstraints(int rows) {
        GridBagConstraints listConstraints;

        listConstraints = getDefaultConstraints();
        listConstraints.gridheight = rows;
        // Weights of 1 on both axes make the component take up spare space in both directions.
        listConstraints.fill = GridBagConstraints.BOTH;
        listConstraints.weightx = 1;
        listConstraints.weighty = 1;

        return listConstraints;
    }

    /**
     Returns a brand new copy of the default constraints for text areas,
     which fill and grab space across X and Y.
     <p>
     The number of rows is Defaulted at 5.
     Use setColumnConstraints to set the number of columns.
     */
    public static GridBagConstraints getTextAreaConstraints() {
        // Text areas use exactly the list constraints.
        return getListConstraints();
    }

    /**
     Returns a brand new copy of the default constraints for text areas,
     which span the given number of rows and fill and grab space across
     X and Y.
     <p>
     Use setColumnConstraints to set the number of columns.
     */
    public static GridBagConstraints getTextAreaConstraints(int rows) {
        return getListConstraints(rows);
    }

    /**
     Returns a brand new copy of the default constraints, anchored to
     the west. This method does not set the location.
     */
    public static GridBagConstraints getCheckBoxConstraints() {
        GridBagConstraints constraints;

        constraints = getDefaultConstraints();
        constraints.anchor = GridBagConstraints.WEST;

        return constraints;
    }

    /**
     Call this method to stretch the Component all the way across the
     Container. You can typically use this method for buttons.  This
     method does not set the location.
     */
    public static GridBagConstraints fillHorizontalConstraints(GridBagConstraints constraints) {
        // Changes the argument in place and returns it, so calls can be chained.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;

        return constraints;
    }

    /**
     Call this method to stretch the Component all the way down the
     Grid. This method does not set the location.
     */
    public static GridBagConstraints fillVerticalConstraints(GridBagConstraints constraints) {


        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 1;

        return constraints;
    }

    /**
     Call this method to stretch the Component all the way across and down
     the Grid. This method does not set the location.
     */
    public static GridBagConstraints fillConstraints(GridBagConstraints constraints) {
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        return constraints;
    }

    /**
     Set the number of rows the Component will span. This is sometimes useful,
     for example ask for 5 rows for the height of a list or text area Component.
     */
    public static GridBagConstraints setRowConstraints(GridBagConstraints constraints, int rows) {
        constraints.gridheight = rows;
        return constraints;
    }

    /**
     Set the number of columns the Component will span.
     */
    public static GridBagConstraints setColumnConstraints(GridBagConstraints constraints, int columns) {
        constraints.gridwidth = columns;
        return constraints;
    }

    /**
     Used internally some times when we need to take up space so the GridBagLayout
     will get the constraints we want for the future Components in the Container.
     */
    static Component spacer() {
        // A single space rather than an empty string gives the label a non-zero text size.
        return new JLabel(" ");
    }

    /**
     Constructs a grid bag control for a given container.
     The container's layout is set to a new GridBagLayout, and the
     default constraints are used.
     @param container The container whose components are to be controlled.
     */
    public GridBagControl(Container container) {
        this(container, new GridBagLayout(), getDefaultConstraints());
    }

    /**
     Constructs a grid bag control for a given container and
     GridBagLayout, using the default constraints.
     @param container The container whose components are to be controlled.
     @param g The GridBagLayout for laying out the components.
     */
    public GridBagControl(Container container, GridBagLayout g) {
        this(container, g, getDefaultConstraints());
    }

    /**
     Constructs a grid bag control for a given container and
     GridBagConstraints, with a new GridBagLayout.
     @param container The container whose components are to be controlled.
     @param gc The initial GridBagConstraints for the next components that
     are added to the container.
     */
    public GridBagControl(Container container, GridBagConstraints gc) {
        this(container, new GridBagLayout(), gc);
    }

    /**
     Constructs a grid bag control for a given container, GridBagLayout,
     and GridBagConstraints. A copy of the constraints is kept.
     @param container The container whose components are to be controlled.
     @param g The GridBagLayout for laying out the components.
     @param gc The initial GridBagConstraints for the next components that
     are added to the container.
     */
    public GridBagControl(Container container, GridBagLayout g, GridBagConstraints gc) {
        this.container = container;
        this.g = g;
        // A copy is kept, so later changes to the caller's object do not alter this control.
        this.gc = (GridBagConstraints) gc.clone();
        // Replaces any layout the container already had.
        container.setLayout(g);
    }
}
