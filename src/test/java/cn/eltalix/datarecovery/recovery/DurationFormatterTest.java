/*
 * Pins formatDuration's output. Under a minute only seconds appear, and once hours appear the
 * fields are two-digit. A whole day shows as days only. Zero and negative input both give 0分0秒.
 */
package cn.eltalix.datarecovery.recovery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationFormatterTest {

    @Test
    public void formatsDurationInChinese() {
        assertEquals("45秒", DurationFormatter.formatDuration(45));
        assertEquals("01时02分05秒", DurationFormatter.formatDuration(3725));
        assertEquals("01天", DurationFormatter.formatDuration(24 * 3600));
        assertEquals("0分0秒", DurationFormatter.formatDuration(0));
        assertEquals("0分0秒", DurationFormatter.formatDuration(-5));
    }
}
