package cache;

import java.io.File;

/**
 * Directory of the cached ad videos and APKs; BillowSdk.init sets it.
 */
public class AdCacheDirs {
    /**
     * This is null until BillowSdk.init sets it.
     */
    public static File cacheDir;
}
