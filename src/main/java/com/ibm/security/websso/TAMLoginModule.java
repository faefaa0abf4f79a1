/*
 * Authenticates a web request as a JAAS login module by trusting identity headers that a front-end
 * proxy adds, then gives the container a principal and a role set. initialize copies the options
 * into fields and at once runs checkTAMAuthenticated on the request it gets from the JACC
 * PolicyContext. That method rebuilds the trusted host:port list, lets isTargetInterceptor check
 * the required headers and Via hops, and calls getPrincipal, which first verifies the proxy's
 * Basic credentials in validateEstablishedTrust and then builds a PDPrincipal from the identity
 * header. Authorization contexts and the verified password are kept in static fields shared by
 * every instance, while the accepted principal is cached per instance in authPrin for getIdentity,
 * getRoleSets and getUsersPassword.
 */
package com.ibm.security.websso;

import com.tivoli.pd.as.util.MaskString;
import com.tivoli.pd.as.util.RWLock;
import com.tivoli.pd.jazn.PDAuthorizationContext;
import com.tivoli.pd.jazn.PDPrincipal;
import com.tivoli.pd.jutil.PDAttrValue;
import com.tivoli.pd.jutil.PDAttrs;
import com.tivoli.pd.jutil.PDException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.servlet.http.HttpServletRequest;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.IdentityLoginModule;
import org.jboss.util.Base64;

/**
 * Trust Association Interceptor login module for requests arriving via WebSEAL.
 */
public class TAMLoginModule extends IdentityLoginModule {
	/**
	 * Key under which the JACC PolicyContext supplies the current HttpServletRequest; initialize
	 * and getHttpServletRequest both look the request up with it.
	 */
	public static final String WEB_REQUEST_KEY = "javax.servlet.http.HttpServletRequest";
	/**
	 * Authorization contexts shared by every instance and keyed by the pdconfig string, so each
	 * configuration is turned into a context once and then reused by getPDContext; Hashtable
	 * rejects null values.
	 */
	private static Hashtable<String, PDAuthorizationContext> savedContextState = new Hashtable<String, PDAuthorizationContext>();
	/**
	 * Location of the authorization configuration, either a URL or a plain path that
	 * createPDContext turns into a file URL; checkConfig refuses to go on while it is null.
	 */
	protected String _pdcfg = null;
	/**
	 * When false, isTargetInterceptor accepts a request on the required headers alone and never
	 * reads the Via header.
	 */
	protected boolean _checkViaHeader = false;
	/**
	 * Lifetime of the cached password in milliseconds; setSsoPwdExpiry takes seconds, so an option
	 * value of 600 gives this same 600000 default. setSSOPassword reads it only when it first
	 * creates the cache.
	 */
	private long _ssoPwdExpiryTime = 600 * 1000; // Default 10 mins (in
													// milliseconds)

	// WebSEAL SSO password saved in a synchronized object
	private static MaskString _trustPasswd = null;
	/**
	 * Writer lock taken by setSSOPassword around creating or replacing the static cached password
	 * shared by every instance; the reads in validateEstablishedTrust and getUsersPassword do not
	 * take it.
	 */
	private static RWLock _trustPasswdLock = new RWLock();

	// Number of trusted WebSEAL servers added to ServerSources
	private int sourceCnt = 0;

	// Via header information
	protected int _viaDepth = 1;

	// WebSeal LoginID
	protected String WebSealLoginID = null;

	// WebSeal ID information
	private String idType = null;
	/**
	 * Raw reqHdrList option text, kept only so getReqHdrList can return it; the parsed form lives
	 * in ID.
	 */
	private String requiredHeaderList = null;
	/**
	 * Header names that must all be present, either directly or as a "-segments" variant, for
	 * isTargetInterceptor to accept a request; setIDElements builds it and appends idType when the
	 * list text lacks it.
	 */
	protected String ID[] = null;

	// Trusted WebSEAL Servers {hostname:port}
	protected String ServerSources[];

	private Logger _logger = Logger.getLogger(TAMLoginModule.class.getName());

	private static final String CLASSNAME = "TAMLoginModule";
	// WebSEAL HostName and port for Via header checking
	// and the WebSEAL ports
	private String hosts[] = null;
	/**
	 * Trimmed port strings from the "ports" option; checkTAMAuthenticated pairs them with every
	 * host in ServerSources, or uses host:0 when no ports are set.
	 */
	private String ports[] = null;
	/**
	 * When true, Via hops whose text contains "roxy" are skipped instead of being checked against
	 * the trusted list.
	 */
	protected boolean ignoreProxy = false;

	/**
	 * Picks the role source: null gives an empty role list, "PDPrincipal" or "JACC" (any case)
	 * pick a source, and any other value gives no list at all.
	 */
	private String buildRolesFrom = null;

	/**
	 * Principal accepted by the first successful checkTAMAuthenticated call on this instance;
	 * later calls return it without reading the request again, and getIdentity prefers it.
	 */
	private Principal authPrin = null;
	Locale locale;

	public static final String sCopyright = "Example Vendor Confidential\nObject Code Only Source Materials\n"
			+ "5747-SM3\n(c) Copyright Example Vendor Corp. 1994-2009.  All Rights Reserved.\n"
			+ "The source code for this program is not published or otherwise divested\n"
			+ "of its trade secrets, irrespective of what has been deposited with the\n"
			+ "U.S. Copyright Office.\n";

