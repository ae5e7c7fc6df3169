package com.ralsalor.common.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * Encrypts the payloads sent to the authorization server with a session key. The result is three
 * Base64 parts - the session key, the IV and the cipher text - joined by the separator that
 * AuthorizationManager splits them on; the application id, when given, is bound to the cipher
 * text as associated data.
 */
public final class CryptoHelper {

    private static final CryptoHelper instance = new CryptoHelper();

    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    private CryptoHelper() {
    }

    public static CryptoHelper getInstance() {
        return instance;
    }

    /**
     * Replaces the session key; payloads encrypted before keep the old key, which travels in their
     * first part.
     */
    public synchronized void reset() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        key = generator.generateKey();
    }

    public synchronized void clear() {
        key = null;
    }

    public synchronized String encrypt(JSONObject payload, String applicationId) throws GeneralSecurityException {
        // A key is made on first use, so encrypt works even before SecurityUtils.initialize.
        if (key == null) {
            reset();
        }
        // A fresh random 12-byte IV for every message, as GCM must not repeat an IV under one key.
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        if (applicationId != null) {
            // The same application id must be given when decrypting, or the tag check fails.
            cipher.updateAAD(applicationId.getBytes(StandardCharsets.UTF_8));
        }
        byte[] text = cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
        String separator = NativeBridge.a(7913);
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP) + separator
                + Base64.encodeToString(iv, Base64.NO_WRAP) + separator
                + Base64.encodeToString(text, Base64.NO_WRAP);
    }
}
