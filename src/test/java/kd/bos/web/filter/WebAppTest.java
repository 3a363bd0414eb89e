/*
 * Starts the webapp in src/main/webapp once, in an embedded Jetty on a free port, then drives it
 * with real HTTP POSTs and compares the parsed JSON replies with expected maps. The tests cover
 * form and list routing, the deploy console's .do actions, decryption of database URLs, signature
 * checks, refusal without a user and the 404 for a method that is not public. One test calls
 * KFormServlet.changeClientURL directly on the test thread's RequestContext. All tests share one
 * server and the JVM's system properties, so a property a test leaves set stays visible to later
 * tests.
 */
package kd.bos.web.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;

/**
 * Serves src/main/webapp in an embedded Jetty and calls it over HTTP; the service tier stand-in
 * answers with what reached it.
 */
public class WebAppTest {

	/**
	 * One mapper parses both the server's replies and the expected values, so both sides compare
	 * as plain maps and lists.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Instance.getClusterName reads this property, and the cluster name is half of the key
		// password in genDeploySqlDecryptsDmUrls (c1 with tenant t1).
		System.setProperty("clusterName", "c1");
		// Port 0 lets the system pick a free port; the real port can only be read back after
		// start, as the base URL does below.
		server = new Server(0);
		// The context path is /ctx, so every path the tests pass is relative to it.
		server.setHandler(new WebAppContext("src/main/webapp", "/ctx"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ctx";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void formPageKeepsQueryKeys() throws Exception {
		// f comes from the query string (own) and not from the path's bill; ac is the last path
		// segment, tab; params arrives as the raw text [1]; pageId is not passed on.
		assertEquals(json("{'appId':'app1','service':'FormService','method':'batchInvokeAction','params':['own','tab','[1]']}"),
				call("/form/app1/bill/tab?f=own&pageId=p1", "params=[1]"));
	}

	@Test
	public void listPageTakesAcFromLastOfFiveSegments() throws Exception {
		// With five segments f is the third one (bill) and ac the last (tab); params is null
		// because none is sent.
		assertEquals(json("{'appId':'app1','service':'FormService','method':'batchInvokeAction','params':['bill','tab',null]}"),
				call("/list/app1/bill/x/tab", ""));
	}

	@Test
	public void deployActionsReachTheirServices() throws Exception {
		// Each row pairs an action name with the call the service must receive. Calls to
		// MQDeployService carry appId bos-up, and those to DeployService carry no appId key.
		// beforeDeploy and afterDeploy differ only in their action value.
		String[][] rows = {
				{ "deploy", "{'appId':'bos-up','service':'MQDeployService','method':'deployMC','params':[{'params':{'k':1},'type':'t','strategy':null}]}" },
				{ "rebuild", "{'appId':'bos-up','service':'MQDeployService','method':'rebuildDym','params':[{'params':{'k':1},'type':'t'}]}" },
				{ "beforeDeploy", "{'appId':'bos-up','service':'MQDeployService','method':'DeployPackageMC','params':[{'params':{'k':1},'type':'t','action':'before'}]}" },
				{ "afterDeploy", "{'appId':'bos-up','service':'MQDeployService','method':'DeployPackageMC','params':[{'params':{'k':1},'type':'t','action':'after'}]}" },
				{ "AppDeploy", "{'appId':'bos-up','service':'MQDeployService','method':'AppDeploy','params':[{'params':{'k':1},'type':'t'}]}" },
				{ "MQDeploy", "{'service':'DeployService','method':'deployMC','params':[{'params':{'k':1},'type':'t'}]}" },
				{ "MQRebuild", "{'service':'DeployService','method':'rebuildDym','params':[{'params':{'k':1},'type':'t'}]}" } };
		for (String[] row : rows) {
			// The action name is the assertion message, so a failure names its row; params is sent
			// as JSON text and is expected back as the object {k:1}.
			assertEquals(row[0], json(row[1]), call("/mc/" + row[0] + ".do", "type=t&params={\"k\":1}", "userId", "1"));
		}
	}

	@Test
	public void genDeploySqlDecryptsDmUrls() throws Exception {
		byte[] salt = new byte[16], iv = new byte[12], sessionKey = new byte[16];
		// The key-encryption key is PBKDF2-HMAC-SHA256 over the password c1_t1 (cluster,
		// underscore, tenant), with 1024 iterations and 256 bits, used as an AES key.
		SecretKey kek = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec("c1_t1".toCharArray(), salt, 1024, 256)).getEncoded(), "AES");
		// The session key is sealed with the key-encryption key, and the URL list with the session
		// key. Base64 is URL-encoded so that +, / and = survive the form body.
		String body = "version=7&salt=" + base64(salt) + "&kekIv=" + base64(iv) + "&dataIv=" + base64(iv)
				+ "&encryptedSessionKey=" + base64(encrypt(kek, iv, sessionKey))
				+ "&encryptedData=" + base64(encrypt(new SecretKeySpec(sessionKey, "AES"), iv, "[\"jdbc:x\"]".getBytes(UTF_8)));
		// The decrypted JSON array comes back as dmurls, and version comes back as ver.
		assertEquals(json("{'appId':'bos-up','service':'MQDeployService','method':'genDeploySql','params':[{'params':{'dmurls':['jdbc:x'],'ver':'7'}}]}"),
				call("/mc/genDeploySql.do", body, "userId", "1", "tenantId", "t1"));
	}

	@Test
	public void signatureIsCheckedWhenEnabled() throws Exception {
		System.setProperty("mc_value_secret.t1", "s1");
		// Tenant t2's secret is stored in the enc: form, so a pass for t2 shows that the secret is
		// decoded before checking.
		System.setProperty("mc_value_secret.t2", "enc:" + Base64.getEncoder().encodeToString("s2".getBytes(UTF_8)));
		// Cleared in finally, so no later test has to sign its requests.
		System.setProperty("kd.upgrade.signverify.enable", "true");
		String now = String.valueOf(System.currentTimeMillis());
		try {
			assertEquals("rebuildDym", call("/mc/rebuild.do", "timeStamp=" + now, "userId", "1", "tenantId", "t1", "upgradesign", sign("s1", now)).get("method"));
			assertEquals("rebuildDym", call("/mc/rebuild.do", "timeStamp=" + now, "userId", "1", "tenantId", "t2", "upgradesign", sign("s2", now)).get("method"));
			// These three must be refused with a plain-text reply, so post is used instead of
			// call. The cases are a signature made with the wrong tenant's secret, no timeStamp at
			// all, and a correctly signed but old timeStamp (17).
			assertEquals("Illegal request.", post("/mc/rebuild.do", "timeStamp=" + now, "userId", "1", "tenantId", "t1", "upgradesign", sign("s2", now)));
			assertEquals("Illegal request.", post("/mc/rebuild.do", "", "userId", "1", "tenantId", "t1", "upgradesign", sign("s1", now)));
			assertEquals("Illegal request.", post("/mc/rebuild.do", "timeStamp=17", "userId", "1", "tenantId", "t1", "upgradesign", sign("s1", "17")));
		} finally {
			System.clearProperty("kd.upgrade.signverify.enable");
		}
	}

	@Test
	public void actionsRefuseRequestWithoutUser() throws Exception {
		// Without a userId header SignIn yields -1, and the action answers with this error instead
		// of calling a service.
		assertEquals("{\"error\":\"未经授权的访问。\"}", post("/mc/deploy.do", "type=t"));
	}

	@Test(expected = FileNotFoundException.class)
	public void onlyPublicActionsAreServed() throws Exception {
		// The servlet sends 404 for a method that is missing or not public, and HttpURLConnection
		// throws FileNotFoundException when it reads a 404.
		post("/mc/getUnauthorizedMsg.do", "", "userId", "1");
	}

	@Test
	public void preUpgradeGoesToBosUpOnlyForScriptList() throws Exception {
		// Only a list in deployScript keeps appId bos-up; a single string sends the call to
		// bos-preup.
		assertEquals("bos-up", call("/mc/deploy.do", "strategy=preUpgrade&params={\"deployScript\":[\"a\"]}", "userId", "1").get("appId"));
		assertEquals("bos-preup", call("/mc/deploy.do", "strategy=preUpgrade&params={\"deployScript\":\"a\"}", "userId", "1").get("appId"));
	}

	@Test
	public void changeClientURLLeavesOtherPathsUntouched() {
		RequestContext ctx = RequestContext.get();
		ctx.setClientFullContextPath("http://h/ctx/");
		// A three-segment form path, a six-segment form path and a page path must all leave the
		// query string unchanged.
		for (String path : new String[] { "form/a/b", "form/a/b/c/d/e", "page/a/b/c" }) {
			ctx.setClientUrl("http://h/ctx/" + path);
			ctx.setQueryString("q=1");
			KFormServlet.changeClientURL();
			assertEquals(path, "q=1", ctx.getQueryString());
		}
	}

	private static String post(String path, String body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Headers are given as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		// Writing a body turns the request into a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(UTF_8));
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// \A makes the whole reply a single token; an empty reply makes next throw
			// NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	private static Map<?, ?> call(String path, String body, String... headers) throws IOException {
		return JSON.readValue(post(path, body, headers), Map.class);
	}

	private static Map<?, ?> json(String singleQuoted) throws IOException {
		// Every single quote becomes a double quote, so expected values cannot contain an
		// apostrophe.
		return JSON.readValue(singleQuoted.replace('\'', '"'), Map.class);
	}

	private static byte[] encrypt(SecretKey key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		// In GCM mode doFinal appends the 128-bit tag to the ciphertext.
		return cipher.doFinal(data);
	}

	private static String base64(byte[] data) throws IOException {
		return URLEncoder.encode(Base64.getEncoder().encodeToString(data), "UTF-8");
	}

	private static String sign(String secret, String timeStamp) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
		// Sent as a header, so unlike base64 above it is not URL-encoded.
		return Base64.getEncoder().encodeToString(mac.doFinal(timeStamp.getBytes(UTF_8)));
	}
}
