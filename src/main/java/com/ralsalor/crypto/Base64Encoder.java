package com.ralsalor.crypto;

import java.io.UnsupportedEncodingException;

public class Base64Encoder {

	/**
	 * Characters where the Base64 data is encoded
	 */
	private static final byte[] ALPHABET = { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D',
	(byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K',
	(byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
	(byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
	(byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
	(byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm',
	(byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
	(byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0',
	(byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
	(byte) '8', (byte) '9', (byte) '+', (byte) '/' };

	/**
	 * Encodes the input byte array into Base64.
	 */
	public static String encode(byte input[], String encoding) throws UnsupportedEncodingException {
		int inputPosition = 0;
		int codePosition = 0;

		// Sized at 4/3 of the input plus slack. 10 bytes gives 13 + 0 + 3 = 16, exactly 3 full
		// groups (12 chars) plus one padded group (4). No line breaks are written, so the /76 term
		// only adds spare room.
		byte[] output = new byte[input.length * 4 / 3 + (input.length * 4 / 3 / 76 + 3)];

		// Covers only whole 3-byte groups. For 7 bytes it handles bytes 0 to 5, and the switch
		// below encodes the last byte.
		for (int i = 0; i < (input.length - (input.length % 3)); i += 3) {

			// Set six bits of the first byte of the input.
			output[codePosition++] = ALPHABET[((input[inputPosition] & 0xff) >> 2)];

			// Set the remaining two bits of the first byte together with four
			// bits of the next byte.
			output[codePosition++] = ALPHABET[((input[inputPosition] & 0x03) << 4)
			        | ((input[inputPosition + 1] & 0xff) >> 4)];

			// Set the remaining four bits of the second byte together with six
			// bits of the third byte.
			output[codePosition++] = ALPHABET[((input[inputPosition + 1] & 0x0f) << 2)
			        | ((input[inputPosition + 2] & 0xff) >> 6)];

			// Set the final six bits.
			output[codePosition++] = ALPHABET[input[inputPosition + 2] & 0x3f];

			inputPosition += 3;
		}

		// One leftover byte becomes two chars plus "==", two leftover bytes become three chars
		// plus "=". Zero adds nothing, so the output length is always a multiple of 4.
		switch (input.length % 3) {

		case 1:
			output[codePosition++] = ALPHABET[((input[input.length - (input.length % 3)] & 0xff) >> 2)];
			output[codePosition++] = ALPHABET[(input[input.length - (input.length % 3)] & 0x03) << 4];
			output[codePosition++] = '=';
			output[codePosition++] = '=';
			break;
		case 2:
			output[codePosition++] = ALPHABET[(input[input.length - (input.length % 3)] & 0xff) >> 2];
			output[codePosition++] = ALPHABET[((input[input.length - (input.length % 3)] & 0x03) << 4)
			        | ((input[input.length - (input.length % 3) + 1] & 0xff) >> 4)];
			output[codePosition++] = ALPHABET[(input[input.length - (input.length % 3) + 1] & 0x0f) << 2];
			output[codePosition++] = '=';
			break;
		}

		// Only the written prefix becomes the string. An unknown encoding name throws
		// UnsupportedEncodingException.
		return new String(output, 0, codePosition, encoding);
	}

	public static String encodeUrlSafe(byte[] bytes, String encoding)
	        throws UnsupportedEncodingException {
		// The '=' padding is kept. Only '+' and '/' are swapped.
		return Base64Encoder.encode(bytes, encoding).replace('+', '-').replace('/', '_');
	}
}
