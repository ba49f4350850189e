package com.zalnozo.linkmonkey.utils;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

/**
 * Ties a database to the machine that created it: the key string stored at first start is the MD5
 * of this machine's hardware address, and verify accepts only that.
 */
public class LicenceValidator {

	public LicenceValidator() {
	}

	/**
	 * Returns the lower-case hex MD5 of the text.
	 */
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps each byte's leading zero (0x05 gives "05"), so the result is always
				// 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException("MD5 is not available", e);
		}
	}

	/**
	 * Returns the MD5 of the hardware address of the first network interface that has one, or of
	 * the empty string when none has.
	 */
	public static String getMACAddressMD5() {
		String mac = "";
		try {
			// The first interface in the order the platform lists them that has an address
			// decides. If that order changes, the key changes.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = ni.getHardwareAddress();
				if (address != null && address.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : address) {
						// Upper-case hex with no separators: bytes 0A and FF give "0AFF".
						sb.append(String.format("%02X", b));
					}
					mac = sb.toString();
					break;
				}
			}
		} catch (Exception e) {
			// no readable interface: fall back to the empty address
		}
		return getMD5(mac);
	}

	public static String getMACAddressMD5MD5() {
		return getMD5(getMACAddressMD5());
	}

	/**
	 * The key string of this machine.
	 */
	public static String getLicenseKeyString() {
		return getMACAddressMD5();
	}

	/**
	 * True only for this machine's own key string.
	 */
	public boolean verify(String licenseKeyString) {
		// null or any other string gives false, since equals is false for a null argument.
		return getLicenseKeyString().equals(licenseKeyString);
	}
}
