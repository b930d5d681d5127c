/*
 * A JPanel base for one step of a Wizard. Subclasses override the empty hooks and the default
 * answers, such as labels and icons that return null. setWizard stores the owning wizard and
 * registers this panel as its listener. Most navigation, button and index methods delegate to that
 * wizard, so they need setWizard to have been called first. The enabled flags and the default
 * button are kept in this panel, and changing them asks the wizard to refresh its buttons only
 * while this panel is current. Navigation requests from a panel that is not current are logged
 * with a stack trace and otherwise ignored.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.util.MessageListener;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base class for Wizard panels.
 */
public class WizardPanel extends JPanel implements MessageListener {

    /**
     * These constants are compared by reference in setDefaultButton and wizardGetDefaultButton, so
     * callers must pass these exact objects.
     */
    public static final Integer NoDefault = new Integer(0);
    public static final Integer PreviousButton = new Integer(1);
    public static final Integer NextButton = new Integer(2);
    public static final Integer CancelButton = new Integer(3);

    private final static Log log = new Log("wizardpanel");

    private PropertyList properties;
    private Wizard wizard;
    /**
     * Starts as NoDefault, so wizardGetDefaultButton returns null until a button is chosen.
     */
    private Integer defaultWizardButton = WizardPanel.NoDefault;
    private boolean enabled;
    private boolean nextButtonEnabled = true;
    private boolean previousButtonEnabled = true;
    private boolean cancelButtonEnabled = true;

    /**
     * Delegates to the PropertyList-only constructor.
     */
    public WizardPanel(PropertyList properties, Log log) {
        this(properties);
    }

    public WizardPanel(PropertyList properties) {
        this();
        this.properties = properties;
    }

    public WizardPanel(JPanel panel, PropertyList properties, Log log) {
        this(panel, properties);
    }

    /**
     * BorderLayout puts the wrapped panel in the center, where it fills this panel.
     */
    public WizardPanel(JPanel panel, PropertyList properties) {
        this(properties);
        setLayout(new BorderLayout());
        add(panel);
    }

    /**
     * Every other constructor chains here, so all panels start enabled.
     */
    public WizardPanel() {
        enabled = true;
    }

    public synchronized void setActive(boolean active) {
    }

    public synchronized void prepareToEnter() {
    }

    /**
     * enter and leave only toggle setActive, which does nothing unless a subclass overrides it.
     */
    public synchronized void enter() {
        setActive(true);
    }

    public synchronized void leave() {
        setActive(false);
    }

    public void setPropertyList(PropertyList properties) {
        this.properties = properties;
    }

    /**
     * Only stores the flag that isEnabled returns.
     */
    public void setEnabled(boolean allow) {
        enabled = allow;
    }

    public void setEnabledNamedPanel(String panelName, boolean allow) {
        wizard.setEnabledNamedPanel(panelName, allow);
    }

