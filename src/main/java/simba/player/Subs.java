/*
 * Turns subtitle file bytes into text, and text into a start-sorted list of timed cues, then finds
 * the cue shown at a playback time. Raw bytes go through decode first. Next, parse splits the text
 * into blank-line-separated blocks and keeps those that have a timing line. Last, current
 * binary-searches the list that parse returns, so it relies on that list being sorted by start.
 */
package simba.player;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subtitle parsing for the in-app subtitle overlay: turns SRT-style text into
 * plain timed cues, stripping HTML-style and ASS-style override tags.
 */
public final class Subs {

    /** One timed subtitle entry. Times are in seconds. */
    public static final class Cue {
        public final double start;
        public final double end;
        public final String text;

        Cue(double start, double end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /**
     * Hours may have up to three digits, and the fraction may use a dot or a comma, so both
     * "00:01:02,500 --> 00:01:04.000" and "0:1:2 --> 0:1:4" match.
     */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d{1,3}:\\d{1,2}:\\d{1,2}(?:[.,]\\d{1,3})?)"
                    + "\\s*-->\\s*"
                    + "(\\d{1,3}:\\d{1,2}:\\d{1,2}(?:[.,]\\d{1,3})?)");

    /**
     * Drops every <...> and {...} span, so "<i>Hi</i>{\an8}" becomes "Hi".
     */
    private static final Pattern TAGS = Pattern.compile("<[^>]*>|\\{[^}]*}");

    /**
     * Decodes raw subtitle bytes as UTF-8, falling back to windows-1256 when the
     * bytes are not valid UTF-8. A leading byte-order mark is dropped.
     */
    public static String decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Malformed UTF-8 bytes decode to U+FFFD, which triggers the retry with the Arabic Windows
        // code page.
        if (text.indexOf('\ufffd') >= 0) {
            try {
                text = new String(bytes, Charset.forName("windows-1256"));
            } catch (Exception ignored) {
                // ISO-8859-1 maps every byte to a character, so this fallback always decodes.
                text = new String(bytes, StandardCharsets.ISO_8859_1);
            }
        }
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        return text;
    }

    /** Parses SRT content into a time-ordered cue list. */
    public static List<Cue> parse(String content) {
        List<Cue> cues = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            return cues;
        }
        // Converting CR LF and lone CR to LF lets the block split below deal only with \n.
        String normalised = content.replace("\r\n", "\n").replace('\r', '\n');
        String[] blocks = normalised.split("\n\\s*\n");
        for (String block : blocks) {
            block = block.trim();
            if (block.isEmpty()) {
                continue;
            }
            Matcher timing = TIMING.matcher(block);
            if (!timing.find()) {
                continue;
            }
            double start = seconds(timing.group(1));
            double end = seconds(timing.group(2));
            // Only text after the timing match is kept, so the cue number line before it is
            // dropped.
            String text = block.substring(timing.end());
            text = TAGS.matcher(text).replaceAll("");
            text = text.trim().replace("\\N", "\n").replace("\\n", "\n");
            if (!text.isEmpty()) {
                cues.add(new Cue(start, end, text));
            }
        }
        // List.sort is stable, so cues with equal starts keep their file order.
        cues.sort((a, b) -> Double.compare(a.start, b.start));
        return cues;
    }

    private static double seconds(String time) {
        // "01:02:03,5" folds as 1, then 1*60+2=62, then 62*60+3.5=3723.5 seconds.
        String[] parts = time.replace(',', '.').split(":");
        double result = 0;
        for (String part : parts) {
            result = result * 60 + Double.parseDouble(part);
        }
        return result;
    }

    /** Returns the cue active at {@code time}, or null. */
    public static Cue current(List<Cue> cues, double time) {
        if (cues == null || cues.isEmpty()) {
            return null;
        }
        int lo = 0;
        int hi = cues.size();
        // Ends with lo at the first cue whose start is after time, so lo-1 is the last cue already
        // started.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (cues.get(mid).start <= time) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        if (lo > 0) {
            Cue cue = cues.get(lo - 1);
            // Only that latest-started cue is checked, and its end is inclusive.
            if (time <= cue.end) {
                return cue;
            }
        }
        return null;
    }
}
