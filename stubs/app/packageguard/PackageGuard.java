/** Stand-in for PackageGuard: reads a file's last-modified time straight from the file. */
package app.packageguard;

import java.io.File;

public class PackageGuard {

    private PackageGuard() {
    }

    public static long getFileLastModified(File file) {
        return file.lastModified();
    }
}
