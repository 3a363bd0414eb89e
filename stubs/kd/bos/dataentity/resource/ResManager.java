/*
 * Replacement for the platform's resource manager: there are no resource bundles, so the given
 * text is the result, formatted with the args where there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
