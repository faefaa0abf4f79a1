/*
 * Drives the example server over raw sockets and checks each status and body. Setup reads the
 * example's "websso" entry once, then installs a Configuration that builds the entry from the
 * static moduleClass and options fields on every call. Tests change those fields between requests,
 * and the next request takes up the change. Before each test the options are restored and the
 * module's static password cache is emptied. Because the fields are static and shared, the tests
 * rely on running one at a time.
 */
package com.ibm.security.websso;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.security.websso.example.ExampleAppServer;

/**
 * Sends what the proxy sends to the example app server, which runs TAMLoginModule with the
 * options of example/login.config as each test changes them.
 */
public class TAMLoginModuleTest {
	/**
	 * The proxy's Basic credentials; base64 is a static method, so the constant can use it.
	 */
	private static final String TRUST = "Authorization: Basic " + base64("webseal:sso-secret");
	private static final String VIA = "Via: HTTP/1.1 webseal1:443";
	private static final String ALICE = "iv-user: alice";

	private static AppConfigurationEntry example;
	private static Server server;
	private static String moduleClass;
	private static Map<String, Object> options;

	@BeforeClass
	public static void startExample() throws Exception {
		// Must run before setConfiguration, which replaces the source of this entry; [0] is the
		// domain's first module.
		example = Configuration.getConfiguration().getAppConfigurationEntry(ExampleAppServer.DOMAIN)[0];
		// Ignores the name asked for and reads the static fields at each call.
		Configuration.setConfiguration(new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] {
						new AppConfigurationEntry(moduleClass, LoginModuleControlFlag.REQUIRED, options) };
			}
		});
		server = ExampleAppServer.start(0);
	}

	@AfterClass
	public static void stopExample() throws Exception {
		server.stop();
	}

	/** The example's options, and no SSO password cached yet. */
	@Before
	public void exampleOptions() throws Exception {
		moduleClass = TAMLoginModule.class.getName();
		// A copy, so a test's changes never reach the example entry's own map.
		options = new HashMap<String, Object>(example.getOptions());
		Field cache = TAMLoginModule.class.getDeclaredField("_trustPasswd");
		cache.setAccessible(true);
		// Passing null as the target works only for a static field, so the cache would otherwise
		// carry over from one test to the next.
		cache.set(null, null);
	}

	@Test
	public void ivUserGivesTheIdentityAndItsGroupsAsRoles() throws Exception {
		assertLogin("alice", "[managers, staff]", TRUST, VIA, ALICE);
		options.remove("buildRolesFrom");
		assertLogin("alice", "[]", TRUST, VIA, ALICE);
	}

	@Test
	public void ivCredsWholeOrInSegments() throws Exception {
		options.put("idType", "iv-creds");
		options.put("reqHdrList", "iv-creds");
		// The credential is the Base64 of the user name, which the registry resolves to that user.
		String creds = base64("alice");
		assertLogin("alice", "[managers, staff]", TRUST, VIA, "iv-creds: " + creds);
		// Split after three characters: "YWxpY2U=" becomes "YWx" and "pY2U=".
		String[] segments = { "iv-creds-segments: 2", "iv-creds-1: " + creds.substring(0, 3),
				"iv-creds-2: " + creds.substring(3) };
		assertLogin("alice", "[managers, staff]", TRUST, VIA, segments[0], segments[1], segments[2]);
		// A count of 3 with only two segments sent leaves the third header missing.
		assertThat(refused(TRUST, VIA, "iv-creds-segments: 3", segments[1], segments[2]),
				containsString("The header iv-creds in the HttpServletRequest was null"));
	}

	@Test
	public void proxyWithoutItsSsoPasswordIsRefused() throws Exception {
		// Checked in turn: no Authorization header, a value with no colon, and a wrong password.
		assertThat(refused(VIA, ALICE), containsString("Basic Auth is expected"));
		assertThat(refused("Authorization: Basic " + base64("webseal"), VIA, ALICE),
				containsString("formatted incorrectly"));
		assertThat(refused("Authorization: Basic " + base64("webseal:wrong"), VIA, ALICE),
				containsString("Basic Authentication failed"));
	}

	@Test
	public void ssoPasswordIsCachedUntilItExpires() throws Exception {
		File registry = File.createTempFile("registry", ".properties");
		registry.deleteOnExit();
		// a password may hold a ':'
		Files.write(registry.toPath(), "webseal.password=new:secret\nalice.password=x\n".getBytes());
		String newTrust = "Authorization: Basic " + base64("webseal:new:secret");
		// The first login caches the password from the example's registry, and it stays valid for
		// one second.
		options.put("ssoPwdExpiry", "1");
		login(TRUST, VIA, ALICE);
		options.put("pdconfig", registry.toURI().toString());
		// the cache answers for a second, not the registry
		login(TRUST, VIA, ALICE);
		refused(newTrust, VIA, ALICE);
		// Sleeps just past the one-second expiry, so the cache is refilled from the new registry.
		Thread.sleep(1100);
		login(newTrust, VIA, ALICE);
	}

	@Test
	public void requestLackingARequiredHeaderIsNotFromTheProxy() throws Exception {
		// Both headers must be present; a request without iv-groups is refused.
		options.put("reqHdrList", "iv-user,iv-groups");
		refused(TRUST, VIA, ALICE);
		login(TRUST, VIA, ALICE, "iv-groups: staff");
	}

	@Test
	public void viaMustNameATrustedHop() throws Exception {
		login(TRUST, VIA, ALICE);
		// An untrusted host in Via is refused, and so is a request with no Via at all.
		refused(TRUST, "Via: HTTP/1.1 untrusted.example:443", ALICE);
		refused(TRUST, ALICE);
		// requests at the same time each check the whole trusted list
		StringBuilder hosts = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			hosts.append("proxy").append(i).append(',');
		}
		// The trusted host is last, behind 2000 untrusted names, and 40 requests run on 8 threads.
		options.put("hostnames", hosts + "webseal1");
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (int i = 0; i < 40; i++) {
			answers.add(pool.submit(() -> send(TRUST, VIA, ALICE)));
		}
		pool.shutdown();
		for (Future<String> answer : answers) {
			// The first three characters of the answer are the status code.
			assertEquals("200", answer.get().substring(0, 3));
		}
	}

	@Test
	public void viaDepthIgnoreProxyAndHostsWithoutPorts() throws Exception {
		String twoHops = "Via: HTTP/1.1 untrusted.example:443, HTTP/1.1 webseal1:443";
		login(TRUST, twoHops, ALICE);
		// The two-hop header passes at the default depth but is refused at depth 2.
		options.put("viaDepth", "2");
		refused(TRUST, twoHops, ALICE);
		// With ignoreProxy, the untrusted first hop no longer causes a refusal at depth 2.
		options.put("ignoreProxy", "true");
		login(TRUST, "Via: HTTP/1.1 proxy.example:8080, HTTP/1.1 webseal1:443", ALICE);
		// With the ports option removed, webseal1 on 8443 is accepted.
		options.remove("ports");
		login(TRUST, "Via: HTTP/1.1 webseal1:8443", ALICE);
	}

	@Test
	public void rolesFromJacc() throws Exception {
		options.put("buildRolesFrom", "JACC");
		// Roles come from the JACC policy's grants; bob is granted none.
		assertLogin("alice", "[auditor, manager]", TRUST, VIA, ALICE);
		assertLogin("bob", "[]", TRUST, VIA, "iv-user: bob");
	}

	@Test
	public void configurationLackingARequiredOptionIsRefused() throws Exception {
		for (String option : new String[] { "pdconfig", "loginID", "reqHdrList" }) {
			// Restores the full options each time, so only one option is missing per check.
			exampleOptions();
			options.remove(option);
			assertThat(refused(TRUST, VIA, ALICE), containsString("missing required parameters"));
		}
	}

	/** A subclass that reads the proxy's SSO password, as a password-checking module would. */
	public static class PasswordReader extends TAMLoginModule {
		/**
		 * Static, so the test thread can read what the request thread stored.
		 */
		static String password;

		@Override
		public boolean login() throws LoginException {
			password = getUsersPassword();
			return super.login();
		}
	}

	@Test
	public void subclassGetsTheCachedSsoPassword() throws Exception {
		// The next request builds PasswordReader instead of TAMLoginModule.
		moduleClass = PasswordReader.class.getName();
		login(TRUST, VIA, ALICE);
		assertEquals("sso-secret", PasswordReader.password);
	}

	private static void assertLogin(String caller, String roles, String... headers) throws IOException {
		String body = login(headers);
		assertThat(body, containsString("CallerPrincipal: [" + caller + "]"));
		assertThat(body, containsString("Roles: " + roles));
	}

	private static String login(String... headers) throws IOException {
		String answer = send(headers);
		// The whole answer is the failure message, so a failed assertion shows the body.
		assertEquals(answer, "200", answer.substring(0, 3));
		return answer;
	}

	private static String refused(String... headers) throws IOException {
		String answer = send(headers);
		assertEquals(answer, "401", answer.substring(0, 3));
		return answer;
	}

	/** Sends a GET with the headers; answers the status code and the body. */
	private static String send(String... headers) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		try (Socket socket = new Socket("localhost", port)) {
			// HTTP/1.0 makes the server close the connection after the answer, which ends the "\A"
			// scan at end of stream.
			StringBuilder request = new StringBuilder("GET / HTTP/1.0\r\n");
			for (String header : headers) {
				request.append(header).append("\r\n");
			}
			socket.getOutputStream().write(request.append("\r\n").toString().getBytes("ISO-8859-1"));
			String answer = new Scanner(socket.getInputStream(), "ISO-8859-1").useDelimiter("\\A").next();
			// From "HTTP/1.1 401 Unauthorized\r\n…\r\n\r\nmsg", this keeps "401", then "\nmsg",
			// since +3 starts at the blank line's last newline.
			return answer.substring(9, 12) + answer.substring(answer.indexOf("\r\n\r\n") + 3);
		}
	}

	private static String base64(String text) {
		// getBytes uses the platform charset; the strings used here are ASCII.
		return Base64.getEncoder().encodeToString(text.getBytes());
	}
}
