/*
 * Serves requests exactly as KFormServlet does. Each GET or POST first runs
 * KFormServlet.changeClientURL to rewrite the RequestContext's client URL and query string, then
 * passes the request to a new FormAction's batchInvokeAction. That shared rewrite accepts both
 * form and list as the first path segment.
 */
package kd.bos.web.filter;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.web.actions.FormAction;

public class KListServlet extends HttpServlet {

	private static final long serialVersionUID = -6536754342737858470L;

	public void init(ServletConfig cfg) throws ServletException {
		super.init(cfg);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		KFormServlet.changeClientURL();
		FormAction formAction = new FormAction();
		formAction.batchInvokeAction(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		KFormServlet.changeClientURL();
		FormAction formAction = new FormAction();
		formAction.batchInvokeAction(req, resp);
	}
}
