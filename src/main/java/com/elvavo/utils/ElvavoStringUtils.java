/*
 * String helpers on top of Smack's StringUtils. They estimate byte sizes per encoding, pick the
 * narrowest encoding a string fits, parse and format UTC timestamps in one fixed pattern, and
 * escape the five XML special characters. The escape pair builds regex alternations from two
 * parallel arrays. It maps the position of the matched group in one array to the same position in
 * the other, so the arrays must stay aligned.
 */
package com.elvavo.utils;

import android.text.TextUtils;

import com.elvavo.Log;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.StringUtils;

public class ElvavoStringUtils extends StringUtils {
	
	public static final String DEFAULT_LANG_CODE = "en";
	
	/**
	 * Declared from narrowest to widest, an order that getStringEncoding relies on.
	 */
	public enum StringEncoding {
		ASCII("US-ASCII", 7),
		LATIN1("ISO-8859-1", 8),
		UCS2("ISO-10646-UCS-2", 16);
		
		private final String mEncoding;
		private final int mCharBitSize;
		
		StringEncoding(String encoding, int charBitSize) {
			this.mEncoding = encoding;
			this.mCharBitSize = charBitSize;
		}
		
		public int getCharBitSize() {
			return mCharBitSize;
		}
		
		public String getEncoding() {
			return mEncoding;
		}
	}

	private ElvavoStringUtils() {
		super();
	}
	
	// Get byte size of the string when stored in the given encoding
	public static int getByteSize(@Nullable String string, @Nonnull StringEncoding encoding) {
		int result = 0;
		if (string != null) {
			// Five ASCII chars give ceil(35/8) = 5 bytes; three UCS2 chars give 48/8 = 6. The
			// length counts UTF-16 units, not code points.
			result = (int) Math.ceil(string.length() * encoding.getCharBitSize() / (double) 8);
		}
		return result;
	}

	public static Date convertDateStr(String timeStr) {
		Date date = null ;
		try {
			// Returns null for a null, empty or unparsable string instead of throwing.
			if(!TextUtils.isEmpty(timeStr)) {
				date = ElvavoStringUtils.get_XEP_0082_UTC_FORMAT(true).parse(timeStr) ;
			}
		} catch(ParseException pe) {

		}
		return date ;
	}
	
	public static String formatDateStr(long currentTime) {
		Date date = new Date(  currentTime );	
		return ElvavoStringUtils.get_XEP_0082_UTC_FORMAT(true).format(date);
	}

	public static DateFormat get_XEP_0082_UTC_FORMAT(boolean returnTimeAfterCurrectTime) {
		// Builds a fresh formatter per call, so no DateFormat instance is shared between threads.
		// The pattern writes a literal Z after a GMT time with milliseconds.
		ElvavoDateFormat format = new ElvavoDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US, returnTimeAfterCurrectTime);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
	
	public static boolean isFullXMPPAddress(String xmppAddress) {
		// True when the inherited parseResource finds a resource part, as in "user@host/res".
		return !parseResource(xmppAddress).equals("");
	}
	
	public static String encodeBase64(String stringToEncode){
		return encodeBase64(stringToEncode.getBytes());
	}

	private static final String[] XML_CHARS = { "&", "<", ">", "\"", "'" };
	private static final String[] XML_ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };
	/**
	 * Entries go into the regex unquoted, so none may carry regex meaning of its own. The current
	 * ones yield "(&)|(<)|(>)|(\")|(')".
	 */
	private static final Pattern xmlEscapePattern = Pattern.compile(joinAlternatives(XML_CHARS));
	private static final Pattern xmlUnescapePattern = Pattern.compile(joinAlternatives(XML_ENTITIES));

	public static String toXmlEscapeString(String string) {
		if (string == null || string.isEmpty()) return string;
		Matcher matcher = xmlEscapePattern.matcher(string);
		StringBuffer output = new StringBuffer();
		while (matcher.find()) {
			int index = 1;
			// Finds which group matched. The loop stops before the last group, since if groups 1
			// to 4 are all null the fifth must have matched. For "a<b" group 2 matches, and
			// XML_ENTITIES[1], "&lt;", replaces it.
			for (; index < matcher.groupCount(); index++) {
				if (matcher.group(index) != null) break; //stop at first group that matched.
			}
			matcher.appendReplacement(output, XML_ENTITIES[index - 1]);
		}
		matcher.appendTail(output);
		return output.toString();
	}

	public static String fromXmlEscapeString(String string) {
		if (string == null || string.isEmpty()) return string;
		Matcher matcher = xmlUnescapePattern.matcher(string);
		StringBuffer output = new StringBuffer();
		while (matcher.find()) {
			int index = 1;
			for (; index < matcher.groupCount(); index++) {
				if (matcher.group(index) != null) break; //stop at first group that matched.
			}
			// Makes one pass only, so "&amp;lt;" becomes "&lt;" rather than "<".
			matcher.appendReplacement(output, XML_CHARS[index - 1]);
		}
		matcher.appendTail(output);
		return output.toString();
	}

	private static String joinAlternatives(Object[] options) {
		StringBuilder optionsBuilder = new StringBuilder();
		for (Object option : options) {
			if (optionsBuilder.length() > 0) {
				optionsBuilder.append("|");
			}
			optionsBuilder.append("(");
			optionsBuilder.append(option);
			optionsBuilder.append(")");
		}
		return optionsBuilder.toString();
	}

	@Nonnull
	public static StringEncoding getStringEncoding(@Nullable String string) {
		StringEncoding result = StringEncoding.ASCII;
		StringEncoding[] encodings = StringEncoding.values();
		
		int i = 0;
		// Tries ASCII, then LATIN1, then UCS2, and keeps the first that can encode the string;
		// "café" fails ASCII and gets LATIN1. A null string fails all three, so after logging the
		// result is UCS2.
		while (!canEncode(string, result)) {
			i ++;
			if (i >= encodings.length) {
				Log.wtf("No encoding can handle this string ?! - " + string);
				break;
			}
			
			result = encodings[i];
		}
		
		return result;
	}
	
	private static boolean canEncode(@Nullable String string, @Nonnull StringEncoding encoding) {
		boolean result = false;
		
		if (string != null) {
			try {
				Charset encoder = Charset.forName(encoding.getEncoding());
				// An unsupported charset name throws here, and the error is logged and counted as
				// unable to encode.
				result = encoder.newEncoder().canEncode(string);
			} catch (Exception ex) {
				Log.e("Error on trying encode!", ex);
			}
		}
		
		return result;
	}
}
