/*
 * Shows read-only text in a non-editable JTextArea that wraps by line and word, and places it as
 * the only view of a scroll pane with both scroll bars turned off, so the text wraps like a
 * multi-line label. Setting the text, font or rows goes through calcSize, which estimates a row
 * count from the text's pixel width, and then setupScrollPane, which configures the area and puts
 * it in the viewport. Preferred size is the text's width capped at MaxWidth, by rows times the
 * font's line height. Colors, font and borders are kept in fields, so they can be set before the
 * text area exists and are applied again each time it is configured.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A JLabel replacement that wraps the text it holds.
 *
 * When using "setText", the text is set into the text area inside.
 *
 */
public final class JWordWrapLabel extends javax.swing.JScrollPane {

    /**
     * Name that getTextArea gives the inner text area each time it configures it.
     */
    public final static String MessageArea = "MessageArea";

    /**
     * Computed once when the class loads, from the usable screen area at that moment; for example,
     * a 1920-pixel-wide area gives 960.
     */
    public final static int MaxWidth = getMaxWidth();
    private final static int MinRows = 2;

    private String text = null;
    private int rows = MinRows;
    private int sideMargins = 0;

    /**
     * Both stay -1 until the constructor calls setFontDimensions; only fontLineHeight feeds the
     * size, and fontCharWidth is only logged.
     */
    private int fontCharWidth = -1;
    private int fontLineHeight = -1;

    private Font font = null;
    private Color foreground = null;
    private Color background = null;
    private Border areaBorder = null;
    private Border scrollBorder = null;

    /**
     * Created lazily by getTextArea on the first setupScrollPane; until then setters only store
     * their value, and getTextArea applies it later.
     */
    private JTextArea textArea = null;

    private final static Log log = new Log("wraplabel");

    //--------------------------------------------------------------
    public JWordWrapLabel() {
        this(Fonts.Dialog);
    }

    //--------------------------------------------------------------
    public JWordWrapLabel(String s) {
        this();
        setAndWrapText(s);
    }

    //--------------------------------------------------------------
    public JWordWrapLabel(String s, Font f) {
        this(f);
        setAndWrapText(s);
    }

