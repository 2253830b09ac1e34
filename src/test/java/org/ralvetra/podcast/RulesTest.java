/*
 * Checks pure helpers against exact input and output pairs: entity fixing as the playlist manager
 * applies it to a fetched feed, DateHelper.parseDate on RSS and ISO dates, MathUtils counter
 * strings and long-to-int clamping, and parseDuration. Only fixed() uses files: it writes the feed
 * to a temporary file so that the fixing reads from a FileInputStream, as it does for a fetched
 * feed.
 */
package org.ralvetra.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Date;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the feed and the players rest on: entity fixing, feed dates, counter strings and
 * episode durations.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Read as the playlist manager reads a fetched feed. */
    private String fixed(String feed) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), feed.getBytes(StandardCharsets.UTF_8));
        try (FileInputStream in = new FileInputStream(file)) {
            // Every expected result below ends in a newline even when the input has none.
            ByteArrayInputStream fixedIn = FileUtils.readToByteArrayInputStreamFixingXmlEntities(in, 0, "UTF-8");
            return new String(FileUtils.readBytes(fixedIn, 0), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void entitiesAreFixedIntoLegalXml() throws Exception {
        // A bare ampersand becomes &amp;, even at the very end of the text.
        assertEquals("Q&amp;A, a &amp; b, end &amp;\n", fixed("Q&A, a & b, end &"));
        // Named HTML entities become numeric references (&eacute; becomes &#233;), while an
        // unknown name and an empty &#; are escaped as plain text.
        assertEquals("caf&#233; &#160;&#8212; &amp;nosuch; &amp;#;\n", fixed("caf&eacute; &nbsp;&mdash; &nosuch; &#;"));
        String untouched = "&amp; &lt; &gt; &quot; &apos; &#233; &#xE9; &#128512; caf\u00e9\n";
        // The five XML entities, decimal and hex references and raw non-ASCII characters pass
        // through unchanged.
        assertEquals(untouched, fixed(untouched));
        // Nothing inside a CDATA section is changed, even across a line break; outside it the
        // usual rules apply.
        assertEquals("<![CDATA[a & b &nbsp;]]> &amp; <![CDATA[one &\ntwo &eacute; ]]> &#160;\n",
                fixed("<![CDATA[a & b &nbsp;]]> & <![CDATA[one &\ntwo &eacute; ]]> &nbsp;"));
    }

    @Test
    public void feedDates() {
        Date date = Date.from(Instant.parse("2026-12-14T09:00:00Z"));
        // All seven strings name the same instant: for example 10:00 at +0100, 04:00 EST (UTC-5)
        // and 01:00 PST (UTC-8) are all 09:00Z; seconds may be left out and surrounding spaces are
        // trimmed.
        assertEquals(date, DateHelper.parseDate("Mon, 14 Dec 2026 09:00:00 +0000"));
        assertEquals(date, DateHelper.parseDate(" 14 Dec 2026 10:00:00 +0100 "));
        assertEquals(date, DateHelper.parseDate("Mon, 14 Dec 2026 04:00:00 EST"));
        assertEquals(date, DateHelper.parseDate("14 Dec 2026 01:00:00 PST"));
        assertEquals(date, DateHelper.parseDate("Mon, 14 Dec 2026 09:00 +0000"));
        assertEquals(date, DateHelper.parseDate("2026-12-14T10:00:00+01:00"));
        assertEquals(date, DateHelper.parseDate("2026-12-14T09:00:00.000Z"));

        // Null, an unknown form, trailing text and day 32 all give null instead of throwing, so
        // parsing is strict.
        assertNull(DateHelper.parseDate(null));
        assertNull(DateHelper.parseDate("30 November 2026"));
        assertNull(DateHelper.parseDate("Mon, 14 Dec 2026 09:00:00 +0000 (replay)"));
        assertNull(DateHelper.parseDate("Mon, 32 Dec 2026 09:00:00 +0000"));
    }

    @Test
    public void counterStrings() {
        // Negative values clamp to 0:00; the hours field appears only from 3600 seconds on.
        assertEquals("0:00", MathUtils.formatCounterString(0));
        assertEquals("0:00", MathUtils.formatCounterString(-5));
        assertEquals("59:59", MathUtils.formatCounterString(3599));
        assertEquals("1:00:00", MathUtils.formatCounterString(3600));
        // 750_999 ms is cut down to 750 s, which is 12:30; 3_725_000 ms is 3725 s, which is
        // 1:02:05.
        assertEquals("12:30", MathUtils.formatCounterStringFromMillisecs(750_999));
        assertEquals("1:02:05", MathUtils.formatCounterStringFromMillisecs(3_725_000));
        // Values outside the int range clamp to its limits instead of wrapping around.
        assertEquals(Integer.MAX_VALUE, MathUtils.safeLongToInt(5_000_000_000L));
        assertEquals(Integer.MIN_VALUE, MathUtils.safeLongToInt(Long.MIN_VALUE));
        assertEquals(-42, MathUtils.safeLongToInt(-42L));
    }

    @Test
    public void episodeDurations() {
        // Takes h:m:s, m:s or plain seconds, e.g. 1*3600 + 2*60 + 5 = 3725; a part that is not a
        // number makes the result 0.
        assertEquals(3725, Podcast31495_PlaylistManager.parseDuration("1:02:05"));
        assertEquals(750, Podcast31495_PlaylistManager.parseDuration("12:30"));
        assertEquals(495, Podcast31495_PlaylistManager.parseDuration("495"));
        assertEquals(0, Podcast31495_PlaylistManager.parseDuration("1:xx"));
    }
}
