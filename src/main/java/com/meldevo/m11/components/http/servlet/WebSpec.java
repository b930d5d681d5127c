/*
 * Writes the HTML for server-rendered settings pages to a PrintWriter, and reads the submitted
 * form back from a parameter table. The page helpers emit the doctype and head. HeaderBar then
 * opens a six-column layout table, which SubHeaderBar, the spacer rows and the Make... row
 * builders fill and which no method here closes. Each editable control is written as a visible
 * field named new.X, plus a hidden field old.X from makeHiddenField that holds the URL-encoded
 * value shown. On submit, getNewValue, processCheckBox and processMinutesAndSeconds compare the
 * new. and old. entries, so a value is reported only when the user changed it.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.Utils;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every member is static and the only field is a constant, so calls share no state beyond the
 * PrintWriter each caller passes in.
 */
public class WebSpec {
	/**
	 * Charset name given to URLEncoder in makeHiddenField; getNewValue and getOldValue pass the
	 * old. values written with it through Utils.urlDecoder.
	 */
	private static final String kEncodingParam = "UTF-8";

    /**
     * The meta Content-Type charset comes from the theme argument, and the BODY tag is left open
     * so page content can follow directly after this call.
     */
    public static void Generator(String encoding, PrintWriter out, String theme) {
		out.println("<head>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + theme + "\">");
        out.print("<link rel=\"stylesheet\" type=\"text/css\" ");
        out.println("href=\"/styles/apc.css\">");
		out.println("</head>");
		out.println("<BODY bgcolor=\"white\" link=\"#001144\" vlink=\"#001144\" alink=\"#001144\" "); 
		// The resize handler reassigns window.location, which reloads the page, only when
		// navigator.appName contains Netscape; in other browsers the condition is false and
		// nothing happens.
		out.println("onResize=\"if(navigator.appName.indexOf('Netscape')!=-1){window.location=window.location;}\">");
    }

