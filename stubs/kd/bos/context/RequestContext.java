/*
 * Replacement for the platform's request context: the current request's state, one per thread,
 * filled by kd.bos.web.filter.RequestContextFilter.
 */
package kd.bos.context;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

	private long currUserId = -1;
	private String tenantId;
	private String queryString;
	private String clientUrl;
	private String clientFullContextPath;

	public static RequestContext get() {
		return CURRENT.get();
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getClientUrl() {
		return clientUrl;
	}

	public void setClientUrl(String clientUrl) {
		this.clientUrl = clientUrl;
	}

	public String getClientFullContextPath() {
		return clientFullContextPath;
	}

	public void setClientFullContextPath(String clientFullContextPath) {
		this.clientFullContextPath = clientFullContextPath;
	}
}
