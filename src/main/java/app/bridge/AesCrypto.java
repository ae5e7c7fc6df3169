package app.bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static app.bridge2.NativeBridge.decode;

/**
 * Each instance holds the key and IV derived from one password. The static helpers build a fresh
 * instance for every call.
 */
public class AesCrypto {
    private String charset;
    private String iv;
    private String key;

    public AesCrypto(String password) throws Exception {
        if (password == null) {
            throw new Exception(decode(8297));
        }
        // splitKey dereferences the password, so the null check above must stay ahead of it.
        String[] keyAndIv = splitKey(password);
        this.key = keyAndIv[0];
        this.iv = keyAndIv[1];
        this.charset = decode(8296);
    }

    /**
     * Returns null for null text and for any failure, including a null password. The printed stack
     * trace is the only record of the cause.
     */
    public static String encrypt(String text, String password) {
        try {
            if (text != null) {
                return new AesCrypto(password).encryptText(text);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Uses the bytes of the value as IV, truncated or zero-padded to the block size
    private IvParameterSpec buildIv(int size, String value) {
        int length;
        byte[] bytes = new byte[size];
        if (value.length() > size) {
            length = size;
        } else {
            length = value.length();
        }
        System.arraycopy(value.getBytes(), 0, bytes, 0, length);
        if (length < size) {
            while (length < size) {
                bytes[length] = 0;
                length++;
            }
        }
        return new IvParameterSpec(bytes);
    }

    // Derives a 32-character key and a 16-character IV from the password
    private static String[] splitKey(String password) {
        String[] parts = new String[2];
        // Passwords under 40 characters are hashed. Longer ones are sliced directly: the key is
        // the first 32 characters and the IV the last 16. These overlap below 48 characters; for
        // example, 40 characters give key 0–31 and IV 24–39.
        if (password.length() < 40) {
            String hash = HashUtil.hash(password);
            // The hash string must be at least 32 characters long. Otherwise substring throws, and
            // the static helpers turn that into null.
            parts[0] = hash.substring(0, 32);
            parts[1] = HashUtil.hash(hash).substring(0, 16);
        } else {
            parts[0] = password.substring(0, 32);
            parts[1] = password.substring(password.length() - 16);
        }
        return parts;
    }

    public static String decrypt(String text, String password) {
        try {
            if (text != null) {
                return new AesCrypto(password).decryptText(text);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private SecretKey buildKey(String value) {
        // The key length is the byte length of the 32-character string, so single-byte characters
        // give a 32-byte key.
        return new SecretKeySpec(value.getBytes(), decode(8298));
    }

    private String encryptText(String text) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Cipher cipher = Cipher.getInstance(decode(8299));
        cipher.init(Cipher.ENCRYPT_MODE, buildKey(this.key), buildIv(cipher.getBlockSize(), this.iv));
        CipherOutputStream cipherOutputStream = null;
        try {
            cipherOutputStream = new CipherOutputStream(byteArrayOutputStream, cipher);
            cipherOutputStream.write(text.getBytes());
        } finally {
            // Closing the CipherOutputStream runs the final block and padding, so the byte array
            // is read only after this.
            cipherOutputStream.flush();
            cipherOutputStream.close();
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return Base64Util.encode(byteArray);
    }

    private String decryptText(String text) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Malformed Base64 decodes to null, which makes this constructor throw. decrypt then
        // returns null.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64Util.decode(text));
        Cipher cipher = Cipher.getInstance(decode(8299));
        cipher.init(Cipher.DECRYPT_MODE, buildKey(this.key), buildIv(cipher.getBlockSize(), this.iv));
        byte[] buffer = new byte[1024];
        CipherInputStream cipherInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] byteArray;
        try {
            cipherInputStream = new CipherInputStream(byteArrayInputStream, cipher);
            byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads until end of stream, since the last block is only released once the input is
            // exhausted.
            while (true) {
                int read = cipherInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArray = byteArrayOutputStream.toByteArray();
        } catch (Throwable t) {
            if (cipherInputStream != null) {
                cipherInputStream.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
            throw t;
        }
        cipherInputStream.close();
        byteArrayOutputStream.close();
        // trim drops leading and trailing whitespace, so plaintext with outer spaces does not
        // round-trip exactly.
        return new String(byteArray, this.charset).trim();
    }
}
