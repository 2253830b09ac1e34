/*
 * Holds one immutable snapshot of a server's status line. parse splits the page text into six
 * integers and a title, and the getters index the integer array in the same field order that parse
 * reads.
 */
package org.ralvetra.podcast;

import android.text.Html;

/**
 * The status a Shoutcast server reports in its 7.html page: listener counts, stream status,
 * bitrate and the song playing. emptyItem() is one shared instance meaning "no status".
 */
public final class SevenData {
    /**
     * Six zeros and an empty title; the array is never exposed, so the shared instance cannot be
     * altered.
     */
    private static final SevenData EMPTY_ITEM = new SevenData(new int[6], "");

    private final int[] numbers;
    private final String songTitle;

    private SevenData(int[] numbers, String songTitle) {
        this.numbers = numbers;
        this.songTitle = songTitle;
    }

    public static SevenData emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * Reads "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE" from the page's body; the title may hold commas itself.
     *
     * @return the status, or null when the page does not have that shape
     */
    public static SevenData parse(String page) {
        // Html.fromHtml drops the page's tags; the limit of 7 keeps commas inside the title, so
        // "3,1,10,100,5,128,Song, Live" gives the title "Song, Live".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than six commas leaves fewer than seven fields, and the page is rejected.
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            // A blank or non-numeric value among the first six rejects the whole page.
            return null;
        }
        return new SevenData(numbers, fields[6].trim());
    }

    public int getCurrentListeners() {
        return numbers[0];
    }

    public int getStreamStatus() {
        return numbers[1];
    }

    public int getPeakListeners() {
        return numbers[2];
    }

    public int getMaxListeners() {
        return numbers[3];
    }

    public int getUniqueListeners() {
        return numbers[4];
    }

    public int getBitrate() {
        return numbers[5];
    }

    public String getSongTitle() {
        return songTitle;
    }
}
