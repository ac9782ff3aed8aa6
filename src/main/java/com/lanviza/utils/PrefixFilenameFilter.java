/*
 * A FilenameFilter that accepts names beginning with a fixed prefix, case-sensitively; the
 * directory argument is ignored.
 */
package com.lanviza.utils;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixFilenameFilter implements FilenameFilter {
    private String prefix;

    public PrefixFilenameFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith(prefix);
    }
}
