/*
 * Encrypts text with AES and encodes the result as unpadded, unwrapped Base64; decrypt reverses
 * both steps. Both methods build the same 16-byte key from a fixed string, so values from encrypt
 * round-trip through decrypt. Empty input and any failure, whether in key setup, the cipher or
 * Base64, yield an empty string instead of an exception.
 */
package app.service.util;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static String encrypt(String content, String password) {
        String ret;
        byte[] contentByte;
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            //密钥初始化
            byte[] passwordByte = new byte[16];
            // The key array starts zero-filled and at most 16 bytes are copied in, so the AES key
            // is 128 bits whatever the source length.
            byte[] keyBytes = "System.arraycopy".getBytes("UTF-8");
            System.arraycopy(keyBytes, 0, passwordByte, 0, Math.min(keyBytes.length, 16));

            //密文工作密钥
            SecretKeySpec secretKeySpec = new SecretKeySpec(passwordByte, "AES");
            // Plain "AES" leaves mode and padding to the provider's default; decrypt uses the same
            // transformation so it can read this output.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] byteContent = content.getBytes("UTF-8");
            contentByte = cipher.doFinal(byteContent);
        } catch (Exception e) {
            return "";
        }

        try {
            if (contentByte != null && contentByte.length != 0) {
                // NO_PADDING drops trailing = signs and NO_WRAP drops line breaks; decrypt decodes
                // with the same flags.
                byte[] encoded = Base64.encode(contentByte, Base64.NO_PADDING | Base64.NO_WRAP);
                if (encoded != null && encoded.length != 0) {
                    ret = new String(encoded, "UTF-8");
                } else {
                    ret = "";
                }
            } else {
                ret = "";
            }
        } catch (Exception e) {
            ret = "";
        }

        return ret;

    }

    public static String decrypt(String content, String password) {
        byte[] plainBytes;
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        byte[] contentByte;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below and turned
            // into an empty string.
            contentByte = Base64.decode(content, Base64.NO_PADDING | Base64.NO_WRAP);
            if (contentByte == null || contentByte.length == 0) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }

        try {
            byte[] passwordByte = new byte[16];
            byte[] keyBytes = "System.arraycopy".getBytes("UTF-8");
            System.arraycopy(keyBytes, 0, passwordByte, 0, Math.min(keyBytes.length, 16));

            SecretKeySpec secretKeySpec = new SecretKeySpec(passwordByte, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // A wrong key or corrupted data makes doFinal throw, which returns an empty string.
            plainBytes = cipher.doFinal(contentByte);
        } catch (Exception e) {
            return "";
        }

        try {
            // Plaintext of zero bytes also returns empty, the same as a failure.
            if (plainBytes != null && plainBytes.length != 0) {

                return new String(plainBytes, "UTF-8");

            }

            return "";
        } catch (Exception e) {
            return "";
        }
    }
}
