/*
 * Checks Subs' three static steps on text built in the test, with no toolkit or LibVLC: decode
 * turns bytes into a string, parse turns SRT text into cues in start order, and current picks the
 * cue at a given time.
 */
package simba.player;

import org.junit.jupiter.api.Test;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Subs' decoding, parsing and lookup, on text made here. */
final class SubsTest {

    @Test
    void decodesUtf8WithoutItsMarkAndFallsBackToWindows1256() {
        // The UTF-8 byte-order mark must not reach the decoded text.
        assertEquals("سلام", Subs.decode("\ufeffسلام".getBytes(StandardCharsets.UTF_8)));
        assertEquals("سلام گچ", Subs.decode("سلام گچ".getBytes(Charset.forName("windows-1256"))));
    }

    @Test
    void parsesCuesInTimeOrderWithoutNumbersOrTags() {
        // The cues arrive out of order, with CRLF line ends, a separator line holding only a
        // space, a one-digit hour, a dot before the fraction, and a "{\an8}" tag with "\N". Cue 3
        // holds only tags, so it is dropped.
        List<Subs.Cue> cues = Subs.parse("2\r\n00:00:05,000 --> 00:00:08,000\r\n<i>دوم</i>\r\n \r\n"
                + "1\r\n0:00:01.5 --> 0:00:03,250\r\n{\\an8}اول\\Nخط\r\n\r\n"
                + "3\r\n00:00:09,000 --> 00:00:10,000\r\n<b></b>\r\n");
        assertEquals(2, cues.size());
        // "0:00:01.5" gives 1.5 s, and "03,250" gives 3.25 s.
        assertEquals(1.5, cues.get(0).start);
        assertEquals(3.25, cues.get(0).end);
        assertEquals("اول\nخط", cues.get(0).text);
        assertEquals(5, cues.get(1).start);
        assertEquals("دوم", cues.get(1).text);
    }

    @Test
    void findsTheCueAtATimeAndNoneInTheGaps() {
        List<Subs.Cue> cues = Subs.parse("1\n00:00:01,000 --> 00:00:03,000\nA\n\n2\n00:00:05,000 --> 00:00:08,000\nB\n");
        // A's end at 3 s and B's start at 5 s both count as inside their cue. 0.5, 4 and 9 fall
        // before, between and after the cues.
        assertSame(cues.get(0), Subs.current(cues, 3));
        assertSame(cues.get(1), Subs.current(cues, 5));
        assertNull(Subs.current(cues, 0.5));
        assertNull(Subs.current(cues, 4));
        assertNull(Subs.current(cues, 9));
    }
}
