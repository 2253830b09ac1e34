/*
 * Calls the FileUtils helpers for slashes, file URLs, path parts and stream reading on small
 * sample inputs and compares the results. The reading test uses random data from a fixed seed so
 * failures repeat, a FilterInputStream whose close only records the call, and the isOpen helper to
 * see whether a file is still held open. readAll drains a ByteArrayInputStream so the results can
 * be compared as byte arrays.
 */
package org.ralvetra.podcast;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The FileUtils helpers as documented in their source.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void trailingSlashes() {
        // Any run of trailing slashes collapses to one; empty or null input gives a lone slash.
        assertEquals("/a/b/", FileUtils.ensureSingleTrailingSlash("/a/b//"));
        assertEquals("/a/b/", FileUtils.ensureSingleTrailingSlash("/a/b"));
        assertEquals("/", FileUtils.ensureSingleTrailingSlash("///"));
        assertEquals("/", FileUtils.ensureSingleTrailingSlash(""));
        assertEquals("/", FileUtils.ensureSingleTrailingSlash(null));

        // A slash is added only when none ends the string, so doubled slashes stay; empty stays
        // empty while null becomes a slash.
        assertEquals("/a/", FileUtils.ensureTrailingSlash("/a"));
        assertEquals("/a//", FileUtils.ensureTrailingSlash("/a//"));
        assertEquals("", FileUtils.ensureTrailingSlash(""));
        assertEquals("/", FileUtils.ensureTrailingSlash(null));

        // Only one slash is removed, so /a// becomes /a/; trimTrailingSlashes below removes them
        // all.
        assertEquals("/a/", FileUtils.trimTrailingSlash("/a//"));
        assertEquals("", FileUtils.trimTrailingSlash(null));

        assertEquals("/a", FileUtils.trimTrailingSlashes("/a//"));
        assertEquals("", FileUtils.trimTrailingSlashes("/"));
        assertEquals("", FileUtils.trimTrailingSlashes(null));
    }

    @Test
    public void fileUrls() throws Exception {
        // Another scheme is replaced by file:, and a file scheme in any letter case is kept as it
        // is.
        assertEquals("file:///music/a.mp3", FileUtils.ensureFileProtocol("/music/a.mp3"));
        assertEquals("file://host/a.mp3", FileUtils.ensureFileProtocol("http://host/a.mp3"));
        assertEquals("FILE:///a.mp3", FileUtils.ensureFileProtocol("FILE:///a.mp3"));

        // The check ignores case and needs the colon, so file: counts and file does not; null
        // gives false.
        assertTrue(FileUtils.isExternal("file:///a.mp3"));
        assertTrue(FileUtils.isExternal("FILE:/a.mp3"));
        assertTrue(FileUtils.isExternal("file:"));
        assertFalse(FileUtils.isExternal("file"));
        assertFalse(FileUtils.isExternal(null));

        File file = File.createTempFile("episode", ".mp3");
        assertTrue(FileUtils.testExists(file.getPath()));
        assertTrue(FileUtils.testExists("file://" + file.getPath()));
        assertTrue(file.delete());
        assertFalse(FileUtils.testExists(file.getPath()));
        assertFalse(FileUtils.testExists(""));
    }

    @Test
    public void pathParts() {
        // A relative name resolves against the base's folder and a full URL passes through; a base
        // with no folder above the root gives an empty string.
        assertEquals("/a/b/x.mp3", FileUtils.getAbsolutePath("x.mp3", "/a/b/feed.xml"));
        assertEquals("file:///c/x.mp3", FileUtils.getAbsolutePath("file:///c/x.mp3", "/a/b/feed.xml"));
        assertEquals("", FileUtils.getAbsolutePath("x.mp3", "/feed.xml"));

        // Only the last dot counts; the flag keeps the dot, and a name without any dot gives an
        // empty string.
        assertEquals("gz", FileUtils.getExtension("x.tar.gz", false));
        assertEquals(".gz", FileUtils.getExtension("x.tar.gz", true));
        assertEquals("", FileUtils.getExtension("x", true));

        // The flag adds a trailing slash; a file at the root or a name with no slash has an empty
        // folder.
        assertEquals("/a", FileUtils.getFolderPath("/a/b.mp3", false));
        assertEquals("/a/", FileUtils.getFolderPath("/a/b.mp3", true));
        assertEquals("", FileUtils.getFolderPath("/b.mp3", true));
        assertEquals("", FileUtils.getFolderPath("b.mp3", false));

        // The suffix goes before the last dot, or at the end when there is none.
        assertEquals("a_1.mp3", FileUtils.insertBeforeExtension("a.mp3", "_1"));
        assertEquals("x.tar_1.gz", FileUtils.insertBeforeExtension("x.tar.gz", "_1"));
        assertEquals("a_1", FileUtils.insertBeforeExtension("a", "_1"));
    }

    @Test
    public void reading() throws Exception {
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        // A cap of 0 reads the whole 20000 bytes.
        assertArrayEquals(data, FileUtils.readBytes(new ByteArrayInputStream(data), 0));

        // The cap is checked per 8 KB chunk, and the stream stays open.
        boolean[] closed = {false};
        InputStream in = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // Cap 100 still returns the whole first chunk of 8192 bytes, leaving the byte at index
        // 8192 as the next one the stream gives.
        assertArrayEquals(Arrays.copyOf(data, 8192), FileUtils.readBytes(in, 100));
        assertFalse(closed[0]);
        assertEquals(data[8192] & 0xff, in.read());


        File file = File.createTempFile("episode", ".bin");
        Files.write(file.toPath(), data);
        assertArrayEquals(data, readAll(FileUtils.readToByteArrayInputStream(new FileInputStream(file), 0)));
        // With cap 8192 the path overload stops after exactly one chunk; null inputs of either
        // overload give null instead of throwing.
        assertArrayEquals(Arrays.copyOf(data, 8192), readAll(FileUtils.readToByteArrayInputStream(file.getPath(), 8192)));
        assertNull(FileUtils.readToByteArrayInputStream((FileInputStream) null, 0));
        assertNull(FileUtils.readToByteArrayInputStream((String) null, 0));

        // The overload that opens the file closes it again.
        File opened = File.createTempFile("episode", ".bin");
        Files.write(opened.toPath(), data);
        FileUtils.readToByteArrayInputStream(opened.getPath(), 0);
        assertFalse(isOpen(opened));
    }

    /** Whether this process holds the file open: Linux links each open file in /proc/self/fd. */
    private static boolean isOpen(File file) throws Exception {
        // Each entry is a link, and getCanonicalPath resolves it to the file it points at.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readAll(ByteArrayInputStream in) {
        // available() on a ByteArrayInputStream is the number of unread bytes, so a single read
        // takes them all.
        byte[] bytes = new byte[in.available()];
        in.read(bytes, 0, bytes.length);
        return bytes;
    }
}
