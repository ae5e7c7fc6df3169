package com.ralsalor.crypto;

import android.util.Base64;

import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.http.CipherUtil;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.bridge2.NativeBridge;

/**
 * A symmetric cipher for string encryption.
 */
public class StringCipher {

	/**
	 * Encryption key
	 */
	Key key;
	/**
	 * Reassigned from settings on every crypt call, so these hold whatever was read last.
	 */
	IvParameterSpec iv;
	String ivText;

	/**
	 * Constructor
	 * 
	 * @param seed
	 *            The seed for the cipher's internal key.
	 */
	public StringCipher(String seed) {
		// Key bytes come from the seed in the platform default charset.
		key = new SecretKeySpec(deriveKey(seed.getBytes()), NativeBridge.getString(9802));
	}

	/**
	 * Create a simple crypto key from the seed
	 * 
	 * @param seed
	 * @return Byte array with the crypto key
	 */
	private byte[] deriveKey(byte[] seed) {
		com.ralsalor.config.ClientLogger.enter(StringCipher.class.getSimpleName(), NativeBridge.getString(9809));
		// Truncates or zero-fills to 16 bytes. Seeds sharing their first 16 bytes give the same
		// key.
		byte[] result = Arrays.copyOf(seed, 16);
		byte[] password = NativeBridge.getString(9810).getBytes();

		// this is a hack and defies security.
		for (int i = 0; i < 16; i++) {
			// The fixed byte string must be at least 16 bytes long, or this throws
			// ArrayIndexOutOfBoundsException.
			result[i] ^= password[i];
		}
		com.ralsalor.config.ClientLogger.exit(StringCipher.class.getSimpleName(), NativeBridge.getString(9809));
		return result;
	}

	/**
	 * Encrypt (crypt) the text.
	 * 
	 * @param text
	 *            The text to crypt
	 * @param mode
	 *            The mode of crypting, Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @return text crypted, or an empty array if crypting failed
	 */
	private byte[] crypt(int mode, byte[] text) {
		com.ralsalor.config.ClientLogger.enter(StringCipher.class.getSimpleName(), NativeBridge.getString(9803));
		try {

			String useIV;

			// If reading the setting fails, nothing is encrypted and an empty array is returned.
			try {
				useIV = RalsalorSettings.getInstance().getPrefString(NativeBridge.getString(9804), NativeBridge.getString(9805));

			} catch (Exception e) {
				e.printStackTrace();
				com.ralsalor.config.ClientLogger.exit(StringCipher.class.getSimpleName(), NativeBridge.getString(9803));
				return new byte[] {};
			}

			String ivKey = NativeBridge.getString(9806);

			// A random IV is created and stored only when useIV is null and none is stored yet.
			// Afterwards every call reuses the stored IV, so encryption and decryption agree
			// across runs.
			if (useIV == null && RalsalorSettings.getInstance().getPreference(ivKey) == null) {

				ivText = CipherUtil.randomHexString(16);
				RalsalorSettings.getInstance().putSetting(ivKey, ivText);
			}

			Cipher cipher = null;

			// With a stored IV one transformation is used with that IV, otherwise another without
			// it. Data can only be read back under the same branch it was written with.
			if (RalsalorSettings.getInstance().getPreference(ivKey) != null) {
				ivText = RalsalorSettings.getInstance().getPreference(ivKey);
				iv = new IvParameterSpec(FileUtils.hexToBytes(ivText));
				cipher = Cipher.getInstance(NativeBridge.getString(9807));
				cipher.init(mode, key, iv);
			} else {
				cipher = Cipher.getInstance(NativeBridge.getString(9808));
				cipher.init(mode, key);
			}

			com.ralsalor.config.ClientLogger.exit(getClass().getSimpleName(),
					NativeBridge.getString(9803));

			return cipher.doFinal(text);

		} catch (Exception e) {
			e.printStackTrace();
			com.ralsalor.config.ClientLogger.exit(StringCipher.class.getSimpleName(), NativeBridge.getString(9803));
			return new byte[] {};
		}
	}

	/**
	 * Encrypt the text and encode the result as Base64
	 * 
	 * @param text
	 *            The text to encrypt
	 * @return String The encrypted text, encoded in Base64
	 */
	public String encrypt(String text) {
		com.ralsalor.config.ClientLogger.enter(StringCipher.class.getSimpleName(), NativeBridge.getString(9812));
		byte[] result = crypt(Cipher.ENCRYPT_MODE, text.getBytes());
		com.ralsalor.config.ClientLogger.exit(StringCipher.class.getSimpleName(),
				NativeBridge.getString(9812));
		// NO_WRAP keeps the output on one line. decrypt decodes with the same flag.
		return Base64.encodeToString(result, Base64.NO_WRAP);

	}

	/**
	 * Decrypt the text encoded in Base64 and return the result as a string
	 * 
	 * @param input
	 *            Encrypted text in Base64
	 * @return Plain Decrypted text
	 */
	public String decrypt(String input) {
		com.ralsalor.config.ClientLogger.enter(StringCipher.class.getSimpleName(), NativeBridge.getString(9811));
		// Decoding runs outside crypt, so malformed Base64 throws IllegalArgumentException instead
		// of returning empty.
		byte[] result = crypt(Cipher.DECRYPT_MODE, Base64.decode(input.getBytes(), Base64.NO_WRAP));
		com.ralsalor.config.ClientLogger.exit(StringCipher.class.getSimpleName(),
				NativeBridge.getString(9811));
		return new String(result);
	}
}
