/*
 * Splits a path string on the platform path separator and yields each segment in order, moving
 * start and end indices across the string.
 */
package com.valbeza.util;

import java.io.File;
import java.util.Enumeration;

public class PathEnumeration implements Enumeration {
	String path;
	int start;
	int end;

	public boolean hasMoreElements() {
		return start<path.length();
	}

	public Object nextElement() {
		String element = path.substring(start, end);
		// Skips the separator. With ':' as the separator, "a:" yields only "a", because the
		// trailing separator leaves start equal to the length.
		start = end+1;
		if (start<path.length()) {
			end = path.indexOf(File.pathSeparator, start);
			if (end<0) {
				end = path.length();
			}
		}
		return element;
	}

	public PathEnumeration(String path) {
		this.path = path;
		start = 0;
		end = path.indexOf(File.pathSeparator);
		if (end<0) {
			end = path.length();
		}
	}
}
