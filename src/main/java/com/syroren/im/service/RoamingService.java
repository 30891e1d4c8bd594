/*
 * Declares no methods.
 */
package com.syroren.im.service;

public interface RoamingService {
}
