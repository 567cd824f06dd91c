/*
 * Holds one field of a cron expression: its text, its allowed range and an optional table of names
 * such as month abbreviations. isSatisfied(Calendar) pulls the matching calendar value, adjusted
 * to cron numbering, and tests it against the text, which may list values and ranges separated by
 * commas, use * or ?, and end with a /step. increment advances a calendar by one unit of this
 * field and zeroes every smaller unit, so Cron's search lands on the first instant of the next
 * candidate.
 */
package mo.gov.dscc.util.cron;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import mo.gov.dscc.util.StringUtil;
import mo.gov.dscc.util.TypeUtil;

/**
 * Cron field
 */
public class CronField {
  String                     expression;
  int                        maxValue;
  int                        minValue;
  Map<String, Integer>       nameToValueMap;
  Cron.TimeUnit              timeUnit;

  public CronField(Cron.TimeUnit timeUnit, int min, int max) {
    this.timeUnit = timeUnit;
    this.minValue = min;
    this.maxValue = max;
  }

  /**
   * Names in nameToValueMap win over numeric parsing, so "MAR" gives 3 in the month field;
   * otherwise TypeUtil.toInt is given minValue as the fallback.
   */
  public int getIntValue(String value) {
    int result = this.minValue;

    if (this.nameToValueMap != null) {
      Integer i = this.nameToValueMap.get(value);
      if (i != null) {
        result = i;
        return result;
      }
    }

    result = TypeUtil.toInt(value, this.minValue);

    return result;
  }

  /**
   * For example, a failing Month field at 14 Mar 10:25 first moves to 1 Mar 00:00 and then adds a
   * month, giving 1 Apr 00:00.
   */
  public void increment(Calendar calendar) {
    int incField = 0;
    switch (this.timeUnit) {
      case Day:
      case Weekday:
        incField = Calendar.DAY_OF_MONTH;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        break;
      case Hour:
        incField = Calendar.HOUR_OF_DAY;
        calendar.set(Calendar.MINUTE, 0);
        break;
      case Minute:
        incField = Calendar.MINUTE;
        break;
      case Month:
        incField = Calendar.MONTH;
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        break;
      case Year:
        incField = Calendar.YEAR;
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        break;
      // Any other unit leaves the calendar unchanged, seconds included.
      default:
        return;
    }
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);


    calendar.add(incField, 1);
  }

  /**
   * Works on a fresh Calendar in the given zone and returns a new Date; null input gives null.
   */
  public Date increment(Date date, TimeZone timeZone) {
    Date result = null;

    if (date != null) {
      Calendar cal = Calendar.getInstance(timeZone);
      cal.setTime(date);
      this.increment(cal);

      result = cal.getTime();
    }
    return result;
  }

  public boolean isSatisfied(Calendar calendar) {
    boolean result = false;

    if (calendar != null) {
      switch (this.timeUnit) {
        case Year:
          result = this.isSatisfied(calendar.get(Calendar.YEAR));
          break;
        case Month:
          // Calendar months run from 0, cron months from 1.
          result = this.isSatisfied(calendar.get(Calendar.MONTH) + 1);
          break;
        case Day:
          result = this.isSatisfied(calendar.get(Calendar.DAY_OF_MONTH));
          break;
        case Hour:
          result = this.isSatisfied(calendar.get(Calendar.HOUR_OF_DAY));
          break;
        case Minute:
          result = this.isSatisfied(calendar.get(Calendar.MINUTE));
          break;
        case Weekday:
          // Calendar.SUNDAY is 1, so subtracting one maps Sunday to 0 as in the weekday names
          // table.
          result = this.isSatisfied(calendar.get(Calendar.DAY_OF_WEEK) - 1);
          break;
      }
    }

    return result;
  }

  public boolean isSatisfied(int value) {
    // An empty or null expression matches every value.
    boolean result = true;

    if (this.expression != null && this.expression.length() != 0) {
      String[] tmp = StringUtil.splitBySeparator(this.expression, "/");
      String range = null, every = null;
      if (tmp != null && tmp.length > 0) {
        range = tmp[0];
      }
      if (tmp != null && tmp.length > 1) {
        every = tmp[1];
      }

      result = false;
      // Ends up as the smallest start among the listed values and ranges, or minValue for * or ?,
      // and serves as the base for the step.
      int order = Integer.MAX_VALUE;

      String[] list = StringUtil.splitBySeparator(range, ",");
      if (list != null) {
        for (String str : list) {
          tmp = StringUtil.splitBySeparator(str, "-");
          if (tmp != null && tmp.length > 1 ) {
            String rngFr = tmp[0], rngTo = tmp[1];
            int rngFrInt = this.getIntValue(rngFr);
            int rngToInt = this.getIntValue(rngTo);

            if (rngFrInt < order) order = rngFrInt;

            // Ranges are inclusive at both ends.
            if (value >= rngFrInt && value <= rngToInt) result = true;
          } else {
            if ("*".equals(str) || "?".equals(str)) {
              result = true;
              order = this.minValue;
            }
            else {
              int v = this.getIntValue(str);
              if (v < order) order = v;
              if (v == value) result = true;
            }
          }
        }
      }

      // The match is rejected when that base lies outside minValue..maxValue.
      if (result       // result true but order > max or order < min
          && (order > this.maxValue || order < this.minValue)) {
        result = false;
      }

      if (result && every != null && every.length() != 0
               && order != value) {
        int inc = TypeUtil.toInt(every, 0);
        if (inc <= 0) {
          result = false;
        }
        else if ((value - order) % inc == 0) {
          result = true;
        }
        else result = false;
      }
    }

    return result;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }
}
