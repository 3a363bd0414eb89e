/*
 * Fills the current thread's RequestContext from each HTTP request before the servlets run: the
 * client URL as sent, the full context path ending in a slash, the query string, the tenantId
 * header and the signed-in user.
 */
package kd.bos.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.session.SignIn;

public class RequestContextFilter implements Filter {

	public void init(FilterConfig cfg) {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String url = request.getRequestURL().toString();
		RequestContext ctx = RequestContext.get();
		ctx.setClientUrl(url);
		ctx.setClientFullContextPath(url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath() + "/");
		ctx.setQueryString(request.getQueryString());
		ctx.setTenantId(request.getHeader("tenantId"));
		ctx.setCurrUserId(SignIn.getUserId(request));
		chain.doFilter(req, resp);
	}

	public void destroy() {
	}
}
