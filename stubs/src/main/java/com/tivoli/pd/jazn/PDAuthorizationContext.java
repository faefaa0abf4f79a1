/*
 * Stand-in for the access-manager runtime and its authorization server: the user registry is a
 * properties file at the configuration URL, a user by two keys:
 *   <user>.password=<password>
 *   <user>.groups=<group>,<group>
 */
package com.tivoli.pd.jazn;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import com.tivoli.pd.jutil.PDException;

public class PDAuthorizationContext {
	final Properties registry = new Properties();

	public PDAuthorizationContext(URL configURL) throws PDException {
		try (InputStream in = configURL.openStream()) {
			registry.load(in);
		} catch (IOException e) {
			throw new PDException("Cannot read the configuration " + configURL + ": " + e);
		}
	}

	/** The password of the user, which the registry must hold. */
	String password(String user) throws PDException {
		String password = registry.getProperty(user + ".password");
		if (password == null) {
			throw new PDException("Unknown user " + user);
		}
		return password;
	}
}
