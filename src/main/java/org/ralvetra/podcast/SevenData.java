package org.ralvetra.podcast;

/**
 * The status a Shoutcast server reports in its 7.html page: listener counts, stream status,
 * bitrate and the title of the song playing. emptyItem() stands for "no status" and is one shared
 * instance, so callers may compare with it by reference.
 */
public final class SevenData {
    private static final SevenData EMPTY_ITEM = new SevenData(0, 0, 0, 0, 0, 0, "");

    /**
     * Number of comma-separated fields in the page. The last one, the song title, may itself
     * contain commas.
     */
    private static final int FIELD_COUNT = 7;

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    private SevenData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static SevenData emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * Parses a page such as
     * {@code <html><body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>}: the fields are
     * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
     * and song title.
     *
     * @return the status, or null when the body does not have that shape
     */
    public static SevenData parse(String body) {
        if (body == null) {
            return null;
        }

        final String text = body.replaceAll("<[^>]*>", "").trim();
        final String[] fields = text.split(",", FIELD_COUNT);
        if (fields.length != FIELD_COUNT) {
            return null;
        }

        final int[] numbers = new int[FIELD_COUNT - 1];
        for (int i = 0; i < numbers.length; ++i) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return new SevenData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                decodeEntities(fields[FIELD_COUNT - 1]).trim());
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getStreamStatus() {
        return streamStatus;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Decodes the entities a server may use in the song title: the named ones of XML and decimal
     * or hex character references. Anything else is kept as written.
     */
    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }

        final StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            final int semicolon = c == '&' ? text.indexOf(';', i) : -1;
            // Entity names are short; a distant ';' belongs to something else.
            if (semicolon > i + 1 && semicolon - i <= 10) {
                final String decoded = decodeEntity(text.substring(i + 1, semicolon));
                if (decoded != null) {
                    result.append(decoded);
                    i = semicolon + 1;
                    continue;
                }
            }
            result.append(c);
            ++i;
        }
        return result.toString();
    }

    private static String decodeEntity(String name) {
        if ("amp".equals(name)) {
            return "&";
        } else if ("lt".equals(name)) {
            return "<";
        } else if ("gt".equals(name)) {
            return ">";
        } else if ("quot".equals(name)) {
            return "\"";
        } else if ("apos".equals(name)) {
            return "'";
        } else if (name.startsWith("#")) {
            try {
                final int codePoint;
                if (name.startsWith("#x") || name.startsWith("#X")) {
                    codePoint = Integer.parseInt(name.substring(2), 16);
                } else {
                    codePoint = Integer.parseInt(name.substring(1));
                }
                if (Character.isValidCodePoint(codePoint)) {
                    return new String(Character.toChars(codePoint));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
