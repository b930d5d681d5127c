package com.valbeza.net;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility for ensuring that URLs are valid.
 */
public class UrlValid {

	/**
	 * Simple check to determine if a URL is well formed.
	 *
	 * @param url	the URL to be checked
	 * @return true if a URL seems to be well formed
	 */
	public static boolean isHostOk(String url) {
		boolean result = false;
		try {
			URL uClean = new URL(url);
			String host = uClean.getHost();
			// Reaching here means the URL constructor accepted the text; the host itself is never
			// checked, so an empty host still passes.
			result = true;
		} catch (MalformedURLException e) {
			result = false;
		} catch (Exception e) {
			result = false;
			System.out.println(e.getMessage());
		}
		return result;
	}
}
