/*
 * getDate reads a year-month-day string into a Date, and getAge counts the whole years from that
 * Date to now, both in the device's default time zone.
 */
package com.elmetro.evercross.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DensityUtil {

    /** Parses a birth date as "yyyy-MM-dd". */
    public static Date getDate(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
    }

    /** Age in whole years on today's date. */
    public static int getAge(Date birthDay) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDay);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int monthNow = now.get(Calendar.MONTH);
        int monthBirth = birth.get(Calendar.MONTH);
        // One less while this year's birthday is still ahead: born on day 20 of a month and
        // checked on day 10 of that month 24 years later gives 23.
        if (monthNow < monthBirth || (monthNow == monthBirth
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }
}
