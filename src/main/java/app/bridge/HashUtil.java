package app.bridge;

import java.security.MessageDigest;

import static app.bridge2.NativeBridge.decode;

public class HashUtil {
    private static String fallback = decode(8268);
    private static final String[] hashes = new String[]{decode(8263), decode(8264), decode(8265), decode(8266), decode(8267)};

    // Base64 of the message digest of the text
    public static String hash(String text) {
        try {
            if (text != null) {
                MessageDigest digest = MessageDigest.getInstance(decode(8269));
                digest.update(text.getBytes());
                return Base64Util.encode(digest.digest());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decode(8270);
    }
}
