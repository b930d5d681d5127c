/*
 * Runs a desktop utility that loads the m11.cfg configuration, backs it up to m11.bak and shows a
 * form for the management card address, ports, administrator credentials and authentication
 * phrase. main reads the config through UtilResources, then builds the input panel, whose fields
 * start from those UtilResources values, and puts it in a shared static Frame. Pressing Save
 * writes the field texts back into UtilResources, swaps the frame's content to the UtilCheckPanel
 * through SwitchPanels and then creates a PCNSUtilAppClosure. The frame and both panels live in
 * static fields, so main must run before SwitchPanels or the listeners.
 */
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The form panel itself: the constructor lays out label and field pairs, and the inner listeners
 * either exit the program or copy the entered values into UtilResources.
 */
public class PCNSUtilApp extends JPanel {

    //-----------------------------------------------------------------------------
    //  Java-specific Main() definition follows:
    //-----------------------------------------------------------------------------

    public static void main(String[] args) {
        //  MAIN PROGRAM.  "Executes" the application.
        File configFile;
        // The config is read from, and backed up beside, the working directory, because both names
        // are relative paths.
        String InputFile = "m11.cfg";
        String bakFile = "m11.bak";

        try {

            // This File is only used as the source path for the backup copy below.
            configFile = new File(InputFile);
            // Reading comes before copying, so a config that fails to read is never backed up and
            // an existing m11.bak is left as it was.
            UtilResources.ReadConfigFile(InputFile);
            // REPLACE_EXISTING lets each run overwrite the previous backup instead of failing when
            // m11.bak already exists.
            Files.copy(configFile.toPath(), new File(bakFile).toPath(), StandardCopyOption.REPLACE_EXISTING);

        } catch (IOException ioE) {
            // A missing or unreadable file ends the program with exit status 0 before any window
            // is built.
            System.out.println(ioE.toString());
            System.exit(0);
        } catch (Exception exception) {
            // Any other failure while loading the config also exits with status 0, after printing
            // the exception with a fixed prefix.
            System.out.println("Configuration Utility Error: " + exception);
            System.exit(0);
        }

        // Both panels are created once and kept in static fields so SwitchPanels and the listeners
        // can swap them without references being passed around.
        InputPanel = new PCNSUtilApp();
        // The check panel is built up front but only shown after Save removes the input panel from
        // the frame.
        CheckPanel = new UtilCheckPanel();

        PCNSUtilFrame = new Frame("PowerChute Configuration Utility");

        // Closing the window exits the whole process, so no cleanup code runs after the frame goes
        // away.
        PCNSUtilFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        // Only the input panel is added at start, so the check panel stays hidden until
        // SwitchPanels swaps it in.
        PCNSUtilFrame.add(InputPanel);

        PCNSUtilFrame.setSize(460, 300);

        PCNSUtilFrame.show();

    }

    //  Program Functionality methods appear below.



    static Frame PCNSUtilFrame;

    /**
     * The input panel shared by main, the Save listener and SwitchPanels; it stays null until main
     * builds it.
     */
    static PCNSUtilApp InputPanel = null;

    /**
     * The validation panel that SwitchPanels puts in place of the input panel when Save is
     * pressed.
     */
    static UtilCheckPanel CheckPanel = null;

    static boolean validInput = false;

    //  constructor

