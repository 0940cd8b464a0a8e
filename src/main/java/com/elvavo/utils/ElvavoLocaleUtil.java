/*
 * Compares two locales by their string forms after trimming them, treating two nulls as equal and
 * a single null as unequal.
 */
package com.elvavo.utils;

import java.util.Locale;

import javax.annotation.Nullable;

public class ElvavoLocaleUtil {
	public static final String LOCALE_END_SHARP_CHAR_REGX = "_#.*"; // locale string end with "_#"
	public static final String LOCALE_MIDDLE_CHAR_REGX = "_.+(?=_)"; // any character between the two "_"
	
	public static boolean equals(@Nullable Locale loc1, @Nullable Locale loc2){
		boolean result = false;
		
		if (loc1 == null) {
			result = (loc2 == null);
		} else if (loc2 != null) {
			// Example: "zh_TW_#Hant" loses "_#Hant" and becomes "zh_TW"; "en_US_POSIX" loses
			// everything from its first "_" up to its last "_" and becomes "en_POSIX"; "en_US" has
			// one underscore and stays as it is.
			String thisLocaleString = loc1.toString().replaceAll(LOCALE_END_SHARP_CHAR_REGX, "").replaceAll(LOCALE_MIDDLE_CHAR_REGX, "");
			String anotherLocaleString = loc2.toString().replaceAll(LOCALE_END_SHARP_CHAR_REGX, "").replaceAll(LOCALE_MIDDLE_CHAR_REGX, "");
			
			result = thisLocaleString.equals(anotherLocaleString);
		}
		
		return result;
	}
}
