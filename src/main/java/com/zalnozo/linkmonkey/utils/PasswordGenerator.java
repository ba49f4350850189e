/*
 * Builds a character pool once from the builder's flags, always in the order digits, lower case,
 * upper case, then draws each output character independently and uniformly from that pool with
 * SecureRandom.
 */
package com.zalnozo.linkmonkey.utils;

import java.security.SecureRandom;

/**
 * Generates random strings from the character sets chosen on its builder, drawn with SecureRandom.
 */
public class PasswordGenerator {

	private static final String DIGITS = "0123456789";
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final SecureRandom random = new SecureRandom();
	private final String chars;

	private PasswordGenerator(String chars) {
		this.chars = chars;
	}

	public String generate(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// The bound is the pool size: with all three sets there are 62 characters, so each
			// position has 62 choices. An empty pool makes nextInt(0) throw
			// IllegalArgumentException on the first draw, while length 0 returns an empty string
			// without drawing.
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	public static class PasswordGeneratorBuilder {
		/**
		 * Every set starts off, so each wanted set must be switched on before build.
		 */
		private boolean useDigits = false;
		private boolean useLower = false;
		private boolean useUpper = false;

		public PasswordGeneratorBuilder useDigits(boolean useDigits) {
			this.useDigits = useDigits;
			return this;
		}

		public PasswordGeneratorBuilder useLower(boolean useLower) {
			this.useLower = useLower;
			return this;
		}

		public PasswordGeneratorBuilder useUpper(boolean useUpper) {
			this.useUpper = useUpper;
			return this;
		}

		public PasswordGenerator build() {
			return new PasswordGenerator((useDigits ? DIGITS : "") + (useLower ? LOWER : "") + (useUpper ? UPPER : ""));
		}
	}
}