    //This opens the first phase
    public PCNSUtilApp() {

        // Labels sit in column 0 with a 40-pixel left inset, and each text field sits at column 6,
        // two columns wide and two rows tall, so the rows step by two: 0, 2, 4, 6, 8, 10, with the
        // buttons on row 12.
        setLayout(new GridBagLayout());

        JLabel cardIPLabel = new JLabel();
        cardIPLabel.setText("Management Card IP:");
        cardIPLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 0;
        c1.fill = GridBagConstraints.BOTH;
        // The 30-pixel top inset on the first row, repeated for its field, sets the gap above the
        // form; later rows use a top inset of 0.
        c1.insets = new Insets(30, 40, 0, 0);

        add(cardIPLabel, c1);

        // Each field opens with the matching UtilResources value, so the config must be read
        // before this constructor runs, as main does.
        cardIP = new javax.swing.JTextField(UtilResources.CardIPFieldValue);

        c1 = new GridBagConstraints();
        c1.gridx = 6;
        c1.gridy = 0;
        c1.gridwidth = 2;
        c1.gridheight = 2;
        c1.fill = GridBagConstraints.BOTH;
        // ipadx 126 adds to the field's minimum width so that short starting values still get a
        // wide box; every field uses the same padding so they line up.
        c1.ipadx = 126;
        c1.ipady = 1;
        c1.insets = new Insets(30, 7, 0, 0);

        add(cardIP, c1);

//The card Port Number...
        JLabel cardPortNumLabel = new JLabel();
        cardPortNumLabel.setText("Management Card Port #:");
        cardPortNumLabel.setAlignmentY(JLabel.BOTTOM_ALIGNMENT);
        cardPortNumLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 2;
        c1.gridwidth = 3;
        c1.fill = GridBagConstraints.BOTH;
        c1.insets = new Insets(0, 40, 0, 0);

        add(cardPortNumLabel, c1);

        cardPort = new javax.swing.JTextField(UtilResources.CardPortNumDefaultValue);
        c1 = new GridBagConstraints();

        c1.gridx = 6;
        c1.gridy = 2;
        c1.gridwidth = 2;
        c1.gridheight = 2;
        c1.fill = GridBagConstraints.BOTH;
        c1.ipadx = 126;
        c1.ipady = 1;
        c1.insets = new Insets(0, 7, 0, 0);

        add(cardPort, c1);

//The PowerChute Port Number...
        JLabel httpPortLabel = new JLabel();
        httpPortLabel.setText("PowerChute HTTP Port #:");
        httpPortLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 4;
        c1.gridwidth = 5;
        c1.fill = GridBagConstraints.BOTH;
        c1.insets = new Insets(0, 40, 0, 0);

        add(httpPortLabel, c1);

        httpPort = new javax.swing.JTextField(UtilResources.PowerChutePortNumDefaultValue);
        c1 = new GridBagConstraints();

        c1.gridx = 6;
        c1.gridy = 4;
        c1.gridwidth = 2;
        c1.gridheight = 2;
        c1.fill = GridBagConstraints.BOTH;
        c1.ipadx = 126;
        c1.ipady = 1;
        c1.insets = new Insets(0, 7, 0, 0);

        add(httpPort, c1);

//The User Name...
        JLabel userNameLabel = new JLabel();
        userNameLabel.setText("Administrator User Name:");
        userNameLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 6;
        c1.gridwidth = 6;
        c1.fill = GridBagConstraints.BOTH;
        c1.insets = new Insets(0, 40, 0, 0);

        add(userNameLabel, c1);

        username = new javax.swing.JTextField(UtilResources.UserNameFieldDefault);
        c1 = new GridBagConstraints();

        c1.gridx = 6;
        c1.gridy = 6;
        c1.gridwidth = 2;
        c1.gridheight = 2;
        c1.fill = GridBagConstraints.BOTH;
        c1.ipadx = 126;
        c1.ipady = 1;
        c1.insets = new Insets(0, 7, 0, 0);

        add(username, c1);

//The Password...
        JLabel passwordLabel = new JLabel();
        passwordLabel.setText("Administrator Password:");
        passwordLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 8;
        c1.gridwidth = 4;
        c1.fill = GridBagConstraints.BOTH;
        c1.insets = new Insets(0, 40, 0, 0);

        add(passwordLabel, c1);

        // Password and authentication phrase use JPasswordField so their text is masked on screen.
        password = new javax.swing.JPasswordField(UtilResources.PasswordFieldDefault);
        c1 = new GridBagConstraints();

        c1.gridx = 6;
        c1.gridy = 8;
        c1.gridwidth = 2;
        c1.gridheight = 2;
        c1.fill = GridBagConstraints.BOTH;
        c1.ipadx = 126;
        c1.ipady = 1;
        c1.insets = new Insets(0, 7, 0, 0);
        add(password, c1);

//The MD5phrase
        JLabel MD5phraseLabel = new JLabel();
        MD5phraseLabel.setText("Authentication Phrase:");
        MD5phraseLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

        c1 = new GridBagConstraints();
        c1.gridx = 0;
        c1.gridy = 10;
        c1.gridwidth = 2;
        c1.fill = GridBagConstraints.BOTH;
        c1.insets = new Insets(0, 40, 0, 0);

        add(MD5phraseLabel, c1);

        MD5phrase = new javax.swing.JPasswordField(UtilResources.SecurityPhraseFieldDefault);
        c1 = new GridBagConstraints();

        c1.gridx = 6;
        c1.gridy = 10;
        c1.gridwidth = 2;
        c1.gridheight = 2;
        c1.fill = GridBagConstraints.BOTH;
        c1.ipadx = 126;
        c1.ipady = 1;
        c1.insets = new Insets(0, 7, 0, 0);
        add(MD5phrase, c1);
//The Exit Button
        cancelButton = new JButton("Exit");
        ActionListener cancelListen = new cancelListener();
        cancelButton.addActionListener(cancelListen);

        c1 = new GridBagConstraints();
        // The Exit button starts at column 2 and spans five columns, so it sits under the label
        // column, left of the Save button at column 7.
        c1.gridx = 2;
        c1.gridy = 12;
        c1.gridwidth = 5;
        c1.fill = GridBagConstraints.BOTH;
        c1.insets = new Insets(20, 7, 0, 0);
        add(cancelButton, c1);
//The Save Button
        saveButton = new JButton("Save");
        ActionListener saveListen = new saveListener();
        saveButton.addActionListener(saveListen);


        c1 = new GridBagConstraints();
        c1.gridx = 7;
        c1.gridy = 12;
        c1.fill = GridBagConstraints.BOTH;
        c1.insets = new Insets(20, 10, 0, 0);
        add(saveButton, c1);

    }

