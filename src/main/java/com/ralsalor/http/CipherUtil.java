package com.ralsalor.http;

import android.os.Build;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;
import com.ralsalor.fileutils.FileUtils;

/**
 * Static helpers for hex-keyed symmetric encryption, password-based key derivation and random hex
 * strings.
 */
public class CipherUtil{

	/**
	 * The encrypt method encrypts plaintext using the received key and a
	 * randomly generated IV.
	 * 
	 * @param keyString A hex encoded key.
	 * @param plainText The text to encrypt.
	 * @return A JSON object holding the encrypted text and the IV.
	 * @throws CryptoException
	 */
	public static JSONObject encrypt(String keyString, String plainText) throws CryptoException {
		// One message is shared by every cipher setup and encryption failure; the cause is kept as
		// the wrapped exception.
		String errorMessage = NativeBridge.getString(576);
		// Validate parameters
		if (keyString == null || keyString.length() <= 0)
			throw new CryptoException(NativeBridge.getString(584));
		// Null or empty text is rejected, so encryption never runs on zero bytes.
		if (plainText == null || plainText.length() <= 0)
			throw new CryptoException(NativeBridge.getString(583));

		// Generate IV
		String iv = randomHexString(16);

		// Get the cipher and convert the source from a byte array to a Hex String.
		Cipher cipher = null;
		try {
			// The key and IV arrive as hex and are decoded to bytes; the IV is a fresh 16-byte
			// random value, giving 32 hex characters.
			cipher = createCipher(Cipher.ENCRYPT_MODE, FileUtils.hexToBytes(keyString), FileUtils.hexToBytes(iv));
		} catch (InvalidKeyException e) {
			throw new CryptoException(errorMessage, e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(errorMessage, e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoException(errorMessage, e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CryptoException(errorMessage, e);
		}
		byte[] byteArray = null;
		try {
			// Uses the platform default charset, while decrypt decodes with a named charset, so
			// non-ASCII text round-trips only when the two match.
			byteArray = cipher.doFinal((plainText).getBytes());
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException(errorMessage, e);
		} catch (BadPaddingException e) {
			throw new CryptoException(errorMessage, e);
		}
		String data = FileUtils.toHex(byteArray);

		JSONObject encryptedJSON = new JSONObject();
		try {
			encryptedJSON.put(NativeBridge.getString(577), data);
			encryptedJSON.put(NativeBridge.getString(578), iv);
			encryptedJSON.put(NativeBridge.getString(579), NativeBridge.getString(580));
			// Besides data and IV, the object carries a fixed string field and the number 1.
			encryptedJSON.put(NativeBridge.getString(581), 1);
		} catch (JSONException e) {
			throw new CryptoException(NativeBridge.getString(582), e);
		}
		return encryptedJSON;
	}

	/**
	 * The decrypt method decrypts encrypted JSON using the received key. The JSON
	 * must hold the encrypted data, the IV and a field whose value is checked
	 * before decrypting.
	 * 
	 * @param keyString A hex encoded key.
	 * @param encryptedJSON The JSON object holding the encrypted data.
	 * @return The decrypted text.
	 * @throws CryptoException
	 */
	public static String decrypt(String keyString, JSONObject encryptedJSON) throws CryptoException {
		// Validate parameters
		if (keyString == null || keyString.length() <= 0)
			throw new CryptoException(NativeBridge.getString(574));
		// All four fields must be present before any is read; a missing one fails here, not with a
		// JSONException.
		if (encryptedJSON == null || encryptedJSON.length() <= 0 || !encryptedJSON.has(NativeBridge.getString(564)) || !encryptedJSON.has(NativeBridge.getString(565)) || !encryptedJSON.has(NativeBridge.getString(566)) || !encryptedJSON.has(NativeBridge.getString(567)))
			throw new CryptoException(NativeBridge.getString(573));
		try {
			// The field's value must match an expected string before decryption is attempted.
			if (!encryptedJSON.getString(NativeBridge.getString(566)).equals(NativeBridge.getString(568))) {
				throw new CryptoException(NativeBridge.getString(570));
			}

			String ciphertext = encryptedJSON.getString(NativeBridge.getString(564));
			String iv = encryptedJSON.getString(NativeBridge.getString(565));

			byte[] encryptedBytes = FileUtils.hexToBytes(ciphertext);
			Cipher cipher = createCipher(Cipher.DECRYPT_MODE, FileUtils.hexToBytes(keyString), FileUtils.hexToBytes(iv));
			byte[] byteArray = cipher.doFinal(encryptedBytes);

			return new String(byteArray, NativeBridge.getString(569));
		} catch (JSONException e) {
			throw new CryptoException(NativeBridge.getString(572), e);
		} catch (Exception e) {
			// Every non-JSON failure, including a bad key, IV or padding, is wrapped under one
			// message.
			throw new CryptoException(NativeBridge.getString(571), e);
		}
	}

	/**
	 * Creates a cipher for the given mode, key and initialization vector.
	 * 
	 * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param key The key bytes.
	 * @param contentIV The initialization vector.
	 */
	static Cipher createCipher(int mode, byte[] key, byte[] contentIV) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = null;
		IvParameterSpec iv = new IvParameterSpec(contentIV);
		// The key length is checked by cipher.init, which throws InvalidKeyException if the
		// algorithm does not accept it.
		SecretKeySpec skeySpec = new SecretKeySpec(key, NativeBridge.getString(593));

		cipher = Cipher.getInstance(NativeBridge.getString(594));
		cipher.init(mode, skeySpec, iv);
		return cipher;
	}

	/**
	 * Derives a secret key from a password.
	 * 
	 * @param password The password for which the key is to be derived.
	 * @param salt The salt to be used when creating the key.
	 * @param iterations The number of iterations to use while constructing the key.
	 * @param keyLength The desired length of the key in bytes.
	 */
	public static SecretKey deriveSecretKey(String password, String salt, int iterations, int keyLength) throws Exception {
		SecretKeyFactory factory = null;
		// Chooses the key factory algorithm by API level, so the same password and salt may give
		// different keys on devices on either side of KitKat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			factory = SecretKeyFactory.getInstance(NativeBridge.getString(590));
		} else {
			factory = SecretKeyFactory.getInstance(NativeBridge.getString(591));
		}
		// PBEKeySpec takes its length in bits, so keyLength is in bytes; 32 bytes become 256 bits.
		KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt.getBytes(NativeBridge.getString(592)), iterations, keyLength * 8);
		return factory.generateSecret(keySpec);
	}

