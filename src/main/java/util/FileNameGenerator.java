package util;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileNameGenerator {

    /**
     * Cache file name of a URL: the MD5 of the URL with the extension of its last path segment.
     */
    public static String fromUrl(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // With no last segment, such as a bare host, the name is only the hash.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // E.g. a path ending in v.mp4 gives the 32-character hash plus ".mp4"; the extension is
        // whatever follows the last dot.
        return md5(url) + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * Lowercase hex MD5; "" for null.
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so each byte is exactly two hex digits, 32 characters
                // in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The hashed form of an id.
     */
    public static String generate(String id) {
        return md5(id);
    }
}
