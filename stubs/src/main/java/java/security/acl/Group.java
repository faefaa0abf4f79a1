/*
 * Stand-in, not the JDK's class: java.security.acl.Group, which JDK 14 dropped and which the
 * app server's login-module API still uses. The interface alone. A java.* class can't load
 * from the class path, so every JVM that runs the module takes it with -Xbootclasspath/a.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
