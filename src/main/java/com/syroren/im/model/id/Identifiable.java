/*
 * Common type of message targets; getId returns the numeric id that each implementation holds.
 */
package com.syroren.im.model.id;

/**
 * Something messages can be sent to or come from: a user, a group or an app session.
 * Implementations compare by value.
 */
public interface Identifiable {
    long getId();
}
