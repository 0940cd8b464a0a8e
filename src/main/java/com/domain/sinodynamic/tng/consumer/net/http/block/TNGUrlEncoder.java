package com.domain.sinodynamic.tng.consumer.net.http.block;

import java.io.UnsupportedEncodingException;

/**
 * URL 编码：‘-_.!~*'()’不用处理、‘0-9、a-z、A-Z’不用处理，其余字符按 UTF-8 转成 %XX。
 */

public class TNGUrlEncoder {

	private static final String ENCODING = "UTF-8";

	private static final int NO_INDEX = -1;

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Equivalent to {@code encode(s, null)}.
	 */
	public static String encode(String s) {
		return encode(s, null);
	}

	/**
	 * Encodes the string, replacing all characters that are neither in the
	 * unreserved character set nor contained in {@code allow}, with their UTF-8
	 * hex values. For example, the forward slash {@code /} encodes to the
	 * literal string {@code %2F}.
	 *
	 * @param s     the string to encode
	 * @param allow a string of additional characters to leave unescaped, such
	 *              as
	 *              {@code /}
	 */
	public static String encode(String s, String allow) {
		// Null input gives null output, not an exception.
		if (s == null) {
			return null;
		}
		// Lazily-initialized buffers.
		StringBuilder encoded = null;

		// If nothing needs escaping, the same String instance s is returned and no builder is
		// created.
		int oldLngth = s.length();
		int index = 0;
		while (index < oldLngth) {
			int escapeStart = findNextEscapedCharacter(s, index, allow);

			// If nothing to escape in the remaining string, return it.
			if (escapeStart == oldLngth) {
				return encoded == null ? s : encoded.append(s, index, oldLngth).toString();
			}

			// Initialize the encoded string.
			if (encoded == null) {
				encoded = new StringBuilder();
			}

			// Append characters that don't need escaping.
			if (escapeStart > index) {
				encoded.append(s, index, escapeStart);
			}

			// Find and append the next sequence of characters that do need escaping.
			index = findNextUnescapedCharacter(s, escapeStart + 1, allow);
			String toEncode = s.substring(escapeStart, index);
			try {
				byte[] bytes = toEncode.getBytes(ENCODING);
				for (byte aByte : bytes) {
					encoded.append('%');
					// The mask drops the sign of the byte. For byte 0xE4 (-28), the two digits are
					// 'E' and '4', giving "%E4".
					encoded.append(HEX_DIGITS[(aByte & 0xf0) >> 4]);
					encoded.append(HEX_DIGITS[aByte & 0xf]);
				}
			} catch (UnsupportedEncodingException e) {
				// Every Java platform supports UTF-8, so this branch is not reached.
				throw new AssertionError(e);
			}
		}
		return encoded == null ? s : encoded.toString();
	}

	/**
	 * 字符不需要处理返回true
	 */
	private static boolean isAllowed(char c, String allow) {
		// Space is not in this set, so it becomes %20 and never '+'. "allow" adds characters to
		// the set, for example "/" to keep path separators.
		return (c >= 'A' && c <= 'Z')
				|| (c >= 'a' && c <= 'z')
				|| (c >= '0' && c <= '9')
				|| "_-!.~'()*".indexOf(c) != NO_INDEX
				|| allow != null && allow.indexOf(c) != NO_INDEX;
	}

	/**
	 * Returns the index of the first character at or after {@code index} that
	 * needs escaping, or the length of {@code input} if there is none.
	 */
	private static int findNextEscapedCharacter(String input, int index, String allow) {
		for (int i = index, length = input.length(); i < length; i++) {
			if (!isAllowed(input.charAt(i), allow)) {
				return i;
			}
		}
		return input.length();
	}

	/**
	 * Returns the index of the first character at or after {@code index} that
	 * doesn't need escaping, or the length of {@code input} if there is none.
	 */
	private static int findNextUnescapedCharacter(String input, int index, String allow) {
		for (int i = index, length = input.length(); i < length; i++) {
			if (isAllowed(input.charAt(i), allow)) {
				return i;
			}
		}
		return input.length();
	}
}
