/*
 * Immutable error value handed to completions and listeners; extra is optional and is left out of
 * toString when null, so code 1003 with no extra prints as Error{code=1003, desc=...}.
 */
package com.syroren.im;

/**
 * An SDK error: a code, a description and, optionally, what caused it (an RPC, a Throwable...).
 */
public class Error {

    public final int code;
    public final String desc;
    public final Object extra;

    public Error(int code, String desc) {
        this(code, desc, null);
    }

    public Error(int code, String desc, Object extra) {
        this.code = code;
        this.desc = desc;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "Error{code=" + code + ", desc=" + desc + (extra == null ? "" : ", extra=" + extra) + "}";
    }
}
