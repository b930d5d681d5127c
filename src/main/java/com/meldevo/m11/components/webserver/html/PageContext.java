package com.meldevo.m11.components.webserver.html;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.M11DataSourceAccessor;

import java.io.PrintWriter;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The PageContext class associates a session context, a current language and
 * other data to a (HTML) page.
 */
public class PageContext {

	private static final Logger logger = LogManager.getLogger(PageContext.class);

	/**
	 * Wraps the data source passed to the constructor; get, set and format all go through it.
	 */
	@Getter private M11DataSourceAccessor dataSourceAccessor;
	/**
	 * Page-local named values, separate from the data source. A Hashtable rejects null keys and
	 * values, so setValue with a null key or value throws NullPointerException.
	 */
	private Hashtable<String, Object> theValues;
	private Locale theLocale;
	private PrintWriter theOutputWriter;
	private Map<String, String[]> thePostOrQueryString;
	private HttpSession theSession;
	private HttpServletRequest theRequest;
	private HttpServletResponse theResponse;

	public PageContext(Locale aLocale, PrintWriter aPrintWriter, IDataSource aCaches,
			HttpSession anHttpSession, HttpServletRequest anHttpRequest,
			HttpServletResponse anHttpResponse) {
		theValues = new Hashtable<>();

		dataSourceAccessor = null;

		theLocale = null;
		theOutputWriter = null;
		thePostOrQueryString = null;
		theSession = null;

		theLocale = aLocale;
		theOutputWriter = aPrintWriter;
		dataSourceAccessor = new M11DataSourceAccessor(aCaches);
		theSession = anHttpSession;
		theRequest = anHttpRequest;
		theResponse = anHttpResponse;

		// With no request, the parameter map stays null; getPostQueryValue then returns null and
		// addFormToken does nothing.
		if(theRequest != null) {
			// Parameters are copied and normalized once here; later changes to the request are not
			// seen.
			thePostOrQueryString = normalizeQueryParameters(theRequest.getParameterMap());
		}
	}

	/**
	 * normalize data received in a servlet call.  Normalizes the query parameters into UNICODE Normalization Form KC, compatibility composition form.
	 * @param parameterMap request parameters
	 * @return request parameters in UNICODE Normalization Form KC, compatibility composition form.
	 */
	private Map<String, String[]> normalizeQueryParameters(@NonNull final Map<String, String[]> parameterMap) {
		// A new map keeps the request's own parameter map unchanged.
		Map<String, String[]> result = new HashMap<>();

		for(Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
			result.put(entry.getKey(), normalizeQueryParameter(entry.getValue()));
		}
		return result;
	}

	private String[] normalizeQueryParameter(final String value[]) {
		// Null or empty arrays are passed through unchanged, without copying.
		if(value == null || ArrayUtils.isEmpty(value)) {
			return value;
		} 

		String[] result = new String[value.length];

		for(int i = 0; i < value.length; i++) {
			// Blank entries are copied as they are, and only non-blank ones are normalized. For
			// example, NFKC turns the full-width "Ａ" into "A".
			if(StringUtils.isNotBlank(value[i])) {
				result[i] = Normalizer.normalize(value[i], Normalizer.Form.NFKC);	
			} else {
				result[i] = value[i];
			}
		}

		return result;
	}


	/**
	 * Get the current HTTP session.
	 * 
	 * @return The current HTTP session.
	 */
	public HttpSession getSession() {
		return theSession;
	}

	/**
	 * Get the current HTTP request.
	 * 
	 * @return The current HTTP request.
	 */
	public HttpServletRequest getRequest() {
		return theRequest;
	}

	/**
	 * Get the current HTTP response.
	 * 
	 * @return The current HTTP response.
	 */
	public HttpServletResponse getResponse() {
		return theResponse;
	}

	/**
	 * Get the current. locale.
	 * 
	 * @return The current locale.
	 */
	public Locale getLocale() {
		return theLocale;
	}

	/**
	 * Get the output writer.
	 * 
	 * @return The output writer.
	 */
	public PrintWriter getOutputWriter() {
		return theOutputWriter;
	}

