/*
 * Starts a Jetty server whose only handler turns each request into one JAAS login. start must run
 * first: it registers a PolicyContext handler that returns whatever handler data the current
 * thread last set. handle sets that data to the request before building a new LoginContext, so the
 * module can fetch the request by key, and clears it afterwards. A fresh LoginContext per request
 * means each request uses the JAAS Configuration in force at that moment.
 */
package com.ibm.security.websso.example;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.TreeSet;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

import com.ibm.security.websso.TAMLoginModule;

/**
 * Does the app server's part for TAMLoginModule and no more: it makes each HTTP request the JACC
 * PolicyContext's HttpServletRequest and runs the JAAS login of the security domain, answering 200
 * with the Subject's groups (CallerPrincipal holds the identity) or 401 with the refusal.
 */
public class ExampleAppServer extends AbstractHandler {
	public static final String DOMAIN = "websso";

	public static Server start(int port) throws Exception {
		// The final true replaces any handler already registered for the key, so start can be
		// called more than once in one JVM.
		PolicyContext.registerHandler(TAMLoginModule.WEB_REQUEST_KEY, new PolicyContextHandler() {
			public Object getContext(String key, Object data) {
				return data;
			}

			public String[] getKeys() {
				return new String[] { TAMLoginModule.WEB_REQUEST_KEY };
			}

			public boolean supports(String key) {
				return TAMLoginModule.WEB_REQUEST_KEY.equals(key);
			}
		}, true);
		// A port of 0 lets the system pick a free port; callers read it back from the connector.
		Server server = new Server(port);
		server.setHandler(new ExampleAppServer());
		server.start();
		return server;
	}

	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Marks the request handled so Jetty does not answer it with its default 404.
		baseRequest.setHandled(true);
		response.setContentType("text/plain");
		PolicyContext.setHandlerData(request);
		try {
			LoginContext login = new LoginContext(DOMAIN);
			login.login();
			// Each Group prints as its name and its sorted, deduplicated member names, e.g.
			// "Roles: [managers, staff]".
			for (Group p : login.getSubject().getPrincipals(Group.class)) {
				TreeSet<String> members = new TreeSet<String>();
				for (Principal member : Collections.list(p.members())) {
					members.add(member.getName());
				}
				response.getWriter().println(p.getName() + ": " + members);
			}
		} catch (LoginException e) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().println(e.getMessage());
		} finally {
			// Handler data is per thread, so clearing it keeps a later request on this pooled
			// thread from seeing this one.
			PolicyContext.setHandlerData(null);
		}
	}

	public static void main(String[] args) throws Exception {
		// args[0] is the port; join blocks until the server stops.
		start(Integer.parseInt(args[0])).join();
	}
}
