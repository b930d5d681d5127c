/*
 * Writes the HTML of a configuration screen to a PrintWriter and reads back what the user changed.
 * Generator writes the page head. HeaderBar opens a table of six columns. The sub-header, blank,
 * help, control and button helpers each add rows that fill those six columns. The caller writes
 * the closing tags. Every form control is named new.<name>, and most are followed by a hidden
 * old.<name> field from makeHiddenField holding the URL-encoded starting value. After submit,
 * getNewValue, getOldValue, processCheckBox and processMinutesAndSeconds compare the new and old
 * fields in the request parameters. They return a value only when the user changed it and null
 * otherwise.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.http.Utils;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

// *************************************************
//
// This class implements routines for
// generating HTML snippets corresponding
// to standard controls
// used to build configuration screens
//
// *************************************************

public class WebSpec{
   // This method generates basic HTML required at the start
   // of all servlet generated content.
   public static void Generator(String servletName, PrintWriter out, String characterSet)
   {
      // Writes the head and opens the BODY element without closing it, so the caller must end the
      // page with </body>. The meta charset falls back to windows-1252 when characterSet is null.
      out.println("<head>");

      if (null != characterSet){
         out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + characterSet + "\">");
      }
      else {
         out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
      }

      out.print("<link rel=\"stylesheet\" type=\"text/css\" ");
      out.println("href=\"/styles/apc.css\">");
      out.println("</head>");
      out.println("<BODY bgcolor=\"white\" link=\"#001144\" vlink=\"#001144\" alink=\"#001144\" ");
      out.println("onResize=\"if(navigator.appName.indexOf('Netscape')!=-1){window.location=window.location;}\">");
   }

   /**
    * Opens a full-width table and writes its first two rows but never closes it: the row helpers
    * below append rows and the caller writes </table>. The layout has six columns (a 5-wide nib
    * cell plus a colspan of 5), and every row helper fills exactly that many.
    */
   public static void HeaderBar(String headerText, String helpBtnURL, PrintWriter out)
   {
      out.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
      out.println("  <tr bgcolor=\"#003366\">");
      out.println("    <td width=\"5\" nowrap><img src=\"/images/mainnib.gif\" width=\"10\" height=\"24\"></td>");
      out.println("    <td width=\"100%\" colspan=\"5\">");
      out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
      out.println("        <tr>");
      out.println("          <td width=\"5\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.print("          <td width=\"100%\" class=\"apcmainheadertext\">");
      // headerText is written verbatim, not passed through Utils.toHTML, so any markup in it is
      // rendered.
      out.print(headerText);
      out.println("</td>");
      out.print("          <td align=\"right\">");
      // Without a help URL, a transparent 15x15 image takes the icon's place so the right-hand
      // cells keep the same width.
      if (null == helpBtnURL){
         out.println("<img src=\"/images/invis.gif\" width=\"15\" height=\"15\" ALT=\"\" border=\"0\"></a></td>");
      }
      else {
         out.print("<a href=\"");
         out.print(helpBtnURL);
         out.println("\"><img src=\"/images/quest.gif\" width=\"15\" height=\"15\" ALT=\"\" border=\"0\"></a></td>");
      }
      out.println("          <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("        </tr>");
      out.println("      </table>");
      out.println("    </td>");
      out.println("  </tr>");
      out.println("  <tr>");
      // Spacer row of height 6 separating the bar from the content that follows.
      out.println("    <td height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  </tr>");
   }

   /**
    * Same output as HeaderBar except that the help link carries target=_parent, so when the page
    * sits inside a frame the help page replaces the parent frame rather than this one.
    */
   public static void HeaderBarLinkToParentFrame(String headerText, String helpBtnURL, PrintWriter out)
   {
      out.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
      out.println("  <tr bgcolor=\"#003366\">");
      out.println("    <td width=\"5\" nowrap><img src=\"/images/mainnib.gif\" width=\"10\" height=\"24\"></td>");
      out.println("    <td width=\"100%\" colspan=\"5\">");
      out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
      out.println("        <tr>");
      out.println("          <td width=\"5\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.print("          <td width=\"100%\" class=\"apcmainheadertext\">");
      out.print(headerText);
      out.println("</td>");
      out.print("          <td align=\"right\">");
      if (null == helpBtnURL){
         out.println("<img src=\"/images/invis.gif\" width=\"15\" height=\"15\" ALT=\"\" border=\"0\"></a></td>");
      }
      else {
         out.print("<a target=_parent href=\"");
         out.print(helpBtnURL);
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
    * Writes five rows into the table opened by HeaderBar: the sub-header text, three 1-pixel lines
    * in decreasing darkness that shade its lower edge, and a 6-high spacer. The nib image in the
    * second column has rowspan 4, so rows two to four each emit only two cells and still fill six
    * columns.
    */
   public static void SubHeaderBar(String subHeaderText, PrintWriter out)
   {
      // First row

      out.println("<tr>");
      out.println("  <td><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td rowspan=\"4\" align=\"right\"><img src=\"/images/subnib.gif\" width=\"11\" height=\"19\"></td>");
      out.print("  <td height=\"16\" colspan=\"4\" bgcolor=\"#336699\" nowrap width=\"100%\" class=\"apcsubheadertext\">");
      out.print(subHeaderText);
      out.println("</td>");
      out.println("</tr>");

      // Second row

      out.println("<tr>");
      out.println("  <td><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td colspan=\"4\" height=\"1\" nowrap width=\"100%\" bgcolor=\"#003366\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("</tr>");

      // Third row

      out.println("<tr>");
      out.println("  <td><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td colspan=\"4\" height=\"1\" nowrap width=\"100%\" bgcolor=\"#999999\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("</tr>");

      // Fourth row

      out.println("<tr>");
      out.println("  <td><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td colspan=\"4\" height=\"1\" nowrap width=\"100%\" bgcolor=\"#CCCCCC\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("</tr>");

      out.println("<tr bgcolor=\"FFFFFF\">");
      out.println("  <td height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td nowrap width=\"11\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("</tr>");
   }

   // This generates a row with no controls in it
   public static void BlankRow(PrintWriter out)
   {
      // Fills the six columns as 2 + 4; the 14-high invisible image sets the row height, which
      // ShorterBlankRow reduces to 6.
      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\" height=\"14\"></td>");
      out.println("  <td colspan=\"4\" width=\"100%\"><img src=\"/images/invis.gif\"></td>");
      out.println("</tr>");
   }

   // This generates a row with no controls in it of reduced height
   public static void ShorterBlankRow(PrintWriter out)
   {
      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\" height=\"6\"></td>");
      out.println("  <td colspan=\"4\" width=\"100%\"><img src=\"/images/invis.gif\"></td>");
      out.println("</tr>");
   }

   // This generates a row holding the inline help text
   public static void LongAnswer(String longtext, PrintWriter out)
   {
      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      // Cells span 2 + 1 + 3, so the help text starts in the label column of the control rows
      // above it.
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Definition cell

      out.print("  <td width=\"100%\" colspan=\"3\" class=\"apccontentinlinehelp\">");
      // The help text is written without escaping; when it is null, a 1-pixel image keeps the cell
      // from being empty.
      if (null != longtext){
         out.print(longtext);
      }
      else {
         out.print("<img src=\"/images/invis.gif\" width=\"1\" height=\"1\">");
      }
      out.println("</td>");
      out.println("</tr>");
   }

   // This generates a row with a label and a value, optionally followed by the inline help row
   public static void MakeLabelAndValue(String switchLabel, String switchValue1, String switchValue2, String longtext, boolean longFlag, PrintWriter out)
   {
      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      // Display-only row: unlike the control rows it writes no hidden old field, so nothing here
      // takes part in change detection on submit.
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Label cell

      out.print("  <td nowrap class=\"apccontentlabel\">");
      if (null != switchLabel){
         out.print(switchLabel);
      }
      out.println("</td>");
      out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Value cell

      out.print("  <td width=\"100%\" class=\"apccontentvalue\">");
      // Both value parts are printed back to back with nothing between them; either may be null
      // and is then skipped.
      if (null != switchValue1){
         out.print(switchValue1);
      }
      if (null != switchValue2){
         out.print(switchValue2);
      }
      // The trailing invisible image keeps the cell non-empty when both values are null.
      out.print("<img src=\"/images/invis.gif\" width=\"1\" height=\"1\">");
      out.println("</td>");
      out.println("</tr>");

      // The help row follows only when longFlag is true and longtext is non-null; the same test
      // recurs in every control row method.
      if (true == longFlag){
         if (null != longtext){
            LongAnswer(longtext, out);
         }
      }
   }

   /**
    * Writes a drop-down named new.<switchName> and, after the row, its hidden old field.
    * switchValue is a zero-based index into switchOptions, not a value. switchOptionsText gives
    * the visible text at the same index and must have at least as many elements as switchOptions.
    */
   public static void MakeLabelAndControl(String switchLabel, String switchExtraInfo, Vector switchOptionsText, Vector switchOptions, int switchValue, String switchName, String longtext, boolean longFlag, PrintWriter out)
   {
      String entry;

      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Label cell

      out.print("  <td nowrap class=\"apccontentlabel\">");
      out.print(switchLabel);
      out.println("</td>");
      out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Control cell

      out.println("  <td width=\"100%\" class=\"apccontentvalue\">");
      out.print("    <select size=\"1\" name=\"new.");
      if (null != switchName){
         out.print(switchName);
      }
      out.println("\">");

      if (null != switchOptions)
      {
         int numberOfOptions = switchOptions.size();

         for (int index=0; index < numberOfOptions; index++){
            out.print("      <option value=\"");
			// Option values are escaped with Utils.toHTML, while the visible text from
			// switchOptionsText is printed as is.
			out.print(Utils.toHTML(switchOptions.elementAt(index).toString()));
			out.print("\"");
            // At most one option is marked selected; with switchValue outside 0..size-1 none is,
            // and the browser shows and submits the first.
            if (index == switchValue){
               out.print(" selected");
            }
            out.print(">");
            entry = switchOptionsText.elementAt(index).toString();
			out.print(entry);
			out.println("</option>");
         }
      }
      out.println("    </select>");

      // Extra info

      if (null != switchExtraInfo){
         out.println(switchExtraInfo);
      }
      out.println("  </td>");
      out.println("</tr>");

      if (true == longFlag){
         if (null != longtext){
            LongAnswer(longtext, out);
         }
      }

      // The hidden field records the value of the preselected option, or an empty string when the
      // index is out of range. Example: options a, b, c with switchValue 1 give old.<switchName> =
      // b, so getNewValue reports a change only when an option other than b is submitted.
      makeHiddenField(switchName, (null != switchOptions && switchValue >= 0 && switchValue < switchOptions.size()) ? switchOptions.elementAt(switchValue).toString() : "", out);
   }

   /**
    * Writes two selects, or three when switchValues2 is non-null, each listing its int array as
    * option text with no option preselected; switchValues and switchValues1 must be non-null
    * because their lengths are read.
    */
   public static void MakeLabelAndMoreThanOneControl(String switchLabel, int[] switchValues, int[] switchValues1, int[] switchValues2, String switchExtraInfo, String switchName, String switchName1, String switchName2, PrintWriter out)
   {
      int index, numOfSwitches;

      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Label cell

      out.print("  <td nowrap class=\"apccontentlabel\">");
      out.print(switchLabel);
      out.println("</td>");
      out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Value cell

      out.println("  <td nowrap width=\"100%\" class=\"apccontentvalue\">");
      out.print("    <select size=\"1\" name=\"new.");
      if (null != switchName){
         out.print(switchName);
      }
      out.println("\">");

      numOfSwitches = switchValues.length;
      for (index = 0; index < numOfSwitches; index++)
      {
         out.print("      <option>");
         out.print(switchValues[index]);
         out.println("</option>");
      }
      out.println("    </select>");

      numOfSwitches = switchValues1.length;
      out.println("    <class=\"apccontentvalue\"> :&nbsp;");
      out.print("    <select size=\"1\" name=\"new.");
      if (null != switchName1){
         out.print(switchName1);
      }
      out.println("\">");

      for (index = 0; index < numOfSwitches; index++)
      {
         out.print("      <option>");
         out.print(switchValues1[index]);
         out.println("</option>");
      }
      out.println("    </select>");

      // The third select is optional, but its hidden field below is still written.
      if (null != switchValues2)
      {
         numOfSwitches = switchValues2.length;
         out.println("    <class=\"apccontentvalue\"> :&nbsp;");
         out.print("    <select size=\"1\" name=\"new.");
         if (null != switchName2){
            out.print(switchName2);
         }
         out.println("\">");


         for (index = 0; index < numOfSwitches; index++)
         {
            out.print("      <option>");
            out.print(switchValues2[index]);
            out.println("</option>");
         }
         out.println("    </select>");
      }

      // Extra info

      if (null != switchExtraInfo){
         out.println(switchExtraInfo);
      }
      out.println("  </td>");
      out.println("</tr>");

      // Each hidden old value is -1 rather than the displayed value, so getNewValue treats every
      // submitted number other than -1 as a change and returns all of these fields whenever the
      // form is posted.
      makeHiddenField(switchName , "-1", out);
      makeHiddenField(switchName1, "-1", out);
      makeHiddenField(switchName2, "-1", out);
   }

   /**
    * Writes a text input named new.<switchName> holding switchValue, with boxSize and maxLength as
    * its size and maxlength attributes, then the hidden old field carrying the same value.
    */
   public static void MakeLabelAndTextBox(String switchLabel, String switchValue, String switchName, int maxLength, int boxSize, String longtext, boolean longFlag, PrintWriter out)
   {
      // A null value becomes an empty string, so the box and the hidden field both start from the
      // same text.
      if (null == switchValue){
         switchValue = "";
      }

      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Label cell

      out.print("  <td nowrap class=\"apccontentlabel\">");
      out.print(switchLabel);
      out.println("</td>");
      out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Control cell

      out.println("  <td width=\"100%\">");
      out.print("    <input type=\"text\" name=\"new.");
      out.print(switchName);
      out.print("\" size=\"");
      out.print(Integer.toString(boxSize));
      out.print("\" maxlength=\"");
      out.print(Integer.toString(maxLength));
      out.print("\" value=\"");
      // In the visible box the value is HTML-escaped; in the hidden field it is URL-encoded
      // instead, and getNewValue applies Utils.urlDecoder to that side before comparing.
      out.print(Utils.toHTML(switchValue));
      out.println("\">");

      out.println("  </td>");
      out.println("</tr>");

      if (true == longFlag){
         if (null != longtext){
            LongAnswer(longtext, out);
         }
      }

      makeHiddenField(switchName, switchValue, out);
   }

   /**
    * Writes a checkbox named new.<switchName> whose value attribute is the text true or false and
    * which is checked when switchSetting is true.
    */
   public static void MakeLabelAndCheckBox(String switchLabel, String switchName, boolean switchSetting, String longtext, boolean longFlag, PrintWriter out)
   {
      Boolean switchValue;

      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Label cell

      out.print("  <td nowrap class=\"apccontentlabel\">");
      out.print(switchLabel);
      out.println("</td>");
      out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Control cell

      switchValue = new Boolean(switchSetting);
      out.println("  <td width=\"100%\">");
      out.print("    <input type=\"checkbox\" name=\"new.");
      out.print(switchName);
      out.print("\" value=\"");
      out.print(switchValue.toString());
      out.print("\"");

      if (true == switchSetting){
         out.print(" checked");
      }
      out.print(">");

      out.println("  </td>");
      out.println("</tr>");

      if (true == longFlag){
         if (null != longtext){
            LongAnswer(longtext, out);
         }
      }

      // The hidden field is written only for a box that starts checked, so the presence of
      // old.<switchName>, not its value, records the original state. A browser sends
      // new.<switchName> only for a checked box, and processCheckBox compares these two presences.
      if (true == switchSetting){
         makeHiddenField(switchName, switchValue.toString(), out);
      }
   }

   /**
    * Writes one radio button per call with its own row and label; calls sharing a switchName form
    * one group in the browser.
    */
   public static void MakeLabelAndRadioButton(String switchLabel, String longtext, boolean longFlag,
                                              String switchName, String switchSetting, boolean switchChecked,
                                              PrintWriter out)
   {
      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Label cell

      out.print("  <td nowrap class=\"apccontentlabel\">");
      out.print(switchLabel);
      out.println("</td>");
      out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Control cell

      out.println("  <td width=\"100%\">");
      out.print("    <input type=\"radio\" name=\"new.");
      out.print(switchName);
      out.print("\" value=\"");
      // A non-null setting is HTML-escaped; a null one goes to print unchanged.
      out.print(null == switchSetting ? switchSetting : Utils.toHTML(switchSetting));
      out.print("\" ");

      if (true == switchChecked){
         out.println("checked>");
      }
      else {
         out.println(">");
      }

      out.println("  </td>");
      out.println("</tr>");

      if (true == longFlag){
         if (null != longtext){
            LongAnswer(longtext, out);
         }
      }

      // Only the checked button writes old.<switchName>, holding its setting. A group in which
      // exactly one call passes switchChecked true therefore yields one old value for getNewValue
      // to compare with the submitted choice.
      if (true == switchChecked){
         makeHiddenField(switchName, String.valueOf(switchSetting), out);
      }
   }

   /**
    * switchSetting is a total in seconds, split into a minute select and a second select named
    * new.minute.<switchName> and new.second.<switchName>; processMinutesAndSeconds joins the
    * submitted parts back into seconds.
    */
   public static void MakeMinutesAndSecondsControls(String switchLabel, String switchName, String switchExtraInfo, int switchSetting, String longtext, boolean longFlag, PrintWriter out)
   {
      int minutes, seconds, index;

      // Example: 125 seconds gives minutes 2 and seconds 5. Both selects offer 0 to 59, so a total
      // of 3600 or more leaves no minute option marked selected.
      minutes = switchSetting / 60;
      seconds = switchSetting % 60;

      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Label cell

      out.print("  <td nowrap class=\"apccontentlabel\">");
      out.print(switchLabel);
      out.println("</td>");
      out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Control cell

      out.println("  <td nowrap width=\"100%\" class=\"apccontentvalue\">");
      out.print("    <select size=\"1\" name=\"new.minute.");
      out.print(switchName);
      out.println("\">");

      for (index = 0; index < 60; index ++){
         if (minutes == index){
            out.print("      <option selected>");
         }
         else {
            out.print("      <option>");
         }
         out.print(index);
         out.println("</option>");
      }
      out.println("    </select>");

      out.println("    <class=\"apccontentvalue\"> :&nbsp;");
      out.print("    <select size=\"1\" name=\"new.second.");
      out.print(switchName);
      out.println("\">");

      for (index = 0; index < 60; index ++){
         if (seconds == index){
            out.print("      <option selected>");
         }
         else {
            out.print("      <option>");
         }
         out.print(index);
         out.println("</option>");
      }
      out.println("    </select>");

      // Extra info

      if (null != switchExtraInfo){
         out.println(switchExtraInfo);
      }
      out.println("  </td>");
      out.println("</tr>");

      if (true == longFlag){
         if (null != longtext){
            LongAnswer(longtext, out);
         }
      }

      // The hidden names carry the same minute. and second. prefixes as the selects, so each part
      // is compared on its own.
      makeHiddenField("minute." + switchName, Integer.toString(minutes), out);
      makeHiddenField("second." + switchName, Integer.toString(seconds), out);
   }

   /**
    * Same controls as MakeMinutesAndSecondsControls, but the second select offers only 0 and 30,
    * and the split value is rounded up to fit.
    */
   public static void MakeMinutesAnd30SecondsControls(String switchLabel, String switchName, String switchExtraInfo, int switchSetting, String longtext, boolean longFlag, PrintWriter out)
   {
      int minutes, seconds, index;

      minutes = switchSetting / 60;
      seconds = switchSetting % 60;

      // Round seconds up to the next 30 second step

      if (seconds > 0 && seconds <= 30){
         seconds = 30;
      }
      else if (seconds >= 30){
         minutes += 1;
         seconds = 0;
      }

      // Blank cells

      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
      out.println("  <td width=\"15\" nowrap><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Label cell

      out.print("  <td nowrap class=\"apccontentlabel\">");
      out.print(switchLabel);
      out.println("</td>");
      out.println("  <td nowrap width=\"20\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");

      // Control cell

      out.println("  <td nowrap width=\"100%\" class=\"apccontentvalue\">");
      out.print("    <select size=\"1\" name=\"new.minute.");
      out.print(switchName);
      out.println("\">");

      for (index = 0; index < 60; index ++){
         if (minutes == index){
            out.print("      <option selected>");
         }
         else {
            out.print("      <option>");
         }
         out.print(index);
         out.println("</option>");
      }
      out.println("    </select>");

      out.println("    <class=\"apccontentvalue\"> :&nbsp;");
      out.print("    <select size=\"1\" name=\"new.second.");
      out.print(switchName);
      out.println("\">");

      for (index = 0; index < 60; index += 30){
         if (seconds == index){
            out.print("      <option selected>");
         }
         else {
            out.print("      <option>");
         }
         out.print(index);
         out.println("</option>");
      }
      out.println("    </select>");

      // Extra info

      if (null != switchExtraInfo){
         out.println(switchExtraInfo);
      }
      out.println("  </td>");
      out.println("</tr>");

      if (true == longFlag){
         if (null != longtext){
            LongAnswer(longtext, out);
         }
      }

      // The hidden fields hold the rounded parts, so an unchanged submit reports no change even
      // when the rounded time differs from switchSetting.
      makeHiddenField("minute." + switchName, Integer.toString(minutes), out);
      makeHiddenField("second." + switchName, Integer.toString(seconds), out);
   }

   /**
    * Plain submit row: delegates with no validation function, so no onClick attribute is written.
    */
   public static void ApplyButton(String buttonText, PrintWriter out)
   {
       ValidatingButton(buttonText, null, out);
   }

   /**
    * Writes a centred submit button in a row whose cells span 2 + 4 of the six columns.
    */
   public static void ValidatingButton(String buttonText, String validatingFunctionName, PrintWriter out)
   {
      out.println("<tr bgcolor=\"#F7F3F7\">");
      out.println("  <td nowrap colspan=\"2\" bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\"></td>");
      out.print("  <td nowrap colspan=\"4\" align=\"center\">");
      out.print("    <input type=\"submit\" value=\"");
      out.print(buttonText);
      if (null != validatingFunctionName){
         // The text is placed after "return " inside onClick, so the browser cancels the submit
         // when that expression evaluates to false. The quote printed next closes whichever
         // attribute is open.
         out.print("\" onClick=\"return ");
         out.print(validatingFunctionName);
      }
      out.println("\">");
      out.println("  </td>");
      out.println("</tr>");
   }

   /**
    * Emits a script that finds the form and then the element by name and gives it focus. The
    * script runs as the page is parsed, so it must be written after the form it names.
    */
   public static void SetFocus(String formName, String elementName, PrintWriter out){
      out.println("<script Language=\"JavaScript\"><!--");
      out.println("  var focusForm = document[\"" + formName + "\"]");
      out.println("  var focusField = focusForm[\"" + elementName + "\"]");
      out.println("  focusField.focus()");
      out.println("//-->");
      out.println("</script>");
   }

   // Writes the original value of a control so that changes can be detected on submit
   public static void makeHiddenField(String fieldName, String fieldValue, PrintWriter out)
   {
      // Every control method writes its starting value through here as old.<fieldName>, the
      // counterpart of its new.<fieldName> control. The one-argument URLEncoder.encode uses the
      // platform default charset, and encoding turns a quote into %22, so the value cannot end the
      // attribute early.
      out.print("<input type=\"hidden\" name=\"old.");
      out.print(fieldName);
      out.print("\" value=\"");
      out.print(URLEncoder.encode(fieldValue));
      out.println("\">");
   }

   /**
    * msg is written unescaped inside a red bold paragraph.
    */
   public static void makeErrorMsg(String msg, PrintWriter out)
   {
      out.print("<p><font color=\"#FF0000\"><b>");
      out.print(msg);
      out.println("</b></font></p>");
   }

   // Returns the new value only when it differs from the old one, otherwise null
   public static String getNewValue(Hashtable parameters, String keyName)
   {
      String newValue = null;
      // parameters maps each field name to an array of submitted strings; only the first element
      // of each array is compared.
      String[] newValues = (String[])parameters.get("new." + keyName);
      String[] oldValues = (String[])parameters.get("old." + keyName);

      // Both fields must be present, and equal values also give null. A missing new field, as with
      // an unchecked checkbox, yields null, which is why checkboxes go through processCheckBox
      // instead.
      if (null != newValues && null != oldValues)
      {
         if (!newValues[0].equals(Utils.urlDecoder(oldValues[0]))){
            newValue = newValues[0];
         }
      }

      return newValue;
   }

   /**
    * Returns the first old.<keyName> value after Utils.urlDecoder, or null when that field was not
    * submitted; processMinutesAndSeconds uses it to fill in the unchanged half of a time.
    */
   public static String getOldValue(Hashtable parameters, String keyName)
   {
      String oldValue = null;
      String[] oldValues = (String[])parameters.get("old." + keyName);

      if (null != oldValues){
         oldValue = Utils.urlDecoder(oldValues[0]);
      }

      return oldValue;
   }

   /**
    * TRUE when an old field exists, which MakeLabelAndCheckBox writes only for boxes that started
    * checked; the field's value is ignored, and the result is never null.
    */
   public static Boolean getOldCheckBoxValue(Hashtable parameters, String keyName)
   {
       Boolean value = Boolean.FALSE;
       String[] oldValues = (String[])parameters.get("old." + keyName);

       if (null != oldValues){
          value = Boolean.TRUE;
       }

       return value;
   }

   // Returns null when the checkbox state did not change

   public static Boolean processCheckBox(Hashtable parameters, String keyName)
   {
       Boolean value = null;
       String[] newValues = (String[])parameters.get("new." + keyName);
       String[] oldValues = (String[])parameters.get("old." + keyName);

       // A box that was checked and is not sent now gives FALSE; one that was unchecked and is
       // sent now gives TRUE. When both or neither field is present the state is unchanged and
       // null is returned.
       if (null != oldValues && null == newValues){
          value = Boolean.FALSE;
       }
       else if (null == oldValues && null != newValues){
          value = Boolean.TRUE;
       }

       return value;
   }

   /**
    * Returns the new total in seconds when either part changed, otherwise null.
    */
   public static Integer processMinutesAndSeconds(Hashtable parameters, String keyName)
   {
      Integer value = null;

      String minutesStr = getNewValue(parameters, "minute." + keyName);
      String secondsStr = getNewValue(parameters, "second." + keyName);

      // Combine into a total number of seconds; -1 means nothing changed

      int timerValue = -1;

      // When only one part changed, the other is read from its old field so the total is complete.
      // Example: old 2:05 with seconds changed to 30 takes minutes 2 from the old field, giving 2
      // * 60 + 30 = 150.
      if (null == minutesStr && null != secondsStr){
         minutesStr = getOldValue(parameters, "minute." + keyName);
      }
      else if (null != minutesStr && null == secondsStr){
         secondsStr = getOldValue(parameters, "second." + keyName);
      }

      // timerValue starts at -1 as the no-change marker; a non-null minutes string replaces it, so
      // a real total of 0 is still reported.
      if (null != minutesStr){
         timerValue = Integer.parseInt(minutesStr) * 60;
      }

      if (null != secondsStr){
         // Seconds alone start the sum from 0 rather than -1, so the marker never enters the
         // total. Integer.parseInt throws NumberFormatException on non-numeric input.
         if (-1 == timerValue){
            timerValue = 0;
         }

         timerValue += Integer.parseInt(secondsStr);
      }

      if (-1 != timerValue){
         value = new Integer(timerValue);
      }

      return value;
   }
}
