package com.ralsalor.crypto;

import com.ralsalor.config.ClientLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.bridge2.NativeBridge;

/**
 * Utility for working with message hash digests using any algorithm the Java VM supports.
 */
public class DigestUtil {
	private static ClientLogger log = ClientLogger.getInstance(NativeBridge.getString(9830));

	/**
	 * 
	 * @param input
	 *            the original text input
	 * @param digestType
	 *            the message digest algorithm to use
	 * @return a string containing 2 char hex pairs for each byte of the hash
	 */
	public static String hexDigest(String input, String digestType) {
		// Uses the platform default charset, so non-ASCII input can hash differently across
		// platforms. If the algorithm is unknown, digest returns null and the loop below throws
		// NullPointerException.
		byte[] hash = digest(input.getBytes(), digestType);
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < hash.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: 0x0a ->
			// "10a" -> "0a".
			hexString.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
		}
		return hexString.toString();
	}

	/**
	 * 
	 * @param input
	 *            the original byte input
	 * @param algorithm
	 *            the message digest algorithm to use
	 * @return a byte array hash
	 */
	public static byte[] digest(byte[] input, String algorithm) {
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance(algorithm);

			digester.reset();
			digester.update(input);
			return digester.digest();
		} catch (NoSuchAlgorithmException e) {
			log.logErrorWithThrowable(algorithm + NativeBridge.getString(9831), e);
			// Callers get null, not an exception, for an unsupported algorithm.
			return null;
		}
	}
}
