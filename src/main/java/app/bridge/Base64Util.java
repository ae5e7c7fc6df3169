package app.bridge;

import android.util.Base64;

public class Base64Util {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Returns null instead of throwing on malformed input, so callers must handle a null array.
     */
    public static byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
