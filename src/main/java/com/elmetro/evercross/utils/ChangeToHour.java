/*
 * Static helpers that turn a count of seconds into hour, minute and second text, and epoch
 * milliseconds into fixed English date strings. There is also a check that reads the system
 * 12/24-hour setting.
 */
package com.elmetro.evercross.utils;

import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class:ChangeToHour Description	:format date and time
 */
public class ChangeToHour {

    /**
     * Splits seconds into whole hours, minutes and leftover seconds, with no padding; for example
     * 3725 gives "1 h 2 m 5 s" and 125 gives "0 h 2 m 5 s".
     */
    public static String change(int ss) {

        int h = 0;  // h
        int d = 0;  // m
        int s = 0;// s
        // temp is the remainder after whole hours; the nested zero checks only skip assignments
        // whose value would be 0 anyway.
        int temp = ss % 3600;
        if (ss >= 3600) {
            h = ss / 3600;
            if (temp != 0) {
                if (temp >= 60) {
                    d = temp / 60;
                    if (temp % 60 != 0) {
                        s = temp % 60;
                    }
                } else {
                    s = temp;
                }
            }
        } else {
            d = ss / 60;
            if (ss % 60 != 0) {
                s = ss % 60;
            }
        }

        return h + " h " + d + " m " + s + " s";

    }

    /**
     * Same split as change(), but each part is padded to at least two digits, for example 3725
     * gives "01:02:05"; hours are not wrapped at 24, so 90000 gives "25:00:00".
     */
    public static String changeTomin(int ss) {

        String hh = "00"; // h
        String dd = "00"; // m
        String ses = "00"; // s

        int h;
        int d;
        int s;

        int temp = ss % 3600;
        if (ss >= 3600) {
            h = ss / 3600;
            if (h < 10) {
                hh = "0" + h;
            } else
                hh = h + "";
            if (temp != 0) {
                if (temp >= 60) {
                    d = temp / 60;

                    if (d < 10) {
                        dd = "0" + d;
                    } else
                        dd = d + "";
                    if (temp % 60 != 0) {
                        s = temp % 60;
                        if (s < 10) {
                            ses = "0" + s;
                        } else
                            ses = s + "";
                    }
                } else {
                    s = temp;
                    if (s < 10) {
                        ses = "0" + s;
                    } else
                        ses = s + "";
                }
            }
        } else {
            d = ss / 60;
            if (d < 10) {
                dd = "0" + d;
            } else
                dd = d + "";
            if (ss % 60 != 0) {
                s = ss % 60;
                if (s < 10) {
                    ses = "0" + s;
                } else
                    ses = s + "";
            }
        }

        return hh + ":" + dd + ":" + ses;

    }

    /**
     * Hours and minutes only, and the seconds are dropped rather than rounded, for example 3599
     * gives "00:59" and 3725 gives "01:02".
     */
    public static String changeToHourMin(int ss) {

        String hh = "00"; // h
        String dd = "00"; // m

        int h;
        int d;

        int temp = ss % 3600;
        if (ss >= 3600) {
            h = ss / 3600;
            if (h < 10) {
                hh = "0" + h;
            } else
                hh = h + "";
            if (temp != 0) {
                if (temp >= 60) {
                    d = temp / 60;

                    if (d < 10) {
                        dd = "0" + d;
                    } else
                        dd = d + "";
                }
            }
        } else {
            d = ss / 60;
            if (d < 10) {
                dd = "0" + d;
            } else
                dd = d + "";
        }

        return hh + ":" + dd;

    }

    public static String changeTimeToDate(Long time) {
        // Locale.ENGLISH keeps month and weekday names in English whatever the device language is;
        // the device's default time zone is used, and a null argument throws when it is unboxed.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
        return sdf.format(new Date(time));
    }

    public static String changeTimeToWeek(Long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.ENGLISH);
        return sdf.format(new Date(time));
    }

    public static String changeTimeToDetailDate(Long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy - HH:mm", Locale.ENGLISH);
        return sdf.format(new Date(time));
    }

    public static String changeTimeToDetailDate2(Long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy - h:mm aa", Locale.ENGLISH);
        return sdf.format(new Date(time));
    }

    /**
     * @Description : 判断系统时间格式为12还是24
     * true为12  false为24或未设置
     */
    public static boolean getTime_12_24(Context context) {
        // Reads the TIME_12_24 value from the system settings provider.
        String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        if (strTimeFormat == null) {

            return false;
        }
        if ("24".equals(strTimeFormat)) {
            return false;
        } else if ("12".equals(strTimeFormat)) {
            return true;
        }
        // Any value other than "12" or "24" is also treated as 24-hour.
        return false;

    }

}
