package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.util.MessageDelegate;
import com.valbeza.util.MessageListener;
import com.valbeza.util.MessageSender;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A Wizard panel with Cancel, Previous and Next buttons.
 * <p>Set Wizard panels as subclasses of the WizardPanel.
 * You can use Swing's JPanel and JComponents in the WizardPanel.
 * <p>
 * The wizard buttons default is at the bottom, but can be set
 * to other positions, such as north or west.
 * <p>Override the finish method if you have something
 * you want to do when the user is done with the Wizard.
 */
@SuppressWarnings("serial")
public class Wizard extends JPanel implements ActionListener, MessageSender {

	// Log
	private static Log log = new Log("wizard");

	// Properties
	protected int panelIndex = 0;
	protected int mostRecentPanelIndex = 0;
	private List panels = new Vector();
	private WizardPanel panel = null;
	private boolean cancelled = false;
	private boolean aborted = false;
	private JPanel cardPanel;
	private String lastCard = "";
	private JPanel buttons;
	private boolean includeWizardButtons = true;
	private ButtonsIcons buttonsIcons = new ButtonsIcons();
	private JButton nextButton;
	private JButton previousButton;
	private JButton cancelButton;
	private Color backgroundColor = null;
	private String cancelButtonLabel = "Cancel";
	private String previousButtonLabel = "Back";
	private String nextButtonLabel = "Next";
	private String finishedButtonLabel = "Finished";
	private String cancelButtonIconName = "cancel-jexpress.png";
	private String previousButtonIconName = "back-jexpress.png";
	private String nextButtonIconName = "forward-jexpress.png";
	private String finishedButtonIconName = "ok-jexpress.png";
	private String installButtonIconName = "install-jexpress.png";

	// Ensure that only one panel is activated at a time.
	// Otherwise, when the user quickly clicks through panels,
	// the previous panel may not yet have been activated
	// when the user clicks to go to the next panel.
	private String activePanel = "";
 
	// Handle messages from the panels.
	private MessageDelegate messenger = new MessageDelegate();

