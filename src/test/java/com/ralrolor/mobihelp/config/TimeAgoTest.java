/*
 * Checks the relative-time text MobihelpUtils.getTimeAgo builds from an RFC 3339 timestamp. There
 * is one case per unit from seconds to years, covering singular and plural wording.
 */
package com.ralrolor.mobihelp.config;

import android.content.Context;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The relative times the conversation thread shows: each unit's branch fills its placeholder, plurals included.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAgoTest {

  /**
   * Moves a UTC time the given number of seconds back from now. format3339(false) then gives a
   * full date-time rather than a date only, which is what getTimeAgo parses.
   */
  private static String ago(long seconds) {
    Time time = new Time("UTC");
    time.setToNow(); // the device's clock, as getTimeAgo reads it
    time.set(time.toMillis(true) - seconds * 1000);
    Context context = RuntimeEnvironment.getApplication();
    return MobihelpUtils.getTimeAgo(context, time.format3339(false));
  }

  @Test
  public void eachUnitReadsWithItsNumber() {
    long minute = 60, hour = 60 * minute, day = 24 * hour;
    // 119 seconds still reads as just now, and 30 hours lands in the day branch as "a day ago"
    // rather than as hours.
    assertEquals("just now", ago(119));
    assertEquals("5 minutes ago", ago(5 * minute));
    assertEquals("1 hour ago", ago(hour));
    assertEquals("3 hours ago", ago(3 * hour));
    assertEquals("a day ago", ago(30 * hour));
    assertEquals("3 days ago", ago(3 * day));
    assertEquals("2 weeks ago", ago(14 * day));
    assertEquals("2 months ago", ago(61 * day));
    assertEquals("more than a year ago", ago(400 * day));
  }
}