	/**
	 * Get the value of <code>aKey</code> in the cache.
	 * 
	 * @param aKey Identifier.
	 * @return The value associated with the <code>aKey</code>.
	 */
	public Object get(ObjectId aKey) {
		return dataSourceAccessor.get(aKey);
	}
	
	public Object get(ObjectId aKey, Object defaultValue) {
			return dataSourceAccessor.get(aKey, defaultValue);
	}

	/**
	 * Get the formatter of the object identified by the <code>aKey</code>.
	 * 
	 * @param aKey Identifier.
	 * @return The formatter associated with the <code>aKey</code>.
	 */
	public IFormatter getFormatter(ObjectId aKey) {
		return dataSourceAccessor.getFormatter(aKey);
	}

	/**
	 * Update a new value <code>anObject</code> identified by <code>aKey</code> in
	 * the cache.
	 * 
	 * @param aKey    Identifier.
	 * @param anObject The new value.
	 * @return <code>true</code> if the value has been changed.
	 */
	public boolean set(ObjectId aKey, Object anObject) {
		SetResult		theSetResult;
		boolean				theResultFlag;

		theResultFlag = false;

		// The call blocks until the result is known; setNoWait returns without waiting.
		theSetResult = setNoWait(aKey, anObject);
		
		try {
			theResultFlag = theSetResult.wasSuccessful();
		} catch (CommunicationException poEx) {
			logger.error(poEx);
			
			logger.error("set failed oid=" + aKey + " value=" + anObject);
		}



		return theResultFlag;
	}
	
	public SetResult setNoWait(ObjectId aKey, Object anObject) {
		return dataSourceAccessor.setNoWait(aKey, anObject);
	}

	/**
	 * Check if the value associated to <code>aKey</code> exists.
	 * 
	 * @param aKey Key name.
	 * @return <code>true</code> if the key exists.
	 */
	public boolean hasValue(String aKey) {
		return theValues.containsKey(aKey);
	}

	/**
	 * Associates a new named-value to a page content.
	 * 
	 * @param aKey   Key.
	 * @param aValue New value.
	 */
	public void setValue(String aKey, Object aValue) {
		theValues.put(aKey, aValue);
	}

	/**
	 * Retrieve value associated with <code>aKey</code> kept in the PageContext.
	 * 
	 * @param aKey Key to retrieve value.
	 * @return The retrieved value. If no value is found with the key k, return
	 *         <code>null</code>>.
	 */
	public Object getValue(String aKey) {
		return theValues.get(aKey);
	}

	/**
	 * Retrieve a string value associated with <code>aKey</code> kept in the
	 * PageContext.
	 * 
	 * @param aKey Key to retrieve value.
	 * @return The retrieved value. If no value is found, return <code>""</code>.
	 */
	public String stringValue(String aKey) {
		String theValue;

		// Throws ClassCastException if the stored value is not a String.
		theValue = (String) getValue(aKey);
		if (theValue == null) {
			theValue = "";
		}
		return theValue;
	}

	/**
	 * Retrieve a boolean value associated with <code>aKey</code> kept in the
	 * PageContext.
	 * 
	 * @param aKey Key to retrieve value.
	 * @return The retrieved value. If no value is found, return
	 *         <code>false</code>.
	 */
	public boolean booleanValue(String aKey) {
		Boolean theBoolean;

		// Throws ClassCastException if the stored value is not a Boolean.
		theBoolean = (Boolean) getValue(aKey);
		if (theBoolean == null) {
			theBoolean = false;
		}
		return theBoolean;
	}
	 
	/**
	 * Retrieve a value in an HTTP request (POST or GET).
	 * 
	 * @param aKey Key used in the retrieval.
	 * @return The value associated with <code>aKey</code>.
	 */
	public String getPostQueryValue(String aKey) {
		String[] theValues;
		String theValue;

		theValue = null;

		/*
		 * Conversion from  String[] to String, we pick top one from multiple.
		 * you may need to modify in case multiple values present.  
		 */
		if (thePostOrQueryString != null) {
			theValues = thePostOrQueryString.get(aKey);
			if (ArrayUtils.isNotEmpty(theValues)) {
				// Only the first value is used when a parameter repeats; the rest are ignored.
				theValue = theValues[0];
			}

			// The key is logged but never the value, so submitted data stays out of the log.
			if (StringUtils.isNotBlank(theValue)) {
				logger.debug("getPostQueryValue() - found entry for key: {}", aKey);
			} else {
				logger.debug("getPostQueryValue() - no value found for for key: {}", aKey);
			}
		} else {
			logger.info("getPostQueryValue is null");
		}

		return theValue;
	}