	/**
	 * This method is called when the user presses one of the wizard buttons
	 */
	public synchronized void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == previousButton) {
			// The panel's own flag is checked again because the button states are set later on the
			// event thread and can lag behind the current panel.
			if (getCurrentPanel().isPreviousButtonEnabled()) {
				log.write("previous button clicked");
				showPrevious();
			} else {
				log.write("previous button clicked but ignored");
			}
		} else if (source == nextButton) {
			if (getCurrentPanel().isNextButtonEnabled()) {
				log.write("next button clicked");
				showNext();
			} else {
				log.write("next button clicked but ignored");
			}
		} else if (source == cancelButton) {
			if (getCurrentPanel().isCancelButtonEnabled()) {
				log.write("cancel button clicked");
				cancel();
			} else {
				log.write("cancel button clicked but ignored");
			}
		}
	}

	/** 
	 * Get the list of all panels, whether enabled or disabled.
	 * Do not depend on the returned list to remain static over time.
	 * If you intend to modify the list of panels, you should use
	 * the synchronized <code>addPanel</code> method.
	 */
	public List getPanels() {
		// This is the live list, not a copy, so changes made through addPanel show up in it.
		return panels;
	}

	/**
	 * Set whether the named panel is enabled in this wizard.<br>
	 * Wizard panels default to enabled, unless you set them
	 * with this method.<br>
	 * See <code>WizardPanel.setEnabled</code> for more info.
	 * @see WizardPanel#setEnabled(boolean)
	 */
	public synchronized void setEnabledNamedPanel(String name, boolean enabled) {
		WizardPanel panel = getPanel(name);
		if (panel != null) {
			panel.setEnabled(enabled);
			log.write(name + " enabled: " + enabled);
		}
	}

	/**
	 * Set the background color for all panels set in the wizard
	 * and for this component.
	 */
	public synchronized void setBackgroundColor(Color color) {
		
		backgroundColor = color;

		if (cardPanel != null){
			cardPanel.setBackground(color);
		}
		if (buttons != null){
			buttons.setBackground(color);
		}

		// Only panels already added are recolored here.
		for (int i=0; i<panels.size(); i++) {
			UiLayoutUtilities.setBackgroundColor(getPanel(i), color);
		}

	}

	/**
	 * @see #getDefaultFinishedButtonLabel
	 */
	public void setDefaultFinishedButtonLabel(String label) {
		this.finishedButtonLabel = label;
	}

	/**
	 * @see #getDefaultFinishedButtonIconName
	 */
	public void setDefaultFinishedButtonIconName(String iconName) {
		this.finishedButtonIconName = iconName;
	}

	/**
	 * @see #getDefaultInstallButtonIconName
	 */
	public void setDefaultInstallButtonIconName(String iconName) {
		this.installButtonIconName = iconName;
	}

	/**
	 * Set the cancel button label. You can reset it at any time.
	 * @see #getDefaultCancelButtonLabel
	 */
	public void setDefaultCancelButtonLabel(String label) {
		this.cancelButtonLabel = label;
		if (cancelButton != null) {
			cancelButton.setText(getDefaultCancelButtonLabel());
			checkButtonLabel(cancelButton, getDefaultCancelButtonLabel());
		}
	}

	/**
	 * @see #getDefaultCancelButtonIconName
	 */
	public void setDefaultCancelButtonIconName(String iconName) {
		this.cancelButtonIconName = iconName;
	}

	/**
	 * Set the previous button label. You can reset it at any time.
	 * @see #getDefaultPreviousButtonLabel
	 */
	synchronized public void setDefaultPreviousButtonLabel(String label) {
		this.previousButtonLabel = label;
		if (previousButton != null) {
			previousButton.setText(getDefaultPreviousButtonLabel());
			checkButtonLabel(previousButton, getDefaultPreviousButtonLabel());
		}
	}

	/**
	 * @see #getDefaultPreviousButtonIconName
	 */
	public void setDefaultPreviousButtonIconName(String iconName) {
		this.previousButtonIconName = iconName;
	}

	/**
	 * Set the next button label. You can reset it at any time.
	 * @see #getDefaultNextButtonLabel
	 */
	synchronized public void setDefaultNextButtonLabel(String label) {
		this.nextButtonLabel = label;
		if (nextButton != null) {
			nextButton.setText(getDefaultNextButtonLabel());
			checkButtonLabel(nextButton, getDefaultNextButtonLabel());
		}
	}

	/**
	 * @see #getDefaultNextButtonIconName
	 */
	public void setDefaultNextButtonIconName(String iconName) {
		this.nextButtonIconName = iconName;
	}

	/**
	 * @see WizardPanel#enter
	 */
	private synchronized void enterPanel(final WizardPanel panel) {

		// Ensure that only one panel is active at a time.
		if (activePanel.length() > 0 && !activePanel.equals(panel.getName())) {
			log.write(activePanel + " is active. Waiting...");
			while (activePanel.length() > 0) {
				Thread.yield();
			}
		}

		synchronized (panels) {
			class PanelEnterer implements Runnable {
				WizardPanel panel;
				public PanelEnterer(WizardPanel panel) {
					this.panel = panel;
				}
				public void run() {
					// Locking the list keeps an enter body and a leave body from interleaving on
					// the event thread.
					synchronized(panels) {
						// Ensure that the panel has completed its enter method
						// before moving to the next panel.
						activePanel = panel.getName();
						panel.enter();
						messenger.sendMessage(panel, "enter");
					}
				}
			}
			// The panel's enter runs later on the event thread. activePanel is set there and
			// cleared only after the next leave finishes, so a following enterPanel waits for that
			// leave.
			SwingUtilities.invokeLater(new PanelEnterer(panel));
		}
	}

	/**
	 * @see WizardPanel#leave
	 */
	private synchronized void leavePanel(final WizardPanel panel) {
		if (activePanel.length() > 0 && !activePanel.equals(panel.getName())) {

			log.write("WARNING: leaving " + panel.getName() + " while " + activePanel + " is active.");

			// The panel we're trying to leave
			// is not active.  This should
			// never happen.  The most likely
			// reason for this to happen is if the user has
			// double clicked the previous or next buttons.
			// If the previous or next buttons aren't disabled
			// quickly enough, we'll leave the wrong panel.
			// 
			// If we handled this by waiting until the active
			// panel becomes empty, and then went ahead and 
			// let this panel leave, the user would have
			// to click again, since the newly active panel
			// won't be complete yet. So, we'll log a warning
			// if this happens, but let the panel leave.

		} else {
			log.write("leaving " + panel.getName());
		}

		synchronized (panels) {

			class PanelLeaver implements Runnable {
				WizardPanel panel;
				public PanelLeaver(WizardPanel panel) {
					this.panel = panel;
				}
				public void run() {
					synchronized(panels) {

						// Ensure that another panel doesn't try replace
						// this one as we leave it.
						panel.leave();
						messenger.sendMessage(panel, "leave");
						// Cleared only after leave and its message are done, which releases any
						// enterPanel waiting on activePanel.
						activePanel = "";
					}
				}
			}

			SwingUtilities.invokeLater(new PanelLeaver(panel));
		}
	}

	/**
	 * Get a panel in this wizard with a given name.
	 * This method provided as a convenience.
	 * @return null if the panel isn't found; the panel if it is found
	 */

	public synchronized WizardPanel getPanel(String panelName) {

		WizardPanel panel = null;

		// This local shadows the field. Looking a panel up by name does not move the wizard.
		int panelIndex = getPanelIndex(panelName);
		if (panelIndex >= 0) {
			panel = getPanel(panelIndex);
		}

		return panel;
	}

	/**
	 * Get the index of a panel in this wizard with a given name.
	 * This method provided as a convenience.
	 */
	public synchronized int getPanelIndex(String panelName) {
		WizardPanel backPanel = null;
		boolean found = false;
		int i = 0;
		// Linear search. The first panel whose name matches wins, and -1 means no match. Names are
		// also the card names in cardPanel, so they should be unique.
		while ((i < panels.size()) && !found) {
			backPanel = getPanel(i);
			if (backPanel.getName().equals(panelName)) {
				found = true;
			} else {
				i++;
			}
		}

		if (!found) {
			i = -1;
		}

		return i;
	}

	/**
	 * Get the current panel.
	 */
	public synchronized WizardPanel getCurrentPanel() {
		return getPanel(panelIndex);
	}

	/**
	 * Returns true if the current panel is the first active panel.
	 * @see WizardPanel#isEnabled
	 */
	public synchronized boolean isFirstPanel() {
		int i = 0;
		// Walks back over disabled panels. Example: current 1, with panel 0 disabled; i becomes
		// -1, so the current panel counts as first.
		for (i=panelIndex-1; (i>=0) && (!isPanelIndexEnabled(i)); i--) {
			// If the panel at position i is not enabled, go back one.
		}
		boolean first = (i < 0);
		log.write("is first active panel:" + first);
		return first;
	}

	/**
	 * Returns true if the current panel is the last active panel.
	 * @see WizardPanel#isEnabled
	 */
	public synchronized boolean isLastPanel() {
		int i = 0;
		for (i=panelIndex+1; (i<panels.size()) && (!isPanelIndexEnabled(i)); i++) {
			// If panel i is not enabled, go ahead one.
		}
		// True when no enabled panel follows. Example: 4 panels, current 2, panel 3 disabled; i
		// ends at 4, so the current panel is last.
		boolean last = (i == panels.size());
		log.write("is last active panel: " + last);
		return last;
	}

	/**
	 * Get the index of the last active panel.
	 * @see WizardPanel#isEnabled
	 */
	public synchronized int getLastActivePanel() {
		int i = 0;
		// Returns -1 when no panel is enabled or the list is empty.
		for (i=panels.size()-1; (i>=0) && (!isPanelIndexEnabled(i)); i--) {
			// If panel i is not enabled, go back a panel at a time.
		}
		log.write("last active panel: " + i);
		return i;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public synchronized String getMostRecentPanelName() {
		String name = "";

		// Starts at 0, so before any move this names the first panel.
		if (mostRecentPanelIndex >= 0) {
			WizardPanel panel = getPanel(mostRecentPanelIndex);
			if (panel != null) {
				name = panel.getName();
			}
		}

		return name;
	}

	public int getMostRecentPanelIndex() {
		return mostRecentPanelIndex;
	}

	public int getPanelIndex() {
		return panelIndex;
	}

	public JButton getNextButton() {
		return nextButton;
	}

	public JButton getPreviousButton() {
		return previousButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * We need a default label for the next button for
	 * the last panel, so the wizard can display
	 * the "Finished" button text.
	 * @see #setDefaultFinishedButtonLabel
	 * @see WizardPanel#getNextButtonLabel
	 */
	public String getDefaultFinishedButtonLabel() {
		return finishedButtonLabel;
	}

	public String getDefaultFinishedButtonIconName() {
		return finishedButtonIconName;
	}

	public String getDefaultInstallButtonIconName() {
		return installButtonIconName;
	}

	public String getDefaultCancelButtonLabel() {
		return cancelButtonLabel;
	}

	public String getDefaultCancelButtonIconName() {
		return cancelButtonIconName;
	}

	public String getDefaultPreviousButtonLabel() {
		return previousButtonLabel;
	}

	public String getDefaultPreviousButtonIconName() {
		return previousButtonIconName;
	}

	public String getDefaultNextButtonLabel() {
		return nextButtonLabel;
	}

	public String getDefaultNextButtonIconName() {
		return nextButtonIconName;
	}

	public synchronized WizardPanel getPanel(int index) {
		return (WizardPanel)panels.get(index);
	}

	public boolean isPanelIndexEnabled(int index) {
		return getPanel(index).isEnabled();
	}

	/**
	 * Put the wizard buttons on the south (in a horizontal box)
	 */
	public String getButtonsPosition() {
		return BorderLayout.SOUTH;
	}

	/**
	 * Create the GUI components that represent this wizard.
	 * This can only be called once.
	 */
	public void createPanel() {

		SwingRunner.invokeAndWait(new Runnable() {
			public void run() {

				JButton button = null;
				Box buttonBox = null;

				EmptyBorder border = new EmptyBorder(12, 12, 12, 12);

				setLayout(new BorderLayout());

				cardPanel = new JPanel();
				cardPanel.setLayout(new CardLayout());
				if (backgroundColor != null) {
					cardPanel.setBackground(backgroundColor);
				}
				add(cardPanel, BorderLayout.CENTER);

				String buttonPosition = getButtonsPosition();
				int panelX = 0;
				// North and south get a row of buttons, east and west a column. panelX is the
				// width of the strut put at the top of the button panel, which sets its minimum
				// width.
				if (buttonPosition.equals(BorderLayout.NORTH) || buttonPosition.equals(BorderLayout.SOUTH)) {
					buttonBox = Box.createHorizontalBox();
					panelX = 350;
				} else {
					buttonBox = Box.createVerticalBox();
					panelX = 150;
				}

				buttonBox.add(buttonGlue(buttonPosition));
				button = cancelButton = buttonsIcons.getIconTextButton(getDefaultCancelButtonLabel(), getDefaultCancelButtonIconName());
				cancelButton.setEnabled(false);
				cancelButton.setHorizontalTextPosition(SwingConstants.RIGHT);
				buttonBox.add(button);

				buttonBox.add(buttonGlue(buttonPosition));
				button = previousButton = buttonsIcons.getIconTextButton(getDefaultPreviousButtonLabel(), getDefaultPreviousButtonIconName());
				previousButton.setEnabled(false);
				previousButton.setHorizontalTextPosition(SwingConstants.RIGHT);
				buttonBox.add(button);

				buttonBox.add(buttonGlue(buttonPosition));
				// The next button must be large enough
				// to fit the next and finished labels,
				// so it can remain a constant size
				// for users.
				String nextButtonLabel;
				// Example: "Finished" (8 characters) beats "Next" (4), so the button starts with
				// "Finished" and is laid out wide enough for either label.
				if (getDefaultFinishedButtonLabel().length() > getDefaultNextButtonLabel().length()) {
					nextButtonLabel = getDefaultFinishedButtonLabel();
				} else {
					nextButtonLabel = getDefaultNextButtonLabel();
				}

				log.write("initial next button label: " + nextButtonLabel);

				button = nextButton = buttonsIcons.getIconTextButton(nextButtonLabel, getDefaultNextButtonIconName());

				nextButton.setEnabled(false);
				// Unlike cancel and back, the text comes before the icon on the next button.
				nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
				buttonBox.add(button);

				// The button panel adds
				// a gap between the buttons
				// and the edges of the wizard
				// for a more clean appearance.
				buttonBox.add(buttonGlue(buttonPosition));

				// Add a panel to format the buttons.
				buttons = new JPanel();
				buttons.setLayout(new BorderLayout());
				buttons.setBorder(border);
				if (backgroundColor != null) {
					buttons.setBackground(backgroundColor);
				}
				buttons.add(buttonBox, BorderLayout.CENTER);
				buttons.add(Box.createHorizontalStrut(panelX), BorderLayout.NORTH);

				// Add the buttons to the wizard,
				// unless we've specified that no buttons should be included.
				if (includeWizardButtons) {
					add(buttons, buttonPosition);
				}

				// Listeners are added only once the buttons exist. addPanel also relies on
				// cardPanel and the buttons, so createPanel must run before any addPanel.
				addActionListeners();
			}
		});
	}

	public Component buttonGlue(String buttonPosition) {
		Component component;
		if (buttonPosition.equals(BorderLayout.NORTH) || buttonPosition.equals(BorderLayout.SOUTH)) {
			component = Box.createHorizontalGlue();
		} else {
			component = Box.createVerticalGlue();
		}
		return component;
	}

	/**
	 * Add a panel to the wizard. Call this for each panel in order.
	 */
	synchronized public void addPanel(WizardPanel panel) {

		// Ensure that we have a background color for the panel.
		panel.setWizard(this);
		// Panels added after setBackgroundColor get the color here. Those added before get it from
		// the loop in setBackgroundColor.
		if (backgroundColor != null) {
			panel.setBackground(backgroundColor);
		}

		// Add the panel to the card layout.
		cardPanel.add(panel, panel.getName());

		// Update the button sizes to fit the described components.
		checkButtonSizes(panel);

		// Add the panel to the wizard.
		panels.add(panel);

		// The new panel's index is the size after adding minus one, e.g. 0 for the first panel.
		log.write("added " + panel.getName() + " as index: " + String.valueOf(panels.size() - 1));

	}

	/**
	 * Show the first panel and activate the wizard
	 */
	public void startWizard() {

		logPanelNames();
	
		// panelIndex is 0 unless a subclass changed it, so this calls setPanel(0, 0). If panel 0
		// is disabled, nothing is shown.
		showPanel(panelIndex);
	}

	/**
	 * Show a panel with the given name.
	 * Useful when you don't know the index of the panel you want.
	 * @see #startWizard
	 */
	public void startWizard(String panelName) {

		logPanelNames();

		// A null name falls back to the current index.
		if (panelName == null) {
			showPanel(panelIndex);
		} else {
			showPanel(panelName);
		}
	}

	/**
	 * Walk the list of panels; nothing is written to the log.
	 */
	protected void logPanelNames() {
		ListIterator li = panels.listIterator();
		while (li.hasNext()) {
			WizardPanel panel = (WizardPanel)li.next();
		}
	}

	/**
	 * Reset the panel for the given name, 
	 * if the panel exists.
	 */
	public synchronized boolean resetPanel(String name) {
		boolean reset = false;

		WizardPanel panel = getPanel(name);

		if (panel != null) {
			panel.reset();
			reset = true;
		}

		return reset;
	}

	/**
	 * Show the panel for the given name, 
	 * if the panel exists.
	 */
	public synchronized void showPanel(String name) {
		int panelIndex = getPanelIndex(name);
		if (panelIndex >= 0) {
			showPanel(panelIndex);
		}
	}

	/**
	 * Show the panel for the given index, if the index exists
	 * and the panel is enabled.
	 * This is public to allow instructions to specify which
	 * panel comes next, although there are specific methods
	 * for moving to the previous or next panel.
	 * @see #showPrevious
	 * @see #showNext
	 */
	public synchronized void showPanel(int index) {
		// Out-of-range or disabled indexes are only logged, and the current panel stays.
		if ((index >= 0) && (index < panels.size())) {
			if (isPanelIndexEnabled(index)) {
				log.write("starting to show " + getPanelID(index));
				setPanel(index, panelIndex);
			} else {
				log.write("unable to show disabled panel " + index);
			}
		} else {
			log.write("unable to show out of range panel " + index);
		}
	}

	/**
	 * Show the previous wizard panel, if it exists.
	 * @see #showPanel 
	 */
	public synchronized void showPrevious() {

		// Find the first previous panel that is enabled.
		int i = 0;
		// If no earlier panel is enabled, i ends at -1 and nothing changes.
		for (i=panelIndex-1; (i>=0) && (!isPanelIndexEnabled(i)); i--) {
		 	// If panel i is not enabled, go back a panel at a time.
		}

		// If a previous panel was found, show it.
		if (i >= 0) {
			showPanel(i);
		}

	}

	/**
	 * Show the next wizard panel, if it exists.
	 * @see #showPanel 
	 */
	public synchronized void showNext() {

		// Ensure that the current panel is OK to leave.
		if (getCurrentPanel().isOk()) {

			// Find the next enabled panel.
			int i = 0;
			// Moving forward requires the current panel's isOk. Moving back through showPrevious
			// never checks it.
			for (i=panelIndex+1; (i<panels.size()) && (!isPanelIndexEnabled(i)); i++) {
			 	// If panel i is not enabled, go ahead one.
			}

			// With no enabled panel after the current one, the wizard finishes instead of showing
			// a panel.
			if (i < panels.size()) {

				// We found another panel to show.
				log.write("showNext (): about to show next panel");
				showPanel(i);

			} else {

				// Finish up the wizard.
				log.write("showNext (): finish");
				runFinish(); // in swing mode
			}

		}

	}

	/**
	 * Cancel the wizard process.
	 */
	public void cancel() {

		// The flag is set before panels are told, so a panel can read isCancelled during
		// userCanceled.
		cancelled = true;

		cancelButton.setEnabled(false);
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);

		// Let the panels know if they care.
		for (int i=0; i<panels.size(); i++) {
			// Every panel is told, including disabled ones and ones never shown, in list order.
			getPanel(i).userCanceled();
		}
	}

	/**
	 * Abort the wizard process.
	 */
	public void abort() {

		// Unlike cancel, the buttons are left as they are.
		aborted = true;
		cancelled = true;

		// Let the panels know if they care.
		for (int i=0; i<panels.size(); i++) {
			getPanel(i).userCanceled();
		}
	}

	/**
	 * Override finish to do something useful when the wizard is finally
	 * done, and the user has hit the next button.
	 */
	public void finish() {}

	/**
	 * Add a message listener to the wizard.
	 * The message listener will receive messages
	 * from the panels as the user moves through
	 * them. The messages include the panel sending
	 * the message, and the type of message.
	 * Panel messages include:
	 *   enter
	 *   leave
	 * Please note that the enter and leave methods on the
	 * WizardPanel will have been called before the message
	 * is sent.
	 */
	public void addListener(MessageListener listener) {
		log.write("added listener for " + listener.getClass().getName());
		messenger.addListener(listener);
	}

	/**
	 * Update the buttons based on the current panel.
	 */
	public void updateButtons() {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				String label;
				String iconName;

				// A null label or icon name from the panel means the wizard default is used. The
				// same rule applies to all three buttons.
				label = panel.getPreviousButtonLabel();
				if (label == null) {
					label = getDefaultPreviousButtonLabel();
				}
				previousButton.setText(label);
				log.write("previousButton: " + previousButton.getText());
				iconName = panel.getPreviousButtonIconName();
				if (iconName == null) {
					iconName = getDefaultPreviousButtonIconName();
				}
				previousButton.setIcon(buttonsIcons.getIcon(iconName));
				log.write("previousIcon: " + iconName);

				label = panel.getNextButtonLabel();
				if (label == null) {
					label = getDefaultNextButtonLabel();
				}
				nextButton.setText(label);
				log.write("nextButton: " + nextButton.getText());
				iconName = panel.getNextButtonIconName();
				if (iconName == null) {
					iconName = getDefaultNextButtonIconName();
				}
				nextButton.setIcon(buttonsIcons.getIcon(iconName));
				log.write("nextIcon: " + iconName);

				label = panel.getCancelButtonLabel();
				if (label == null) {
					label = getDefaultCancelButtonLabel();
				}
				cancelButton.setText(label);
				log.write("cancelButton: " + cancelButton.getText());
				iconName = panel.getCancelButtonIconName();
				if (iconName == null) {
					iconName = getDefaultCancelButtonIconName();
				}
				cancelButton.setIcon(buttonsIcons.getIcon(iconName));
				log.write("cancelIcon: " + iconName);

				// The first panel always has back disabled. A panel that is both first and last
				// takes this branch, so it keeps its own next label rather than the finished one.
				if (isFirstPanel()) {
					nextButton.setEnabled(panel.isNextButtonEnabled());
					previousButton.setEnabled(false);
					cancelButton.setEnabled(panel.isCancelButtonEnabled());
				} else if (isLastPanel()) {
					// Set the finished icon for the final panel.
					nextButton.setText(getDefaultFinishedButtonLabel());
					nextButton.setIcon(buttonsIcons.getIcon(getDefaultFinishedButtonIconName()));
					nextButton.setEnabled(panel.isNextButtonEnabled());
					previousButton.setEnabled(panel.isPreviousButtonEnabled());
					cancelButton.setEnabled(panel.isCancelButtonEnabled());
				} else {
					nextButton.setEnabled(panel.isNextButtonEnabled());
					previousButton.setEnabled(panel.isPreviousButtonEnabled());
					cancelButton.setEnabled(panel.isCancelButtonEnabled());
				}

				log.write("cancel button " + ((panel.isCancelButtonEnabled())?("") : ("not ")) + "enabled");
				log.write("previous button " + ((panel.isPreviousButtonEnabled())?("") : ("not ")) + "enabled");
				log.write("next button " + ((panel.isNextButtonEnabled())?("") : ("not ")) + "enabled");

				// A button named by the panel wins. Otherwise next is preferred, then back; if
				// neither is enabled, the default button is left unchanged.
				JButton button = panel.wizardGetDefaultButton();
				if (button != null) {
					setDefaultButton(button);
				} else {
					if (nextButton.isEnabled()) {
						setDefaultButton(nextButton);
					} else if (previousButton.isEnabled()) {
						setDefaultButton(previousButton);
					}
				}
			}
		});
	}

	/**
	 * Set whether to include the buttons or not.
	 * You can set this if you want to provide some
	 * other means of navigation.  This does
	 * not throw off the wizard.
	 * <p>To move to different panels,
	 * use the public methods on Wizard,
	 * such as showNext, showPrevious, and showPanel.
	 * <p>Call this method before createPanel is called.
	 */
	public void setIncludeButtons(boolean includeWizardButtons) {
		this.includeWizardButtons = includeWizardButtons;
	}

	/**
	 * Show the named card, unless it is already the last card shown.
	 */
	protected void paintPanel(String cardName) {
		synchronized (lastCard) {
			// Asking for the card already showing does nothing, so there is no extra repaint.
			if (!cardName.equals(lastCard)) {
				((CardLayout)(cardPanel.getLayout())).show(cardPanel, cardName);
				UiLayoutUtilities.paintNow(cardPanel);
				lastCard = cardName;
			}
		}
	}

	/**
	 * Add the previous, next and cancel action listeners.
	 *
	 * @see #createPanel
	 */
	private void addActionListeners() {
		previousButton.addActionListener(this);
		nextButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}

	/**
	 * Set the current panel
	 */
	private synchronized void setPanel(int index, int lastIndex) {
		
		// A repeat request for the panel already shown is ignored here, so it is not left and
		// entered again. Index 0 is exempt, so the very first show from startWizard still goes
		// ahead.
		if ((index == panelIndex) && (index != 0) ){
			// When we're starting the wizard, index and panelIndex will both be zero,
			// and we'll want to continue to and display that first panel.  For any
			// other operation, we want to check if we're being asked to display
			// the panel currently being displayed, but we don't want to activate 
			// that panel all over again; so, we just return.

			log.write("tried to set panel to current panel " + getPanelID(panelIndex));

		} else {

			log.write("setting panel to " + getPanelID(index));

			// Both indexes are 0 only on the first show, when no panel has been entered yet, so
			// there is nothing to leave. Showing index 0 while already on index 0 also lands here,
			// and that panel is entered again without leaving it first.
			if ((index != 0) || (lastIndex != 0)) {
				// Make sure that the current panel is deactivated.
				// We want to do this while the panel index is
				// still the value of the current panel.
				leavePanel(getCurrentPanel());
			}

			// Activate the next panel.
			mostRecentPanelIndex = lastIndex;
			// The queued runnable below reads panelIndex when it runs, not now. If another
			// setPanel call comes first, it shows the newer index.
			panelIndex = index;

			SwingRunner.invokeLater(new Runnable() {
				public void run() {

					//
					// Switch to the next panel and
					// enable all panel related buttons.
					//

					// Get the new panel
					log.write("switching to panel " + panelIndex);
					// The field must be set before updateButtons is queued, because that runnable
					// reads this field for labels, icons and enabled states.
					panel = getPanel(panelIndex);
					log.write("new panel is " + panel.getName());

					// Get the panel ready to be shown.
					panel.prepareToEnter();

					// Show the panel
					paintPanel(panel.getName());

					// Make sure the buttons are correct
					updateButtons();

					log.write("finished showing (but not activating) panel " + getPanelID(panelIndex));

					// Let the user know they're finally here.
					enterPanel(panel);

				}
			});
		}
	}
	
	private synchronized String getPanelID(int index) {
		WizardPanel panel = getPanel(index);
		return panel.getName() + " (panel " + index + ")";
	}

	private void setDefaultButton(final JButton button) {
		getRootPane().setDefaultButton(button);
		button.requestFocusInWindow();
		log.write("default button " + button.getLabel());
	}

	private void loadResources(WizardPanel wizardPanel) {
		buttonsIcons.getIcon(wizardPanel.getPreviousButtonIconName());
		buttonsIcons.getIcon(wizardPanel.getNextButtonIconName());
		buttonsIcons.getIcon(wizardPanel.getCancelButtonIconName());
		buttonsIcons.getIcon(wizardPanel.getDefaultPreviousButtonIconName());
		buttonsIcons.getIcon(wizardPanel.getDefaultNextButtonIconName());
		buttonsIcons.getIcon(wizardPanel.getDefaultCancelButtonIconName());
		buttonsIcons.getIcon(wizardPanel.getDefaultInstallButtonIconName());
		buttonsIcons.getIcon(wizardPanel.getDefaultFinishedButtonIconName());
	}

	/**
	 * Adjust the sizes of the buttons based on the label
	 * used by this panel, or on the default wizard settings.
	 */
	private void checkButtonSizes(WizardPanel wizardPanel) {

		// Check the descriptive panel labels
		checkButtonLabel(previousButton, wizardPanel.getPreviousButtonLabel());
		checkButtonLabel(nextButton, wizardPanel.getNextButtonLabel());
		checkButtonLabel(cancelButton, wizardPanel.getCancelButtonLabel());

		// Check the wizard defaults
		checkButtonLabel(previousButton, getDefaultPreviousButtonLabel());
		checkButtonLabel(nextButton, getDefaultNextButtonLabel());
		checkButtonLabel(cancelButton, getDefaultCancelButtonLabel());

		// Check the finished label
		checkButtonLabel(nextButton, getDefaultFinishedButtonLabel());
	}

	/**
	 * Adjust the size of the button to fit the new text label.
	 */
	private void checkButtonLabel(JButton button, String label) {
		// Text only ever grows. Example: text "Back" and label "Previous" (8 > 4) sets "Previous",
		// while "Go" would change nothing. The text shown to the user is set later by
		// updateButtons.
		if ((label != null) && (label.length() > button.getText().length())) {
			button.setText(label);
		}
	}

	/**
	 * Restore the wizard button label defaults.
	 */
	public void restoreWizardDefaults() {
		// Unlike checkButtonLabel, this sets the defaults outright, even when they are shorter
		// than the current text.
		previousButton.setText(getDefaultPreviousButtonLabel());
		nextButton.setText(getDefaultNextButtonLabel());
		cancelButton.setText(getDefaultCancelButtonLabel());
	}

	/**
	 * Run finish in swing mode.
	 * <p>This method gets the next finish operation onto the
	 * swing event queue ahead of any remaining calls to update
	 * the buttons after a panel enter call.  Some of those
	 * remaining calls can change the next button label to
	 * "next" instead of "finished".  We queue a call on the EDT
	 * to prevent the potential button label glitch.
	 */
	private void runFinish() {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				log.write("running finish, all other swing events should be done");
				log.write("All active stack traces:\n" + ThreadManager.allStackTracesToString());
				finish();
			}

		});
	}

}
