/*
 * Checks that TimeFormatter.format renders milliseconds as minutes and two-digit seconds, dropping
 * leftover milliseconds and never splitting out hours.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndTwoDigitSecondsPastTheHour() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("62:05", TimeFormatter.format(3725000));
    }
}
