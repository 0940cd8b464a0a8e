/*
 * Derives a whole-year age from a year-month-day birthday string, measured either at the current
 * time or at a given Calendar.
 */
package com.elvavo.utils;

import com.google.common.base.Strings;
import com.elvavo.Log;

import java.util.Calendar;

import javax.annotation.Nonnull;

public class ElvavoDateUtil {

	public static int birthdayToAge(@Nonnull String birthday) {
		return birthdayToAge(birthday, Calendar.getInstance());
	}

    /**
     * Computes the age for a "yyyy-MM-dd" birthday at the date given by currentCalendar.
     */
	public static int birthdayToAge(@Nonnull String birthday, Calendar currentCalendar) {
		int age = 0;

		// An empty or null birthday gives age 0; any other string needs three dash-separated
		// numeric parts, otherwise the index access or parseInt throws.
		if (Strings.isNullOrEmpty(birthday)) {
			Log.d("birthday is null , return 0");
		} else {
			Calendar birthdayCal = Calendar.getInstance();

            String[] birthdayParts = birthday.split("-");
            int month = Integer.parseInt(birthdayParts[1]);
            // Calendar months run from 0 to 11, so a valid month from 1 to 12 is shifted down by
            // one, and an out-of-range month falls back to 0, January.
            if (month < 1 || month > 12) {
                month = 0;
            } else {
                month--;
            }
            birthdayCal.set(Integer.parseInt(birthdayParts[0]),month, Integer.parseInt(birthdayParts[2]));

            int currentYear = currentCalendar.get(Calendar.YEAR);
            int currentMonth = currentCalendar.get(Calendar.MONTH);
            int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);

            int birthYear = birthdayCal.get(Calendar.YEAR);
            int birthMonth = birthdayCal.get(Calendar.MONTH);
            int birthDay = birthdayCal.get(Calendar.DAY_OF_MONTH);

			age = currentYear - birthYear;
            // The year difference drops by one when this year's birthday has not come yet: born in
            // month 5 on day 20 and checked 24 years later on month 5, day 19 gives 24, then 23.
            if (currentMonth < birthMonth || (birthMonth == currentMonth && currentDay < birthDay) ) {
				age--;
			}
		}
		return age;
	}
}
