/*
 * Pins the date RelativeTimeFormatter shows for a time in an earlier year, with a zero-padded
 * month and day and a 24-hour clock.
 */
package com.wiyun.game.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The date a list shows for a time more than a day ago. */
@RunWith(RobolectricTestRunner.class)
public class RelativeTimeFormatterTest {
    @Test
    public void anAfternoonTimeOfAnEarlierYearShowsOnTheTwentyFourHourClock() {
        // Last year is always more than a day ago, and 15:30 tells the 24-hour clock apart from
        // 3:30.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        long time = new GregorianCalendar(year, Calendar.MARCH, 5, 15, 30).getTimeInMillis();
        assertEquals(year + "-03-05 15:30",
                new RelativeTimeFormatter(true).formatRelative(RuntimeEnvironment.getApplication(), time));
    }
}
