/*
 * Builds an authorization token request from a semicolon-separated key=value option string.
 * authorize rejects an empty string and then runs three steps in order. parseOptions fills an
 * AuthOptions and validates it, throwing IllegalArgumentException. resolveIpv4 finds a usable IPv4
 * address, throwing IllegalStateException if none exists. fillTokenRequest then adds user logon or
 * directory info, application info, that address and a list of local and display IPs to the
 * IpAddressInfo. authenticationMode acts as a bit set: 1 is user, 2 is application and 3 is both.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.DisplayIP;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Logger;

public class AuthorizationUtil {
    private static final Logger LOG = LogConfig.getLogger("blpapi.TokenUtil");

    /**
     * The defaults are user-only mode, OS logon, no application auth type (-1) and no directory
     * property or application name, so an option string may set any subset of keys.
     */
    static class AuthOptions {
	int authenticationMode;
	int authenticationType;
	int applicationAuthType;
	String dirSvcPropertyName;
	String applicationName;

	AuthOptions() {
	    authenticationMode = 1;
	    authenticationType = 0;
	    applicationAuthType = -1;
	    dirSvcPropertyName = null;
	    applicationName = null;
	}
    }

    /**
     * Keys and values are trimmed and matched case-insensitively, and a repeated key overwrites
     * the earlier one; for example "AuthenticationMode=APPLICATION_ONLY; ApplicationName=app"
     * gives mode 2 and applicationName "app".
     */
    private static void parseOptions(AuthOptions authOption, String authOptionString) {
	String[] opts = authOptionString.split(";");
	for (int iOpt=0; iOpt < opts.length; ++ iOpt) {
	    String s = opts[iOpt];
	    int iEq = s.indexOf('=');
	    // Segments with no '=' (including empty ones from a trailing ';') are silently skipped
	    // rather than rejected.
	    if (iEq == -1) {
		continue;
	    }
	    String key = s.substring(0, iEq);
	    key = key.trim();
	    // Splits at the first '=', so a value may itself contain '='.
	    String value = s.substring(iEq + 1);
	    value = value.trim();
	    if ("AuthenticationMode".equalsIgnoreCase(key)) {
		if ("USER_ONLY".equalsIgnoreCase(value)) {
		    //AuthOptions_UserOnly
		    authOption.authenticationMode = 1;
		} else if ("APPLICATION_ONLY".equalsIgnoreCase(value)) {
		    //AuthOptions_AppOnly
		    authOption.authenticationMode = 2;
		} else if ("USER_AND_APPLICATION".equalsIgnoreCase(value)) {
		    //AuthOptions_UserAndApp
		    authOption.authenticationMode = 3;
		} else {
		    LOG.warning("Invalid AuthenticationMode " + value);
		    throw new IllegalArgumentException("Invalid authorization option: Invalid AuthenticationMode " + value + ". Authorization option: " + authOptionString);
		}
	    } else if ("AuthenticationType".equalsIgnoreCase(key)) {
		if ("OS_LOGON".equalsIgnoreCase(value)) {
		    // OperatingSystem
		    authOption.authenticationType = 0;
		} else if ("DIRECTORY_SERVICE".equalsIgnoreCase(value)) {
		    // Directory Service
		    authOption.authenticationType = 1;
		} else {
		    LOG.warning("Invalid AuthenticationType " + value);
		    throw new IllegalArgumentException("Invalid authorization option: Invalid AuthenticationType " + value + ". Authorization option: " + authOptionString);
		}
	    } else if ("DirSvcPropertyName".equalsIgnoreCase(key)) {
		authOption.dirSvcPropertyName = value;
	    } else if ("ApplicationAuthenticationType".equalsIgnoreCase(key)) {
		if ("APPNAME_AND_KEY".equalsIgnoreCase(value)) {
		    authOption.applicationAuthType = 0;
		} else if ("DIGITAL_SIGNATURE".equalsIgnoreCase(value)) {
		    authOption.applicationAuthType = 1;
		} else {
		    LOG.warning("Invalid ApplicationAuthenticationType " + value);
		    throw new IllegalArgumentException("Invalid authorization option: ApplicationAuthenticationType " + value + ". Authorization option: " + authOptionString);
		}
	    } else if ("ApplicationName".equalsIgnoreCase(key)) {
		authOption.applicationName = value;
	    } else {
                LOG.warning("Invalid option " + key);
                throw new IllegalArgumentException("Invalid option:  "
                        + value + ". Authorization option: "
                        + authOptionString);
            }
	}
	// Cross-field checks run after the loop, so key order in the string does not matter; bit 1
	// (mode 1 or 3) with DIRECTORY_SERVICE needs a non-empty DirSvcPropertyName.
	if ((authOption.authenticationMode & 1) != 0
	    && (authOption.authenticationType == 1)
	    && (authOption.dirSvcPropertyName == null ||
		authOption.dirSvcPropertyName.length() == 0)) {
	    LOG.warning("DirSvcPropertyName is required for DIRECTORY_SERVICE authentication");
	    throw new IllegalArgumentException("Invalid authorization option: DirSvcPropertyName is required for DIRECTORY_SERVICE authentication. Authorization option: " + authOptionString);
	}
	// Bit 2 (mode 2 or 3) needs a non-empty ApplicationName; ApplicationAuthenticationType is not
	// required, and if it stays -1, fillTokenRequest attaches no AppInfo.
	if ((authOption.authenticationMode & 2) != 0
	    && (authOption.applicationName == null ||
		authOption.applicationName.length() == 0)) {
	    LOG.warning("ApplicationName is required for APPLICATION authentication");
	    throw new IllegalArgumentException("Invalid authorization option: ApplicationName is required for APPLICATION authentication. Authorization option: " + authOptionString);
	}
    }

  /**
   * Gathers every non-loopback, non-multicast IPv4 address on every interface as LOCAL_IP, then
   * appends up to two display addresses from DisplayIP; the list replaces the request's address
   * infos and its size is returned.
   */
  private static int collectLocalIps(IpAddressInfo tokenRequest) {
    ArrayList<DeviceAddressInfo> addressInfos =
            new ArrayList<DeviceAddressInfo>();

    try {
        Enumeration<NetworkInterface> enumNifs =
                NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces returns null when the machine has no interfaces, and a
        // SocketException below also abandons the scan; in both cases the DisplayIP lookups still
        // run.
        if (enumNifs != null) {
            while (enumNifs.hasMoreElements()) {
                NetworkInterface nif = enumNifs.nextElement();
                Enumeration<InetAddress> enumAddr =
                        nif.getInetAddresses();
                while (enumAddr.hasMoreElements()) {
                    InetAddress addr = enumAddr.nextElement();
                    if (!isUsableIpv4(addr)) {
                        continue;
                    }
                    DeviceAddressInfo deviceInfo = new DeviceAddressInfo();
                    deviceInfo.setDeviceAddress(addr.getHostAddress());
                    deviceInfo.setAddressType(AddressType.LOCAL_IP);

                    LOG.fine("Adding " + addr.getHostAddress()
                                    + " as a Local IP to TokenRequest");
                    addressInfos.add(deviceInfo);
                }
            }
        }
    } catch (SocketException ex) {
        // Nothing to do.
    }

    InetAddress wfIp = DisplayIP.getDisplayIP(DisplayIP.AddressType.ADDR_WF_QUERYSESSIONINFORMATION);
    if (null != wfIp) {
        DeviceAddressInfo deviceInfo = new DeviceAddressInfo();
        deviceInfo.setDeviceAddress(wfIp.getHostAddress());
        deviceInfo.setAddressType(AddressType.WF_QUERYSESSIONINFORMATION);

        LOG.fine("Adding " + wfIp.getHostAddress()
                + " as a WFAPI IP to TokenRequest");
        addressInfos.add(deviceInfo);
    }

    InetAddress wtsIp = DisplayIP.getDisplayIP(
            DisplayIP.AddressType.ADDR_WTS_QUERYSESSIONINFORMATION);
    if (null != wtsIp) {
        DeviceAddressInfo deviceInfo = new DeviceAddressInfo();
        deviceInfo.setDeviceAddress(wtsIp.getHostAddress());
        deviceInfo.setAddressType(AddressType.WTS_QUERYSESSIONINFORMATION);

        LOG.fine("Adding " + wtsIp.getHostAddress()
                + " as a WTSAPI IP to TokenRequest");
        addressInfos.add(deviceInfo);
    }

    tokenRequest.setAddressInfos(addressInfos);

    return addressInfos.size();
  }

    /**
     * The user section runs only for modes 1 and 3, and the application section only for modes 2
     * and 3; address collection always runs last and throws if it finds nothing.
     */
    private static void fillTokenRequest(IpAddressInfo tokenRequest, AuthOptions authOption, Inet4Address ip) {
	if (authOption.authenticationMode == 1 || authOption.authenticationMode == 3) {
	    switch (authOption.authenticationType) {
	    case 1:
	    {
		LogonRequest request = new LogonRequest();
		request.selectDirectoryServiceInfo();
		UserPropertyInfo userPropertyInfo = request.getDirectoryServiceInfo();

		userPropertyInfo.setPropertyName(authOption.dirSvcPropertyName);

		// The user info is attached before the directory lookup, so a null lookup result throws
		// with tokenRequest already partly filled.
		tokenRequest.setUserInfo(request);
		String userId = ActiveDirectoryQuery.get(authOption.dirSvcPropertyName);
		if (userId != null) {
		    userPropertyInfo.setUserId(userId);
		} else {
		    LOG.warning("Directory lookup failed");
		    throw new IllegalStateException("Failed to get Attribute value from the directory"
                                            + "for authentication.");
		}
	    }
		break;
	    case 0:
	    {
		LogonRequest request = new LogonRequest();
		request.selectLogonInfo();
		UserLogonInfo userLogonInfo = request.getLogonInfo();
		tokenRequest.setUserInfo(request);
		String userName = null;
		String domainName = null;
		Object userSystem = null;
		String className = null;
		// os.name picks the platform class: Windows uses NTSystem getName and getDomain; anything
		// else uses UnixSystem getUsername with an empty domain. Both are loaded by name through
		// reflection, so a missing class or failed call becomes IllegalStateException.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
		    Class userSysClass = null;
		    try {
			className = "com.sun.security.auth.module.NTSystem";
			userSysClass = Class.forName(className);
		    }
		    catch (ClassNotFoundException e) {
			LOG.warning("Generate token on " + e.getMessage());
			throw new IllegalStateException("Can't get class: " + className);
		    }
		    try {
			userSystem = userSysClass.newInstance();
                        Method getNameMethod = userSysClass.getMethod(
                                "getName", (Class[])null);
                        userName = (String) getNameMethod.invoke(
                                userSystem, (Object[])null);
                        Method getDomainMethod = userSysClass.getMethod(
                                "getDomain", (Class[])null);
                        domainName = (String) getDomainMethod.invoke(
                                userSystem, (Object[])null);
		    } catch (Exception e) {
			LOG.severe("Generate token on " + e.getMessage());
			throw new IllegalStateException("Can't get user name/domain.");
		    }
		} else {
		    Class userSysClass = null;
		    try {
			className = "com.sun.security.auth.module.UnixSystem";
			userSysClass = Class.forName(className);
		    }
		    catch (ClassNotFoundException e) {
			LOG.warning("Generate token on " + e.getMessage());
			throw new IllegalStateException("Can't get class: " + className);
		    }
		    try {
			userSystem = userSysClass.newInstance();
                        Method getNameMethod = userSysClass.getMethod(
                                "getUsername", (Class[])null);
                        userName = (String) getNameMethod.invoke(userSystem,
                                (Object[])null);
			domainName = "";
		    } catch (Exception e) {
			LOG.severe("Generate token on " + e.getMessage());
			throw new IllegalStateException("Can't get user name/domain.");
		    }
		}
		    
		// Both name and domain must be non-null; on non-Windows the domain is always "", so only a
		// null user name can fail here.
		if (userName != null && domainName != null) {
		    userLogonInfo.setUserName(userName);
		    userLogonInfo.setDomainName(domainName);
		    } else {
			LOG.warning("getLogonInfo failed");
			throw new IllegalStateException("Failed to get Logon information for authentication.");
		    }
	    }
		break;
	    // parseOptions only ever sets type 0 or 1, so 2 (no user info) and the default branch are
	    // reached only if a caller sets authenticationType directly.
	    case 2:
		break;
	    default:
		throw new IllegalArgumentException("Invalid authentication type");
	    }
	}

	if (authOption.authenticationMode == 2 || authOption.authenticationMode == 3) {
	    // Only APPNAME_AND_KEY (0) adds application info here; DIGITAL_SIGNATURE (1) and the unset
	    // value -1 add none.
	    if (authOption.applicationAuthType == 0) {
		AppInfo appInfo = new AppInfo();
		appInfo.selectAppNameAndKey();
		appInfo.getAppNameAndKey().setAppName(authOption.applicationName);
		tokenRequest.setAppInfo(appInfo);
	    }
	}
    tokenRequest.setIpAddress(ip.getHostAddress());
    int cnt = collectLocalIps(tokenRequest);
    if (cnt == 0) {
        throw new IllegalStateException(
                "No valid IPs found for token generation.");
    }
    }

  /**
   * Null-safe; rejects loopback, multicast and every non-IPv4 address, so it also screens
   * candidates for collectLocalIps.
   */
  private static boolean isUsableIpv4(InetAddress ip) {
    return (ip != null
            && !ip.isLoopbackAddress()
            && !ip.isMulticastAddress()
            && ip instanceof Inet4Address);
  }

  private static InetAddress resolveIpv4(InetAddress ip) {
    if (!isUsableIpv4(ip)) {
        try {
            ip = InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            // Nothing to do.
        }
    }

    if (!isUsableIpv4(ip)) {
        boolean foundIp = false;
        Enumeration<NetworkInterface> enumNifs = null;
        try {
            enumNifs = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            // Nothing to do.
        }
        if (enumNifs != null) {
            while (!foundIp && enumNifs.hasMoreElements()) {
                NetworkInterface nif = enumNifs.nextElement();
                Enumeration<InetAddress> enumAddr =
                        nif.getInetAddresses();
                while (!foundIp && enumAddr.hasMoreElements()) {
                    // ip is overwritten with each candidate, so if none qualifies it ends as the
                    // last address examined and the final check throws.
                    ip = enumAddr.nextElement();
                    if (isUsableIpv4(ip)) {
                        foundIp = true;
                    }
                }
            }
        }
    }

    if (!isUsableIpv4(ip)) {
        throw new IllegalStateException(
                "Cannot get valid IPv4 address for authorization");
    }

    return ip;
  }

  /**
   * The tokenRequest is changed in place; parsing errors surface as IllegalArgumentException
   * before any address lookup or request field is touched.
   */
  public static void authorize(IpAddressInfo tokenRequest,
        String authOptionString,
        InetAddress ip) {
	if (authOptionString == null || authOptionString.length() == 0) {
	    throw new IllegalArgumentException("Empty authorization option");
	}

    AuthOptions authOption = new AuthOptions();
	parseOptions(authOption, authOptionString);
    ip = resolveIpv4(ip);
	// The cast cannot fail, because resolveIpv4 returns only addresses that passed isUsableIpv4,
	// which requires Inet4Address.
	fillTokenRequest(tokenRequest, authOption, (Inet4Address)ip);
    }
}