    //  Case specific methods follow:

    //-----------------------------------------------------------------------------
    //  Change Panels.  The first parameter is shown in place of the second.
    //-----------------------------------------------------------------------------

    static void SwitchPanels(JPanel LastPanel, JPanel NewPanel) {

        // NewPanel is removed and LastPanel added, so the first argument ends up visible; Save
        // calls this with (CheckPanel, InputPanel) to hide the form.
        PCNSUtilFrame.remove(NewPanel);
        PCNSUtilFrame.add(LastPanel);
        // The component tree is refreshed after the swap so the newly added panel is laid out and
        // painted instead of leaving the old content on screen.
        SwingUtilities.updateComponentTreeUI(PCNSUtilFrame);
        PCNSUtilFrame.show();
        PCNSUtilFrame.repaint();

    }

    //-----------------------------------------------------------------------------
    //  Listener for the "cancel" button.
    //-----------------------------------------------------------------------------

    class cancelListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent arg0) {

            // Exit ends the program with status 0 without writing anything back to UtilResources.
            System.exit(0);
        }
    }

    class saveListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent arg0) {

            // The field texts replace the values loaded from the config, so the validation code in
            // UtilCheckPanel, which reads only UtilResources, sees what the user typed.
            UtilResources.CardIPFieldValue = cardIP.getText();
            UtilResources.CardPortNumDefaultValue = cardPort.getText();
            UtilResources.PowerChutePortNumDefaultValue = httpPort.getText();
            // The authentication phrase field is stored in SecurityPhraseFieldDefault, the value
            // that UtilCheckPanel.validPhrase later checks for length.
            UtilResources.SecurityPhraseFieldDefault = MD5phrase.getText();
            UtilResources.UserNameFieldDefault = username.getText();
            UtilResources.PasswordFieldDefault = password.getText();
            // The panel swap comes before the closure object is created, so the check panel is
            // already shown while the entered values are handled.
            SwitchPanels(CheckPanel, InputPanel);

            // follow-up handling of the entered values
            new PCNSUtilAppClosure(this);

        }
    }
    //-----------------------------------------------------------------------------
    //  Fields for INPUT, not from file.
    //-----------------------------------------------------------------------------

    JTextField cardIP;
    /**
     * The input fields are filled by the constructor and only read by the Save listener when the
     * button is pressed.
     */
    JTextField cardPort;
    JTextField httpPort;
    JTextField username;
    JPasswordField password;
    JPasswordField MD5phrase;
    JLabel hint;
    private JButton cancelButton;
    private JButton saveButton;
}
