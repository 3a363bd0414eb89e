/*
 * Replacement for the platform's tenant settings: Java system properties, the tenant's own
 * {key}.{tenantId} first, else the shared {key}.
 */
package kd.bos.session;

public class SystemPropertyUtils {

	public static String getProptyByTenant(String key, String tenantId) {
		return System.getProperty(key + "." + tenantId, System.getProperty(key));
	}
}