	public Map<String, String[]> getPostQueryValues() {
		// Returns the normalized copy, or null when there was no request.
		return this.thePostOrQueryString;
	}
	
	/**
	 * Check if a value in an HTTP request (POST or GET) exist.
	 * 
	 * @param aKey Key used in the retrieval.
	 * @return The value associated with <code>aKey</code> exist in the HTTP
	 *         reequest.
	 */
	public boolean hasPostQueryValue(String aKey) {
		// An empty string counts as present; only a missing or empty-array parameter gives false.
		return getPostQueryValue(aKey) != null;
	}

	/**
	 * Write an HTML object <code>anHTMLObject</code> to the page.
	 * 
	 * @param anHTMLObject HTML object.
	 */
	public void writeHTML(HTML anHTMLObject) {
		StringBuilder theHTMLBuffer;

		theHTMLBuffer = anHTMLObject.toHTML(this);
		theHTMLBuffer.trimToSize();
		// Throws NullPointerException if the context was built without a writer.
		theOutputWriter.print(theHTMLBuffer.toString()); 
	}

	/**
	 * Formart an ObjectId.
	 * 
	 * @param anOid The ObjectId.
	 * @return The formatted ObjectId
	 */
	public String format(ObjectId anOid) {
		IFormatter theFormatter;
		Object theObject;
		String theValue;

		theValue = null;
		theObject = get(anOid);

		// A missing value yields null without looking up a formatter.
		if (theObject != null) {
			try {
				theFormatter = getFormatter(anOid);
				if (theFormatter != null) {
					theValue = theFormatter.format(theObject, getLocale());
				} else {
					logger.warn("format: No formatter supported - " + anOid.toString());
				}
			} catch (FormatterException theEx) {
				logger.error(theEx);
			} catch (UnsupportedLocaleException theEx) {
				logger.error(theEx);
			}
		}
		return theValue;
	}

	/**
	 * Parse data posted by the user.
	 * 
	 * @param data The data to be parsed.
	 * @return The parsing result data.
	 */
	public static Hashtable<String, String> parsePostedData(String data) {
		Hashtable<String, String> theData;

		theData = new Hashtable<>();
		StringTokenizer line = new StringTokenizer(data, ";");

		while (line.hasMoreTokens()) {
			StringTokenizer crumb = new StringTokenizer(line.nextToken(), "=");

			// Each ";"-separated item is read as "key=value". An item without a value maps its key
			// to "", and only the first two "="-separated parts are kept, so
			// "a=b=c" maps a to b.
			if (crumb.hasMoreTokens()) {
				String key = crumb.nextToken();
				theData.put(key, crumb.hasMoreTokens() ? crumb.nextToken() : "");
			}
		}

		return theData;
	}

	/**
	 * Method to be called for adding the formtoken to the HTML form
	 *
	 * @param theForm The form that receives the hidden token inputs.
	 */
	public void addFormToken(Form theForm) {

		// Without a request or both token attributes, the form is left without token inputs.
		if (theRequest == null) {
			return;
		}

		String formToken = (String) theRequest.getAttribute("formtoken");
		String formTokenId = (String) theRequest.getAttribute("formtokenid");

		if (formToken == null || formTokenId == null) {
			return;
		}

		// Both hidden inputs use fixed name and id values, so a form should receive them only
		// once.
		Input formTokenInput = new Input();
		formTokenInput.setName("formtoken");
		formTokenInput.setId("formtoken");
		formTokenInput.setType("hidden");
		formTokenInput.setValue(formToken);
		theForm.add(formTokenInput);

		Input formTokenIdInput = new Input();
		formTokenIdInput.setName("formtokenid");
		formTokenIdInput.setId("formtokenid");
		formTokenIdInput.setType("hidden");
		formTokenIdInput.setValue(formTokenId);
		theForm.add(formTokenIdInput);

	}

}
