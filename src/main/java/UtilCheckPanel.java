/*
 * Shows a "please wait" panel while the values saved from the input form are checked, and holds
 * the static checks that judge them. validateUserInput is the entry point: it resets the two
 * shared message strings, checks that all six UtilResources values are non-blank, then checks the
 * address, both ports and the phrase. Each failing check overwrites errorMsg and errorMsg2 and
 * prints them, so after a failed run the strings describe the last check that failed. The checks
 * read only the static UtilResources fields, so those must be set before validation runs.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class UtilCheckPanel extends JPanel {

    public UtilCheckPanel() {

        GridBagConstraints gbc;

        setLayout(new GridBagLayout());

        // The trailing spaces give the labels extra preferred width in the GridBagLayout; hint2 is
        // blank padding that keeps an empty row between the other two.
        hint1 = new JLabel("Validating configuration information...                      ");
        hint1.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 5;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 40, 0, 0);

        add(hint1, gbc);

        hint2 = new JLabel("                                  ");

        hint2.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 6;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 40, 0, 0);

        add(hint2, gbc);

        hint3 = new JLabel("Please wait.                      ");

        hint3.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 8;
        gbc.gridwidth = 8;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 40, 0, 0);

        add(hint3, gbc);
    }

    //-----------------------------------------------------------------------------
    //  Validate the Default fields.  Display error message and return TRUE if valid.
    //-----------------------------------------------------------------------------

    static boolean validateDefaultFields() {

        // The || chain stops at the first failure, so errorMsg holds that check's message; user
        // name and password are only checked by allFieldsFilledIn.
        if (!validIP(UtilResources.CardIPFieldValue)
                || !validPort(UtilResources.CardPortNumDefaultValue)
                || !validPhrase(UtilResources.SecurityPhraseFieldDefault)
                || !validPort(UtilResources.PowerChutePortNumDefaultValue)) {

            return false;
        }//end if not valid

        return true;

    }

    //-----------------------------------------------------------------------------
    //  Determine if all fields are filled out.
    //-----------------------------------------------------------------------------

    static boolean allFieldsFilledIn() {

        // Every value is trimmed before its length is tested, so a field of only spaces counts as
        // empty.
        if (!fieldFilledIn(UtilResources.CardIPFieldValue)
                || !fieldFilledIn(UtilResources.CardPortNumDefaultValue)
                || !fieldFilledIn(UtilResources.PowerChutePortNumDefaultValue)
                || !fieldFilledIn(UtilResources.UserNameFieldDefault)
                || !fieldFilledIn(UtilResources.PasswordFieldDefault)
                || !fieldFilledIn(UtilResources.SecurityPhraseFieldDefault)) {

            return false;
        }

        return true;
    }

    static boolean fieldFilledIn(String FieldToCheck) {

        // This throws a NullPointerException if a UtilResources value is null, because trim is
        // called directly on it.
        return (FieldToCheck.trim().length() > 0);
    }

    //-----------------------------------------------------------------------------
    //  Validate all the input.
    //-----------------------------------------------------------------------------

    public static boolean validateUserInput() {

        boolean AllInputOK = false;

        // Both messages are reset first, so if the fill-in check fails the generic fill-in text
        // remains; a later failing check overwrites them with its own text.
        errorMsg = "You must fill in all fields on the previous panel.";
        errorMsg2 = "";

        // && makes the fill-in check run first, so the format checks never see blank values.
        if (allFieldsFilledIn() && validateDefaultFields()) {
            AllInputOK = true;
        }

        return AllInputOK;

    }

    //-----------------------------------------------------------------------------
    //  Are the IP address fields valid?  Display error message and return TRUE if valid.
    //-----------------------------------------------------------------------------

    static boolean validIP(String IP) {

        boolean valid = true;
        InetAddress tester;

        try {
            // getByName accepts a literal IP address or a host name; a host name may be resolved
            // through DNS, so this call can block while that runs.
            tester = InetAddress.getByName(IP);
        } catch (UnknownHostException x) {

            errorMsg = IP + " is not a valid IP address or Host name.";
            errorMsg2 = "Please re-enter a valid IP address or Host Name.";
            System.out.println(errorMsg);
            System.out.println(errorMsg2);
            valid = false;
        }

        return valid;
    }

    // ValidPort takes a string port and checks to make sure it is a valid.
    static boolean validPort(String Port) {

        boolean valid = true;

        try {
            int p = Integer.parseInt(Port);
            // Both ends are inclusive: "1" and "65535" pass, while "0", "65536" and "80a" (a
            // NumberFormatException) fail.
            if (p < 1 || p > 65535) {
                valid = false;
            }
        } catch (NumberFormatException e) {
            valid = false;
        }
        if (!valid) {
            errorMsg = Port + " is not a valid Port Number.";
            errorMsg2 = "Please re-enter a valid Port Number.";
            System.out.println(errorMsg);
            System.out.println(errorMsg2);
        }
        return valid;
    }


    static boolean validPhrase(String Phrase) {

        boolean valid = true;
        // Valid lengths run from 15 to 32 inclusive; a 10-character phrase sets the "at least 15"
        // text, a 40-character one the "no more than 32" text.
        if (Phrase.length() < 15) {
            errorMsg2 = "Phrase must contain at least 15 characters.";
            valid = false;
        }
        if (Phrase.length() > 32) {
            errorMsg2 = "Phrase must contain no more than 32 characters.";
            valid = false;
        }
        // Only errorMsg is printed here; errorMsg2 carries the length reason for the caller.
        if (!valid) {
            errorMsg = "MD5 Password Phrase is invalid.";
            System.out.println(errorMsg);
        }
        return valid;

    }

    //Not on this panel.
    public boolean isNextButtonEnabled() {
        return false;
    }

    public boolean isPreviousButtonEnabled() {

        return false;
    }

    /**
     * getName is overridden to return a fixed identifier instead of any name set on the component.
     */
    public String getName() {
        return "UtilCheckPanel";
    }

    //-----------------------------------------------------------------------------
    //  Validation messages and labels
    //-----------------------------------------------------------------------------

    public static String errorMsg = "You must fill in all fields on the previous panel.";
    /**
     * errorMsg starts with the same text validateUserInput resets it to, so the messages read the
     * same before any validation has run.
     */
    public static String errorMsg2 = "";
    JLabel hint1;
    JLabel hint2;
    JLabel hint3;
    JLabel hint4;

}
