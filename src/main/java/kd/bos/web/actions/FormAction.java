/*
 * Sends a batch of client form actions to FormService in the app named by appId and writes the
 * service's result back as JSON. The query keys come from the string RequestContextFilter stored
 * in the per-thread RequestContext, not from the request's own parameters.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.web.DispatchServiceHelper;

public class FormAction {

    /**
     * 批量执行客户端动作: appId, f and ac come from the query string in RequestContext, the
     * client's actions from the params parameter.
     * @throws IOException
     */
    public void batchInvokeAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> query = new HashMap<>();
        // A null query string becomes empty and yields no pairs, so appId, f and ac are then all
        // null; empty pieces from && are skipped.
        for (String pair : StringUtils.split(StringUtils.defaultString(RequestContext.get().getQueryString()), '&')) {
            String[] kv = pair.split("=", 2);
            // The limit of 2 keeps any later = inside the value, a bare key maps to "", and a
            // repeated key keeps its last value.
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Object result = DispatchServiceHelper.invokeBOSServiceByAppId(query.get("appId"), "FormService",
                "batchInvokeAction", query.get("f"), query.get("ac"), request.getParameter("params"));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }
}
