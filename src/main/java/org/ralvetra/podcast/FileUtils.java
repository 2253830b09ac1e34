package org.ralvetra.podcast;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

import lombok.SneakyThrows;

public final class FileUtils {
    private static final String TAG = "FileUtils";

    public static String ensureFileProtocol(String aUrl) {
        final String fileProtocol = "file://";

        if (aUrl != null) {
            if (!aUrl.toLowerCase().startsWith(fileProtocol)) {
                // check whether some other protocol is being used. e.g., http://
                final int protocolEndLoc = aUrl.indexOf("://");

                if (protocolEndLoc == -1) {
                    // Not a URL at all, just a path, like /something/whatever.mp3
                    aUrl = fileProtocol + aUrl;
                } else {
                    aUrl = "file" + aUrl.substring(protocolEndLoc);
                }
            }
        } else {
            aUrl = fileProtocol;
        }

        return aUrl;
    }

    public static String ensureSingleTrailingSlash(String aPath) {
        String path = null;

        if (aPath != null) {
            // Scans back to the last non-separator, so "/a/b//" stops at 'b' (i = 3) and keeps
            // "/a/b/".
            for (int i = aPath.length() - 1; i >= 0; --i) {
                if (aPath.charAt(i) != File.separatorChar) {
                    if (i == aPath.length() - 1) {
                        path = aPath + File.separator;
                    } else {
                        // keep the last non-separator character plus one separator
                        path = aPath.substring(0, i + 2);
                    }
                    break;
                }
            }
        }

        // Null, empty or all-separator input gives a single separator.
        if (path == null) {
            path = File.separator;
        }

        return path;
    }

    public static String ensureTrailingSlash(String aPath) {
        if (aPath != null) {
            // Existing runs of separators are kept. An empty string is also returned as is, since
            // -1 equals length() - 1.
            if (aPath.lastIndexOf(File.separatorChar) != aPath.length() - 1) {
                aPath = aPath + File.separator;
            }
        } else {
            aPath = File.separator;
        }

        return aPath;
    }

    public static String getAbsolutePath(final String relativePath, final String absoluteBasisPath) {
        String result = "";

        if (relativePath != null) {
            // Anything starting with "file:" counts as already absolute.
            if (FileUtils.isExternal(relativePath)) {
                result = relativePath;
            } else {
                final String absoluteBasisFolderPath = FileUtils.getFolderPath(absoluteBasisPath, false);

                // Relative "x.mp3" against "/a/b/feed.xml" gives "/a/b/x.mp3". A basis with no
                // folder part, such as "/feed.xml", leaves the result empty.
                if (absoluteBasisFolderPath != null && absoluteBasisFolderPath.length() > 0) {
                    result = absoluteBasisFolderPath + File.separator + relativePath;
                }
            }
        }

        return result;
    }

    /**
     * @param withDot if true, includes the '.' in the returned string.
     * @return the extension or an empty string ("") if there is no extension.
     */
    public static String getExtension(final String aPath, final boolean withDot) {
        String resultExt = "";

        if (aPath != null) {
            // The last dot in the whole string is used, so "x.tar.gz" gives "gz".
            final int dotLoc = aPath.lastIndexOf('.');

            if (dotLoc >= 0) {
                resultExt = aPath.substring(dotLoc + (withDot ? 0 : 1));
            }
        }

        return resultExt;
    }

    /**
     * @param withSlash if true, includes the '/' in the returned string.
     */
    public static String getFolderPath(final String aPath, final boolean withSlash) {
        String resultFolderPath = "";

        if (aPath != null) {
            final int slashLoc = aPath.lastIndexOf(File.separator);

            // A separator only at index 0 yields "", not the root. "/a/b.mp3" gives "/a", or "/a/"
            // with the slash.
            if (slashLoc > 0) {
                resultFolderPath = aPath.substring(0, withSlash ? slashLoc + 1 : slashLoc);
            }
        }

        return resultFolderPath;
    }

    public static String insertBeforeExtension(final String filePath, final String suffix) {
        String result = "";

        if (filePath != null) {
            final int dotLoc = filePath.lastIndexOf('.');

            if (dotLoc >= 0) {
                final StringBuilder stringBuilder = new StringBuilder(filePath);
                // Inserts at the last dot: "a.mp3" with "_1" becomes "a_1.mp3". With no dot the
                // text is appended.
                stringBuilder.insert(dotLoc, suffix);
                result = stringBuilder.toString();

            } else {
                result = filePath + suffix;
            }
        }

        return result;
    }

    public static boolean isExternal(final String filePath) {
        // The length check keeps substring(0, 5) in range. The match ignores case.
        return (filePath != null && filePath.length() > 4 && "file:".equalsIgnoreCase(filePath.substring(0, 5)));
    }