    /**
     * Must be called before any method that uses wizard; those methods dereference it without a
     * null check.
     */
    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
        this.wizard.addListener(this);
    }

    public PropertyList getPropertyList() {
        return properties;
    }

    /** The installer's error log, where a silent install writes what it would show. */
    public Log getErrorLog() {
        return com.valbeza.io.ErrorLog.getLog();
    }

    /**
     * Maps the stored constant to the matching wizard button, or returns null for NoDefault.
     */
    public JButton wizardGetDefaultButton() {
        JButton defaultButton = null;
        if (PreviousButton == defaultWizardButton) {
            defaultButton = wizard.getPreviousButton();
        } else if (NextButton == defaultWizardButton) {
            defaultButton = wizard.getNextButton();
        } else if (CancelButton == defaultWizardButton) {
            defaultButton = wizard.getCancelButton();
        }
        return defaultButton;
    }

    public Integer getDefaultButton() {
        return defaultWizardButton;
    }

    /**
     * Because the test is by reference, an equal but separate Integer, such as a new Integer(2),
     * falls back to NoDefault.
     */
    public void setDefaultButton(Integer button) {
        if (button == PreviousButton || button == NextButton || button == CancelButton) {
            defaultWizardButton = button;
        } else {
            defaultWizardButton = NoDefault;
        }
        updateWizardButtons();
    }

    /**
     * Default answers for subclasses to override; a null label or icon name is returned unless a
     * subclass supplies one.
     */
    public boolean getPreviousButtonExists() {
        return true;
    }

    public boolean getNextButtonExists() {
        return true;
    }

    public String getPreviousButtonLabel() {
        return null;
    }

    public String getNextButtonLabel() {
        return null;
    }

    public String getCancelButtonLabel() {
        return null;
    }

    public String getPreviousButtonIconName() {
        return null;
    }

    public String getNextButtonIconName() {
        return null;
    }

    public String getCancelButtonIconName() {
        return null;
    }

    public String getDefaultPreviousButtonIconName() {
        return wizard.getDefaultPreviousButtonIconName();
    }

    public String getDefaultNextButtonIconName() {
        return wizard.getDefaultNextButtonIconName();
    }

    public String getDefaultCancelButtonIconName() {
        return wizard.getDefaultCancelButtonIconName();
    }

    public String getDefaultFinishedButtonIconName() {
        return wizard.getDefaultFinishedButtonIconName();
    }

    public void setDefaultFinishedButtonIconName(String iconName) {
        wizard.setDefaultFinishedButtonIconName(iconName);
    }

    public String getDefaultInstallButtonIconName() {
        return wizard.getDefaultInstallButtonIconName();
    }

    public boolean isOk() {
        return true;
    }

    /**
     * Overrides Component.getName with the class name, so all instances of one subclass share a
     * name. isCurrentPanel depends on that.
     */
    public String getName() {
        return this.getClass().getName();
    }

    public final JButton getNextButton() {
        return wizard.getNextButton();
    }

    public final JButton getPreviousButton() {
        return wizard.getPreviousButton();
    }

    public final JButton getCancelButton() {
        return wizard.getCancelButton();
    }

    /**
     * These flags are stored here; setting one triggers a button refresh only when this panel is
     * current.
     */
    public boolean isNextButtonEnabled() {
        return nextButtonEnabled;
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextButtonEnabled = enabled;
        updateWizardButtons();
    }

    public boolean isPreviousButtonEnabled() {
        return previousButtonEnabled;
    }

    public void setPreviousButtonEnabled(boolean enabled) {
        previousButtonEnabled = enabled;
        updateWizardButtons();
    }

    public boolean isCancelButtonEnabled() {
        return cancelButtonEnabled;
    }

    public void setCancelButtonEnabled(boolean enabled) {
        cancelButtonEnabled = enabled;
        updateWizardButtons();
    }

    /**
     * Matches the wizard's current panel by name, not by object, so another instance of the same
     * class also counts as current.
     */
    public final boolean isCurrentPanel() {
        String currentPanelName = wizard.getCurrentPanel().getName();
        return (currentPanelName != null && currentPanelName.equals(getName()));
    }

    public final int getMostRecentPanelIndex() {
        return wizard.getMostRecentPanelIndex();
    }

    public final String getMostRecentPanelName() {
        return wizard.getMostRecentPanelName();
    }

    public final int getPanelIndex() {
        return wizard.getPanelIndex();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * These platform checks pass straight through to JRE and OS.
     */
    public boolean is32bitJRE() {
        return JRE.is32Bit();
    }

    public boolean is64bitJRE() {
        return JRE.is64Bit();
    }

    public boolean isWindows() {
        return OS.isWindows();
    }

    public boolean isWindows7() {
        return OS.isWindows7();
    }

    public boolean isWindowsVista() {
        return OS.isWindowsVista();
    }

    public boolean isWindows2000() {
        return OS.isWindows2000();
    }

    public boolean isWindowsServer2003() {
        return OS.isWindowsServer2003();
    }

    public boolean isWindowsServer2008() {
        return OS.isWindowsServer2008();
    }

    public boolean isWindowsNT() {
        return OS.isWindowsNT();
    }

    public boolean isWindows98() {
        return OS.isWindows98();
    }

    public boolean isWindows95() {
        return OS.isWindows95();
    }

    public boolean isWindowsXP() {
        return OS.isWindowsXP();
    }

    public boolean isUnix() {
        return OS.isUnix();
    }

    public boolean isLinux() {
        return OS.isLinux();
    }

    public boolean isAix() {
        return OS.isAix();
    }

    public boolean isHpUnix() {
        return OS.isHpUnix();
    }

    public boolean isSolaris() {
        return OS.isSolaris();
    }

    public boolean isMac() {
        return OS.isMac();
    }

    public boolean isMacOsX() {
        return OS.isMacOsX();
    }

    public boolean isOs2() {
        return OS.isOs2();
    }

    public boolean isNetware() {
        return OS.isNetware();
    }

    public boolean isMpeUnix() {
        return OS.isMpeUnix();
    }

    public void reset() {
    }

    public void userCanceled() {
    }

    public void cancel() {
        wizard.cancel();
    }

    public void abort() {
        wizard.abort();
    }

    /**
     * Only the current panel may navigate. Any other caller is logged with its stack trace instead
     * of moving the wizard.
     */
    public void showPanel(int i) {
        if (isCurrentPanel()) {
            wizard.showPanel(i);
        } else {
            log.write(getName() + " called showPanel, but the current panel is " + wizard.getCurrentPanel().getName());
            log.write(new Throwable());
        }
    }

    public void showPanel(String s) {
        if (isCurrentPanel()) {
            wizard.showPanel(s);
        } else {
            log.write(getName() + " called showPanel, but the current panel is " + wizard.getCurrentPanel().getName());
            log.write(new Throwable());
        }
    }

    /**
     * An index of 0 or less is not treated as a last active panel. The panel then moves forward
     * with showNextPanel and logs afterwards.
     */
    public void showLastActivePanel() {
        int lastPanelIndex = wizard.getLastActivePanel();
        if (lastPanelIndex > 0) {
            log.write("moving to last panel: " + lastPanelIndex);
            showPanel(lastPanelIndex);
        } else {
            showNextPanel();
            log.write(getName() + " called showLastActivePanel, but there are no active panels");
        }
    }

    public boolean resetPanel(String panelName) {
        return wizard.resetPanel(panelName);
    }

    public void showPreviousPanel() {
        if (isCurrentPanel()) {
            wizard.showPrevious();
        } else {
            log.write(getName() + " called showPreviousPanel, but the current panel is " + wizard.getCurrentPanel().getName());
            log.write(new Throwable());
        }
    }

    public void showNextPanel() {
        if (isCurrentPanel()) {
            wizard.showNext();
        } else {
            log.write(getName() + " called showNextPanel, but the current panel is " + wizard.getCurrentPanel().getName());
            log.write(new Throwable());
        }
    }

    /**
     * Dialog helpers go through UiPopups, except the String[] variant.
     */
    public boolean ask(String question) {
        return UiPopups.ask(question);
    }

    public boolean ask(String header, String note, String yes, String no) {
        return UiPopups.ask(header, note, yes, no);
    }

    public void note(String note) {
        UiPopups.note(note);
    }

    public void note(String header, String note) {
        UiPopups.note(header, note);
    }

    /**
     * JOptionPane shows each array element on its own line, with the wizard as the parent
     * component.
     */
    public void note(String[] lines) {
        JOptionPane.showMessageDialog(wizard, lines);
    }

    public void gotMessage(Object message1, Object message2) {
    }

    /**
     * Skipped for panels that are not current, so a hidden panel cannot change the buttons of the
     * one being shown.
     */
    private void updateWizardButtons() {
        if (isCurrentPanel()) {
            wizard.updateButtons();
        }
    }

}
