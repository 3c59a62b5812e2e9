/*
 * Checks two groups of helpers. computeTime turns an ISO-style UTC timestamp into an age bucket
 * and a whole count in that bucket. The URL helpers strip a query suffix and take the last path
 * segment as an item file name. Each age is built from the current instant minus a fixed span, so
 * the expected count is the same whenever the test runs.
 */
package com.calvofen.minime;

import com.calvofen.minime.util.LBUtil;
import com.calvofen.minime.util.LBUtil.InboxTimeCategory;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;

/** The rules under the inbox ages and the item file names. */
public class LBUtilTest {

    /**
     * Both shapes, with and without milliseconds, are formatted in UTC, and computeTime must
     * accept each.
     */
    private static final DateTimeFormatter MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SECONDS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    @Test
    public void computeTimeTakesTheLargestUnit() {
        // Each span carries about half a unit extra, like the 20 seconds here, so the time the
        // test itself takes cannot carry the age over a boundary; 20 seconds is under a minute and
        // counts as 0.
        assertAge(InboxTimeCategory.less_minute, 0, Duration.ofSeconds(20), MILLIS);
        // 5 minutes 20 seconds gives minute with count 5, so the remainder is dropped, not
        // rounded.
        assertAge(InboxTimeCategory.minute, 5, Duration.ofSeconds(5 * 60 + 20), SECONDS);
        assertAge(InboxTimeCategory.hour, 23, Duration.ofMinutes(23 * 60 + 30), MILLIS);
        assertAge(InboxTimeCategory.day, 29, Duration.ofHours(29 * 24 + 12), SECONDS);
        // 30 days 12 hours already counts as one month, while 29 days 12 hours above stays at 29
        // days.
        assertAge(InboxTimeCategory.month, 1, Duration.ofHours(30 * 24 + 12), MILLIS);
        // 364 days still reads as 12 months rather than as a year.
        assertAge(InboxTimeCategory.month, 12, Duration.ofDays(364), MILLIS);
        assertAge(InboxTimeCategory.year, 3, Duration.ofDays(3 * 365 + 10), SECONDS);
        // A string in neither ISO shape, and a null, both give unknown instead of throwing.
        assertEquals(InboxTimeCategory.unknown, LBUtil.computeTime(null, "01/06/2015 10:00").getTimeCategory());
        assertEquals(InboxTimeCategory.unknown, LBUtil.computeTime(null, null).getTimeCategory());
    }

    @Test
    public void itemFileNamesComeFromTheUrl() {
        String url = "http://127.0.0.1:8080/assets/items/top_601.svg?1433152800";
        // Everything from the question mark on is dropped, and a name without one comes back
        // unchanged.
        assertEquals("http://127.0.0.1:8080/assets/items/top_601.svg", LBUtil.removeUrlTimeStamp(url));
        assertEquals("top_601.svg", LBUtil.retrieveSVGName(LBUtil.removeUrlTimeStamp(url)));
        assertEquals("top_601.svg", LBUtil.removeUrlTimeStamp("top_601.svg"));
        assertEquals("top_601_preview", LBUtil.nameToPreviewName("top_601"));
    }

    private static void assertAge(InboxTimeCategory category, long count, Duration ago, DateTimeFormatter format) {
        // The first argument is null in every case here, and the time is written with the given
        // pattern before computeTime parses it.
        LBUtil.InboxTime time = LBUtil.computeTime(null, format.format(Instant.now().minus(ago)));
        assertEquals(category, time.getTimeCategory());
        assertEquals(count, time.getTime());
    }
}
