/*
 * Runs a wizard step that validates the card connection and security settings stored in the shared
 * property list by earlier panels, and advances automatically when they pass. On activation,
 * `setActive` loads the values through `getDefaultFields`, requires every field to be non-blank,
 * and then checks the card address(es), both ports and the phrase. When any of the three
 * "redundant…" flags is "yes", a comma-separated "multipleCardIPs" list replaces the single
 * "cardIP". Validators write their messages into `errorMsg`/`errorMsg2`, so the labels show the
 * last failure recorded. On failure the labels show the error plus retry text and the Previous
 * button is enabled.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Wizard panel that checks the card, port and security settings
 * entered on the earlier panels.
 */
public class OmahaCheckPanel extends WizardPanel implements JExpressConstants {

  /**
   * These start as property names, but `getDefaultFields` overwrites them with the entered values.
   * `saveRegistration` later passes them to `addProperty` as names.
   */
  String CardIP = "cardIP";
  String CardPort = "cardPort";
  String UserName = "username";
  String PassWord = "password";
  String MD5Phrase = "MD5phrase";
  String HTTPport = "httpPort";

  /**
   * Holds the message of the latest failure; it is never reset between activations. The default
   * covers the empty-field case, where no validator runs.
   */
  String errorMsg = OmahaResources.EmptyFieldErrorMsg;
  String errorMsg2 ="";

  JLabel hint1;
  JLabel hint2;
  JLabel hint3;
  JLabel hint4;


  public OmahaCheckPanel(PropertyList properties, Log log) {
    super(properties, log);

    EmptyBorder theBorder = new EmptyBorder(20, 20, 20, 20);
    Font boldFont = new Font("Bold", Font.BOLD, 12);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(theBorder);

    GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
    GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
    JPanel rightPanel = new JPanel();
    GridBagControl rightGbc = new GridBagControl(rightPanel);

    rightGbc.addVerticalSpace();
    hint1 = new JLabel(OmahaResources.CheckPanelMsg);
    rightGbc.add(hint1);

    rightGbc.addVerticalSpace();
    hint2  = new JLabel(OmahaResources.PleaseWaitMsg);
    rightGbc.add(hint2);

    rightGbc.addVerticalSpace();
    // Label holding spaces until a failed check puts retry text in it.
    hint3  = new JLabel("                                                            ");
    rightGbc.add(hint3);

    rightGbc.addVerticalSpace();
    hint4  = new JLabel("                                                             ");
    rightGbc.add(hint4);

    rightGbc.addVerticalSpace();
    add(rightPanel);
  }


  public boolean isNextButtonEnabled() {
    return false;
  }


  public boolean isPreviousButtonEnabled() {
    return false;
  }


  public String getName() {
    return "OmahaCheckPanel";
  }


  /**
   * Coming from "OmahaRegisterAdapterPanel" jumps straight to "OmahaSecurityPanel" whether
   * activating or not. Every other path records this panel as "lastPanel" first. Labels are reset
   * on each activation and deactivation so stale errors are not shown.
   */
  public void setActive(boolean active) {

    final String yes = "yes";

    if ("OmahaRegisterAdapterPanel".compareTo(getPropertyList().getProperty("lastPanel","")) == 0) {
      // just reached this panel from the Register Adapter Panel
      getPropertyList().setProperty("lastPanel","OmahaCheckPanel");
      showPanel("OmahaSecurityPanel");
    }
    else {
      getPropertyList().setProperty("lastPanel","OmahaCheckPanel");

      if (active) {

        hint1.setText(OmahaResources.CheckPanelMsg);
        hint2.setText(OmahaResources.PleaseWaitMsg);
        hint3.setText("                                                            ");
        hint4.setText("                                                            ");

        getDefaultFields();

        // `&&` runs validation only once every field is filled, so an empty field leaves
        // `errorMsg` as it was.
        if (allFieldsFilledIn() && validateDefaultFields())  {
          showNextPanel();
        }
        else {
          // Re-enabled only on failure so the user can go back and correct the entries;
          // `isPreviousButtonEnabled` otherwise reports false.
          getPreviousButton().setEnabled(true);
          hint1.setText(errorMsg);
          hint2.setText(errorMsg2);
          hint3.setText(OmahaResources.RetryMsg01);
          hint4.setText(OmahaResources.RetryMsg02);
        }
      }
    }
    if (!active) {
      hint1.setText(OmahaResources.CheckPanelMsg);
      hint2.setText(OmahaResources.PleaseWaitMsg);
      hint3.setText("                                                            ");
      hint4.setText("                                                            ");
    }
  }

  boolean validateDefaultFields() {

    final String yes = "yes";

    if ((yes.compareTo(getPropertyList().getProperty("redundantSilcons","")) == 0) ||
        (yes.compareTo(getPropertyList().getProperty("redundantSmartUPS","")) == 0) ||
        (yes.compareTo(getPropertyList().getProperty("redundantSymmetra","")) == 0)) {

      boolean areIPsValid = true;
      String multipleIPs = getPropertyList().getProperty("multipleCardIPs", "");

      StringTokenizer st = new StringTokenizer(multipleIPs, ",");
      while (st.hasMoreElements()) {
        areIPsValid = (areIPsValid && validIP((String)st.nextElement()));
      }

      return (areIPsValid && validPort(CardPort)  && validPhrase(MD5Phrase) && validPort(HTTPport));
    }
    else
      return (validIP(CardIP) && validPort(CardPort)  && validPhrase(MD5Phrase) && validPort(HTTPport));
  }

