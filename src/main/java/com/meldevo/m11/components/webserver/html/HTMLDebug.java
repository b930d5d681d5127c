package com.meldevo.m11.components.webserver.html;

/**
 *
 * Debugging help class.
 *
 */
public class HTMLDebug {
	/**
	 * Fixed at true with no setter, so htmlComment always writes its comment.
	 */
	private static boolean theCommentingFlag = true;
	private static boolean theLoudTablesFlag = false;

	/**
	 * If true, reveal the comment in the HTML output.
	 *
	 * @return <code>true</code> if true, reveal the comment in the HTML output.
	 */
	public static boolean isCommentingEnabled() {
		return theCommentingFlag;
	}

	/**
	 * Get tables' high visibility debugging flag. If true, each table shows a
	 * red label.
	 *
	 * @return <code>true</code> if each table shows a red label.
	 */
	public static boolean isLoudTablesEnabled() {
		return theLoudTablesFlag;
	}

	/**
	 * Add a comment in HTML.
	 *
	 * @param aBuffer
	 *            StringBuilder which the comment is added.
	 * @param aComment
	 *            The comment.
	 */
	public static void htmlComment(StringBuilder aBuffer, String aComment) {
		if (isCommentingEnabled()) {
			// The comment text is not escaped; a "-->" inside aComment ends the HTML comment
			// early.
			aBuffer.append("\n\n<!-- " + aComment + "-->\n\n");
		}
	}

}