    public static boolean isExternalStorageReadable() {
        final String state = Environment.getExternalStorageState();

        // A read-only mount still counts as readable. Writing needs MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageWriteable() {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Reads bytes from a source stream and returns them into a byte array.
     *
     * @param maxBytes           if > 0, specifies maximum number of bytes to read; otherwise,
     *                           reads the entire stream.
     */
    @SneakyThrows
    static byte[] readBytes(final InputStream aSourceInputStream, final int maxBytes) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final byte[] bytes = new byte[8192];
        int count;

        while ((count = aSourceInputStream.read(bytes)) != -1) {
            os.write(bytes, 0, count);

            // The cap is checked only after a whole chunk, so the result can exceed maxBytes by up
            // to 8191 bytes. The stream is left open for the caller.
            if (maxBytes > 0 && os.size() >= maxBytes) {
                break;
            }
        }

        return os.toByteArray();
    }

    /**
     * Reads characters from a source reader and writes them to a byte array.
     *
     * @param maxBytes      if > 0, specifies maximum number of bytes to read; otherwise,
     *                      reads the entire stream.
     */
    static byte[] readBytes(final Reader aSourceReader, final int maxBytes, final String charsetName)
            throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        // A null reader gives an empty array.
        if (aSourceReader != null) {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, charsetName);

            final char[] chars = new char[8192];
            int count;

            while ((count = aSourceReader.read(chars)) != -1) {
                outputStreamWriter.write(chars, 0, count);

                // The writer may hold encoded bytes in its buffer, so os.size() can lag and the
                // cap is only approximate.
                if (maxBytes > 0 && os.size() >= maxBytes) {
                    break;
                }
            }

            // Without this flush, bytes still buffered in the writer would be missing from the
            // result.
            outputStreamWriter.flush();
        }

        return os.toByteArray();
    }

    /**
     * Reads a file stream and returns its contents as a ByteArrayInputStream.
     *
     * @param maxBytes    if > 0, specifies maximum number of bytes to read; otherwise,
     *                    reads the entire file.
     */
    static ByteArrayInputStream readToByteArrayInputStream(final FileInputStream aFileStream, final int maxBytes) {
        ByteArrayInputStream is = null;

        // A null stream gives null, not an empty stream.
        if (aFileStream != null) {
            is = new ByteArrayInputStream(readBytes(aFileStream, maxBytes));
        }

        return is;
    }

    /**
     * Opens a file and returns its contents as a ByteArrayInputStream.
     *
     * @param maxBytes        if > 0, specifies maximum number of bytes to read; otherwise,
     *                        reads the entire file.
     */
    @SneakyThrows
    static ByteArrayInputStream readToByteArrayInputStream(final String aSourceFilePath, final int maxBytes) {
        ByteArrayInputStream is = null;

        if (aSourceFilePath != null) {
            try (FileInputStream fileStream = new FileInputStream(aSourceFilePath)) {
                is = new ByteArrayInputStream(readBytes(fileStream, maxBytes));
            }
        }

        return is;
    }

    /**
     * Reads a file stream and returns its contents as a ByteArrayInputStream, with some additional processing
     * to fix issues with XML entity references.
     *
     * @param aFileStream     stream for a file in a supported encoding (e.g., UTF-8)
     * @param maxBytes        if > 0, specifies maximum number of bytes to read; otherwise,
     *                        reads the entire stream.
     * @param charsetName     charset name used to decode the stream and encode the result
     */
    static ByteArrayInputStream readToByteArrayInputStreamFixingXmlEntities(final FileInputStream aFileStream, final int maxBytes, final String charsetName) throws IOException {
        ByteArrayInputStream is = null;

        if (aFileStream != null) {
            BufferedReader bufferedReader = null;
            EntityFixingReader inputReader = null;

            try {
                // The same charset decodes the file and re-encodes the output.
                bufferedReader = new BufferedReader(new InputStreamReader(aFileStream, charsetName));
                inputReader = new EntityFixingReader(bufferedReader);
                is = new ByteArrayInputStream(readBytes(inputReader, maxBytes, charsetName));

            } finally {
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (final IOException e) {
                        // Close failures are only printed, so they never replace the result or an
                        // error from reading.
                        e.printStackTrace();
                    }
                }
            }
        }

        return is;
    }

    /**
     * @param fileUri the path or file: uri
     * @return true if we found something
     */
    public static boolean testExists(String fileUri) {
        boolean exists = false;

        if (fileUri != null && fileUri.length() > 0) {
            final String filePathToTest = fileUri.replaceFirst("file://", "/");
            final File file = new File(filePathToTest);
            exists = file.exists();
        }

        return exists;
    }

    /**
     * @return the path without one trailing separator, or an empty string if the path is null
     */
    public static String trimTrailingSlash(final String path) {
        String newPath = "";

        if (path != null) {
            // Only one separator is removed. "/a//" becomes "/a/".
            if (path.endsWith(File.separator)) {
                newPath = path.substring(0, path.length() - 1);
            } else {
                newPath = path;
            }
        }

        return newPath;
    }

    /**
     * Only appropriate for use when trying to get a folder name.
     *
     * @return the path without any trailing separators, or an empty string if the path is null
     */
    public static String trimTrailingSlashes(String path) {
        String newPath = "";

        if (path != null) {
            // All trailing separators are removed, so "/" becomes "".
            while (path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            newPath = path;
        }

        return newPath;
    }

}
