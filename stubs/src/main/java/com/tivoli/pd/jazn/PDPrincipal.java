/*
 * Stand-in for the access-manager runtime: a user of the registry that PDAuthorizationContext
 * holds. The stand-in form of an opaque credential (iv-creds) is the Base64 of the user's name.
 */
package com.tivoli.pd.jazn;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;

import com.tivoli.pd.jutil.PDAttrValue;
import com.tivoli.pd.jutil.PDAttrs;
import com.tivoli.pd.jutil.PDException;

public class PDPrincipal implements Principal {
	private final String name;

	/** The principal that a JACC policy grant names. */
	public PDPrincipal(String name) {
		this.name = name;
	}

	public PDPrincipal(PDAuthorizationContext context, String name) throws PDException {
		context.password(name);
		this.name = name;
	}

	/** Authenticates the user: a wrong password or an unknown user gives PDException. */
	public PDPrincipal(PDAuthorizationContext context, String name, char[] password)
			throws PDException {
		if (!context.password(name).equals(new String(password))) {
			throw new PDException("Wrong password for " + name);
		}
		this.name = name;
	}

	public PDPrincipal(PDAuthorizationContext context, byte[] creds) throws PDException {
		this(context, decode(creds));
	}

	private static String decode(byte[] creds) throws PDException {
		try {
			return new String(Base64.getDecoder().decode(creds), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new PDException("Malformed credential: " + e.getMessage());
		}
	}

	public String getName() {
		return name;
	}

	/** The user's groups under AZN_CRED_GROUPS, absent when the registry gives none. */
	public PDAttrs getAttrlist(PDAuthorizationContext context) throws PDException {
		PDAttrs attrs = new PDAttrs();
		String groups = context.registry.getProperty(name + ".groups", "").trim();
		if (groups.length() > 0) {
			Collection<PDAttrValue> values = new ArrayList<PDAttrValue>();
			for (String group : groups.split(",")) {
				values.add(new PDAttrValue(group.trim()));
			}
			attrs.put("AZN_CRED_GROUPS", values);
		}
		return attrs;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PDPrincipal && name.equals(((PDPrincipal) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
