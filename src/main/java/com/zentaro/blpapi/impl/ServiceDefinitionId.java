/*
 * Identifies a service definition by name and version string, with equality and hash built from
 * both fields and an ordering of versions that is only defined between ids sharing a name.
 */
package com.zentaro.blpapi.impl;

public class ServiceDefinitionId {
	private String name;
	private String version;
	
	public ServiceDefinitionId(String name, String version) {
		this.name = name;
		this.version = version;
	}
	
	public String getName() {
		return name;
	}
	
	public String getVersion() {
		return version;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof ServiceDefinitionId) {
			ServiceDefinitionId other = (ServiceDefinitionId) o;
			return name.equals(other.name) && version.equals(other.version);
		}
		return false;
	}
	
	/**
	 * Compares dot-separated numeric segments in order and returns the first nonzero difference;
	 * extra trailing segments count only when nonzero, so "1.2" vs "1.2.0" gives 0, "1.10" vs
	 * "1.9" gives 1 and "1.2" vs "1.2.3" gives -3. Different names throw IllegalArgumentException,
	 * and a non-numeric segment throws NumberFormatException.
	 */
	public int compareVersion(ServiceDefinitionId other) {
		if (name.compareTo(other.name) != 0) {
	        throw new IllegalArgumentException("incomparable ServiceDefinitionId");			
		}
		
		String[] xx = version.split("[.]");
		String[] yy = other.version.split("[.]");
		
		int l = (xx.length > yy.length? yy.length : xx.length);
		
		int rc = 0;
		for (int i = 0; i < l; ++i) {
			if ((rc = (Integer.parseInt(xx[i]) - Integer.parseInt(yy[i]))) != 0) {
				return rc;
			}
		}
		
		if (xx.length == yy.length) {
			return 0;
		} else if (xx.length > yy.length) {
			for (int i = l; i < xx.length; ++i) {
				if (0 != Integer.parseInt(xx[i])) {
					return Integer.parseInt(xx[i]);
				}
			}
			return 0;
		} else {
			for (int i = l; i < yy.length; ++i) {
				if (0 != Integer.parseInt(yy[i])) {
					return -1 * Integer.parseInt(yy[i]);
				}
			}
			return 0;
		}
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal ids hash alike.
		return name.hashCode() + version.hashCode();
	}
	
	@Override
	public String toString() {
		return "[" + name + "_" + version + "]";
	}
}