	/**
	 * Option names read from the options map in initialize.
	 */
	private static final String PDCONFIG = "pdconfig";
	private static final String CHECKVIAHEADER = "checkViaHeader";
	private static final String SSOPWDEXPIRY = "ssoPwdExpiry";
	private static final String VIADEPTH = "viaDepth";
	private static final String IDTYPE = "idType";
	private static final String REQHDRLIST = "reqHdrList";
	private static final String BUILDROLESFROM = "buildRolesFrom";
	private static final String LOGINID = "loginID";
	private static final String HOSTNAMES = "hostnames";
	private static final String PORTS = "ports";
	private static final String IGNOREPROXY = "ignoreProxy";

	/**
	 * Registered with addValidOptions before super.initialize, so the superclass knows these
	 * option names when it processes the options.
	 */
	private static final String[] ALL_VALID_OPTIONS = { PDCONFIG,
			CHECKVIAHEADER, SSOPWDEXPIRY, VIADEPTH, IDTYPE, REQHDRLIST,
			BUILDROLESFROM, LOGINID, HOSTNAMES, PORTS, IGNOREPROXY };

	/**
	 * Copies each option that is present into its field through the matching setter, casting the
	 * value to String, then tries to authenticate the current request at once so that authPrin is
	 * set before the superclass asks for the identity. setIdType runs before setReqHdrList because
	 * setIDElements reads idType while it parses the header list; the other way round, idType
	 * would still be null at that point.
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler handler,
			Map<String, ?> sharedMap, Map<String, ?> options)  {
		addValidOptions(ALL_VALID_OPTIONS);
		super.initialize(subject, handler, sharedMap, options);
		_logger.fine("TAMLoginModule.initialize(Subject, CallbackHandler, Map<String,?>, Map<String,?>): Entry");

		// "pdconfig":WebSEAL configuration file
		if (options.containsKey(PDCONFIG))
			setPdconfig((String) options.get(PDCONFIG));

		// "checkViaHeader":Should the via header be checked
		if (options.containsKey(CHECKVIAHEADER))
			setCheckViaHeader((String) options.get(CHECKVIAHEADER));

		// "ssoPwdExpiry":WebSEAL SSO Password caching expiry time
		if (options.containsKey(SSOPWDEXPIRY))
			setSsoPwdExpiry((String) options.get(SSOPWDEXPIRY));
		// "viaDepth":Depth of Via Header check
		if (options.containsKey(VIADEPTH))
			setViaDepth((String) options.get(VIADEPTH));
		// "idType": HttpServletRequest ID type
		if (options.containsKey(IDTYPE))
			setIdType((String) options.get(IDTYPE));
		// "reqHdrList":Required headers list
		if (options.containsKey(REQHDRLIST))
			setReqHdrList((String) options.get(REQHDRLIST));
		// "buildRolesFrom": Source of the role list (PDPrincipal or JACC)
		if (options.containsKey(BUILDROLESFROM))
			setBuildRolesFrom((String) options.get(BUILDROLESFROM));
		// "loginID":Basic Authentication ID used when doing basic auth to
		// WebSEAL
		if (options.containsKey(LOGINID))
			setLoginID((String) options.get(LOGINID));
		// "hostnames":Trusted WebSEAL Servers
		if (options.containsKey(HOSTNAMES))
			setHostnames((String) options.get(HOSTNAMES));
		// "ports":Ports of the trusted WebSEAL Servers
		if (options.containsKey(PORTS))
			setPorts((String) options.get(PORTS));
		// "ignoreProxy":Ignore proxy servers specified in the via header
		if (options.containsKey(IGNOREPROXY))
			setIgnoreProxy((String) options.get(IGNOREPROXY));

		// Look up the principal now so that the authenticated principal is
		// set before the identity and roles are requested.
		try {
			// A failure here, such as a request that did not come through the proxy or a rejected
			// password, is only logged; getRoleSets and getUsersPassword call
			// checkTAMAuthenticated again and report failures as LoginException.
			HttpServletRequest request = (HttpServletRequest) PolicyContext
					.getContext(WEB_REQUEST_KEY);
			checkTAMAuthenticated(request);
		} catch (Exception e) {
			_logger.fine("TAMLoginModuleException occured checking authentication from Servlet request."
					+ e);
		}

		_logger.fine("TAMLoginModule .initialize(Subject, CallbackHandler, Map<String,?>, Map<String,?>): Exit");
	}

	/**
	 * Builds the role set for the request's principal from populateRolesList and returns null when
	 * the request does not pass isTargetInterceptor. The checkConfig failure is thrown as is, and
	 * every later exception is wrapped in a LoginException.
	 */
	protected Group[] getRoleSets() throws LoginException {
		_logger.fine("TAMLoginModule.getRoleSets(): Entry");
		checkConfig();
		Group[] roleSets = null;

		try {
			HttpServletRequest request = getHttpServletRequest();
			PDPrincipal prin = checkTAMAuthenticated(request);

			if (prin != null) {
				List<String> roles = populateRolesList(prin);
				// Named "Roles", the group name JBoss login modules read roles from.
				SimpleGroup roleGroup = new SimpleGroup("Roles");
				ArrayList<Group> memberSet = new ArrayList<Group>();
				memberSet.add(roleGroup);

				// populateRolesList returns null for an unknown buildRolesFrom value, which leaves
				// the group empty instead of failing the login.
				if (roles != null) {
					Iterator<String> it = roles.iterator();
					while (it.hasNext()) {
						roleGroup.addMember(new SimplePrincipal(it.next()));
					}
				}
				// The array holds exactly the one Roles group.
				roleSets = new Group[memberSet.size()];
				memberSet.toArray(roleSets);
			}
		} catch (Exception e) {
			throw new LoginException(
					"Exception occured extracting PDPrincipal from Servlet request. "
							+ e);
		}
		return roleSets;
	}

