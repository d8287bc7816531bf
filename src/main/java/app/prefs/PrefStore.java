/*
 * Wraps one private SharedPreferences file and passes every key through AesCipher.encrypt with the
 * same second argument. The same plain key therefore maps to one stored key across save, load and
 * remove. String values also pass through AesCipher on both save and load, while int, long and
 * float values are stored as they are. Every write is committed synchronously.
 */
package app.prefs;

import app.service.util.AesCipher;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrera.android.xsbusi.XSBusi;

/**
 * SharedPreferences 存取封装：键名加密后存储
 */
public class PrefStore {

    public static SharedPreferences prefs() {
        // Looked up on each call, so XSBusi.context must be set before any method here is used.
        return XSBusi.context.getSharedPreferences("XBUSI_SHARE_DATA", Context.MODE_PRIVATE);
    }
    public static void saveInt(String key, int value) {
        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        SharedPreferences.Editor editor =
                prefs().edit().putInt(hkey, value);
        // commit writes synchronously on the calling thread, and its boolean result is ignored
        // here as in the other writers.
        editor.commit();
    }

    public static void saveString(String key, String value) {
        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        String val = AesCipher.encrypt(value, "");
        prefs().edit().putString(hkey, val).commit();
    }

    public static void saveLong(String key, long value) {

        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        prefs().edit().putLong(hkey, value).commit();
    }

    public static void saveFloat(String key, float value) {
        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        prefs().edit().putFloat(hkey, value).commit();
    }

    public static int loadInt(String key, int defVal) {
        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        return prefs().getInt(hkey, defVal);
    }

    public static String loadString(String key, String defVal) {

        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        // null is the sentinel, so a missing key returns defVal without going through decrypt.
        String val = prefs().getString(hkey, null);

        return val == null ? defVal : AesCipher.decrypt(val, "KEY_ABU");
    }

    public static long loadLong(String key, long defVal) {

        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        return prefs().getLong(hkey, defVal);
    }

    public static float loadFloat(String key, float defVal) {

        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        return prefs().getFloat(hkey, defVal);
    }

    public static void remove(String key) {

        String hkey = AesCipher.encrypt(key, "KEY_ABU");
        prefs().edit().remove(hkey).commit();
    }

}
