package com.zentaro.blpapi;

/**
 * Deprecated name of Identity.
 */
@Deprecated
public interface UserHandle extends Identity {

}
