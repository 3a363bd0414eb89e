/*
 * Stand-in for the sign-in service, which is not rebuilt: a request is signed in as the user id
 * in its userId header, and as nobody (-1) without one.
 */
package kd.bos.session;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.utils.StringUtils;

public class SignIn {

	public static long getUserId(HttpServletRequest request) {
		String userId = request.getHeader("userId");
		return StringUtils.isBlank(userId) ? -1 : Long.parseLong(userId);
	}
}
