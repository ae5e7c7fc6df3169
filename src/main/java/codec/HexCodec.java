package codec;

/**
 * Hex text of bytes: two lower-case digits a byte.
 */
public final class HexCodec {
    private HexCodec() {
    }

    public static String encode(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 15 masks drop sign extension: byte -1 (0xff) gives "ff", not a negative digit.
            text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return text.toString();
    }
}
