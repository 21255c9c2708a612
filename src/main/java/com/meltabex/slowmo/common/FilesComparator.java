package com.meltabex.slowmo.common;

import app.packageguard.PackageGuard;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * Newest first by PackageGuard.getFileLastModified; files with equal times compare as 0.
 */
public class FilesComparator implements Comparator<File> {
    @Override
    public int compare(File lhs, File rhs) {
        Date l = new Date(PackageGuard.getFileLastModified(lhs));
        Date r = new Date(PackageGuard.getFileLastModified(rhs));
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
