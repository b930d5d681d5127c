/*
 * Shows two centered messages while waiting for the local service's web server to answer, then
 * moves the wizard on. enter disables all three buttons and starts a Swinger. Its background task
 * polls localhost every ten seconds for up to two minutes, and swingAfter advances whether or not
 * the service answered.
 */
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WaitForServicePanel extends WizardPanel
{
	private JLabel hint1;
	private JLabel hint2;

	public WaitForServicePanel(PropertyList properties)
	{
		super(properties);
		
        EmptyBorder padding = new EmptyBorder(20, 20, 20, 20);
        Font boldFont = new Font("Bold", Font.BOLD, 12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(padding);
        // getDefaultConstraints is called on the class, so these settings are not tied to this
        // panel's grid alone.
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagControl.getDefaultConstraints().weightx = 1;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = java.awt.GridBagConstraints.HORIZONTAL;

        JPanel panel = new JPanel();
        GridBagControl grid = new GridBagControl(panel);
        grid.addVerticalSpace();
        hint1 = new JLabel(OmahaResources.WaitForServicePanelMsg1);
        hint1.setFont(boldFont);
        grid.addCentered(hint1);
        grid.addVerticalSpace();
        hint2 = new JLabel(OmahaResources.WaitForServicePanelMsg2);
        hint2.setFont(boldFont);
        grid.addCentered(hint2);
        grid.addVerticalSpace();

        add(panel);

	}
	
	@Override
	public synchronized void enter()
	{
		// Every button stays disabled; the panel leaves only through swingAfter.
		setNextButtonEnabled(false);
		setPreviousButtonEnabled(false);
		setCancelButtonEnabled(false);
		(new ServiceStartSwinger()).execute();
	}
	
	private class ServiceStartSwinger extends Swinger
	{

		@Override
		public void workInBackground()
		{
			boolean started = false;
			// The deadline is now plus 120000 ms. It is checked at the top of each pass, so a
			// probe started just before it can run past it.
			long timeoutTimestamp = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
			while(!started){
				if (System.currentTimeMillis() > timeoutTimestamp){
					OmahaInstallLogger.debug("Time out trying to connect to pcns service.  Ending installer anyway.");
					break;
				}
				try
				{
					URL url = null;
					HttpURLConnection connection = null;
					int response = 0;
					// Chooses the http or https port reported by OmahaResources.
					if (OmahaResources.isHttpProtocol()){
						url = new URL("http://localhost:" + OmahaResources.getGroup1PcnsHttpWebPort());
					}else{
						url = new URL("https://localhost:" + OmahaResources.getGroup1PcnsHttpsWebPort());
					}
					connection = (HttpURLConnection)url.openConnection();
					response = connection.getResponseCode();
					OmahaInstallLogger.debug("Got response of: " + response);
					// A 302 counts as up as well as a 200; any other code leaves started false,
					// and the loop retries.
					if (response == 200 || response == 302){
						started = true;
					}
					connection.disconnect();
				}
				catch(SSLHandshakeException ssle){
					// The service answered, even if the handshake failed
					started = true;
				}
				catch(IOException ioe){
					// Refused connections and other I/O errors mean the service is not up yet.
					started = false;
				}
				if (!started)
					try
					{
						// Ten seconds between probes, so the two-minute limit allows about twelve
						// attempts.
						Thread.sleep(TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
					}
					catch(InterruptedException e){}
				
			}
		}
		
        /**
         * Display the next panel
         */
        public void swingAfter()
        {
			// Runs even after a timeout, so the installer finishes either way.
			showNextPanel();
        }
	}	

}