	/**
	 * Takes a user password and generates a key string using the derived key's bytes.
	 * 
	 * @param password The password for which the key is to be derived.
	 * @param salt The salt string to be used when creating the key.
	 * @param iterations The number of iterations to use while constructing the key.
	 * @param keyLen The desired length of the key in bytes.
	 */
	public static String deriveKeyString(String password, String salt, int iterations, int keyLen) throws CryptoException {
		// All inputs are checked first, so deriveSecretKey never runs on null, empty or
		// non-positive values.
		if (password == null || password.length() <= 0)
			throw new CryptoException(NativeBridge.getString(589));
		if (salt == null || salt.length() <= 0)
			throw new CryptoException(NativeBridge.getString(588));
		if (iterations <= 0)
			throw new CryptoException(NativeBridge.getString(587));
		if (keyLen <= 0)
			throw new CryptoException(NativeBridge.getString(586));
		try {
			// Access the secret key using getEncoded()
			return FileUtils.toHex(deriveSecretKey(password, salt, iterations, keyLen).getEncoded());
		} catch (Exception e) {
			// The cause is not attached, so the underlying exception is lost.
			throw new CryptoException(NativeBridge.getString(585));
		}
	}

	/**
	 * Returns a SecureRandom sequence of bytes of the received size.
	 * 
	 * @param numBytes The size of the byte sequence to generate.
	 * @return The random sequence of bytes.
	 */
	public static byte[] randomBytes(int numBytes) {
		SecureRandom random = new SecureRandom();
		// Zero gives an empty array and a negative size throws NegativeArraySizeException.
		byte[] randomBytes = new byte[numBytes];
		random.nextBytes(randomBytes);
		return randomBytes;
	}

	/**
	 * Converts a byte array into a hex encoded string.
	 * 
	 * @param in The byte array to convert.
	 * @return The hex encoded string.
	 */
	public static String bytesToHex(byte[] in) {
		final StringBuilder builder = new StringBuilder();
		// A null array yields an empty string and no exception.
		if (in != null) {
			for (byte b : in) {
				builder.append(String.format(NativeBridge.getString(575), b));
			}
		}
		return builder.toString();
	}

	/**
	 * Create a random string of hex characters based on the random byte sequence generated by randomBytes
	 * 
	 * @param numBytes The size of the byte sequence to generate.
	 * @return The random string.
	 */
	public static String randomHexString(int numBytes) {
		// The string has two characters per byte if the format string emits two hex digits per
		// byte, as the 16-byte IV relies on.
		return bytesToHex(randomBytes(numBytes));
	}
}
