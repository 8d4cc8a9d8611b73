/*
 * Looks up one attribute of the logged-in Kerberos user in an LDAP directory. get builds an
 * optional callback handler from a system property and passes it to KerberosLogin to obtain an
 * authenticated Subject. It then takes the search filter and LDAP URL from system properties, or
 * derives them from the subject's principal name and realm. The search runs as an LdapSearchAction
 * inside Subject.doAs with that subject. Login, privileged-action and naming failures are logged
 * at WARNING and turned into a null result.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.security.PrivilegedActionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public class ActiveDirectoryQuery {
    
    private static final Logger logger =
        LogConfig.getLogger("blpapi.ActiveDirectoryQuery");
    
    /**
     * Instantiates the class named by a system property through its no-argument constructor. An
     * unset or empty property returns null, and KerberosLogin then sets doNotPrompt to true.
     * Reflection failures become the cause of an IllegalArgumentException. A class that loads but
     * does not implement CallbackHandler gets its own IllegalArgumentException.
     */
    static CallbackHandler createLoginCallbackHandler() {
        String className = System.getProperty(
                "com.zentaro.blpapi.auth.loginCallbackHandler");
        
        if (className == null || className.length() == 0) {
            return null;
        }
        
        // Built once so that each catch branch can attach its own cause and rethrow the same
        // message.
        IllegalArgumentException exception =
            new IllegalArgumentException(
                    "loginCallbackHandler specifies an invalid class");
        
        Object instance;
        try {
            instance = Class.forName(className).newInstance();
        } catch (InstantiationException e) {
            exception.initCause(e);
            throw exception;
        } catch (IllegalAccessException e) {
            exception.initCause(e);
            throw exception;
        } catch (ClassNotFoundException e) {
            exception.initCause(e);
            throw exception;
        }
        if (instance instanceof CallbackHandler) {
            return (CallbackHandler)instance;
        }
        throw new IllegalArgumentException(
                "class specified in loginCallbackHandler property must implement CallbackHandler");
    }
    
    static String toDistinguishedName(String kerberosRealm) {
        // split takes a regular expression, so the dot is escaped. An unescaped "." would match
        // every character.
        String []components = kerberosRealm.split("\\.");
        
        String server = System.getProperty(
                "com.zentaro.blpapi.auth.ldapServer");
        StringBuilder ldapUrl;
        if (server != null && server.length() != 0) {
            ldapUrl = new StringBuilder("ldap://" + server + "/");
        } else {
            ldapUrl = new StringBuilder("ldap:///");
        }
        for (int i = 0; i < components.length; i++) {
            // The comma goes only between components, never before the first.
            if (i != 0) {
                ldapUrl.append(',');
            }
            ldapUrl.append("DC=").append(components[i]);
        }
        return ldapUrl.toString();
    }
    
    // Escapes characters that have a special meaning in an LDAP search filter.
    static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Each of the five special characters becomes a backslash plus two hex digits, so "a*b"
        // becomes "a\2ab"; every other character is copied unchanged.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': escaped.append("\\5c"); break;
            case '*':  escaped.append("\\2a"); break;
            case '(':  escaped.append("\\28"); break;
            case ')':  escaped.append("\\29"); break;
            case '\0': escaped.append("\\00"); break;
            default:   escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    public static String get(String attribute) {
        String result;
        CallbackHandler callbackHandler = createLoginCallbackHandler();
        KerberosLogin krb5Login = new KerberosLogin(callbackHandler);
        try {
            Subject subject = krb5Login.getSubject();
            // A configured filter replaces the default entirely and is used exactly as given, with
            // no escaping applied.
            String search = System.getProperty(
                    "com.zentaro.blpapi.auth.ldapSearchFilter");
            if (search == null || search.length() == 0) {
                // Only the principal name is escaped, so a name containing *, ( or ) cannot alter
                // the filter's structure. A null name passes through escapeFilterValue, and
                // concatenation then puts the text "null" into the filter.
                String userPrincipalName = escapeFilterValue(
                        KerberosLogin.getKerberosName(subject));
                search = "(&(objectClass=user)(userPrincipalName=" +
                        userPrincipalName + "))";
            }
            String ldapUrl = System.getProperty(
                    "com.zentaro.blpapi.auth.ldapUrl");
            // The full ldapUrl property takes precedence; the ldapServer property only matters
            // when the URL is derived from the realm.
            if (ldapUrl == null || ldapUrl.length() == 0) {
                ldapUrl = toDistinguishedName(KerberosLogin.getKerberosRealm(subject));
            }
            
            // Call JNDI with JAAS subject
            logger.log(Level.INFO, "URL = " + ldapUrl + ", search filter = " + search);
            // doAs runs the search with this subject as the current one. Checked exceptions thrown
            // from run arrive wrapped in PrivilegedActionException.
            result = Subject.doAs(subject,
                    new LdapSearchAction(ldapUrl, search,
                        attribute));
            return result;
        } catch (LoginException e) {
            logger.log(Level.WARNING, "LDAPSearch failed: ", e);
            return null;
        } catch (PrivilegedActionException e) {
            logger.log(Level.WARNING, "LDAPSearch failed: ", e);
            return null;
        } catch (NamingException e) {
            logger.log(Level.WARNING, "LDAPSearch failed: ", e);
            return null;
        }
    }
}