    //--------------------------------------------------------------
    public JWordWrapLabel(Font f) {
        // Only the font and background are set here; no text area is built or shown until setText,
        // setRows or setFont runs setupScrollPane. The two-int JScrollPane constructor takes the
        // vertical policy first, then the horizontal one.
        super(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER,
              javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        font = f;
        // Uses a default panel's background so the label matches the panels around it.
        setBackground(new JPanel().getBackground());
        // No text area exists yet, so the metrics come from a throwaway area that uses the stored
        // font.
        setFontDimensions();
    }

    //--------------------------------------------------------------
    public String getText() {
        return text;
    }

    //--------------------------------------------------------------
    public void setText(String s) {
        // setAndWrapText already recomputes the rows and copies the text into the area; the update
        // call afterwards goes through the shared layout helper.
        setAndWrapText(s);
        if (textArea != null) {
            UiLayoutUtilities.update(textArea, s);
        }
    }

    //--------------------------------------------------------------
    public String getName() {
        String name = null;
        // Returns null until the area exists. Because getTextArea renames the area to MessageArea
        // on every configuration, a name set earlier is replaced after the next text, font or rows
        // change.
        if (textArea != null) {
            name = textArea.getName();
        }
        return name;
    }

    //--------------------------------------------------------------
    public void setName(String name) {
        if (textArea != null) {
            textArea.setName(name);
        }
    }

    //--------------------------------------------------------------
    public int getRows() {
        return rows;
    }

    //--------------------------------------------------------------
    public void setRows(int value) {
        // The value only lasts until the next text or font change, because calcSize recomputes
        // rows then.
        rows = value;
        log.write("set rows: " + rows);
        setupScrollPane();
    }

    //--------------------------------------------------------------
    public Font getFont() {
        return font;
    }

    //--------------------------------------------------------------
    public void setFont(Font value) {
        // The line height is recomputed before wrapText so that the row count and size use the new
        // font's metrics.
        font = value;
        if (textArea != null) {
            textArea.setFont(font);
        }
        setFontDimensions();
        wrapText();
    }

    //--------------------------------------------------------------
    public Color getForeground() {
        return foreground;
    }

    //--------------------------------------------------------------
    public void setForeground(Color c) {
        foreground = c;
        if (textArea != null) {
            textArea.setForeground(foreground);
        }
    }

    //--------------------------------------------------------------
    public Color getBackground() {
        return background;
    }

    //--------------------------------------------------------------
    public void setBackground(Color c) {
        background = c;
        if (textArea != null) {
            textArea.setBackground(background);
        }
        // Passes the stored field, which getBackground returns, so the scroll pane and the area
        // share one color.
        super.setBackground(getBackground());
    }

    //--------------------------------------------------------------
    public Border getAreaBorder() {
        return areaBorder;
    }

    //--------------------------------------------------------------
    // A non-zero horizontal inset is recorded as side margins on both sides.
    public void setAreaBorder(Border b, int horizontalInset) {
        areaBorder = b;
        // An inset of zero keeps any side margin recorded earlier; an inset of 5, for example,
        // records 10.
        if (horizontalInset != 0) {
            sideMargins = 2 * horizontalInset;
        }
        // A null border is stored but not given to the area, so the area keeps its current border.
        if ((textArea != null) &&
            (areaBorder != null)) {
            textArea.setBorder(areaBorder);
        }
    }

    //--------------------------------------------------------------
    public Border getScrollBorder() {
        return scrollBorder;
    }

    //--------------------------------------------------------------
    public void setScrollBorder(Border b) {
        // Only stored here; it takes effect at the next setupScrollPane, after setRows, setText or
        // setFont.
        scrollBorder = b;
    }

    //--------------------------------------------------------------
    private void setupScrollPane() {
        // When no scroll border is chosen, an empty border removes the scroll pane's default frame
        // so it looks like a plain label.
        if (scrollBorder == null) {
            setBorder(new EmptyBorder(0, 0, 0, 0));
        } else {
            setBorder(scrollBorder);
        }
        getViewport().setBackground(getBackground());
        // A viewport holds one view, so adding the same area on each call replaces it rather than
        // stacking it.
        getViewport().add(getTextArea());
    }

    //--------------------------------------------------------------
    private javax.swing.JTextArea getTextArea() {
        if (textArea == null) {
            textArea = getNewTextArea();
        }
        // Sizing the area to this component's preferred size makes it wrap at that width and sets
        // its height to fit the current rows.
        textArea.setPreferredSize(this.getPreferredSize());
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBackground(getBackground());
        textArea.setFont(font);
        // Each configuration copies the current text, font and colors into the area; this is how
        // values stored before the area existed take effect.
        textArea.setText(text);
        textArea.setName(MessageArea);
        if (foreground != null) {
            textArea.setForeground(foreground);
        }
        if (areaBorder != null) {
            textArea.setBorder(areaBorder);
        }
        return textArea;
    }

    //--------------------------------------------------------------
    public Dimension getPreferredSize() {
        // Width is the whole text measured on one line, capped at MaxWidth, and MaxWidth when the
        // text is null. For example, with MaxWidth 960, a 600-pixel text gives 600 and a
        // 2000-pixel text gives 960.
        int width = 0;
        if (text != null) {
            int textWidth = getFontMetrics().stringWidth(text);
            if (textWidth < MaxWidth) {
                width = textWidth;
                log.write("width set to text width: " + width);
            } else {
                width = MaxWidth;
                log.write("width set to max width: " + width);
            }
        } else {
            width = MaxWidth;
            log.write("no text, so width set from graphics env: " + width);
        }
        // For example, 3 rows at a 16-pixel line height give 48.
        int height = (getRows() * fontLineHeight);
        log.write("preferred size: " + width + " width; " + height + " height");
        log.write("                " + fontCharWidth + " fontCharWidth: " + fontLineHeight + " fontLineHeight");
        return new Dimension(width, height);
    }

    //--------------------------------------------------------------
    private void setAndWrapText(String s) {
        text = s;
        log.write("text: " + text);
        // The text must be stored before wrapText measures it.
        wrapText();
    }

    //--------------------------------------------------------------
    private void wrapText() {
        // calcSize has to run first, because getTextArea reads getPreferredSize, and that depends
        // on rows.
        calcSize();
        setupScrollPane();
    }

    //--------------------------------------------------------------
    private void calcSize() {
        // Null or empty text falls back to MinRows.
        if ((text != null) &&
            (text.length() > 0)) {
            // rows = lines of text
            int textWidth = getFontMetrics().stringWidth(text);
            log.write("textWidth: " + textWidth);
            int rowWidth = getPreferredSize().width;
            log.write("rowWidth: " + rowWidth);
            // Adds one row for each rowWidth of text on top of the starting row. For example, 1500
            // pixels of text with rowWidth 960 loops twice (1500, then 540) and gives 3 rows; text
            // narrower than MaxWidth has a rowWidth equal to its own width, so it gives 2.
            rows = 1; // start with one row
            while (textWidth > 0) {
                textWidth = textWidth - rowWidth;
                rows = rows + 1;
            }
            log.write("rows for text: " + rows);
            // Each newline adds another row, so a text with two newlines gets 2 more.
            int numBlankRows = getBlankRows();
            if (numBlankRows > 0) {
                rows = rows + numBlankRows;
                log.write("rows with blank rows: " + rows);
            }
        } else {
            rows = MinRows;
            log.write("no text, so set rows to min: " + rows);
        }
    }

    //--------------------------------------------------------------
    private int getBlankRows() {
        // Counts newline characters by cutting the string just past each one found; text with no
        // newline returns 0.
        int count = 0;
        if (text != null) {
            String substring = text;
            String newline = "\n";
            int startpos = substring.indexOf(newline);
            while (startpos > -1) {
                count++;
                startpos++;  // skip that newline
                substring = substring.substring(startpos);
                startpos = substring.indexOf(newline);
            }
            log.write("blank rows: " + count);
        }
        return count;
    }

    //--------------------------------------------------------------
    private javax.swing.JTextArea getNewTextArea() {
        javax.swing.JTextArea textArea = new javax.swing.JTextArea();
        textArea.setFont(font);
        return textArea;
    }

    //--------------------------------------------------------------
    private FontMetrics getFontMetrics() {
        // Both branches measure the stored font; the throwaway area only supplies a component to
        // ask.
        JTextArea useArea;
        if (textArea != null) {
            useArea = textArea;
        } else {
            useArea = getNewTextArea();
        }
        return useArea.getFontMetrics(font);
    }

    //--------------------------------------------------------------
    private static int getMaxWidth() {
        // the largest component is half the screen width
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().width / 2;
    }

    //--------------------------------------------------------------
    private void setFontDimensions() {
        FontMetrics fm = getFontMetrics();
        // Max advance and max ascent plus descent are the largest values over the font's glyphs,
        // so heights computed from them lean to the tall side.
        fontCharWidth = fm.getMaxAdvance();
        fontLineHeight = fm.getMaxAscent() + fm.getMaxDescent();
    }
}
