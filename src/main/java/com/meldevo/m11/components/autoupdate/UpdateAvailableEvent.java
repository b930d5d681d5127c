package com.meldevo.m11.components.autoupdate;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.autoupdate.AutoUpdateEvents;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Objects;

/**
 * Used to create an Update Available Event.
 */
public class UpdateAvailableEvent extends Event{
	
	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 6214938382652199838L;

	/**
	 * Update version string
	 */
	private String ver;

    /**
     * URL for update
     */
	private String url;
	
	/**
	 * Descripton of the update
	 */
	private String desc;

	private static final String kSoftwareUpdateAvailableMessageId = "SoftwareUpdateAvailable";

	/**
	 * Constructor
	 * @param ver Update version string
	 * @param url URL for update
	 * @param desc Description of update
	 */
	public UpdateAvailableEvent(String ver, String url, String desc) {
		super(AutoUpdateEvents.UpdateAvailable.getObjectId());
		this.ver = ver;
		this.url = url;
		this.desc = desc;
	}

	/**
	 * @return The update version string or null if there is none
	 */
	public String getVersion() {
		return(ver);
	}
	
	/**
	 * @return URL text
	 */
	public String getUrl() {
		return(url);
	}
	
	/**
	 * @return Description string
	 */
	public String getDesc() {
		return(desc);
	}

	@Override
	public IFormatter getFormatter() {
		return new IFormatter() {
			/**
			 * Serialization ID
			 */
			private static final long serialVersionUID = -1775801503877502353L;

			@Override
			public String format(Object aEvent, Locale aLocale) throws FormatterException, UnsupportedLocaleException {
				// The message text is looked up in the Omaha event descriptions bundle; its {0},
				// {1} and {2} placeholders are filled below.
				ResourceBundleWrapper bundle = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.omaha.i18n.OmahaEventDescriptions", aLocale);
				String str = Utils.getResourceString(bundle, kSoftwareUpdateAvailableMessageId);
				try {
				    UpdateAvailableEvent swu = (UpdateAvailableEvent) aEvent;
					// The version, URL and description are copied literally into the message; a
					// missing (null) value is filled in as an empty string.
					str = str.replace("{0}", Objects.toString(swu.getVersion(), ""));
					str = str.replace("{1}", Objects.toString(swu.getUrl(), ""));
					str = str.replace("{2}", Objects.toString(swu.getDesc(), ""));
				} catch (ClassCastException e) {
					// Ignore
				}
				return str;
			}

			@Override
			public String format(Object event) throws FormatterException, UnsupportedLocaleException {
				// Formats using the JVM default locale.
				return format(event, Locale.getDefault());
			}
		};
	}
}
