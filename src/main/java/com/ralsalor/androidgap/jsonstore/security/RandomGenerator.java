package com.ralsalor.androidgap.jsonstore.security;

import com.ralsalor.http.CipherUtil;

public class RandomGenerator {

	/** A random hex string of the given (even) length. */
	public static String randomString(int length) {
		// An odd length rounds down: 33 asks for 16.
		return CipherUtil.randomHexString(length / 2);
	}
}
