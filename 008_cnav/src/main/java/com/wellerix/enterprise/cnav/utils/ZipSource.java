/*
 * Reads entries forward only from a zip archive over a caller's input stream, so entries skipped
 * while seeking a name can't be reached again.
 */
package com.wellerix.enterprise.cnav.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipSource {
    private final ZipInputStream zipInputStream;

    public ZipSource(InputStream inputStream) {
        this.zipInputStream = new ZipInputStream(inputStream);
    }

    // Skips ahead to the named entry; returns null if the archive has no such entry
    public InputStream getNextEntry(String entryName) throws IOException {
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            if (!entryName.equals(entry.getName())) {
                continue;
            }
            // The zip stream itself is returned, positioned at this entry's data.
            return zipInputStream;
        }
        return null;
    }

    public void close() throws IOException {
        zipInputStream.close();
    }
}
