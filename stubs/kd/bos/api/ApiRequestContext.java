/*
 * Replacement for the platform's API request context: the current API call, one per thread.
 */
package kd.bos.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiRequestContext {

	private static final ThreadLocal<ApiRequestContext> CURRENT = new ThreadLocal<>();

	private final HttpServletRequest request;
	private final HttpServletResponse response;

	private ApiRequestContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public static void set(HttpServletRequest request, HttpServletResponse response) {
		CURRENT.set(new ApiRequestContext(request, response));
	}

	public static ApiRequestContext get() {
		return CURRENT.get();
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
}