  boolean allFieldsFilledIn() {

    final String yes = "yes";

    if ((yes.compareTo(getPropertyList().getProperty("redundantSilcons","")) == 0) ||
        (yes.compareTo(getPropertyList().getProperty("redundantSmartUPS","")) == 0) ||
        (yes.compareTo(getPropertyList().getProperty("redundantSymmetra","")) == 0))

      return(fieldFilledIn("multipleCardIPs") &&
             fieldFilledIn("cardPort") &&
             fieldFilledIn("httpPort") &&
             fieldFilledIn("username") &&
             fieldFilledIn("password") &&
             fieldFilledIn("MD5phrase"));
    else
      return(fieldFilledIn("cardIP") &&
             fieldFilledIn("cardPort") &&
             fieldFilledIn("httpPort") &&
             fieldFilledIn("username") &&
             fieldFilledIn("password") &&
             fieldFilledIn("MD5phrase"));
  }

  /**
   * Whitespace-only values count as empty, as do missing ones.
   */
  boolean fieldFilledIn(String aPropName) {
    return getPropertyList().getProperty(aPropName, "").trim().length() > 0;
  }

  void getDefaultFields() {
    CardIP = getPropertyList().getProperty ("cardIP", "");
    CardPort = getPropertyList().getProperty ("cardPort", "");
    HTTPport = getPropertyList().getProperty ("httpPort", "");
    MD5Phrase = getPropertyList().getProperty ("MD5phrase", "");
    UserName = getPropertyList().getProperty ("username", "");
    PassWord = getPropertyList().getProperty ("password", "");
  }

  /**
   * Accepts anything `InetAddress.getByName` resolves, including host names, which may need a name
   * lookup. Only `UnknownHostException` marks the value invalid and sets both messages.
   */
  boolean validIP(String anIPString) {
    // check the validity of a single ip address

    boolean retVal = true;
    InetAddress inetAddr = null;

    try {
      inetAddr = InetAddress.getByName(anIPString);
    } catch(UnknownHostException e) {
      errorMsg = anIPString + " " + OmahaResources.InvalidIPMsg01;
      errorMsg2 = OmahaResources.InvalidIPMsg02;
      OmahaInstallLogger.debug(errorMsg);
      retVal= false;
    }

    return retVal;
  }

  /**
   * Accepts only integers from 1 to 65535. For example, "8080" passes, while "0", "70000", "80a"
   * and " 80" fail, because `parseInt` does not trim.
   */
  boolean validPort(String aPortNumberString) {
    boolean validNumber = true;
    int pcNumber;


    try {
      pcNumber = Integer.parseInt(aPortNumberString);
    if ((pcNumber < 1) || (pcNumber > 65535))
      validNumber = false;
    }
    catch (NumberFormatException e) {
      validNumber = false;
    }

    if (validNumber == false) {
      errorMsg = aPortNumberString + " " + OmahaResources.InvalidPortMsg01;
      errorMsg2 = OmahaResources.InvalidPortMsg02;
      OmahaInstallLogger.debug (errorMsg);
    }

    return validNumber;
  }

  /**
   * The length must be 15 to 32 characters inclusive. For example, a 14-character phrase gives the
   * too-short message. On failure "lastPanel" becomes "OmahaSecurityPanel", which other panels
   * read to decide navigation.
   */
  boolean  validPhrase(String aPhrase) {
    boolean validPhrase = true;

    if (aPhrase.length() < 15) {
      errorMsg2 = OmahaResources.PhraseTooShortMsg;
      validPhrase = false;
    }

    if (aPhrase.length() > 32) {
      errorMsg2 = OmahaResources.PhraseTooLongMsg;
      validPhrase = false;
    }

    if (validPhrase == false) {
      errorMsg = OmahaResources.PhraseInvalidMsg;
      OmahaInstallLogger.debug(errorMsg);
      getPropertyList().setProperty ("lastPanel", "OmahaSecurityPanel");
    }

    return validPhrase;
  }

  /**
   * Copies six settings from the shared list into a new local `PropertyList`, keyed by the current
   * values of the field variables.
   */
  void saveRegistration() {

    if  (getPropertyList().getProperty("applicationDirectory","") != null){

      PropertyList registerProperties = new PropertyList();

      addProperty (registerProperties, CardIP);
      addProperty (registerProperties, CardPort);
      addProperty (registerProperties, UserName);
      addProperty (registerProperties, PassWord);
      addProperty (registerProperties, MD5Phrase);
      addProperty (registerProperties, HTTPport);
    }
  }

  /**
   * Copies one property under the same name, using "" when it is absent from the shared list.
   */
  void addProperty(PropertyList propertylist, String propname) {
    propertylist.setProperty(propname, getPropertyList().getProperty(propname,""));
  }
}
