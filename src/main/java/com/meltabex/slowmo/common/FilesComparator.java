/*
 * Wraps each lastModified value in a Date and compares them; File.lastModified gives 0 for a
 * missing or unreadable file, so such files sort last.
 */
package com.meltabex.slowmo.common;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * Newest first by File.lastModified; files with equal times compare as 0.
 */
public class FilesComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        Date l = new Date(lhs.lastModified());
        Date r = new Date(rhs.lastModified());
        if (l.getTime() == r.getTime()) {
            return 0;
        }
        if (l.before(r)) {
            return 1;
        } else {
            return -1;
        }
    }
}
