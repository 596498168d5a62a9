/*
 * Loads a table of localized strings from a classpath text file, one string per non-empty line,
 * and formats entries using escapes and numbered placeholders. getStrings lazily builds a shared
 * instance through createNewStrings. That method reads the file named by the static resourceName,
 * or the en-US default, decodes it with resourceEncoding, parses it with parseStrings and wraps
 * the resulting array. setLocale rewrites resourceName and reloads the values in place, so every
 * holder of the instance sees the new language.
 */
package com.ixrilia.util;

import java.io.IOException;
import java.io.InputStream;

public final class Strings {

	private static final String DEFAULT_LOCALE_NAME = "en-US";

	private static final String LOCALE_RESOURCE_FILE_PREFIX = "/zc-";

	private static final String LOCALE_RESOURCE_FILE_EXTENSION = ".txt";

	private static final int BUFFER_CAPACITY_INCREMENT = 512;

	private static final int INITIAL_BYTE_BUFFER_SIZE = 1024;

	private static final char ESCAPE_CHAR = '\\';

	private static final char VARIABLE_CHAR = '%';

	private static final char LINE_FEED_CHAR = '\n';

	private static final char CARRIAGE_RETURN_CHAR = '\r';

	private static Strings instance = null;

	private static String resourceName = null;

	private static String resourceEncoding = null;

	private String[] values = null;

	private Strings(String[] values) {
		this.values = values;
	}

	protected final String[] getValues() {
		return values;
	}

	public final void reload() {
		this.values = Strings.createNewStrings().values;
	}

