package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.html.form.Option;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the parts of the SSH settings pages: the list of SSH actions, the dialog whose fields the
 * AJAX SSH settings servlet reads, and the wait, error and warning panels the page scripts show.
 */
public class SSHSettingsHTMLHelper {

	/**
	 * Text keys are read under this prefix, so "Name" becomes "SSHSettings.Name"; the apply button
	 * is the one label that does not use it.
	 */
	private static final String kIdPrefix = "SSHSettings.";

	private List<SSHSettings> settings;
	/**
	 * This is null until setSSHActions is called, and every checkbox is then left unticked.
	 */
	private Map<String, Boolean> sshActions;
	private ResourceBundleWrapper bundle;

	public SSHSettingsHTMLHelper(Locale locale, List<SSHSettings> theSettings, ServiceManager sm) {
		settings = theSettings;
		bundle = Utils.getWebServerResourceBundle(locale);
	}

	/**
	 * The actions of an advanced UPS setup, by section name, and whether each is selected for it.
	 */
	public void setSSHActions(Map<String, Boolean> theSshActions) {
		sshActions = theSshActions;
	}

	public Division createWaitDialog() {
		return createHiddenPanel("waitDialog", "Wait");
	}

	public Division createErrorPanel() {
		return createHiddenPanel("errorPanel", "Error");
	}

	public Division createSelectedActionNotEnabledWarning() {
		return FormHelper.createWarningDivision("actionNotEnabledWarning", getText("ActionNotEnabled"), ApcPage.CLASS_HIDDEN);
	}

	/**
	 * The list of SSH actions; for an advanced UPS setup each row has a checkbox named by the
	 * action's section, ticked when the setup uses the action.
	 */
	public Division createSSHActionsListPanel(boolean advanced) {
		Division panel = new Division();
		panel.setId("sshActionsList");
		Table table = new Table();
		TableRow header = new TableRow();
		// This empty header cell lines up with the checkbox cell each row gets in advanced mode.
		// Both depend on the same flag and must change together.
		if (advanced) {
			header.add(new TableData());
		}
		// The cells of each row below are added in this same column order.
		for (String column : new String[] { "Name", "Host", "CommandFile", "Trigger", "Enabled" }) {
			header.add(new TableData(new Text(getText(column))));
		}
		table.add(header);
		for (SSHSettings action : settings) {
			TableRow row = new TableRow();
			if (advanced) {
				// The section is used as both the name and the id. Section names must therefore be
				// unique in the list, or ids and posted names collide.
				Checkbox cb = new Checkbox(action.getSection());
				cb.setId(action.getSection());
				// A browser posts "true" under the section name only for a ticked box; an unticked
				// box sends nothing.
				cb.setValue("true");
				// A null map, a missing section or a null value all leave the box unticked.
				cb.setCheck(sshActions != null && Boolean.TRUE.equals(sshActions.get(action.getSection())));
				TableData select = new TableData();
				select.add(cb);
				row.add(select);
			}
			row.add(new TableData(new Text(action.getName())));
			row.add(new TableData(new Text(action.getTargetHost())));
			row.add(new TableData(new Text(action.getCommandFilePath())));
			// A null trigger makes this line throw NullPointerException.
			row.add(new TableData(new Text(action.getTrigger().getIniSetting())));
			row.add(new TableData(new Text(String.valueOf(action.isEnabled()))));
			table.add(row);
		}
		panel.add(table);
		return panel;
	}

	/**
	 * The dialog that creates or edits one SSH action, with the fields the AJAX servlet reads.
	 */
	public Division createActionDialogHTML() {
		Division dialog = new Division();
		dialog.setId("actionDialog");
		dialog.setCssClass(ApcPage.CLASS_HIDDEN);
		Input index = new Input();
		index.setType("hidden");
		index.setName("index");
		index.setId("index");
		dialog.add(index);
		dialog.add(FormHelper.createInputDiv(null, getText("Name"), "name"));
		dialog.add(FormHelper.createInputDiv(null, getText("Host"), "host"));
		// The port defaults to 22, the delay to 0 and the duration to 120.
		dialog.add(FormHelper.createInputDiv("22", getText("Port"), "port"));
		dialog.add(FormHelper.createInputDiv(null, getText("UserName"), "username"));
		dialog.add(FormHelper.createPasswordDiv(getText("Password"), "password"));
		dialog.add(FormHelper.createInputDiv(null, getText("SshKeyFile"), "sshKeyFile"));
		dialog.add(FormHelper.createPasswordDiv(getText("SshKeyPassword"), "sshKeyPassword"));
		dialog.add(FormHelper.createInputDiv(null, getText("CommandFile"), "commandFilePath"));
		dialog.add(FormHelper.createInputDiv("0", getText("Delay"), "delay"));
		dialog.add(FormHelper.createInputDiv("120", getText("Duration"), "duration"));
		List<Option> triggers = new ArrayList<>();
		// Each trigger's ini setting is both the posted value and the shown label. A new enum
		// constant appears here without further change.
		for (SSHActionTrigger trigger : SSHActionTrigger.values()) {
			triggers.add(new Option(trigger.getIniSetting(), trigger.getIniSetting()));
		}
		// New actions start with AFTER_HOST_SHUTDOWN selected.
		dialog.add(FormHelper.createLabelSelectValueDiv(null, getText("Trigger"),
				SSHActionTrigger.AFTER_HOST_SHUTDOWN.getIniSetting(), "trigger", "trigger", triggers));
		dialog.add(FormHelper.createLabelCheckboxValueDiv(null, getText("Enabled"), false, "enabled", "enabled"));
		return dialog;
	}

	public Division createButtonDiv() {
		Division buttonDiv = new Division();
		buttonDiv.setId("buttondiv");
		Input apply = new Input();
		apply.setName("apply");
		apply.setType("submit");
		// This key is read without the SSHSettings prefix, so it bypasses getText.
		apply.setValue(Utils.getResourceString(bundle, "PCNS.ApplyButton"));
		buttonDiv.add(apply);
		return buttonDiv;
	}

	/**
	 * Used by both the wait dialog and the error panel; the hidden CSS class keeps the panel out
	 * of view until a page script shows it.
	 */
	private Division createHiddenPanel(String id, String textId) {
		Division panel = new Division();
		panel.setId(id);
		panel.setCssClass(ApcPage.CLASS_HIDDEN);
		panel.add(new Text(getText(textId)));
		return panel;
	}

	private String getText(String id) {
		return Utils.getResourceString(bundle, kIdPrefix + id);
	}
}
