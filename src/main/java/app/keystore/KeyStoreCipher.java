package app.keystore;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import static app.bridge2.NativeBridge.decode;

/**
 * A random 16-byte key is stored wrapped by a key-store key pair's public key. Data is encrypted
 * with the unwrapped key and one stored IV.
 */
public class KeyStoreCipher {
    private KeyStore keyStore;
    private PrefStore prefs;

    public KeyStoreCipher(Context context, PrefStore prefStore) {
        try {
            this.prefs = prefStore;
            this.keyStore = KeyStore.getInstance(decode(5817));
            // A provider-backed key store must be loaded before any alias lookup.
            this.keyStore.load(null);
            // First run, or a first run that stored no wrapped key: create the key pair and the wrapped secret key
            if (!this.keyStore.containsAlias(decode(5820)) || decode(5835).equals(this.prefs.getWrappedKey())) {
                // If setup throws below, preferences keep this IV value rather than one left from
                // an earlier key.
                this.prefs.setIv(decode(5819));
                createKeyPair(context);
                createSecret();
            }
        } catch (Exception e) {
            // Failures are only logged. The object is still built, and encrypt and decrypt then
            // return their fallback strings.
            e.printStackTrace();
        }
    }

    // Generates a random secret key and an IV, and stores the key wrapped with the key pair's public key
    private void createSecret() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(keyBytes);
        // generateSeed(12) gives 12 bytes. This single IV is reused for every encrypt and decrypt.
        this.prefs.setIv(Base64.encodeToString(secureRandom.generateSeed(12), Base64.DEFAULT));
        // The wrapped key is written last, so the constructor treats its default value as
        // unfinished setup and regenerates.
        this.prefs.setWrappedKey(wrapKey(keyBytes));
    }

    private void createKeyPair(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid for 30 years from creation, and its serial number is fixed at
        // 10.
        end.add(Calendar.YEAR, 30);
        KeyPairGenerator generator = KeyPairGenerator.getInstance(decode(5822), decode(5823));
        generator.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias(decode(5820)).setSubject(new X500Principal(decode(5821))).setSerialNumber(BigInteger.TEN).setStartDate(start.getTime()).setEndDate(end.getTime()).build());
        // The pair stays in the key store under the alias, so the returned pair is not kept.
        generator.generateKeyPair();
    }

    private byte[] getIv() {
        return Base64.decode(this.prefs.getIv(), Base64.DEFAULT);
    }

    private SecretKeySpec getSecretKey() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Every call unwraps with the private key; nothing is cached.
        return new SecretKeySpec(unwrapKey(this.prefs.getWrappedKey()), decode(5824));
    }

    private String encryptData(String text) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(decode(5825));
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new IvParameterSpec(getIv()));
        return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.DEFAULT);
    }

    private String decryptData(String text) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encrypted = Base64.decode(text.getBytes(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(decode(5825));
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new IvParameterSpec(getIv()));
        return new String(cipher.doFinal(encrypted));
    }

    public String encrypt(String text) {
        try {
            return encryptData(text);
        } catch (Exception e) {
            // Any failure returns a fixed string instead of ciphertext, so callers may store that
            // string as if it were ciphertext.
            return decode(5827);
        }
    }

    public String wrapKey(byte[] keyBytes) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey publicKey = this.keyStore.getCertificate(decode(5820)).getPublicKey();
        Cipher cipher = Cipher.getInstance(decode(5829));
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(keyBytes), Base64.DEFAULT);
    }

    public String decrypt(String text) {
        try {
            return decryptData(text);
        } catch (Exception e) {
            // Any failure returns a fixed string instead of plaintext.
            return decode(5830);
        }
    }

    public byte[] unwrapKey(String wrappedKey) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Key-store entries here take no password, so null is passed.
        PrivateKey privateKey = (PrivateKey) this.keyStore.getKey(decode(5820), null);
        Cipher cipher = Cipher.getInstance(decode(5829));
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(Base64.decode(wrappedKey, Base64.DEFAULT));
    }
}
