/*
 * Asks the installed java.security.Policy which permissions it grants a protection domain holding
 * only the given principal. It keeps the actions of every WebRoleRefPermission among them as role
 * names, in the order the collection gives them. Duplicates are kept, and the list is empty when
 * none are granted.
 */
package com.ibm.security.websso;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.security.jacc.WebRoleRefPermission;

/**
 * Reads a principal's roles from the JACC policy in force: the app server's JACC provider grants
 * each member of a role a WebRoleRefPermission named after the role.
 */
public class TAMJACCJBossPolicy {
	private static Logger _logger = Logger.getLogger(TAMJACCJBossPolicy.class.getName());

	public static List<String> GetRoles(Principal prin) {
		_logger.fine("TAMJACCJBossPolicy.GetRoles(Principal): Entry");
		List<String> roles = new ArrayList<String>();
		// No code location, no static permissions and no class loader, so whatever is granted
		// depends only on the principal.
		ProtectionDomain domain = new ProtectionDomain(new CodeSource(null,
				(Certificate[]) null), null, null, new Principal[] { prin });
		PermissionCollection perms = Policy.getPolicy().getPermissions(domain);

		Enumeration<Permission> it = perms.elements();
		while (it.hasMoreElements()) {
			Permission perm = it.nextElement();
			if (perm instanceof WebRoleRefPermission) {
				_logger.fine("TAMJACCJBossPolicy.GetRoles(Principal): Adding role "
						+ perm.getActions());
				// A WebRoleRefPermission's name is the servlet and its actions the role reference,
				// so the role comes from getActions.
				roles.add(perm.getActions());
			}
		}
		_logger.fine("TAMJACCJBossPolicy.GetRoles(Principal): Exit");
		return roles;
	}
}
