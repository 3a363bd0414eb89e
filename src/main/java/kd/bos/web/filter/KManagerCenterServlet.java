/*
 * Serves the deploy console's API: {context}/mc/{method}.do sets ApiRequestContext to this
 * request and response, then calls the public no-argument method of that name that
 * ManagerCenterDeployAction declares on a new instance. Any other name gets 404.
 */
package kd.bos.web.filter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.web.actions.ManagerCenterDeployAction;

public class KManagerCenterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		Method method = null;
		if (path != null && path.endsWith(".do")) {
			try {
				method = ManagerCenterDeployAction.class.getDeclaredMethod(path.substring(1, path.length() - 3));
			} catch (NoSuchMethodException e) {
				// answered below with 404
			}
		}
		if (method == null || !Modifier.isPublic(method.getModifiers())) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ApiRequestContext.set(req, resp);
		try {
			method.invoke(new ManagerCenterDeployAction());
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
	}
}
