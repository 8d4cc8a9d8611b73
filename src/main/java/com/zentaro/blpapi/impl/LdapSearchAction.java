/*
 * Performs one LDAP subtree search and returns the first value of one attribute from the first
 * match. It is a PrivilegedExceptionAction run through Subject.doAs, and GSSAPI authentication
 * binds with that subject's Kerberos credentials. Each run opens its own directory context and
 * closes it before returning.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.NotFoundException;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

class LdapSearchAction implements PrivilegedExceptionAction<String> {
	private final String[] attributes;

	private final String url;

	private final String filter;

	/**
	 * The constructor only stores its arguments. The requested-attribute list holds just
	 * attributeName, which search reads back as attributes[0].
	 */
	public LdapSearchAction(String ldapUrl, String filter,
			String attributeName) throws NamingException {
		this.url = ldapUrl;
		this.filter = filter;
		attributes = new String[] { attributeName };
	}

	/**
	 * Runtime exceptions are wrapped in PrivilegedActionException. A checked NamingException
	 * propagates unchanged from run, and doAs wraps it as well.
	 */
	public String run() throws Exception {
		try {
			return search();
		} catch (RuntimeException e) {
			throw new PrivilegedActionException(e);
		}
	}

	private String search() throws NamingException {
		// InitialDirContext takes its environment as a Hashtable. The GSSAPI setting makes the
		// bind use the Kerberos credentials of the current Subject.
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		properties.put(Context.PROVIDER_URL, url);
		properties.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");

		DirContext context = new InitialDirContext(properties);
		NamingEnumeration<SearchResult> answer = null;
		try {
			SearchControls constraints = new SearchControls();
			constraints.setReturningAttributes(attributes);
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The empty name searches from the base given in the provider URL's path, and the
			// subtree scope covers everything beneath it.
			answer = context.search("",
					filter, constraints);
			if (!answer.hasMoreElements()) {
				throw new NotFoundException("LDAP search returned no results");
			}

			// Only the first result is read; any further matches are ignored.
			SearchResult sr = answer.next();
			Attributes attributes = sr.getAttributes();
			if (attributes == null) {
				throw new NotFoundException(
						"LDAP search returned result with no matching attributes");
			}

			Attribute samAttr = attributes.get(this.attributes[0]);
			if (samAttr == null) {
				throw new NotFoundException(
						"Result of LDAP search doesn't contain attribute "
								+ this.attributes[0]);
			}

			// Only the first value of a multi-valued attribute is returned, converted with
			// toString.
			return samAttr.get(0).toString();
		} finally {
			// A failed close does not change the result of the search.
			if (answer != null) {
				// answer is still null when the search call itself threw, so only the context
				// needs closing in that case.
				try {
					answer.close();
				} catch (NamingException ignored) {
				}
			}
			try {
				context.close();
			} catch (NamingException ignored) {
			}
		}
	}
}
