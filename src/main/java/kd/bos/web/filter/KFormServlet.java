/*
 * Handles GET and POST by first rewriting the current RequestContext's client URL and query
 * string, then dispatching to a new FormAction's batchInvokeAction. changeClientURL relies on
 * splitClientURL, which strips the context path and slashes from the client URL and splits the
 * rest into path segments. Only paths of four or five segments starting with form or list are
 * rewritten. The rewrite must run before the action because both read the same RequestContext
 * state.
 */
package kd.bos.web.filter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.web.actions.FormAction;

public class KFormServlet extends HttpServlet {

	private static final long serialVersionUID = 8530254668310136143L;

	public void init(ServletConfig cfg) throws ServletException {
		super.init(cfg);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		changeClientURL();
		FormAction formAction = new FormAction();
		formAction.batchInvokeAction(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		changeClientURL();
		FormAction formAction = new FormAction();
		formAction.batchInvokeAction(req, resp);
	}

	/**
	 * Rewrites a client URL of the form {context}/form/{appId}/{formId}/.../{ac}
	 * into a batchInvokeAction call carrying the matching query parameters.
	 */
	protected static void changeClientURL() {
		String[] params = splitClientURL();
		// For example, "form/app1/bill/tab" gives four segments and yields appId=app1, f=bill and
		// ac=tab. In a five-segment path the fourth segment is never used.
		if (params.length < 4 || params.length > 5) {
			return;
		}
		Set<String> set = new HashSet<String>(2);
		set.add("form");
		set.add("list");
		if (!set.contains(params[0])) {
			return;
		}
		String oldQueryString = RequestContext.get().getQueryString();
		if (StringUtils.isBlank(oldQueryString)) {
			oldQueryString = "";
		}
		String queryString = "";
		// Keys already in the query string take precedence, and only absent ones are filled in
		// from the path. The original query is then appended after the generated part.
		if (("&" + oldQueryString).indexOf("&appId=") < 0) {//app
			queryString = "appId=" + params[1];
		}
		if (("&" + oldQueryString).indexOf("&f=") < 0) {//formId
			queryString += (queryString.length() == 0 ? "" : "&") + "f=" + params[2];
		}
		if (("&" + oldQueryString).indexOf("&ac=") < 0) {//页签Id
			queryString += (queryString.length() == 0 ? "" : "&") + "ac=" + params[params.length - 1];
		}
		if (StringUtils.isNotBlank(oldQueryString)) {
			queryString += "&" + oldQueryString;
		}
		//重置
		RequestContext ctx = RequestContext.get();
		String clientUrl = ctx.getClientFullContextPath();
		// Dropping a trailing slash keeps the appended path from producing a double slash.
		if (clientUrl.endsWith("/")) {
			clientUrl = clientUrl.substring(0, clientUrl.length() - 1);
		}
		clientUrl += "/form/batchInvokeAction.do";
		RequestContext.get().setClientUrl(clientUrl);
		RequestContext.get().setQueryString(queryString);
	}
	private static String[] splitClientURL() {
		RequestContext ctx = RequestContext.get();
		String clientUrl = ctx.getClientUrl();
		if (StringUtils.isBlank(clientUrl)) {
			return new String[0];
		}
		String prefix = ctx.getClientFullContextPath();
		if (StringUtils.isNotBlank(prefix)) {
			// Removes as many leading characters as the context path has, so the client URL is
			// expected to begin with that path.
			clientUrl = clientUrl.substring(prefix.length());
		}
		if (clientUrl.startsWith("/")) {
			clientUrl = clientUrl.substring(1);
		}
		if (clientUrl.endsWith("/")) {
			clientUrl = clientUrl.substring(0, clientUrl.length() - 1);
		}
		return clientUrl.split("/");
	}
}
