/*
 * Builds event message text in one of two modes, chosen by the constructor used. One mode wraps
 * another formatter. The other loads a localized message by id from the PSAggregator resource
 * bundle and puts a host name into its first {...} placeholder. In both modes, when the formatted
 * object is an AdvancedGroupEvent, the text is prefixed with the HTML-escaped group name and, for
 * an AdvancedGroupOutletEvent, the outlet name.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupOutletEvent;
import com.meldevo.m11.components.webserver.util.Utils;

import java.util.Locale;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import org.apache.commons.text.StringEscapeUtils;

public class AdvancedGroupFormatter implements IFormatter {
	private IFormatter theFormatter = null;
	private String theEventMessageId = null;
	private String theHostName = "";
	
	/**
	 * Wrapping mode: theEventMessageId stays null, and format tests that field to pick the
	 * delegate path.
	 */
	public AdvancedGroupFormatter(IFormatter theFormatter) {
		this.theFormatter = theFormatter;
		this.theEventMessageId = null;
		this.theHostName = "";
	}

	public AdvancedGroupFormatter(String theEventMessageId) {
		this.theEventMessageId = theEventMessageId;
		this.theFormatter = null;
		this.theHostName = "";
	}
	
	public AdvancedGroupFormatter(String theEventMessageId, String theHostName) {
		this.theEventMessageId = theEventMessageId;
		this.theFormatter = null;
		this.theHostName = theHostName;
	}
	
	@Override
	public String format(Object theTriggerObject) throws FormatterException, UnsupportedLocaleException {
		return format(theTriggerObject, Locale.getDefault());
	}

	@Override
	public String format(Object theTriggerObject, Locale theLocale) throws FormatterException, UnsupportedLocaleException {
		String lReturn = "";
		
		if (theEventMessageId == null) {
			lReturn = theFormatter.format(theTriggerObject, theLocale);
	
			// The prefix is skipped when the delegate is itself an AdvancedGroupFormatter, because
			// that formatter has already added it; nesting would otherwise repeat the group name.
			if (!(theFormatter instanceof AdvancedGroupFormatter) && theTriggerObject instanceof AdvancedGroupEvent) {
				if (theTriggerObject instanceof AdvancedGroupOutletEvent) {
					lReturn = StringEscapeUtils.escapeHtml4(((AdvancedGroupOutletEvent)theTriggerObject).getOutletName()) + " - " + lReturn;
				}
				// The group is added last so it ends up outermost: group "G", outlet "O" and text
				// "Off" give "G: O - Off".
				lReturn = StringEscapeUtils.escapeHtml4(((AdvancedGroupEvent)theTriggerObject).getGroupName()) + ": " + lReturn;
			}
		} else {
			ResourceBundleWrapper rb = Utils.getUTF8ResourceBundle(PSAggregator.getResourceBundleName(), theLocale);
			String result = Utils.getResourceString(rb, theEventMessageId);
			// indexOf('}', startIndex) searches from the '{' onward; for "Lost {0}" with host
			// "srv", the span {0} is replaced, giving "Lost srv".
			int startIndex = result.indexOf('{');
			int endIndex = result.indexOf('}', startIndex);
			StringBuilder message = new StringBuilder(result);
				try {
					message = message.replace(startIndex, endIndex+1, theHostName);
				} catch (StringIndexOutOfBoundsException e) {
					message = new StringBuilder(result);
				}
			lReturn = message.toString();
			if (theTriggerObject instanceof AdvancedGroupEvent) {
				if (theTriggerObject instanceof AdvancedGroupOutletEvent) {
					lReturn = StringEscapeUtils.escapeHtml4(((AdvancedGroupOutletEvent)theTriggerObject).getOutletName()) + " - " + lReturn;
				}
				lReturn = StringEscapeUtils.escapeHtml4(((AdvancedGroupEvent)theTriggerObject).getGroupName()) + ": " + lReturn;
			}
		}
		
		return lReturn;
	}
}
