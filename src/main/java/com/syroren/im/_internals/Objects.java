/*
 * Null-safe equality: two nulls are equal, one null never is.
 */
package com.syroren.im._internals;

public final class Objects {

    public static boolean equals(Object a, Object b) {
        return (a == null && b == null) || ((a != null && b != null) && a.equals(b));
    }

}
