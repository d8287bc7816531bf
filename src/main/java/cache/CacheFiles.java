package cache;

import java.io.File;

public class CacheFiles {

    /**
     * True for a cached file that is there and not empty.
     */
    public static boolean exists(File file) {
        // A zero-length file counts as missing, and so does a directory.
        return file != null && file.isFile() && file.length() > 0;
    }
}
