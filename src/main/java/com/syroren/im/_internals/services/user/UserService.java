package com.syroren.im._internals.services.user;

/**
 * The signed-in user's service; services that need the user depend on it.
 */
public interface UserService {
}
