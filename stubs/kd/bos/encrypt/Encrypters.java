/*
 * Replacement for the platform's setting encryption, with a plain scheme of its own: an
 * encrypted value is "enc:" followed by the Base64 of the plain value's UTF-8 bytes.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

	private static final String PREFIX = "enc:";

	public static boolean isEncrypted(String value) {
		return value.startsWith(PREFIX);
	}

	public static String decode(String value) {
		return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
	}
}
