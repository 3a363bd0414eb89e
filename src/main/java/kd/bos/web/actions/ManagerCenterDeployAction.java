/*
 * Serves HTTP endpoints that pass deployment, dynamic-table rebuild, package before/after hooks
 * and deploy-SQL generation requests on to backend deploy services, and writes each service's
 * result back as JSON. Every public handler takes the request and response from ApiRequestContext,
 * then runs signVerify, then rejects a current user id of -1. Only after both checks pass does it
 * build a parameter map from the query parameters, invoke the service, log the serialized result
 * and write it out. signVerify uses getKey for the tenant's secret and computeSign for a Base64
 * HMAC-SHA256 of the timestamp. genDeploySql also calls getDmUrls, which decrypts a URL list sent
 * as a PBKDF2-derived, two-layer AES-GCM envelope.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;
import kd.bos.ksql.util.Base64;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.web.DispatchServiceHelper;

public class ManagerCenterDeployAction {

    private static final Log logger = LogFactory.getLog(ManagerCenterDeployAction.class);

    /**
     * Key under which the object parsed from the "params" request parameter is nested inside the
     * map passed to the service.
     */
    private static final String PARAMS  = "params";
    private static final String BOS_UP = "bos-up";
    /**
     * deploy uses this app id only for the preUpgrade strategy when deployScript is not a list.
     */
    private static final String BOS_PRE_UP = "bos-preup";
    private static final String MQ_DEPLOY_SERVICE = "MQDeployService";
    private static final String BOS_WEBACTIONS = "bos-webactions";
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    /**
     * 5 * 60 * 1000 = 300000 ms, so a timestamp more than five minutes ahead of or behind the
     * server clock is rejected.
     */
    private static final long SIGN_EXPIRE_MILLIS = 5 * 60 * 1000L;

    /**
     * MC下发部署
     * @throws IOException
     */
    public void deploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        // The signature check comes before the user check, so an unsigned request gets "Illegal
        // request." even when a user is logged in.
        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }

        // A current user id of -1 is treated as no logged-in user, and the reply is a JSON object
        // with a single localized "error" entry.
        if(RequestContext.get().getCurrUserId() == -1){
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String strategy = request.getParameter("strategy");
        String type = request.getParameter("type");
        String paramStr = request.getParameter("params");
        boolean isMcPreUpgrade = false;
        // When "params" is missing or empty, the PARAMS key is left out entirely, so the service
        // receives only type and strategy.
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
            Object script = param.get("deployScript");
            // instanceof is false for null, so a missing deployScript leaves isMcPreUpgrade false,
            // just as a string or map value does.
            if (script instanceof List) {
                isMcPreUpgrade = true;
            }
        }
        params.put("type", type);
        params.put("strategy", strategy);
        Map<String, Object> result;
        // Routing example: strategy=preUpgrade with a list deployScript goes to bos-up, preUpgrade
        // without one goes to bos-preup, and any other strategy, including a missing one, goes to
        // bos-up.
        if("preUpgrade".equals(strategy)) {
            String appId = isMcPreUpgrade ? BOS_UP : BOS_PRE_UP;
            // The service result is cast unchecked to a Map, and the same map is serialized twice,
            // once for the log and once for the response.
            result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
                    MQ_DEPLOY_SERVICE, "deployMC", params);
        }else {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBOSServiceByAppId(
                    BOS_UP, MQ_DEPLOY_SERVICE, "deployMC", params);
        }
        logger.info("MCDeploy result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * 重建动态表
     * @throws IOException
     */
    public void rebuild() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }

        if(RequestContext.get().getCurrUserId() == -1){
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        // Same flow as deploy without a strategy, calling rebuildDym on the bos-up app.
        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter("params");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        Map<String, Object> result = (Map<String, Object>)
                DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "rebuildDym", params);
        logger.info("MCRebuildDym result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * 更新前调用
     * @throws IOException
     */
    public void beforeDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }

        if(RequestContext.get().getCurrUserId() == -1){
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter("params");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        // beforeDeploy and afterDeploy call the same DeployPackageMC method, and this "action"
        // value is the only thing in the map that tells the two phases apart.
        params.put("action", "before");
        Map<String, Object> result = (Map<String, Object>)
                DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "DeployPackageMC", params);
        logger.info("DeployPackageMC result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * 更新后调用
     * @throws IOException
     */
    public void afterDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }

        if(RequestContext.get().getCurrUserId() == -1){
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter("params");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        // Marks the after-update phase for DeployPackageMC; the other entries are built exactly as
        // in beforeDeploy.
        params.put("action", "after");
        Map<String, Object> result = (Map<String, Object>)
                DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "DeployPackageMC", params);
        logger.info("DeployPackageMC result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * 应用部署
     * @throws IOException
     */
    public void AppDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }

        if(RequestContext.get().getCurrUserId() == -1){
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter("params");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        // Same parameter building as rebuild, sent to the AppDeploy method of the bos-up app.
        Map<String, Object> result = (Map<String, Object>)
                DispatchServiceHelper.invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "AppDeploy", params);
        logger.info("APPDeploy result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * MC下发部署
     * @throws IOException
     */
    public void MQDeploy() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }

        if(RequestContext.get().getCurrUserId() == -1){
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        // Unlike deploy, this handler forwards no strategy and calls the DeployService service by
        // name rather than MQDeployService by app id.
        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter("params");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        Map<String, Object> result = (Map<String, Object>)
                DispatchServiceHelper.invokeBOSService("DeployService", "deployMC", params);
        logger.info("MCDeploy result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * 生成部署SQL
     * @throws IOException
     */
    public void genDeploySql() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }

        if(RequestContext.get().getCurrUserId() == -1){
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        // Ignores the type and params query parameters and sends only the decrypted URL list plus
        // the "version" parameter under the key "ver".
        Map<String, Object> params = new HashMap<>(1);
        Map<String, Object> param = new HashMap<>(2);
        // getDmUrls throws IllegalStateException on any decryption failure, so the service is
        // never called with an unreadable URL list.
        param.put("dmurls", getDmUrls(request));
        param.put("ver", request.getParameter("version"));
        params.put(PARAMS, param);

        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                .invokeBOSServiceByAppId(BOS_UP, MQ_DEPLOY_SERVICE, "genDeploySql", params);

        String resultStr = SerializationUtils.toJsonString(result);
        logger.info("genDeploySql result:" + resultStr);
        ActionUtil.writeResponseJson(response, resultStr);
    }

    /**
     * 重建动态表
     * @throws IOException
     */
    public void MQRebuild() throws IOException {
        ApiRequestContext ctx = ApiRequestContext.get();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        if (!signVerify(request)) {
            ActionUtil.writeResponseJson(response, "Illegal request.");
            return;
        }
        if(RequestContext.get().getCurrUserId() == -1){
            String notifyMsg = getUnauthorizedMsg();
            ActionUtil.writeResponseJson(response, notifyMsg);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        String type = request.getParameter("type");
        String paramStr = request.getParameter("params");
        if (StringUtils.isNotEmpty(paramStr)) {
            Map<String, Object> param = SerializationUtils.fromJsonString(paramStr, Map.class);
            params.put(PARAMS, param);
        }
        params.put("type", type);
        // The result stays an Object with no cast, so whatever DeployService returns is serialized
        // as it is.
        Object result = DispatchServiceHelper.invokeBOSService("DeployService", "rebuildDym", params);
        logger.info("MCRebuildDym result:" + SerializationUtils.toJsonString(result));
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
    }

    /**
     * Returns true when checking is switched off or the upgradesign header matches the HMAC of the
     * timeStamp parameter under the tenant's key, and false otherwise.
     */
    private boolean signVerify(HttpServletRequest request) throws IOException {
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // verification is skipped unless this system property is set to true.
        boolean isVerify = Boolean.parseBoolean(System.getProperty("kd.upgrade.signverify.enable"));
        if (!isVerify) {
            return true;
        }
        String tenantId = request.getHeader("tenantId");
        String upgradeSign = request.getHeader("upgradesign");
        String timeStamp = request.getParameter("timeStamp");
        // The key is looked up by the tenantId header, so a caller must sign with the secret
        // configured for the same tenant it names.
        byte[] key = getKey(tenantId);
        // Both a missing tenant secret and a blank timestamp reject the request before any HMAC is
        // computed.
        if (key == null || StringUtils.isBlank(timeStamp)) {
            logger.info("SystemProperty:mc_value_secret is null or timeStamp is null");
            return false;
        }
        // NumberUtils.toLong returns 0 for non-numeric text, so timeStamp=abc counts as the epoch,
        // lies decades off the current time and fails this check.
        if (Math.abs(System.currentTimeMillis() - NumberUtils.toLong(timeStamp)) > SIGN_EXPIRE_MILLIS) {
            logger.info("timeStamp is expired");
            return false;
        }
        // The HMAC covers the timeStamp text exactly as sent, not its parsed number, so "0123" and
        // "123" produce different signatures.
        String signInfo = computeSign(timeStamp, key);
        // equals on the computed value with a null header simply yields false, so a request
        // without upgradesign is rejected.
        if (signInfo.equals(upgradeSign)) {
            return true;
        }
        return false;
    }

    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of data and returns it Base64-encoded with the
     * ksql Base64 helper; any exception is logged and null is returned.
     */
    String computeSign(String data, byte[] key) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA256_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeBytes(rawHmac);
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * Reads the tenant-scoped mc_value_secret property, decrypts it when Encrypters reports it as
     * encrypted, and returns its UTF-8 bytes; a blank value yields null.
     */
    private byte[] getKey(String tenantId) {
        String mcVal = SystemPropertyUtils.getProptyByTenant("mc_value_secret", tenantId);
        if (StringUtils.isBlank(mcVal)) {
            return null;
        }
        if (Encrypters.isEncrypted(mcVal)) {
            mcVal = Encrypters.decode(mcVal);
        }
        return mcVal.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the JSON body {"error": message}, with the message loaded from the bos-webactions
     * resources under FormAction_17.
     */
    private String getUnauthorizedMsg() {
        Map<String, Object> map = new HashMap<>();
        map.put("error",ResManager.loadKDString("未经授权的访问。", "FormAction_17", BOS_WEBACTIONS, new Object[0]));
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 获取mc下发的dmUrls
     * @param request
     * @return
     */
    private List<String> getDmUrls(HttpServletRequest request){
        // Only returned on success, since every failure below is rethrown rather than falling
        // through to this empty default.
        List<String> dmUrls = Collections.emptyList();
        try {
            long startTime = System.currentTimeMillis();
            // The password for key derivation is the cluster name and tenant id joined by an
            // underscore, so the sender must derive its key from the same pair.
            String masterKey = Instance.getClusterName() + "_" + RequestContext.get().getTenantId();

            // Each of the five envelope parts comes from its own request parameter in standard
            // Base64; a missing or malformed one makes decode throw, which surfaces as
            // IllegalStateException.
            byte[] salt = java.util.Base64.getDecoder().decode(request.getParameter("salt"));
            byte[] kekIv = java.util.Base64.getDecoder().decode(request.getParameter("kekIv"));
            byte[] encryptedSessionKey = java.util.Base64.getDecoder().decode(request.getParameter("encryptedSessionKey"));
            byte[] dataIv = java.util.Base64.getDecoder().decode(request.getParameter("dataIv"));
            byte[] encryptedData = java.util.Base64.getDecoder().decode(request.getParameter("encryptedData"));

            // PBKDF2 with HMAC-SHA256, 1024 iterations and a 256-bit output gives a 32-byte key,
            // used as the AES key-encryption key.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            PBEKeySpec spec = new PBEKeySpec(masterKey.toCharArray(), salt, 1024, 256);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey kek = new SecretKeySpec(tmp.getEncoded(), "AES");

            // GCM with a 128-bit tag checks authenticity in doFinal, so a wrong master key, salt
            // or IV, or altered ciphertext, fails here instead of yielding garbage.
            Cipher kekCipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec kekSpec = new GCMParameterSpec(128, kekIv);
            kekCipher.init(Cipher.DECRYPT_MODE, kek, kekSpec);
            byte[] decryptedSessionKey = kekCipher.doFinal(encryptedSessionKey);

            // The decrypted bytes become the AES session key directly, so the sender's session key
            // must be a valid AES length such as 16 or 32 bytes.
            SecretKey sessionKey = new SecretKeySpec(decryptedSessionKey, "AES");
            // The second layer decrypts the payload with the session key and its own IV, again
            // authenticated by a 128-bit GCM tag.
            Cipher dataCipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec dataSpec = new GCMParameterSpec(128, dataIv);
            dataCipher.init(Cipher.DECRYPT_MODE, sessionKey, dataSpec);
            byte[] decryptedData = dataCipher.doFinal(encryptedData);

            // The plaintext must be a UTF-8 JSON array of strings, which becomes the dmurls list
            // passed to genDeploySql.
            String jsonData = new String(decryptedData, StandardCharsets.UTF_8);
            dmUrls = SerializationUtils.fromJsonStringToList(jsonData, String.class);
            logger.info(" getDmUrls decrypt cost: " + (System.currentTimeMillis() - startTime) +"ms");
        } catch (Exception e) {
            // The failure is logged with its cause and rethrown unchecked, which ends genDeploySql
            // before any response is written.
            logger.error("decrypt getDmUrls error ", e);
            throw new IllegalStateException("decrypt getDmUrls error", e);
        }
        return dmUrls;
    }

}
