/*
 * Wraps a BufferedReader and rewrites its input one line at a time: read() fetches a line, runs it
 * through fixLine and serves the fixed text from mLine over as many calls as needed. fixLine scans
 * character by character, keeping a CDATA flag that persists across lines, and sends each matched
 * '&' reference to fixEntity, which keeps it, escapes it or converts it to numeric references.
 */
package org.ralvetra.podcast;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes feed text legal XML as it is read: an '&' that starts no entity becomes "&amp;", and an
 * HTML named entity such as "&nbsp;" becomes its numeric reference. XML's own five entities,
 * numeric references and CDATA sections pass through unchanged. Lines end in '\n'.
 */
public class EntityFixingReader extends Reader {
    /**
     * Matches a decimal or hex reference or a name beginning with a letter, closed by ';'; a bare
     * '&' or a name without ';' does not match.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);");
    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    private final BufferedReader mIn;
    /**
     * The fixed line plus its newline; mPosition is the next character to hand out, and the empty
     * start forces the first read to fetch a line.
     */
    private String mLine = "";
    private int mPosition;
    /**
     * Kept between lines, so a CDATA section spanning several lines is copied raw until its "]]>".
     */
    private boolean mInCdata;

    public EntityFixingReader(BufferedReader in) {
        super(in);
        mIn = in;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        // Each call returns at most the rest of one line, which Reader permits; -1 comes only at
        // end of input.
        while (mPosition >= mLine.length()) {
            String line = mIn.readLine();
            if (line == null) {
                return -1;
            }
            // readLine drops the line ending, so "\r\n" input comes out as "\n".
            mLine = fixLine(line) + "\n";
            mPosition = 0;
        }
        int count = Math.min(length, mLine.length() - mPosition);
        mLine.getChars(mPosition, mPosition + count, buffer, offset);
        mPosition += count;
        return count;
    }

    private String fixLine(String line) {
        StringBuilder out = new StringBuilder(line.length());
        int i = 0;
        while (i < line.length()) {
            if (mInCdata) {
                int end = line.indexOf(CDATA_END, i);
                if (end == -1) {
                    out.append(line, i, line.length());
                    break;
                }
                out.append(line, i, end + CDATA_END.length());
                i = end + CDATA_END.length();
                mInCdata = false;
            } else if (line.startsWith(CDATA_START, i)) {
                out.append(CDATA_START);
                i += CDATA_START.length();
                mInCdata = true;
            } else if (line.charAt(i) == '&') {
                // region plus lookingAt anchors the match at this '&' without copying the rest of
                // the line.
                Matcher matcher = ENTITY.matcher(line).region(i, line.length());
                if (matcher.lookingAt()) {
                    out.append(fixEntity(matcher.group(1)));
                    i = matcher.end();
                } else {
                    out.append("&amp;");
                    i++;
                }
            } else {
                out.append(line.charAt(i));
                i++;
            }
        }
        return out.toString();
    }

    /**
     * An HTML name the HTML parser does not know is kept as text.
     */
    private static String fixEntity(String name) {
        if (name.startsWith("#") || name.equals("amp") || name.equals("lt") || name.equals("gt")
                || name.equals("quot") || name.equals("apos")) {
            return "&" + name + ";";
        }
        String decoded = Html.fromHtml("&" + name + ";").toString();
        if (decoded.length() == 0 || decoded.startsWith("&")) {
            return "&amp;" + name + ";";
        }
        StringBuilder numeric = new StringBuilder();
        // Steps by code point so a character outside the BMP gives a single reference; "nbsp"
        // decodes to U+00A0 and becomes "&#160;".
        for (int i = 0; i < decoded.length(); i = decoded.offsetByCodePoints(i, 1)) {
            numeric.append("&#").append(decoded.codePointAt(i)).append(';');
        }
        return numeric.toString();
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