    /**
     * A doctype only takes effect before any other markup, so this must be written before
     * Generator; DoctypeFrameset is the variant for frameset pages.
     */
    public static void Doctype(PrintWriter out) {
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"");
        out.println("\"http://www.w3.org/TR/html4/loose.dtd\">");
    }

    public static void DoctypeFrameset(PrintWriter out) {
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\"");
        out.println("\"http://www.w3.org/TR/html4/frameset.dtd\">");
    }

    /**
     * Opens the outer layout table and leaves it open. The title row, a 10px nib cell plus one
     * cell spanning five columns, sets the six-column grid that every later row method matches,
     * and a 6px spacer row follows. title and helpFile are printed exactly as passed.
     */
    public static void HeaderBar(String title, String helpFile, PrintWriter out) {
        out.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("  <tr bgcolor=\"#003366\">");
        out.println("    <td width=\"5\" nowrap><img src=\"/images/mainnib.gif\" width=\"10\" height=\"24\"></td>");
        out.println("    <td width=\"100%\" colspan=\"5\">");
        out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("        <tr>");
        out.println("          <td width=\"5\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("          <td width=\"100%\" class=\"apcmainheadertext\">");
        out.print(title);
        out.println("</td>");
        out.print("          <td align=\"right\">");
        // With no help file a transparent 15x15 image fills the corner, so the title row keeps the
        // same width as when the question-mark link is present.
        if(helpFile == null) {
            out.println("<img src=\"/images/invis.gif\" width=\"15\" height=\"15\" ALT=\"\" border=\"0\"></a></td>");
        }
        else {
            out.print("<a href=\"");
            out.print(helpFile);
            out.println("\"><img src=\"/images/quest.gif\" width=\"15\" height=\"15\" ALT=\"\" border=\"0\"></a></td>");
        }
        out.println("          <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("        </tr>");
        out.println("      </table>");
        out.println("    </td>");
        out.println("  </tr>");
        out.println("  <tr>");
        out.println("    <td height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  </tr>");
    }

    /**
     * Same markup as HeaderBar except that the help link carries target=_parent, so from inside a
     * frame the help page opens in the parent window rather than in the frame.
     */
    public static void HeaderBarLinkToParentFrame(String title, String helpFile, PrintWriter out) {
        out.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("  <tr bgcolor=\"#003366\">");
        out.println("    <td width=\"5\" nowrap><img src=\"/images/mainnib.gif\" width=\"10\" height=\"24\"></td>");
        out.println("    <td width=\"100%\" colspan=\"5\">");
        out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("        <tr>");
        out.println("          <td width=\"5\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("          <td width=\"100%\" class=\"apcmainheadertext\">");
        out.print(title);
        out.println("</td>");
        out.print("          <td align=\"right\">");
        if(helpFile == null) {
            out.println("<img src=\"/images/invis.gif\" width=\"15\" height=\"15\" ALT=\"\" border=\"0\"></a></td>");
        }
        else {
            out.print("<a target=_parent href=\"");
            out.print(helpFile);
            out.println("\"><img src=\"/images/quest.gif\" width=\"15\" height=\"15\" ALT=\"\" border=\"0\"></a></td>");
        }
        out.println("          <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("        </tr>");
        out.println("      </table>");
        out.println("    </td>");
        out.println("  </tr>");
        out.println("  <tr>");
        out.println("    <td height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  </tr>");
    }

    /**
     * Emits five rows inside the open table: the subtitle bar, three thin rules and a spacer.
     */
    public static void SubHeaderBar(String subTitle, PrintWriter out) {
        out.println("<tr>");
        out.println("  <td><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        // The nib image spans four rows through rowspan, so each of the next three rows needs only
        // a spacer cell and a four-column cell to fill all six columns.
        out.println("  <td rowspan=\"4\" align=\"right\"><img src=\"/images/subnib.gif\" width=\"11\" height=\"19\"></td>");
        out.print("  <td height=\"16\" colspan=\"4\" bgcolor=\"#336699\" nowrap width=\"100%\" class=\"apcsubheadertext\">");
        out.print(subTitle);
        out.println("</td>");
        out.println("</tr>");
        out.println("<tr>");
        out.println("  <td><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        // Three 1px rules in #003366, #999999 and #CCCCCC are stacked under the subtitle, one per
        // row, each drawn by a 1x1 invisible image stretched across four columns.
        out.println("  <td colspan=\"4\" height=\"1\" nowrap width=\"100%\" bgcolor=\"#003366\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("</tr>");
        out.println("<tr>");
        out.println("  <td><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td colspan=\"4\" height=\"1\" nowrap width=\"100%\" bgcolor=\"#999999\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("</tr>");
        out.println("<tr>");
        out.println("  <td><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td colspan=\"4\" height=\"1\" nowrap width=\"100%\" bgcolor=\"#CCCCCC\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("</tr>");
        // The closing row holds a 6px spacer and an 11px cell that lines up with the nib column.
        out.println("<tr bgcolor=\"FFFFFF\">");
        out.println("  <td height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td nowrap width=\"11\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("</tr>");
    }

    /**
     * The row height comes from the 14px invisible image in the first two columns; ShorterBlankRow
     * is identical except for a 6px image.
     */
    public static void BlankRow(PrintWriter out) {
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\" height=\"14\"></td>");
        out.println("  <td colspan=\"4\" width=\"100%\"><img src=\"/images/invis.gif\"></td>");
        out.println("</tr>");
    }

    public static void ShorterBlankRow(PrintWriter out) {
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\" height=\"6\"></td>");
        out.println("  <td colspan=\"4\" width=\"100%\"><img src=\"/images/invis.gif\"></td>");
        out.println("</tr>");        
    }

    /**
     * Delegates with a null id, so the row gets no id attribute.
     */
    public static void LongAnswer(String longAnswer, PrintWriter out) {
        LongAnswer(longAnswer, null, out);
    }

    /**
     * The quote that closes bgcolor is printed only after the id branch. When id is given, the
     * printed text closes bgcolor and opens id, and the shared closing quote ends whichever
     * attribute is last. Example: id "h1" yields <tr bgcolor="#FFFFFF" id="h1">.
     */
    public static void LongAnswer(String longAnswer, String id, PrintWriter out) {
        out.print("<tr bgcolor=\"#FFFFFF");
        if (id!=null) {
            out.print("\" id=\"");
            out.print(id);
        }
        out.println("\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        // The text spans the last three columns, starting where labels start in the label rows,
        // after two blank columns and a 15px indent.
        out.print("  <td width=\"100%\" colspan=\"3\" class=\"apccontentinlinehelp\">");
        if(null!=longAnswer) out.print(longAnswer);
        // The 1x1 image follows the text, so the cell has content even when longAnswer is null.
        out.print("<img src=\"/images/invis.gif\" width=\"1\" height=\"1\">");
        out.println("</td>");
        out.println("</tr>");
    }

    /**
     * Read-only row: the label, then value1 and value2 printed back to back in one cell, each
     * skipped when null. It writes no input and no old. field, so getNewValue has nothing to
     * compare for it. The help row is added only when showHelp is true and help is non-null.
     */
    public static void MakeLabelAndValue(String label, String value1, String value2, String help, boolean showHelp, PrintWriter out) {
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        if(null!=label) out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td width=\"100%\" class=\"apccontentvalue\">");
        if(null!=value1) out.print(value1);
        if(null!=value2) out.print(value2);
        out.print("<img src=\"/images/invis.gif\" width=\"1\" height=\"1\">");
        out.println("</td>");
        out.println("</tr>");
        if (showHelp && null!=help) LongAnswer(help, out);
    }
    
    //LabelAndControl without onChange method
    public static void MakeLabelAndControl(String label, String extra, Vector labelList, Vector valueList, int offset, String DataPoint, String help, boolean show, PrintWriter out){
        MakeLabelAndControl(label, extra, labelList, valueList, offset, DataPoint, null, help, show, out);
    }
    //LabelAndControl with onChange method
    public static void MakeLabelAndControl(String label, String extra, Vector labelList, Vector valueList, int offset, String DataPoint, String onChange, String help, boolean show, PrintWriter out){
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"100%\" class=\"apccontentvalue\">");
        // The select is named new.DataPoint, and its closing quote is printed after the optional
        // onchange attribute, as in LongAnswer.
        out.print("    <select size=\"1\" name=\"new.");
        if(null!=DataPoint) out.print(DataPoint);
        // The handler text gets "(this)" appended, so onChange must be a bare function name.
        // Example: "sync" gives onchange="sync(this)".
        if(null!=onChange) {
            out.print("\" onchange=\"");
            out.print(onChange);
            out.print("(this)");
        }
        out.println("\">");
        if(null!=valueList){
            // defaultVal is the loop bound, the number of values.
            int defaultVal = valueList.size();
            for (int i=0; i<defaultVal; i++) {
                out.print("      <option value=\"");
                // Option values go through Utils.toHTML, while option labels are printed as they
                // are.
                out.print(Utils.toHTML(valueList.elementAt(i).toString()));
                out.print("\"");
                // Only index offset is marked selected. If offset is -1 or past the end, no option
                // carries the selected attribute, and a single-line select then shows its first
                // option.
                if (i == offset) {
                    out.print(" selected");
                }
                out.print(">");
                out.print(labelList.elementAt(i).toString());
                out.println("</option>");
            }
        }
        out.println("    </select>");
        if (null!=extra) out.println(extra);
        out.println("  </td>");
        out.println("</tr>");
           // The help row comes after the control row and before the hidden field.
           if (show && null!=help) LongAnswer(help, out);
        if(valueList!=null){
           // The old value is the element at offset when offset is in range, otherwise "".
           // Example: values ["a","b"] with offset 1 writes old.X = "b"; offset 5 writes "", so
           // any non-empty submitted value counts as new in getNewValue. When valueList is null no
           // old field is written, and getNewValue returns null for this DataPoint.
           makeHiddenField(DataPoint, (offset >= 0 && offset < valueList.size()) ? valueList.elementAt(offset).toString() : "", out);
        }
    }

    /* Makes a label and control that selects the value matching the offset. If no value
     * matches, nothing is selected and no hidden field is written.
     * If the "values" vector is null an exception is thrown.
     */
    public static void MakeLabelAndControlWithValidation(String label, String extra, Vector labelList, Vector<String> valueList, int offset, String DataPoint, 
                                                         String help, boolean show, PrintWriter out)
        throws IllegalArgumentException
    {
        
        // The check runs before any output, so the exception leaves no partial row in the page.
        if (valueList == null) throw new IllegalArgumentException("values vector must not be null"); 
        
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"100%\" class=\"apccontentvalue\">");
        out.print("    <select size=\"1\" name=\"new.");
        // Here offset is treated as a value and not as an index: its decimal string is searched
        // for in valueList. Example: values ["0","15","30"] with offset 15 finds index 1, marks
        // the "15" option selected and writes old.X = "15"; offset 20 gives -1.
        int selectedOffset = valueList.indexOf(Integer.valueOf(offset).toString());
        if(null!=DataPoint) out.print(DataPoint);
        out.println("\">");
        // An empty valueList produces a select with no options.
        if(!valueList.isEmpty()){
            int defaultVal = valueList.size();
            for (int i=0; i<defaultVal; i++) {
                out.print("      <option value=\"");
                out.print(Utils.toHTML(valueList.elementAt(i).toString()));
                out.print("\"");
                if (i == selectedOffset) {
                    out.print(" selected");
                }
                out.print(">");
                out.print(labelList.elementAt(i).toString());
                out.println("</option>");
            }
        }
        out.println("    </select>");
        if (null!=extra) out.println(extra);
        out.println("  </td>");
        out.println("</tr>");
        if (show && null!=help) LongAnswer(help, out);
        // The hidden field is tied to a match, so with no match getNewValue sees no old.X and
        // returns null whatever the user picks.
        if(selectedOffset!=-1){
            makeHiddenField(DataPoint, valueList.elementAt(selectedOffset).toString(), out);
        }
    }


	
    // The minute numbers go in the first selection row,
    // the second numbers go in the second selection row,
    // and the optional third numbers go in a third selection row.
    // The help text shows up after the last selection row.
    //
	public static void MakeLabelAndMoreThanOneControl(String label, int[] minute, int[] second, int[] third, String help, String d0, String d1, String d2, PrintWriter out){
        MakeLabelAndMoreThanOneControl(label,minute,second,third,null,help,d0,d1,d2,out);
    }
    
    /**
     * minute and second are read through .length without a null check, so both must be non-null; a
     * null third omits the third select. The selects are named new.d0, new.d1 and new.d2, and the
     * row id is written with the same quote technique as LongAnswer.
     */
    public static void MakeLabelAndMoreThanOneControl(String label, int[] minute, int[] second, int[] third, String id, String help, String d0, String d1, String d2, PrintWriter out){
        out.print("<tr bgcolor=\"#FFFFFF");
        if (id!=null) {
            out.print("\" id=\"");
            out.print(id);
        }
        out.println("\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td nowrap width=\"100%\" class=\"apccontentvalue\">");
        out.print("    <select size=\"1\" name=\"new.");
        if(null!=d0) out.print(d0);
        out.println("\">");
        int count = minute.length;
        for (int i=0; i<count; i++) {
            // These options have no value attribute, so a browser submits the option text, which
            // is the number as printed here. No option is marked selected, so each select starts
            // on its first entry.
            out.print("      <option>");
            out.print(minute[i]);
            out.println("</option>");
        }
        out.println("    </select>");

		int count1 = second.length;
        // A colon and a non-breaking space separate the first and second selects; the same
        // separator precedes the third.
        out.println("    <class=\"apccontentvalue\"> :&nbsp;");
        out.print("    <select size=\"1\" name=\"new.");
        if(null!=d1) out.print(d1);
        out.println("\">");
        for (int i=0; i<count1; i++) {
            out.print("      <option>");
            out.print(second[i]);
            out.println("</option>");
        }
        out.println("    </select>");

		if(null != third) {
			int count2 = third.length;
			out.println("    <class=\"apccontentvalue\"> :&nbsp;");
			out.print("    <select size=\"1\" name=\"new.");
			if(null!=d2) out.print(d2);
			out.println("\">");
			for (int i=0; i<count2; i++) {
				out.print("      <option>");
				out.print(third[i]);
				out.println("</option>");
			}
			out.println("    </select>");
		}

        // The help text is printed inline inside the value cell, not as a LongAnswer row, and
        // whenever it is non-null.
        if (null!=help) out.println(help);
        out.println("  </td>");
        out.println("</tr>");
        //
        // No value is selected here, so
        // the hidden fields hold -1.
        //
        makeHiddenField(d0, "-1", out);
        makeHiddenField(d1, "-1", out);
		makeHiddenField(d2, "-1", out);
    }
    
    /**
     * A null fillValue becomes "" before use, so the visible and hidden fields agree. Example:
     * fill "abc" writes old.X as URL-encoded "abc"; submitting "abc" makes getNewValue return
     * null, while submitting "abd" returns "abd".
     */
    public static void MakeLabelAndTextBox(String label, String fillValue, String DataPoint, int maxlength, int size, String help, boolean show, PrintWriter out){
        if (null==fillValue) fillValue = "";
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"100%\">");
        out.print("    <input type=\"text\" name=\"new.");
        // DataPoint is printed without a null check, unlike in the select builders.
        out.print(DataPoint);
        out.print("\" size=\"");
        // size sets the visible width in characters, and maxlength caps how many characters the
        // browser accepts.
        out.print(Integer.toString(size));
        out.print("\" maxlength=\"");
        out.print(Integer.toString(maxlength));
        out.print("\" value=\"");
        out.print(Utils.toHTML(fillValue));
        out.println("\">");
        out.println("  </td>");
        out.println("</tr>");
        if (show && null!=help) LongAnswer(help, out);
        makeHiddenField(DataPoint, fillValue, out);
    }

    /**
     * Same layout and old/new pairing as MakeLabelAndTextBox, but with type=password. The hidden
     * old.X holds fillValue, so getNewValue reports a value only when the typed one differs.
     */
    public static void MakeLabelAndPasswordTextBox(String label, String fillValue, String DataPoint, int maxlength, int size, String help, boolean show, PrintWriter out){
        if (null==fillValue) fillValue = "";
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"100%\">");
        out.print("    <input type=\"password\" name=\"new.");
        out.print(DataPoint);
        out.print("\" size=\"");
        out.print(Integer.toString(size));
        out.print("\" maxlength=\"");
        out.print(Integer.toString(maxlength));
        out.print("\" value=\"");
        out.print(Utils.toHTML(fillValue));
        out.println("\">");
        out.println("  </td>");
        out.println("</tr>");
        if (show && null!=help) LongAnswer(help, out);
        makeHiddenField(DataPoint, fillValue, out);
    }
    
    /**
     * Writes a CSS-hidden password input named foilautofill.DataPoint; only size, maxlength and
     * fillValue shape the output. It writes no old. field and its name lacks the new. prefix, so
     * getNewValue and getOldValue never see it.
     */
    public static void MakeHiddenLabelAndPasswordTextBox(String label, String fillValue, String DataPoint, int maxlength, int size, String help, boolean show, PrintWriter out){
        if (null==fillValue) fillValue = "";
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.print("    <input style=\"display:none\" type=\"password\" name=\"foilautofill.");
        out.print(DataPoint);
        out.print("\" size=\"");
        out.print(Integer.toString(size));
        out.print("\" maxlength=\"");
        out.print(Integer.toString(maxlength));
        out.print("\" value=\"");
        out.print(Utils.toHTML(fillValue));
        out.println("\">");
        out.println("  </td>");
        out.println("</tr>");
    }
   
    //onKeyUp lets the field be validated while the user types
    public static void MakeLabelAndTextBoxWithValidation(String label, String fillValue, String DataPoint, int maxlength, int size, String help, boolean show, PrintWriter out, String onKeyUp){
        if (null==fillValue) fillValue = "";
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"100%\">");
        out.print("    <input type=\"text\" name=\"new.");
        out.print(DataPoint);
        out.print("\" size=\"");
        out.print(Integer.toString(size));
        out.print("\" maxlength=\"");
        out.print(Integer.toString(maxlength));
        out.print("\" value=\"");
        out.print(Utils.toHTML(fillValue));
        if(null!=onKeyUp){
            out.print("\" onKeyUp=\"return ");
            out.print(onKeyUp);
        }
        out.println("\">");
        out.println("  </td>");
        out.println("</tr>");
        if (show && null!=help) LongAnswer(help, out);
        makeHiddenField(DataPoint, fillValue, out);
    }
    
    /**
     * Same as MakeLabelAndTextBoxWithValidation but bound to keypress; a keypress handler that
     * returns false cancels the keystroke, so the expression can block characters as they are
     * typed.
     */
    public static void MakeLabelAndTextBoxWithKeyPressValidation(String label, String fillValue, String DataPoint, int maxlength, int size, String help, boolean show, PrintWriter out, String onKeyPress){
        if (null==fillValue) fillValue = "";
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"100%\">");
        out.print("    <input type=\"text\" name=\"new.");
        out.print(DataPoint);
        out.print("\" size=\"");
        out.print(Integer.toString(size));
        out.print("\" maxlength=\"");
        out.print(Integer.toString(maxlength));
        out.print("\" value=\"");
        out.print(Utils.toHTML(fillValue));
        if(null!=onKeyPress){
            out.print("\" onKeyPress=\"return ");
            out.print(onKeyPress);
        }
        out.println("\">");
        out.println("  </td>");
        out.println("</tr>");
        if (show && null!=help) LongAnswer(help, out);
        makeHiddenField(DataPoint, fillValue, out);
    }
    
    /**
     * Delegates with disabled set to false.
     */
    public static void MakeLabelAndCheckBox(String label, String DataPoint, boolean setCK, String help, boolean show, PrintWriter out){
        MakeLabelAndCheckBox(label, DataPoint, setCK, help, show, out, false);
    }    

    /**
     * The value attribute is "true" or "false" to match setCK. A browser submits a checkbox only
     * when it is checked, so new.X arrives only for a checked box, and old.X is written below only
     * when setCK is true. processCheckBox and getOldCheckBoxValue test whether these entries are
     * present, not their text.
     */
    public static void MakeLabelAndCheckBox(String label, String DataPoint, boolean setCK, String help, boolean show, PrintWriter out, boolean disabled){
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"100%\">");
        out.print("    <input type=\"checkbox\" name=\"new.");
        out.print(DataPoint);
        out.print("\" value=\"");
        Boolean setCheck = Boolean.valueOf(setCK);
        out.print(setCheck.toString());
        out.print("\"");
        if (setCK) out.print(" checked");
        if(disabled) out.print(" disabled");
        out.print(">");
        out.println("  </td>");
        out.println("</tr>");
        if (show && null!=help) LongAnswer(help, out);
        if(setCK) makeHiddenField(DataPoint, setCheck.toString(), out);
    }
    
    /**
     * Radios that share a DataPoint form one group. Only the button drawn with setCK writes old.X,
     * so the group ends up with one old value, which getNewValue compares against the submitted
     * checked value. The visible value goes through Utils.toHTML, and the hidden one is the raw
     * DataPointValue, URL-encoded.
     */
    public static void MakeLabelAndRadioButton(String label, String DataPoint, String DataPointValue, boolean setCK, PrintWriter out){
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"100%\">");
        out.print("    <input type=\"radio\" name=\"new.");
        out.print(DataPoint);
        out.print("\" value=\"");
        out.print(Utils.toHTML(DataPointValue));
        out.print("\" ");
        if(setCK) out.println("checked>");
        else out.println(">" );
        out.println("  </td>");
        out.println("</tr>");
        if (setCK) makeHiddenField(DataPoint, DataPointValue, out);
    }
    
    /**
     * offset is a total in seconds, split into minutes and seconds. Example: 125 gives min 2 and
     * sec 5, so options 2 and 5 are selected and old.minute.X = "2", old.second.X = "5". An offset
     * of 3600 or more gives min 60 or more, which matches no minute option.
     */
    public static void MakeMinutesAndSecondsControls(String label, String DataPoint, String extra, int offset, String help, boolean show, PrintWriter out){
        int min = offset/60;
        int sec = offset%60;
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td nowrap width=\"100%\" class=\"apccontentvalue\">");
        // The minute. and second. prefixes on DataPoint are the names processMinutesAndSeconds
        // reads back.
        out.print("    <select size=\"1\" name=\"new.minute.");
        out.print(DataPoint);
        out.println("\">");
        for (int i=0; i<60; i++) {
            if (min == i) {
                out.print("      <option selected>");
            } else {
                out.print("      <option>");
            }
            out.print (i);
            out.println("</option>");
        }
        out.println("    </select>");
        out.println("    <class=\"apccontentvalue\"> :&nbsp;");
        out.print("    <select size=\"1\" name=\"new.second.");
        out.print(DataPoint);
        out.println("\">");
        for (int i=0; i<60; i++) {
            if (sec == i) {
                out.print("      <option selected>");
            } else {
                out.print("      <option>");
            }
            out.print (i);
            out.println("</option>");
        }
        out.println("    </select>");
        if (null!=extra) out.println(extra);
        out.println("  </td>");
        out.println("</tr>");
        if (show && null!=help) LongAnswer(help, out);
        makeHiddenField("minute."+DataPoint, Integer.toString(min), out);
        makeHiddenField("second."+DataPoint, Integer.toString(sec), out);
    }
    
    /**
     * Seconds are moved onto the 0/30 grid before rendering. Trace: 75 gives min 1, sec 15, which
     * becomes 30; 95 gives sec 35, which becomes 0 with min raised to 2; 120 gives sec 0, which is
     * left alone. The hidden fields get these adjusted values, so an unchanged submit matches
     * them.
     */
    public static void MakeMinutesAnd30SecondsControls(String label, String DataPoint, String extra, int offset, String help, boolean show, PrintWriter out){
        int min = offset/60;
        int sec = offset%60;
        if(sec > 0 && sec <=30){
            sec = 30;
        } 
        else if(sec >=30){
            sec=0;
            min++;
        }
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.print("  <td nowrap class=\"apccontentlabel\">");
        out.print(label);
        out.println("</td>");
        out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
        out.println("  <td nowrap width=\"100%\" class=\"apccontentvalue\">");
        out.print("    <select size=\"1\" name=\"new.minute.");
        out.print(DataPoint);
        out.println("\">");
        for (int i=0; i<60; i++) {
            if (min == i) {
                out.print("      <option selected>");
            } else {
                out.print("      <option>");
            }
            out.print (i);
            out.println("</option>");
        }
        out.println("    </select>");
        out.println("    <class=\"apccontentvalue\"> :&nbsp;");
        out.print("    <select size=\"1\" name=\"new.second.");
        out.print(DataPoint);
        out.println("\">");
        // The step of 30 yields exactly two options, 0 and 30.
        for (int i=0; i<60; i=i+30) {
            if (sec == i) {
                out.print("      <option selected>");
            } else {
                out.print("      <option>");
            }
            out.print (i);
            out.println("</option>");
        }
        out.println("    </select>");
        if (null!=extra) out.println(extra);
        out.println("  </td>");
        out.println("</tr>");
        if (show && null!=help) LongAnswer(help, out);
        makeHiddenField("minute."+DataPoint, Integer.toString(min), out);
        makeHiddenField("second."+DataPoint, Integer.toString(sec), out);
    }
    
    /**
     * Delegates with no method, so the button submits with no onClick check.
     */
    public static void ApplyButton(String label, PrintWriter out) {
    	ValidatingButton(label, null, out);
    }

    /**
     * A submit button centered over the last four columns. With a method, it writes
     * onClick="return method"; returning false from a click handler cancels the submit. Nothing is
     * appended to method, so it must be a full expression.
     */
    public static void ValidatingButton(String label, String method, PrintWriter out) {
        out.println("<tr bgcolor=\"#FFFFFF\">");
        out.println("  <td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\"></td>");    
        out.print("  <td nowrap colspan=\"4\" align=\"center\">");
        out.print("    <input type=\"submit\" value=\"");
        out.print(label);
        if(null!=method){
            out.print("\" onClick=\"return ");
            out.print(method);
        }
        out.println("\">");
        out.println("  </td>");
        out.println("</tr>");
    }

    /**
     * The script runs when the browser parses it, so it must come after the form it names.
     * DataPoint is used exactly as the element name, with no new. prefix added.
     */
    public static void SetFocus(String Form, String DataPoint, PrintWriter out) {
        out.println("<script Language=\"JavaScript\"><!--");
        out.println("  var focusForm = document[\"" + Form + "\"]");
        out.println("  var focusField = focusForm[\"" + DataPoint + "\"]");
        out.println("  focusField.focus()");
        out.println("//-->");
        out.println("</script>");
    }

    /**
     * Writes old.DataPoint with the value URL-encoded as UTF-8. Example: "a b&c" becomes
     * "a+b%26c". If encoding throws, as URLEncoder does for a null Value, the catch leaves the
     * value attribute empty.
     */
    public static void makeHiddenField(String DataPoint, String Value, PrintWriter out){
        out.print("<input type=\"hidden\" name=\"old.");
        out.print(DataPoint);
        out.print("\" value=\"");
        try{
            out.print(URLEncoder.encode(Value, kEncodingParam));
        }catch(Exception e){}
        out.println("\">");
    }

    /**
     * Writes a red, bold paragraph rather than a table row; errorMessage is printed as it is.
     */
    public static void makeErrorMsg(String errorMessage, PrintWriter out){
        out.print("<p><font color=\"#FF0000\"><b>");
        out.print(errorMessage);
        out.println("</b></font></p>");
    }
    
    /**
     * parms maps each name to a String array, and only element 0 is read. The result is non-null
     * only when both new.X and old.X are present and the new value differs from the old one after
     * Utils.urlDecoder. null therefore means either unchanged or not on the form. Example: old
     * written for "5" with "5" submitted returns null; "10" returns "10".
     */
    public static String getNewValue(Hashtable parms, String DataPoint){
        String new_val = null;
        String[] newParm = (String[]) parms.get("new." + DataPoint);
        String[] oldParm = (String[]) parms.get("old." + DataPoint);
        if (null!=newParm && null!=oldParm
        && !newParm[0].equals(Utils.urlDecoder(oldParm[0])))
        new_val = newParm[0];
        return new_val;
    }
    
    /**
     * Returns old.X passed through Utils.urlDecoder, or null when the form did not carry that
     * field.
     */
    public static String getOldValue(Hashtable parms, String DataPoint){
        String old_val = null;
        String[] oldParm = (String[]) parms.get("old." + DataPoint);
        if (null!=oldParm) old_val = Utils.urlDecoder(oldParm[0]);
        return old_val;
    }
    
    /**
     * TRUE exactly when old.X is present, which MakeLabelAndCheckBox writes only for a box that
     * was drawn checked.
     */
    public static Boolean getOldCheckBoxValue(Hashtable parms, String DataPoint){
        Boolean old_val = Boolean.FALSE;
        String[] oldParm = (String[]) parms.get("old." + DataPoint);
        if (null!= oldParm) old_val = Boolean.TRUE;
        return old_val;
    }
    
    /**
     * Four cases: old present and new absent means it was checked and is now unchecked, giving
     * FALSE; old absent and new present gives TRUE; both present or both absent return null,
     * meaning no change.
     */
    public static Boolean processCheckBox(Hashtable parms, String DataPoint){
        Boolean new_val = null;
        String[] newParm = (String[]) parms.get("new." + DataPoint);
        String[] oldParm = (String[]) parms.get("old." + DataPoint);
        if (null != oldParm && null == newParm)
            new_val = Boolean.FALSE;
        else if (null == oldParm && null != newParm)
            new_val = Boolean.TRUE;
        return new_val;
    }
    /**
     * Each part comes from getNewValue, so null means that part did not change.
     */
    public static Integer processMinutesAndSeconds(Hashtable parms, String DataPoint){
        Integer new_val = null;
        String minutes = getNewValue(parms, "minute."+DataPoint);
        String seconds = getNewValue(parms, "second."+DataPoint);
        int value = -1;
        // If only one part changed, the other is filled from its old value to complete the total.
        // Example: old 2:05 with minute 3 picked gives minutes "3", seconds "5" from old, and a
        // result of 185.
        if (null == minutes && null != seconds)
            minutes = getOldValue(parms, "minute."+DataPoint);
        else if (null != minutes && null == seconds)
            seconds = getOldValue(parms, "second."+DataPoint);
        // value starts at -1 as a "nothing changed" mark. If both parts are still null the method
        // returns null; Integer.parseInt throws NumberFormatException for non-numeric text.
        if (null != minutes) value = Integer.parseInt(minutes)*60;
        if (null != seconds) {
            // When only seconds are known, the -1 mark is reset to 0 before the seconds are added,
            // so the result is just the seconds.
            if(-1 == value) value = 0;
            value += Integer.parseInt(seconds);
        }
        if (-1 != value) new_val = value;
        return new_val;
    }
}
