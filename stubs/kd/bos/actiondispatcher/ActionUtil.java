/*
 * Replacement for the platform's action helper: writes a text as a JSON response body.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ActionUtil {

	public static void writeResponseJson(HttpServletResponse response, String text) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(text);
	}
}