	/**
	 * A backslash copies the next character literally, and '%' followed by decimal digits inserts
	 * vars at that index; for "%0 of %1" with {5, 10} the result is "5 of 10". An id outside the
	 * table returns null.
	 */
	public final String get(int id, Object vars[]) {
		if (id < 0 || id >= values.length) {
			return null;
		} else {
			String string = values[id];
			if (string == null) {
				return null;
			}
			StringBuffer sBuf = new StringBuffer();
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);
				if (c == ESCAPE_CHAR) {
					// A trailing backslash makes charAt throw StringIndexOutOfBoundsException.
					c = string.charAt(++i);
					sBuf.append(c);
				} else if (c == VARIABLE_CHAR) {
					StringBuffer digits = new StringBuffer();
					// Digits are read greedily and i moves past each one, so "%12x" inserts
					// vars[12] followed by "x". A '%' with no digit gives parseInt an empty
					// string, which throws NumberFormatException.
					for (int j = i + 1; j < string.length(); j++) {
						char d = string.charAt(j);
						if (!Character.isDigit(d)) {
							break;
						}
						digits.append(d);
						++i;
					}
					int var = Integer.parseInt(digits.toString());
					if (vars == null) {
						throw new ArrayIndexOutOfBoundsException();
					}
					sBuf.append(vars[var]);
				} else {
					sBuf.append(c);
				}
			}
			return sBuf.toString();
		}
	}

	public final String get(int id) {
		return this.get(id, (Object[]) null);
	}

	public final String get(int id, int vars[]) {
		Object objs[] = null;
		if (vars != null) {
			objs = new Object[vars.length];
			for (int i = 0; i < vars.length; i++) {
				objs[i] = new Integer(vars[i]);
			}
		}
		return this.get(id, objs);
	}

	/**
	 * The first call creates and caches the instance; setResourceName alone does not affect it
	 * until reload or setLocale runs.
	 */
	public static Strings getStrings() {
		if (instance == null) {
			instance = createNewStrings();
		}
		return instance;
	}

	protected static Strings createNewStrings() {
		String rn = getResourceName();
		if (rn == null) {
			String defaultResource = localeToResource(DEFAULT_LOCALE_NAME);
			rn = defaultResource.replace('_', '-');
		}
		Strings string = null;
		try {
			string = createFromResource(rn);
		} catch (IOException e) {
			// Any read failure, including a missing resource, surfaces as an unchecked exception
			// without its cause.
			throw new RuntimeException();
		}
		return string;
	}

	public static void setResourceName(String resourceName) {
		Strings.resourceName = resourceName;
	}

	public static String getResourceName() {
		return resourceName;
	}

	public static void setResourceEncoding(String resourceEncoding) {
		Strings.resourceEncoding = resourceEncoding;
	}

	public static String getResourceEncoding() {
		return resourceEncoding;
	}

	protected static Strings createFromResource(String name) throws IOException {
		String data = readResourceFully(name, resourceEncoding);
		return createFromString(data);
	}

	protected static Strings createFromString(String buf) {
		String strings[] = parseStrings(buf, 0, 0);
		return new Strings(strings);
	}

	// Counts the non-empty lines while recursing, then fills the array on the way back.
	private static final String[] parseStrings(String buf, int start, int count) {
		// Each call measures one line up to '\n' and drops a final '\r'. For "a\r\n\nb", the first
		// call keeps "a" (count 1) and resumes at the '\n', which counts as an empty line, as does
		// the next one. "b" brings count to 2, the end allocates String[2], and the returning
		// calls store "b" at 1 and "a" at 0. Ids therefore skip blank lines, and recursion depth
		// equals the number of lines.
		String a[] = null;
		if (start < buf.length()) {
			char lastChar = 0;
			int len = 0;
			for (int i = start; i < buf.length(); i++, len++) {
				char ch = buf.charAt(i);
				if (ch == LINE_FEED_CHAR) {
					break;
				}
				lastChar = ch;
			}
			if (lastChar == CARRIAGE_RETURN_CHAR) {
				--len;
			}
			if (len > 0) {
				++count;
			}
			a = parseStrings(buf, start + len + 1, count);
			if (len > 0) {
				a[count - 1] = buf.substring(start, start + len).intern();
			}
		} else {
			a = new String[count];
		}
		return a;
	}

	protected static String readResourceFully(String resourceName, String encoding) throws IOException {
		// The name begins with '/', so getResourceAsStream resolves it from the classpath root; a
		// missing resource becomes an IOException.
		InputStream is = Strings.class.getResourceAsStream(resourceName);
		if (is == null) {
			throw new IOException();
		}
		try {
			return readInputStreamFully(is, encoding);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	protected static String readInputStreamFully(InputStream is, String encoding) throws IOException {
		int c;
		byte buf[] = new byte[INITIAL_BYTE_BUFFER_SIZE];
		int pos = 0;
		// Bytes are read one at a time into a buffer that starts at 1024 and grows by 512 when
		// full, so 1500 bytes cause one growth, to 1536. A null encoding decodes with the platform
		// default charset.
		while ((c = is.read()) >= 0) {
			if (pos >= buf.length) {
				byte tmp[] = new byte[buf.length + BUFFER_CAPACITY_INCREMENT];
				System.arraycopy(buf, 0, tmp, 0, buf.length);
				buf = tmp;
			}
			buf[pos++] = (byte) c;
		}
		is.close();
		return ((encoding == null) ? new String(buf, 0, pos) : new String(buf, 0, pos, encoding));
	}

	private static String localeToResource(String locale) {
		return LOCALE_RESOURCE_FILE_PREFIX + locale + LOCALE_RESOURCE_FILE_EXTENSION;
	}

	public final boolean isLocaleAvailable(String locale) {
		String resource = localeToResource(locale);
		return (Strings.class.getResource(resource) != null);
	}

	public final void setLocale(String locale) {
		if (!isLocaleAvailable(locale)) {
			throw new IllegalArgumentException();
		}
		setResourceName(localeToResource(locale));
		reload();
	}

	public final String getLocale() {
		// Recovers the locale by cutting the 4-character prefix "/zc-" and the 4-character ".txt"
		// extension, so "/zc-en-US.txt" yields "en-US". This assumes resourceName has the form
		// that localeToResource produces.
		String rn = (resourceName != null) ? resourceName : localeToResource(DEFAULT_LOCALE_NAME);
		int localeSubStart = LOCALE_RESOURCE_FILE_PREFIX.length();
		int localeSubEnd = rn.length() - LOCALE_RESOURCE_FILE_EXTENSION.length();
		return rn.substring(localeSubStart, localeSubEnd);
	}

}