	/**
	 * Makes sure the request authenticates and then returns the clear text of the static cached
	 * password, which validateEstablishedTrust stores after it has verified a password.
	 */
	protected String getUsersPassword() throws LoginException {
		_logger.fine("TAMLoginModule.getUsersPassword(): Entry");
		String pass = null;
		try {
			checkConfig();
			checkTAMAuthenticated(getHttpServletRequest());
			pass = _trustPasswd.getClearString();
		} catch (Exception e) {
			throw new LoginException(
					"Exception occured extracting PDPrincipal from Servlet request. "
							+ e);
		}
		return pass;
	}

	/**
	 * Stops work before the three settings every request needs are present; ID is only built when
	 * the reqHdrList option is given, so that option is required as well.
	 */
	private void checkConfig() throws LoginException {

		if ((ID == null) || (WebSealLoginID == null) || (_pdcfg == null)) {
			String msg = "The TAMLoginModule is missing required parameters.  Ensure the Valve has been"
					+ " specified with all the require parameters. Current params: idType = "
					+ idType
					+ "; loginID = "
					+ WebSealLoginID
					+ "; pdconfig = "
					+ _pdcfg + ". " + "The Valve cannot start.";
			throw new LoginException(msg);
		}
	}

	/**
	 * Returns this instance's cached principal if there is one. Otherwise it rebuilds
	 * ServerSources from hosts and ports and, only when isTargetInterceptor accepts the request,
	 * asks getPrincipal for a principal and caches it. Returns null when the request is not
	 * recognised as coming through the proxy; getPrincipal's exceptions propagate.
	 */
	private PDPrincipal checkTAMAuthenticated(HttpServletRequest request)
			throws Exception {
		_logger.fine("TAMLoginModule.checkTAMAuthenticated(Request): Entry. Request = "
				+ request);
		PDPrincipal prin = null;

		if (authPrin != null) {
			_logger.fine("TAMLoginModule.checkTAMAuthenticated(Request): Found existing authenticated principal '"
					+ authPrin.getName() + "'");
			return (PDPrincipal) authPrin;
		}

		// Sizes the trusted list for every host and port pair, so two hosts and three ports give
		// six slots; with no hosts the previous array is kept.
		if ((hosts != null) && (hosts.length > 0) && (ports != null)
				&& (ports.length > 0)) {
			ServerSources = new String[ports.length * hosts.length];
		} else if ((hosts != null) && (hosts.length > 0)) {
			ServerSources = new String[hosts.length];
		}

		// Add entries into the Servers sources array if
		// with the form 'hostname:port' or 'hostname:0'
		if (hosts != null) {
			// ServerSources was just reallocated, so start filling it from the beginning
			sourceCnt = 0;
			// Each host gets one entry per configured port, or a single host:0 entry when no ports
			// are set; entries that addASource rejects leave trailing slots null, and checkVia
			// never matches those.
			for (int i = 0; i < hosts.length; i++) {
				String host = hosts[i];

				if (ports != null) {
					for (int j = 0; j < ports.length; j++) {
						addASource(host, ports[j]);
					}
				} else {
					addASource(host, "0");
				}
			}
		}

		// authPrin stays null when the request is rejected or yields no principal, so the next
		// call evaluates the request again.
		if (isTargetInterceptor(request)) {
			prin = getPrincipal(request);
			if (prin != null) {
				_logger.fine("TAMLoginModule.checkTAMAuthenticated(Request): Setting authenticated principal to '"
						+ prin.getName() + "'");
				authPrin = prin;
			}
		}

		return prin;
	}

