/*
 * Stand-in for the platform's service tier (deploy services, form engine), which is not rebuilt:
 * each call is answered with the app (where given), service, method and arguments it was given.
 */
package kd.bos.web;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class DispatchServiceHelper {

	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
		Map<String, Object> call = new LinkedHashMap<>();
		if (appId != null) {
			call.put("appId", appId);
		}
		call.put("service", serviceName);
		call.put("method", methodName);
		call.put("params", Arrays.asList(params));
		return call;
	}

	public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
		return invokeBOSServiceByAppId(null, serviceName, methodName, params);
	}
}
