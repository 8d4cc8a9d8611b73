/*
 * Wraps the JDK Kerberos login module to produce an authenticated Subject. The constructor loads
 * the module reflectively and fixes its options. getSubject then initializes the module, logs in
 * and commits on a fresh Subject for each call. The static helpers read the first Kerberos
 * principal from a Subject to get its name or realm.
 */
package com.zentaro.blpapi.impl;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

class KerberosLogin {
    private CallbackHandler callbackHandler;
    private LoginModule loginModule;
    private Map<String, String> loginOptions;
    
    public KerberosLogin() {
        this(null);
    }

    /**
     * Loading the module reflectively means a runtime without that class fails here with
     * IllegalStateException, and the same exception object carries whichever cause occurred. A
     * class that is not a LoginModule fails the cast and is reported the same way.
     */
    public KerberosLogin(CallbackHandler callbackHandler) {
        this.loginOptions = new HashMap<String, String>();
        this.callbackHandler = callbackHandler;
        IllegalStateException exception =
            new IllegalStateException("Krb5Login not supported");

        Class krb5LoginModule = null;
        try {
            krb5LoginModule = Class.forName(
                    "com.sun.security.auth.module.Krb5LoginModule");
        } catch (ClassNotFoundException e) {
            exception.initCause(e);
            throw exception;
        }
        
        try {
            this.loginModule = (LoginModule)krb5LoginModule.newInstance();
        } catch (InstantiationException e) {
            exception.initCause(e);
            throw exception;
        } catch (IllegalAccessException e) {
            exception.initCause(e);
            throw exception;
        } catch (ClassCastException e) {
            exception.initCause(e);
            throw exception;
        }
        
        // Prompting for credentials is only allowed when a callback
        // handler was supplied.
        
        this.loginOptions.put("useTicketCache", "true");
        // doNotPrompt is "true" exactly when no handler was given, so the module then does not ask
        // for credentials. The boolean is boxed and printed as "true" or "false".
        this.loginOptions.put("doNotPrompt",
                              ((Boolean)(this.callbackHandler == null)).toString());
    }
    
    /**
     * The same module instance is re-initialized on every call with an empty shared-state map and
     * the fixed options. login must come before commit, and commit places the principals and
     * credentials into the new Subject. A LoginException from either call propagates.
     */
    public Subject getSubject() throws LoginException  {
        Subject subject = new Subject();
        this.loginModule.initialize(subject,
                                    this.callbackHandler,
                                    new HashMap<String, String>(),
                                    this.loginOptions);
        
        // Try to login with the relevant information.
        this.loginModule.login();
        this.loginModule.commit();
        return subject;
    }

    /**
     * Returns the first KerberosPrincipal in the set's iteration order, or null when there is
     * none. The two getters below pass that null on.
     */
    static KerberosPrincipal findKerberosPrincipal(Subject subject) {
        Set<Principal> principalSet = subject.getPrincipals();
        for (Principal principal : principalSet) {
            if (principal instanceof KerberosPrincipal) {
                return (KerberosPrincipal)principal;
            }
        }
        return null;
    }
    
    public static String getKerberosName(Subject subject) {
        KerberosPrincipal kp = findKerberosPrincipal(subject);
        if (kp == null) {
            return null;
        }
        // The Kerberos name includes the realm, such as "user@REALM"; ActiveDirectoryQuery uses it
        // as the userPrincipalName.
        return kp.getName();
    }

    public static String getKerberosRealm(Subject subject) {
        KerberosPrincipal kp = findKerberosPrincipal(subject);
        if (kp == null) {
            return null;
        }
        return kp.getRealm();
    }
}
