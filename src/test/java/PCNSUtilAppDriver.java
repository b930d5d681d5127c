import java.awt.Component;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Run by PCNSUtilAppTest in a process of its own, in a folder holding an m11.cfg: starts the
 * utility as its main does, prints the values it shows, then for each argument (field=value,...)
 * types the values, presses Save and prints the refusal, if the check refuses them (a save that
 * passes ends the process).
 */
public class PCNSUtilAppDriver
{
    public static void main(String[] args) throws Exception
    {
        PCNSUtilApp.main(new String[0]);
        while (PCNSUtilApp.PCNSUtilFrame == null || !PCNSUtilApp.InputPanel.isShowing()) Thread.sleep(50);
        PCNSUtilApp panel = PCNSUtilApp.InputPanel;
        // Reads the fields on the event thread. The test compares this first line as it is.
        SwingUtilities.invokeAndWait(() -> System.out.println("shown " + panel.cardIP.getText() + " " + panel.cardPort.getText() + " "
            + panel.httpPort.getText() + " " + panel.username.getText() + " " + panel.password.getText() + " " + panel.MD5phrase.getText()));
        for (String attempt : args)
        {
            SwingUtilities.invokeAndWait(() -> {
                for (String pair : attempt.split(","))
                {
                    // Limit -1 keeps a trailing empty value: "username=" gives ["username", ""],
                    // which clears the field.
                    String[] kv = pair.split("=", -1);
                    field(panel, kv[0]).setText(kv[1]);
                }
                saveButton(panel).doClick();
            });
            while (closureRunning() || !panel.isShowing()) Thread.sleep(50);
            System.out.println("refused: " + PCNSUtilApp.CheckPanel.hint1.getText() + " | " + PCNSUtilApp.CheckPanel.hint2.getText());
        }
        // Exit code 3 tells the test that every attempt was refused. A save that passes ends the
        // process before this line.
        System.exit(3);
    }

    static JTextField field(PCNSUtilApp aPanel, String aName)
    {
        switch (aName)
        {
            case "cardIP": return aPanel.cardIP;
            case "cardPort": return aPanel.cardPort;
            case "httpPort": return aPanel.httpPort;
            case "username": return aPanel.username;
            case "password": return aPanel.password;
            // Any other name, misspelt ones included, sets the phrase field.
            default: return aPanel.MD5phrase;
        }
    }

    static JButton saveButton(PCNSUtilApp aPanel)
    {
        for (Component c : aPanel.getComponents())
            if (c instanceof JButton && "Save".equals(((JButton) c).getText())) return (JButton) c;
        throw new IllegalStateException("no Save button");
    }

    static boolean closureRunning()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof PCNSUtilAppClosure && t.isAlive()) return true;
        return false;
    }
}
