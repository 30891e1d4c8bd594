/*
 * Checked exception that carries an Error; its message is that Error's toString, or "null" when
 * error is null.
 */
package com.syroren.im._internals;

import com.syroren.im.Error;

/**
 * Thrown by RPC handlers to report their own Error.
 */
public class HummerException extends Exception {

    public final Error error;

    public HummerException(Error error) {
        super(String.valueOf(error));
        this.error = error;
    }
}
