/*
 * Supplies the login token bytes for a given uid.
 */
package com.syroren.im.model.auth;

/**
 * Gives the login token of a user when the channel binds.
 */
public interface TokenProvider {
    byte[] getToken(long uid);
}
