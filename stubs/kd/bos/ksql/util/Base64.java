/*
 * Replacement for the platform's Base64: hands on to java.util.Base64.
 */
package kd.bos.ksql.util;

public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
