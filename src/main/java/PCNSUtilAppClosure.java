import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

//-----------------------------------------------------------------------------
//  The work that follows Save, off the event thread while the check panel says
//  "Please wait": the entered values are checked (UtilCheckPanel); when they
//  pass, m11.cfg is written (UtilResources) and the utility ends; otherwise the
//  check panel shows why and the input panel comes back.
//-----------------------------------------------------------------------------

class PCNSUtilAppClosure extends Thread {

    PCNSUtilAppClosure(ActionListener aSaveListener) {

        // The thread starts itself, so making the object is all Save has to do.
        start();
    }

    @Override
    public void run() {

        PCNSUtilApp.validInput = UtilCheckPanel.validateUserInput();

        if (PCNSUtilApp.validInput) {
            try {
                UtilResources.changeConfigData();
                // A successful write ends the utility at once. The lines below run only after a
                // refusal or a failed write.
                System.exit(0);
            } catch (Exception exception) {
                // A write failure is shown like a refusal, and the input panel then comes back
                // with the entered values still in it.
                UtilCheckPanel.errorMsg = "Configuration Utility Error: " + exception;
                UtilCheckPanel.errorMsg2 = "";
                System.out.println(UtilCheckPanel.errorMsg);
            }
        }

        PCNSUtilApp.CheckPanel.hint1.setText(UtilCheckPanel.errorMsg);
        PCNSUtilApp.CheckPanel.hint2.setText(UtilCheckPanel.errorMsg2);
        PCNSUtilApp.CheckPanel.hint3.setText(" ");

        try {
            // An interrupt only shortens the wait.
            sleep(kShowErrorMillis);
        } catch (InterruptedException e) {
        }

        // The panel swap is handed to the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                PCNSUtilApp.SwitchPanels(PCNSUtilApp.InputPanel, PCNSUtilApp.CheckPanel);
            }
        });
    }

    //  How long the check panel shows a refusal before the input panel returns.
    private static final long kShowErrorMillis = 3000;
}
