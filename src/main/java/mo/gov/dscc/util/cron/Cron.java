/*
 * Computes when a cron schedule next fires after a given time, in a chosen time zone.
 * setExpression splits the text into whitespace-separated tokens and hands them by position to six
 * CronField objects. getNextTriggerDate then steps a Calendar forward from one minute after the
 * last trigger, asking the fields from year down to minute whether they match and letting the
 * first failing field advance the calendar. The computed date is cached until setLastTriggerDate
 * is called again.
 */
package mo.gov.dscc.util.cron;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Unix-style cron with five fields and an optional year field.
 */
public class Cron {
  protected String       expression;
  protected CronField[]  fields;
  protected Date         lastTriggerDate;
  /**
   * Holds TimeUnit sequence numbers; they double as indexes into fields because each field sits at
   * the position equal to its unit's seq.
   */
  protected int[]        order;
  protected TimeZone     timezone;
  protected Date         nextTriggerDate;

  public Cron(TimeZone timezone) {
    this.timezone = timezone;

    CronField yearField = new CronField(TimeUnit.Year, 0, 2999);
    CronField monthField = new CronField(TimeUnit.Month, 1, 12);
    CronField dayField = new CronField(TimeUnit.Day, 1, 31);

    CronField hourField = new CronField(TimeUnit.Hour, 0, 59);
    CronField minuteField = new CronField(TimeUnit.Minute, 0, 59);
    CronField weekdayField = new CronField(TimeUnit.Weekday, 0, 6);

    monthField.nameToValueMap = new HashMap<String, Integer>();
    monthField.nameToValueMap.put("JAN", 1);
    monthField.nameToValueMap.put("FEB", 2);
    monthField.nameToValueMap.put("MAR", 3);
    monthField.nameToValueMap.put("APR", 4);
    monthField.nameToValueMap.put("MAY", 5);
    monthField.nameToValueMap.put("JUN", 6);
    monthField.nameToValueMap.put("JUL", 7);
    monthField.nameToValueMap.put("AUG", 8);
    monthField.nameToValueMap.put("SEP", 9);
    monthField.nameToValueMap.put("OCT", 10);
    monthField.nameToValueMap.put("NOV", 11);
    monthField.nameToValueMap.put("DEC", 12);

    weekdayField.nameToValueMap = new HashMap<String, Integer>();
    weekdayField.nameToValueMap.put("SUN", 0);
    weekdayField.nameToValueMap.put("MON", 1);
    weekdayField.nameToValueMap.put("TUE", 2);
    weekdayField.nameToValueMap.put("WED", 3);
    weekdayField.nameToValueMap.put("THU", 4);
    weekdayField.nameToValueMap.put("FRI", 5);
    weekdayField.nameToValueMap.put("SAT", 6);
    // The name lookup runs before numeric parsing, so both 0 and 7 mean Sunday.
    weekdayField.nameToValueMap.put("7", 0);

    // Expression layout: minute hour day-of-month month weekday [year]
    this.fields = new CronField[] {
        minuteField,
        hourField,
        dayField,
        monthField,
        weekdayField,
        yearField,
    };

    // Fields are checked from the largest unit down to the smallest
    this.order = new int[] {
        yearField.timeUnit.getSeq(),
        monthField.timeUnit.getSeq(),
        dayField.timeUnit.getSeq(),
        weekdayField.timeUnit.getSeq(),
        hourField.timeUnit.getSeq(),
        minuteField.timeUnit.getSeq(),
    };
  }

  /**
   * A null lastTriggerDate yields null, and since a null result is not cached it is recomputed on
   * every call.
   */
  public Date getNextTriggerDate() {
    if (this.nextTriggerDate == null) {
      this.nextTriggerDate = this.getNextTriggerDate(this.lastTriggerDate);
    }
    return this.nextTriggerDate;
  }

  private Date getNextTriggerDate(Date lastTriggerDate) {
    Date result = null;

    if (lastTriggerDate != null) {
      Calendar calendar = Calendar.getInstance(this.timezone);
      calendar.setTime(lastTriggerDate);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      // Starting one whole minute later keeps the last trigger time itself from matching again.
      calendar.add(Calendar.MINUTE, 1);

      int trialCount = 0;
      // Each trial moves the calendar by one unit of the failing field, so for "30 * * * *" after
      // 10:30 the search tests 10:31, then steps a minute at a time, accepting 11:30 after 59
      // failing trials; schedules needing more than 1000 steps return null.
      int maxTrial = 1000;

      while (trialCount < maxTrial) {
        boolean accept = true;

        for (int i: this.order) {
          CronField field = null;
          if (this.fields != null && i < this.fields.length) {
            field = this.fields[i];
          }

          if (field != null) {
            // A failing field increments the calendar and resets the smaller units, then the check
            // restarts from year, since the step may have changed a larger field.
            accept = field.isSatisfied(calendar);
            if (!accept) {
              field.increment(calendar);
              break;
            }
          }
        }

        if (accept) {
          result = calendar.getTime();
          break;
        }

        trialCount++;
      }
    }

    return result;
  }

  public void setExpression(String expression) {
    this.expression = expression;
    String[] comp = null;
    if (expression != null) {
      // Tokens beyond the six fields are ignored, and a missing token, such as the year in a
      // five-field expression, leaves that field null, which matches any value.
      comp = expression.split("\\s+");
    }

    for(int i=0; i < this.fields.length; i++){
      CronField f = this.fields[i];
      f.setExpression(comp != null && i < comp.length ? comp[i] : null);
    }
  }

  public void setLastTriggerDate(Date lastTriggerDate) {
    this.lastTriggerDate = lastTriggerDate;
    this.nextTriggerDate = null;
  }

  /**
   * The seq values give each unit's position in the expression and in Cron.fields.
   */
  public static enum TimeUnit {
    Day(2)
    , Hour(1)
    , Minute(0)
    , Month(3)
    , Weekday(4)
    , Year(5);
    private int seq;

    TimeUnit(int seq) {
      this.seq = seq;
    }

    public int getSeq() {
      return seq;
    }
  }
}
