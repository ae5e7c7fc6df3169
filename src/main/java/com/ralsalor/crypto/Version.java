/*
 * Parses a version string into tokens and orders versions token by token. Each token is kept as a
 * Long when it parses as a number and as the raw String otherwise. compareTo pads the shorter
 * token list with 0L and then compares pairwise, while equals and hashCode use only the stored
 * text.
 */
package com.ralsalor.crypto;

import app.bridge2.NativeBridge;

public class Version implements Comparable<Version> {

	/**
	 * Shared constant built through the public String constructor, so it follows the same parsing
	 * rules as any other version.
	 */
	public static final Version EMPTY = new Version(NativeBridge.getString(9767));

	/**
	 * String showing with the version information consistently.
	 */
	private String text;

	/**
	 * Each element is either a Long or a String; compareTo relies on no other type appearing here.
	 */
	private Object[] parts;

	/**
	 * Used only by padded; text is rebuilt by joining the tokens with the separator from
	 * NativeBridge.getString(9771), so it need not match the originally parsed string.
	 */
	private Version(Object[] parts) {

		this.parts = parts;

		text = NativeBridge.getString(9770);

		for (int i = 0; i < this.parts.length; i++) {
			text += parts[i];
			if (i < this.parts.length - 1) {
				text += NativeBridge.getString(9771);
			}
		}
	}

	/**
	 * Normalizes the {@link Version} object in regard to another to match the size of the number
	 * tokens.
	 * 
	 * @param v
	 *            The version to be padded
	 * @param pad
	 *            The size for pading the version
	 * @return The padded version
	 * 
	 */
	private Version padded(Version v, int pad) {
		com.ralsalor.config.ClientLogger.enter(Version.class.getSimpleName(), NativeBridge.getString(9772));
		// The copy keeps every existing token and appends pad zeros, so tokens [1, 2] with pad 1
		// become [1, 2, 0].
		int length = v.parts.length + pad;
		Object[] newParts = new Object[length];

		for (int i = 0; i < length; i++) {

			if (i < v.parts.length) {
				newParts[i] = v.parts[i];
				continue;
			}

			newParts[i] = 0L;

		}
		com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(), NativeBridge.getString(9772));
		return new Version(newParts);
	}

	@Override
	public int compareTo(Version other) {
		com.ralsalor.config.ClientLogger.enter(Version.class.getSimpleName(),
				NativeBridge.getString(9773));
		// A null argument sorts below any version, including one with no tokens.
		if (other == null) {
			com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
					NativeBridge.getString(9773));
			return 1;
		}

		Version v1;
		Version v2;
		// Only the shorter side is padded, so after this block v1 and v2 hold the same number of
		// tokens.
		if (this.parts.length < other.parts.length) {
			// pad this
			v1 = padded(this, other.parts.length - this.parts.length);
			v2 = other;
		} else {
			if (other.parts.length < this.parts.length) {
				// pad other
				v2 = padded(other, this.parts.length - other.parts.length);
			} else {
				v2 = other;
			}
			v1 = this;
		}

		for (int i = 0; i < v1.parts.length; i++) {
			if (v1.parts[i] instanceof Long) {
				// A numeric token sorts below a non-numeric one at the same position: tokens [1,
				// 5] against [1, "rc"] give -1.
				if (!(v2.parts[i] instanceof Long)) {
					com.ralsalor.config.ClientLogger.exit(
							Version.class.getSimpleName(), NativeBridge.getString(9773));
					return -1;
				} else {
					// Numbers compare by value, not as text, so token 10 sorts above token 9.
					int result = ((Long) v1.parts[i]).compareTo((Long) v2.parts[i]);
					if (result != 0) {
						com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
								NativeBridge.getString(9773));
						return result;
					}
				}
			} else {
				if (v2.parts[i] instanceof Long) {
					com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
							NativeBridge.getString(9773));
					return 1;
				} else {

					int result = ((String) v1.parts[i]).compareTo((String) v2.parts[i]);

					if (result != 0) {
						com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
								NativeBridge.getString(9773));
						return result;
					}
				}
			}
		}

		// if other is not embedded in v1
		if (v2.parts.length > v1.parts.length) {
			com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
					NativeBridge.getString(9773));
			return -1;
		}

		com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(), NativeBridge.getString(9773));
		return 0;
	}

	public boolean isLessThan(Version v) {
		com.ralsalor.config.ClientLogger.enter(Version.class.getSimpleName(),
				NativeBridge.getString(9774));
		com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
				NativeBridge.getString(9774));
		return compareTo(v) < 0;
	}

	@Override
	public boolean equals(Object o) {
		com.ralsalor.config.ClientLogger.enter(Version.class.getSimpleName(),
				NativeBridge.getString(9775));
		if (o == null || !(o instanceof Version)) {
			com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
					NativeBridge.getString(9775));
			return super.equals(o);
		}

		com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
				NativeBridge.getString(9775));
		// Both equals and hashCode use only the stored text, which keeps them consistent with each
		// other; the tokens are not consulted.
		return ((Version) o).text.equals(text);
	}

	@Override
	public int hashCode() {
		com.ralsalor.config.ClientLogger.enter(Version.class.getSimpleName(),
				NativeBridge.getString(9776));
		com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
				NativeBridge.getString(9776));
		return text.hashCode();
	}

	@Override
	public String toString() {
		com.ralsalor.config.ClientLogger.enter(Version.class.getSimpleName(),
				NativeBridge.getString(9777));
		com.ralsalor.config.ClientLogger.exit(Version.class.getSimpleName(),
				NativeBridge.getString(9777));
		return text;
	}

	public Version(String version) {

		String normalizedVersionString = null;

		// A null or empty input yields no tokens and the text from NativeBridge.getString(9769).
		if (version != null && version.length() != 0) {
			// if the - character exists, translate it to .
			int index = version.indexOf('-');
			if (index != -1) {
				// indexOf finds one position, so only the first '-' is replaced and any later '-'
				// stays in the string that is split.
				char[] versionArray = version.toCharArray();
				versionArray[index] = '.';
				normalizedVersionString = new String(versionArray);
			} else {
				normalizedVersionString = version;
			}
			// text keeps the input exactly as given, before the replacement, so toString, equals
			// and hashCode see the raw string.
			text = version;

			String[] versionParts = normalizedVersionString.split(NativeBridge.getString(9768));

			parts = new Object[versionParts.length];
			for (int i = 0; i < versionParts.length; i++) {
				try {
					// Long.valueOf accepts a sign and leading zeros, so "007" becomes 7; empty,
					// non-numeric or out-of-range tokens throw NumberFormatException and stay
					// Strings.
					parts[i] = Long.valueOf(versionParts[i]);
				} catch (NumberFormatException e) {
					parts[i] = versionParts[i];
				}
			}

		} else {
			text = NativeBridge.getString(9769);
			parts = new Object[0];
		}
	}
}
