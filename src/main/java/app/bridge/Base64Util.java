package app.bridge;

import android.util.Base64;

public class Base64Util {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, 2);
    }

    public static byte[] decode(String text) {
        byte[] bytes = null;
        try {
            return Base64.decode(text, 2);
        } catch (Exception e) {
            e.printStackTrace();
            return bytes;
        }
    }
}