	/**
	 * Decides whether a request came through a trusted proxy. Every header in ID must be present;
	 * then, if Via checking is on, each of the last _viaDepth hops of the Via header must name a
	 * trusted host:port.
	 */
	private boolean isTargetInterceptor(HttpServletRequest request)
			throws IOException {
		_logger.fine("TAMLoginModule.isTargetInterceptor(Request): Entry. Request: "
				+ request);
		boolean bRequestViaWebSeal = false;
		boolean viaChecked = false;
		boolean matching = false;

		int cnt = 0;
		String[] elements = getIDElements();
		if (elements != null) {
			cnt = elements.length;
		}

		// A header counts as present when its plain name or its "-segments" variant is set, which
		// matches the split credential form that getPrincipal joins; the first missing header
		// rejects the request.
		for (int i = 0; i < cnt; i++) {
			// check each of the mandatory elements of the handshake
			// to ensure that they are present.
			if ((request.getHeader(ID[i]) != null)
					|| (request.getHeader(ID[i] + "-segments") != null)) {
				matching = true;
			} else {
				_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): The ID header "
						+ ID[i]
						+ " was not present in the HttpServletRequest."
						+ " Hence, it is not via WebSeal.");
				matching = false;
				break;
			}
		}
		if ((cnt > 0) && (matching)) {
			// If not checking the via header, consider it to have been checked
			if (_checkViaHeader == false) {
				_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Check VIA header set to false.");
				viaChecked = true;
				bRequestViaWebSeal = true;
				_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Exit. Retuning true");
				return bRequestViaWebSeal;
			}

			// The WebSeal ID property values were found,
			// so the Via header needs to be checked.
			String viaHeader = request.getHeader("via");
			// Without a Via header the request is accepted only when no trusted sources are
			// configured; a Via value that is empty after trimming is treated as checked and
			// accepted.
			if (viaHeader != null) {
				viaChecked = true;
				_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): VIA = "
						+ viaHeader);
				viaHeader = viaHeader.trim();

				if (viaHeader.length() > 0) {
					String[] hops = viaHeader.split(",");
					int hopLen = hops.length;
					// Index of the earliest hop to check, counted from the end. With three hops
					// and _viaDepth 1 it is 2 (last hop only); with _viaDepth 0 it is 0 (all
					// hops). A depth larger than the hop count gives a negative value, and the i
					// >= 0 bound then stops the loop at the first hop.
					int firstHopToCheck = (0 == _viaDepth) ? 0 : hopLen
							- _viaDepth;

					// Look at the Via header. If any one Server is not in
					// the list, return false. i.e:
					// Valid depth is 0 - Check every entry.
					// Valid depth is 1 - Check last entry.
					// Valid depth is 2 - Check last 2 entries..
					// Valid depth is hopLen - Check every entry.
					for (int i = hopLen - 1; i >= firstHopToCheck && i >= 0; i--) {
						// Each Hop entry should be of the format:
						// Via = [protocol] [Server]:[port]
						viaHeader = hops[i].trim();

						if (viaHeader.length() > 0) {
							// indexOf is case-sensitive, so the lowercase fragment matches both
							// "Proxy" and "proxy".
							if (ignoreProxy && viaHeader.indexOf("roxy") != -1) {
								continue;
							}

							// Splits "1.1 gw:443" into the protocol and "gw:443"; an entry with no
							// second space-separated token cannot name a host, so the request is
							// rejected.
							elements = viaHeader.split(" ");

							if (elements.length > 1) {
								viaHeader = elements[1].trim();

								String host;
								String port;

								// Split host name and port number
								elements = viaHeader.split(":");
								// A hop without a colon gets port 0, so it only matches a trusted
								// entry configured as host:0.
								if (elements.length > 1) {
									host = elements[0];
									port = elements[1];
								} else {
									host = viaHeader;
									port = "0";
								}

								// One untrusted hop among those checked rejects the whole request.
								if (checkVia(host, port) == false) {
									_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Host and port: "
											+ viaHeader
											+ " is not trusted.");
									bRequestViaWebSeal = false;
									_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Exit.  Returning false");
									return bRequestViaWebSeal;
								}
							} else {
								_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Incorrectly formatted via header entry encountered: "
										+ viaHeader);
								bRequestViaWebSeal = false;
								_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Exit.  Returning false");
								return bRequestViaWebSeal;
							}
						}
					}
				}
			} else if ((ServerSources == null) || (ServerSources.length == 0)) {
				_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest) No trusted sources in the list of trusted sources.");
				viaChecked = true;
			}

			// Everything checked out if true
			if (viaChecked) {
				bRequestViaWebSeal = true;
				_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Exit.  Returning true");
				return bRequestViaWebSeal;
			} else {
				bRequestViaWebSeal = false;
				_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Exit. Returning false");
				return bRequestViaWebSeal;
			}
		} else {
			// cnt is 0 when reqHdrList was never set, so such a module never accepts a request
			// here.
			if (cnt <= 0) {
				_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): There were no WebSeal ID property values. Hence, it is not via WebSeal.");
			}
			bRequestViaWebSeal = false;
			_logger.fine("TAMLoginModule.isTargetInterceptor(HttpServletRequest): Exit. Retuning false");
			return bRequestViaWebSeal;
		}

	}

	/**
	 * Requires the proxy's Basic credentials to pass validateEstablishedTrust, then builds a
	 * PDPrincipal from the idType header. Every failure is thrown as a plain Exception instead of
	 * returning null.
	 */
	private PDPrincipal getPrincipal(HttpServletRequest request)
			throws Exception {
		_logger.fine("TAMLoginModule.getPrincipal(HttpServletRequest): Entry");

		// Check that the request has been authenticated
		validateEstablishedTrust(request);

		PDPrincipal prin = null;

		// Get the header from the incoming connection.
		// The header value is passed on without decoding.
		String header = request.getHeader(idType);

		// Check for special case where multiple opaque credential
		// headers must be built into a single header for
		// processing
		if ((header == null || (header.length() <= 0 && idType
				.compareTo("iv-creds") == 0))) {
			// When the idType header is absent, or empty for iv-creds, the credential may arrive
			// split: iv-creds-segments holds the count N, and iv-creds-1 to iv-creds-N hold pieces
			// joined in order, so a count of 2 joins iv-creds-1 then iv-creds-2. A non-numeric
			// count throws NumberFormatException.
			String seg = request.getHeader("iv-creds-segments");
			if (seg != null) {
				int headerCount = Integer.parseInt(seg);
				StringBuffer sb = new StringBuffer();

				boolean headerFound = true;
				for (int i = 1; i <= headerCount; i++) {
					seg = request.getHeader("iv-creds-" + i);

					// A missing piece throws away the whole credential, so the null check below
					// fails the request.
					if (seg == null) {
						_logger.finest("TAMLoginModule.getPrincipal(Request): iv-creds-"
								+ i
								+ " header required but was not found in request");
						header = null;
						headerFound = false;
						break;
					} else {
						sb.append(seg);
					}
				}

				// A count of 0 leaves header as it was, null or empty, so it also fails below.
				if (headerFound && headerCount > 0) {
					header = sb.toString();
				}
			}
		}

		if (header != null && header.length() > 0) {
			try {
				// An iv-user value is passed as a user name string and an iv-creds value as the
				// header's bytes in the platform default charset. For any other idType no
				// principal is built, so the getName call below fails and is reported as an
				// exception.
				if (idType.compareTo("iv-user") == 0) {
					prin = createPDPrincipal(header);
				}
				if (idType.compareTo("iv-creds") == 0) {
					prin = createPDPrincipal(header.getBytes());
				}
			} catch (PDException e) {
				_logger.finest("TAMLoginModule.getPrincipal(Request): Exception encountered while constructing PDPrincipal: "
						+ e.toString());
				_logger.finest("TAMLoginModule.getPrincipal(Request): Exit");
				throw new Exception(
						"Exception encountered while constructing PDPrincipal: "
								+ e.toString());
			}

			try {
				// Just get the name of the user to test we have a good PDPrincipal
				String userName = prin.getName();
				_logger.finest("userName = " + userName);
			} catch(Exception e) {
				_logger.finest("TAMLoginModule.getPrincipal(Request) Exception"
				+ " encountered while extracting username from PDPrincipal: "+ e.toString());
				_logger.finest("TAMLoginModule.getPrincipal(Request): Exit");
				throw new Exception(
						"Exception encountered while extracting username from PDPrincipal: "
								+ e.toString());
			}
		} else {
			_logger.finest("TAMLoginModule.getPrincipal(Request): The header "
					+ idType + " in the HttpServletRequest was null.");
			_logger.finest("TAMLoginModule.getPrincipal(Request): Exit");
			throw new Exception("The header " + idType
					+ " in the HttpServletRequest was null.");
		}

		_logger.fine("TAMLoginModule.getPrincipal(HttpServletRequest): Exit");
		return prin;
	}

	/**
	 * Builds a principal from opaque credential bytes with the shared context for the current
	 * pdconfig; the String overload below does the same from a user name.
	 */
	private PDPrincipal createPDPrincipal(byte[] creds) throws PDException,
			Exception {
		_logger.fine("TAMLoginModule.createPDPrincipal(byte[]): Entry");
		PDAuthorizationContext context = getPDContext();
		PDPrincipal prin = new PDPrincipal(context, creds);
		_logger.fine("TAMLoginModule.createPDPrincipal(byte[]): Exit");
		return prin;
	}

	/**
	 * Returns the cached context for the current pdconfig and, on first use, creates and stores it
	 * while holding the table's monitor. A null from createPDContext makes Hashtable.put throw,
	 * which is reported as the same could-not-be-created exception.
	 */
	private PDAuthorizationContext getPDContext() throws Exception {
		_logger.fine("TAMLoginModule.getPDContext(): Entry");
		PDAuthorizationContext pdContext = null;

		pdContext = savedContextState.get(getPdconfig());

		if (pdContext == null) {
			synchronized (savedContextState) {
				try {
					pdContext = createPDContext(getPdconfig());
					// add to savedContextState hash table
					savedContextState.put(getPdconfig(), pdContext);
				} catch (Exception e) {
					_logger.finest("TAMLoginModule.getPDContext(). Error encountered while creating PDAuthorizationContext:"
							+ getPdconfig());
					e.printStackTrace();
					throw new Exception(
							"The Authorization context could not be created "
									+ e.toString());
				}
			}
		}
		_logger.fine("TAMLoginModule.getPDContext(): Exit");
		return pdContext;
	}

	private PDPrincipal createPDPrincipal(String header) throws PDException,
			Exception {
		_logger.fine("TAMLoginModule.createPDPrincipal(String): Entry");
		PDAuthorizationContext context = getPDContext();
		PDPrincipal prin = new PDPrincipal(context, header);
		_logger.fine("TAMLoginModule.createPDPrincipal(String): Exit");
		return prin;
	}

	/**
	 * Stores name:port at the next free slot when the host is non-empty and the port parses with
	 * Integer.decode, which also accepts forms with a 0x prefix. The port is stored as written,
	 * not normalised, and a rejected entry only leaves its slot empty.
	 */
	private void addASource(String name, String port) {
		_logger.fine("TAMLoginModule.addASource(String, String): Entry");

		// Validate HostName first
		if ((name == null) || (name.length() == 0)) {
			_logger.fine("TAMLoginModule.addASource(String, String) Invalid hostname found.");
			_logger.fine("TAMLoginModule.addASource(String, String): Exit");
			return;
		}

		// Validate the port
		try {
			Integer.decode(port);
		} catch (Exception e) {
			_logger.fine("TAMLoginModule.addASource(String, String) Invalid port found.");
			_logger.fine("TAMLoginModule.addASource(String, String): Exit");
			return;
		}
		ServerSources[sourceCnt++] = name + ":" + port;
		_logger.fine("TAMLoginModule.addASource(String, String): Added source = "
				+ name + ":" + port);
		_logger.fine("TAMLoginModule.addASource(String, String): Exit");
	}

	/**
	 * Requires a Basic Authorization header. While the static cached password is valid, the
	 * header's password must equal it; otherwise the password is verified by building a
	 * PDPrincipal for the configured login ID and is cached on success. Every failure throws, so a
	 * normal return means the credentials were accepted.
	 */
	private void validateEstablishedTrust(HttpServletRequest request)
			throws Exception {
		_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Entry");
		String authHeader = request.getHeader("Authorization");

		if ((authHeader != null) && (authHeader.startsWith("Basic "))) {
			// Authorization: Basic base64credentials
			String base64Credentials = authHeader.substring("Basic ".length());
			String credentials = new String(Base64.decode(base64Credentials));

			// credentials = username:password
			final String[] values = credentials.split(":", 2);

			// The limit of 2 keeps any further colons inside the password; a decoded value with no
			// colon gives one element and is rejected.
			if ((values != null) && (values.length == 2)) {
				// Authentication is always done as the configured WebSEAL ID
				String bauthUsername = WebSealLoginID;

				if (bauthUsername == null) {
					_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Null loginid username encountered.");
					_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Exit");
					throw new Exception(
							"Basic Authentication failed. Null loginid username.");
				}

				String bauthPassword = values[1];
				// Basic Authentication password must not be null
				if (bauthPassword == null) {
					_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Null password encountered.");
					_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Exit");
					throw new Exception(
							"Basic Authentication failed. Null password.");
				}

				boolean askPass = false;

				// Get cached password if it has not expired
				if (_trustPasswd != null) {
					// A cached value counts only while validPassword() holds and its clear text is
					// non-null; otherwise the password is verified again below and cached again.
					String passwd = _trustPasswd.getClearString();
					if (_trustPasswd.validPassword() && (passwd != null)) {
						_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): SSO password is cached. Attempting to authenticate "
								+ bauthUsername);

						// Check that the cached password matches
						if ((bauthPassword == null)
								|| !bauthPassword.equals(passwd)) {
							_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): SSO password cached. Authentication failed.");
							_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Exit");
							throw new Exception("Basic Authentication failed.");
						}
					} else {
						// Cached password has expired. Attempt to authenticate
						askPass = true;
					}
				} else {
					// Cached password was not found. Attempt to authenticate
					askPass = true;
				}

				// Use username password to authenticate if necessary
				if (askPass) {
					_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): SSO password not cached. Attempting to authenticate "
							+ bauthUsername);

					try {
						// Constructing the principal authenticates the user;
						// a PDException means the authentication failed.
						new PDPrincipal(getPDContext(),
								bauthUsername, bauthPassword.toCharArray());
					} catch (PDException e) {
						_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Authentication failed: "
								+ e.toString());
						_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Exit");
						e.printStackTrace();
						throw new Exception(
								"Basic Authentication failed.");
					}

					// Reached only after the check succeeds, so only verified passwords enter the
					// shared cache.
					setSSOPassword(bauthPassword.toCharArray());
				}

				_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Authentication succeeded.");
				_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Exit");
			} else {
				_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Incorrect basic auth username:password format found.");
				_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Exit");
				throw new Exception(
						"Basic Auth username/password field is formatted incorrectly.");
			}
		} else {
			_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Authentication method is not Basic Auth in HTTP request.");
			_logger.fine("TAMLoginModule.validateEstablishedTrust(HttpServletRequest): Exit");
			throw new Exception(
					"Basic Auth is expected in Trust Association mode.");
		}
	}

	/**
	 * On first use creates the shared MaskString with this instance's expiry time and later only
	 * replaces its value, so the expiry is fixed by whichever instance created it. If the writer
	 * lock is not granted, nothing is cached.
	 */
	private void setSSOPassword(final char[] newPasswd) {
		_logger.fine("TAMLoginModule.setSSOPassword(char[]): Entry");
		
		// Set the SSO password cache
		if (_trustPasswdLock.getWriterLock()) {
			String msg;
			if (_trustPasswd == null) {
				_logger
						.fine("TAMLoginModule.setSSOPassword(char[] newPasswd): Creating new cache");
				_trustPasswd = new MaskString(newPasswd, _ssoPwdExpiryTime);
			} else {
				_trustPasswd.setMaskedString(new String(newPasswd));
			}

			_trustPasswdLock.releaseLock();

			// The expiry text is used only for the log message.
			if (_ssoPwdExpiryTime > 0) {
				msg = "Expiry of cached WebSEAL SSO password set: "
						+ _ssoPwdExpiryTime;
			} else {
				msg = "Cached WebSEAL SSO password does not expire";
			}
			_logger.fine("TAMLoginModule.setSSOPassword(char[] newPasswd): "
					+ msg);
		}
		_logger.fine("TAMLoginModule.setSSOPassword(char[]): Exit");
	}

	private PDAuthorizationContext createPDContext(String configURL)
			throws PDException, MalformedURLException {
		_logger.fine("TAMLoginModule.createPDContext(String configURL): Entry.  configURL="
				+ configURL);
		PDAuthorizationContext context = null;
		URL url;
		try {
			url = new URL(configURL);
			_logger.fine("TAMLoginModule.createPDContext(String configURL): Entry.  url= "
					+ url);
		} catch (MalformedURLException e) {
			configURL = "file:///" + configURL;
			_logger.fine("TAMLoginModule.createPDContext(String configURL): Entry.  configURL= "
					+ configURL);
			url = new URL(configURL);
		}
		try {
			context = new PDAuthorizationContext(url);
		} catch (NoClassDefFoundError ncfe) {
			_logger.fine("CLASSNAME::ncfe:: .:: " + ncfe.toString());
		} catch (ClassCastException cce) {
			_logger.fine("CLASSNAME::cce:: .:: " + cce.toString());
		} catch (PDException pdEx) {
			// check if we have nested exceptions
			if (pdEx.getCause() instanceof ClassCastException) {
				_logger.fine("NoClassDefFoundError.! " + pdEx.toString());
			}
			if (pdEx.getCause() instanceof NullPointerException) {
				_logger.fine("NullPointerException.! " + pdEx.toString());
			}
			if (pdEx.getCause() instanceof NoClassDefFoundError) {
				_logger.fine("Nested::NoClassDefFoundError.! "
						+ pdEx.getCause());
			}
			throw pdEx;
		} catch (Throwable e) {
			_logger.fine("TAMLoginModule.! " + e.toString());
		}
		_logger.fine("TAMLoginModule.createPDContext(String configURL): Exit");
		return context;
	}

	/**
	 * Accepts a hop when ServerSources holds the exact host:port or host:0, compared without
	 * regard to case, so a host configured without ports matches any port: for hop gw:443 both
	 * gw:443 and gw:0 are tried. An absent or empty trusted list accepts every hop.
	 */
	private boolean checkVia(String hostName, String port) {
		_logger.fine("TAMLoginModule.checkVia(String, String): Entry");
		boolean found = false;
		String originalhost = hostName + ":0";
		hostName += ":" + port;

		if ((ServerSources != null) && (ServerSources.length != 0)) {
			for (int i = 0; i < ServerSources.length; i++) {
				String current = ServerSources[i];

				if ((originalhost.equalsIgnoreCase(current))
						|| (hostName.equalsIgnoreCase(current))) {
					_logger.fine("TAMLoginModule.checkVia(String, String): Exit.  Returning true");
					return true;
				}
			}

			_logger.fine("TAMLoginModule.checkVia(String, String): Exit.  Returning false");
		} else {
			_logger.fine("TAMLoginModule.checkVia(String, String): Trusted sources list is empty.");
			_logger.fine("TAMLoginModule.checkVia(String, String): Exit.  Returning true");
			return true;
		}
		return found;
	}

	/**
	 * Picks the role source from buildRolesFrom; the null case returns an empty list so the caller
	 * still publishes an empty Roles group, while an unrecognised value returns null.
	 */
	private List<String> populateRolesList(PDPrincipal prin) throws Exception {
		_logger.fine("TAMLoginModule.populateRolesList(PDPrincipal): Entry");
		List<String> roles = null;

		if (buildRolesFrom == null) {
			_logger.fine("TAMLoginModule.populateRolesList(PDPrincipal): Not building Role List.  Authorization will be delegated to JACC.");
		} else if (buildRolesFrom.equalsIgnoreCase("PDPrincipal")) {
			_logger.fine("TAMLoginModule.populateRolesList(PDPrincipal): Building Role List from PDPrincipal.");
			roles = getGroupsFromPDPrincipal(prin);
		} else if (buildRolesFrom.equalsIgnoreCase("JACC")) {
			_logger.fine("TAMLoginModule.populateRolesList(PDPrincipal): Building Role List from JACC.");
			roles = getRolesFromJACC(prin);
		} else {
			_logger.fine("TAMLoginModule.populateRolesList(PDPrincipal): Not building Role List - Unknown option.");
		}

		if (buildRolesFrom == null) {
			roles = new ArrayList<String>();
		}

		_logger.fine("TAMLoginModule.populateRolesList(PDPrincipal): Exit");
		return roles;
	}

	/**
	 * Asks TAMJACCJBossPolicy.GetRoles for the principal's roles; an exception is logged, and it
	 * or a null result gives an empty list, so a problem here never fails the login.
	 */
	private List<String> getRolesFromJACC(PDPrincipal prin) throws Exception {

		_logger.fine("TAMLoginModule.getRolesFromJACC(PDPrincipal): Entry");

		List<String> roleList = null;

		try {
			roleList = TAMJACCJBossPolicy.GetRoles(prin);
		} catch (Exception e) {
			_logger.fine("TAMLoginModule.getRolesFromJACC(): error " + e);
		}

		if (roleList == null) {
			roleList = new ArrayList<String>();
		}

		_logger.fine("TAMLoginModule.getRolesFromJACC(PDPrincipal): Exit");

		return roleList;
	}

	/**
	 * Reads the AZN_CRED_GROUPS attribute from the principal's attribute list and returns each
	 * value as a group name. A failure to get the attribute list gives an empty list, but a list
	 * without that attribute gives null.
	 */
	private ArrayList<String> getGroupsFromPDPrincipal(PDPrincipal prin)
			throws Exception {
		_logger.fine("TAMLoginModule.getGroupsFromPDPrincipal(PDPrincipal): Entry");
		ArrayList<String> groupArray = null;
		PDAttrs attrlist = null;

		try {
			attrlist = prin.getAttrlist(getPDContext());
		} catch (PDException e) {
			attrlist = null;
			if (_logger.isLoggable(Level.FINE)) {
				_logger.fine("TAMLoginModule.getGroupsFromPDPrincipal(PDPrincipal): prin.getAttrlist(getPDContext()): "
						+ e);
			}
		}

		String group;
		if (attrlist != null) {
			Collection<PDAttrValue> col = null;
			col = attrlist.getValues("AZN_CRED_GROUPS");

			if (col != null) {
				groupArray = new ArrayList<String>(col.size());
				Iterator<PDAttrValue> it = null;
				it = col.iterator();

				while (it.hasNext()) {
					// Each value is cast to String, so a non-string attribute value throws
					// ClassCastException out of this method.
					group = (String) it.next().getValue();
					_logger.fine("TAMLoginModule.getGroupsFromPDPrincipal(PDPrincipal): Adding group "
							+ group);
					groupArray.add(group);
				}
			} else {
				_logger.fine("TAMLoginModule.getGroupsFromPDPrincipal(PDPrincipal): No groups found");
			}
		} else {
			groupArray = new ArrayList<String>();
		}

		_logger.fine("TAMLoginModule.getGroupsFromPDPrincipal(PDPrincipal): Exit");
		return groupArray;
	}

	/**
	 * Splits a comma-separated option into trimmed entries, so " a, b " gives [a, b]; null or
	 * blank input returns null, which the callers treat as not configured. An empty entry, as in
	 * "a,,b", stays as an empty string, and addASource skips it as a host.
	 */
	private String[] getElements(String str) {
		_logger.fine("TAMLoginModule.getElements(String): Entry");
		String[] elements = null;

		if ((str != null) && (str.trim().length() > 0)) {
			// Parse the String into individual strings with the comma
			// delimiter
			elements = str.split(",");

			for (int idx = 0; idx < elements.length; idx++) {
				elements[idx] = elements[idx].trim();
				_logger.fine("TAMLoginModule.getElements(String): Added "
						+ elements[idx] + " to the list.");
			}
		} else {
			_logger.fine("TAMLoginModule.getElements(String): Exit.  Returning null");
			return null;
		}
		_logger.fine("TAMLoginModule.getElements(String): Exit");
		return elements;
	}

	public String getPdconfig() {
		return _pdcfg;
	}

	public void setPdconfig(String pdcfg) {
		_pdcfg = pdcfg;
	}

	public String getCheckViaHeader() {
		return Boolean.toString(_checkViaHeader);
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case; any other text, null included, gives
	 * false.
	 */
	public void setCheckViaHeader(String checkViaHeader) {
		_checkViaHeader = Boolean.valueOf(checkViaHeader).booleanValue();
	}

	public String getSsoPwdExpiry() {
		return Long.toString(_ssoPwdExpiryTime);
	}

	/**
	 * Converts seconds to milliseconds, so "900" gives 900000; non-numeric text throws
	 * NumberFormatException out of initialize.
	 */
	public void setSsoPwdExpiry(String ssoPwdExpiry) {
		// Expiry time is in seconds. Need to convert to milliseconds
		_ssoPwdExpiryTime = 1000 * Long.parseLong(ssoPwdExpiry);
	}

	public String getViaDepth() {
		return Integer.toString(_viaDepth);
	}

	/**
	 * 0 checks every Via hop; non-numeric text throws NumberFormatException out of initialize.
	 */
	public void setViaDepth(String viaDepth) {
		_viaDepth = Integer.parseInt(viaDepth);
	}

	public String getReqHdrList() {
		return requiredHeaderList;
	}

	/**
	 * Also rebuilds ID, which needs idType to be set first.
	 */
	public void setReqHdrList(String reqHdrList) {
		requiredHeaderList = reqHdrList;
		setIDElements(reqHdrList);
	}

	public String getBuildRolesFrom() {
		return buildRolesFrom;
	}

	public void setBuildRolesFrom(String roles) {
		buildRolesFrom = roles;
	}

	public String getLoginId() {
		return WebSealLoginID;
	}

	public void setLoginID(String loginID) {
		WebSealLoginID = loginID;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	/**
	 * Returns the parsed entries joined again with commas, so spaces from the original option text
	 * are gone.
	 */
	public String getHostnames() {
		return (hosts == null) ? null : String.join(",", hosts);
	}

	public void setHostnames(String hostnames) {
		hosts = getElements(hostnames);
	}

	public String getPorts() {
		return (ports == null) ? null : String.join(",", ports);
	}

	public void setPorts(String ports) {
		this.ports = getElements(ports);
	}

	public String getIgnoreProxy() {
		return Boolean.toString(ignoreProxy);
	}

	public void setIgnoreProxy(String ignoreProxy) {
		this.ignoreProxy = Boolean.valueOf(ignoreProxy).booleanValue();
	}

	private String[] getIDElements() {
		return ID;
	}

	/**
	 * Parses the required-header list into ID and appends idType when the list text does not
	 * contain it, so "iv-user,iv-groups" with idType iv-creds gives [iv-user, iv-groups,
	 * iv-creds]; a null or blank list gives just [idType]. The containment test is a substring
	 * search over the whole text.
	 */
	private void setIDElements(String elements) {
		_logger.fine("TAMLoginModule.setIDElements(String): Entry");
		String[] ids = null;
		if ((elements != null) && (elements.trim().length() > 0)) {
			int idx = elements.indexOf(idType);
			if (idx == -1) {
				// The idType was not specified in the required header
				// list. This will specifically check for the idType.
				if (elements.endsWith(",") == true) {
					// A trailing comma is reused so the split produces no empty entry.
					elements += idType;
				} else {
					elements += ("," + idType);
				}
			}

			ids = elements.split(",");
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ids[i].trim();
				_logger.fine("TAMLoginModule.setIDElements(String): Added "
						+ ids[i] + " to the list.");
			}

			ID = ids;
			_logger.fine("TAMLoginModule.setIDElements(String): Exit");
			return;
		} else {
			ids = new String[1];
			ids[0] = idType;
		}
		_logger.fine("TAMLoginModule.setIDElements(String): Added " + ids[0]
				+ " to the list.");
		ID = ids;
		_logger.fine("TAMLoginModule.setIDElements(String): Exit");
	}

	/**
	 * Fetches the current request from the JACC PolicyContext; on a PolicyContextException the
	 * trace is printed and null is returned.
	 */
	private HttpServletRequest getHttpServletRequest() {
		HttpServletRequest request = null;
		try {
			request = (HttpServletRequest) PolicyContext
					.getContext(WEB_REQUEST_KEY);
		} catch (PolicyContextException e) {
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Uses the principal cached by checkTAMAuthenticated when there is one, otherwise the
	 * superclass identity.
	 */
	@Override
	protected Principal getIdentity() {
		_logger.fine("TAMLoginModule.getIdentity(): Entry");
		Principal identity = authPrin;
		if (identity == null) {
			identity = super.getIdentity();
		}
		_logger.fine("TAMLoginModule.getIdentity(): Exit");
		return identity;
	}

	/**
	 * Runs the superclass login and reports success whenever it does not throw, ignoring its
	 * boolean result.
	 */
	@Override
	public boolean login() throws LoginException {
		_logger.fine("TAMLoginModule.login(): Entry");
		super.login();
		_logger.fine("TAMLoginModule.login(): Exit");
		return true;
	}
}
