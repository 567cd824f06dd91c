/*
 * Formats dates with SimpleDateFormat and parses ISO 8601 style timestamps by hand. parseIso8601
 * walks the string, collecting digits and storing them into a Calendar field at each separator.
 * nextCalendarUnit gives the field order: year, month, day, hour, minute, second, millisecond.
 * main runs one parse and prints the result.
 */
package mo.gov.dscc.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    public static final String ISO8601TimestampFormat = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String StandardDateFormat = "yyyy-MM-dd";
    public static final String StandardTimestampFormat = "yyyy-MM-dd HH:mm:ss";

    public static String formatDate(Date d, String format, TimeZone timezone, Locale locale) {
        // A null date gives an empty string. A null format falls back to StandardTimestampFormat
        // and a null locale to Locale.US.
        if (d == null) return "";

        if (format == null) format = StandardTimestampFormat;
        if (locale == null) locale = Locale.US;

        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        sdf.setTimeZone(timezone);
        return sdf.format(d);
    }

    public static String formatISO8601(Date d, TimeZone timezone) {
        // Unlike formatDate, a null date here yields null rather than an empty string.
        return (d == null ) ? null : formatDate(d, ISO8601TimestampFormat , timezone, null);
    }

    public static void main(String[] args) {
        TimeZone hkTimezone = TimeZone.getTimeZone("Asia/Hong_Kong");
        String dateStr = "2013-06-20T13:45:23.500";
        Date date = parseIso8601(dateStr, hkTimezone);
        System.out.println("Parsed date: " + DateUtil.formatDate(date, "yyyy-MMM-dd HH:mm:ss Z", hkTimezone, Locale.US));
    }

    /**
     * Returns -1 for MILLISECOND and for any other field, which parseIso8601 treats as the end of
     * the sequence.
     */
    public static int nextCalendarUnit(int field) {
        if      (field == Calendar.YEAR) return Calendar.MONTH;
        else if (field == Calendar.MONTH) return Calendar.DAY_OF_MONTH;
        else if (field == Calendar.DAY_OF_MONTH) return Calendar.HOUR_OF_DAY;
        else if (field == Calendar.HOUR_OF_DAY) return Calendar.MINUTE;
        else if (field == Calendar.MINUTE) return Calendar.SECOND;
        else if (field == Calendar.SECOND) return Calendar.MILLISECOND;
        return -1;
    }

    public static Date parseIso8601(String str, TimeZone timezone) {
        if (str == null || str.isEmpty()) return null;
        Date date = null;
        // Fields the string never sets keep the current time's values in this zone. For example,
        // "T10:20" gives today's date at 10:20:00.000.
        Calendar cal = Calendar.getInstance(timezone);
        int field = Calendar.YEAR;
        StringBuilder buf = new StringBuilder();
        int value;
        for (int i=0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (Character.isDigit(ch)) {
                buf.append(ch);
                continue;
            }

            // store the value read in the previous field
            if (buf.length() > 0) {
                String numStr = buf.toString();
                value = TypeUtil.toInt(numStr, 0);
                // Calendar months are zero-based, so a month text of 6 is stored as 5.
                if (field == Calendar.MONTH) value--;
                cal.set(field,value);
            }
            buf.delete(0, buf.length());

            // 'T' jumps straight to the hour field from wherever parsing currently is.
            if (ch == 'T') {
                field = Calendar.HOUR_OF_DAY; // time fields follow
            } else if (ch == '-') {
                if (field == Calendar.YEAR || field == Calendar.MONTH) {
                    // YEAR or MONTH fields are followed by another MONTH or DAY_OF_MONTH field
                    field = nextCalendarUnit(field);
                } else {
                    // Any separator out of place, or any other character such as a zone suffix,
                    // stops parsing and returns null, because date is still null at this point.
                    return date;
                }
            } else if (ch == ':') {
                if (field == Calendar.HOUR_OF_DAY || field == Calendar.MINUTE) {
                    // HOUR_OF_DAY or MINUTE fields are followed by another MINUTE or SECOND field
                    field = nextCalendarUnit(field);
                } else {
                    return date;
                }
            } else if (ch == '.') {
                // Digits after '.' are stored as a plain count, so ".5" sets 5 ms and ".500" sets
                // 500 ms.
                if (field == Calendar.SECOND) {
                    // SECOND is followed by a decimal part
                    field = nextCalendarUnit(field);
                } else {
                    return date;
                }
            } else {
                return date;
            }
        }

        // store the value read in the last field
        if (buf.length() > 0) {
            String numStr = buf.toString();
            value = TypeUtil.toInt(numStr, 0);
            if (field == Calendar.MONTH) {
                value--;
            }
            cal.set(field,value);
            // Advancing here means that only the fields after the last one read are reset below.
            field = nextCalendarUnit(field);
        }

        // set remaining fields to their min values
        if (field != Calendar.YEAR) {
            if (field == Calendar.MONTH) { cal.set(field, 0); field = Calendar.DAY_OF_MONTH; }
            if (field == Calendar.DAY_OF_MONTH) { cal.set(field, 1); field = Calendar.HOUR_OF_DAY; }
            if (field == Calendar.HOUR_OF_DAY) { cal.set(field, 0); field = Calendar.MINUTE; }
            if (field == Calendar.MINUTE) { cal.set(field, 0); field = Calendar.SECOND; }
            if (field == Calendar.SECOND) { cal.set(field, 0); field = Calendar.MILLISECOND; }
            if (field == Calendar.MILLISECOND) { cal.set(field, 0); }
            date = cal.getTime();
        }

        return date;
    }

}
