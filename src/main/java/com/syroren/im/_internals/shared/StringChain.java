/*
 * Builds "key: value" pairs joined by ", " by chaining add calls.
 */
package com.syroren.im._internals.shared;

/**
 * "key: value, key: value" text built in a chain.
 */
public final class StringChain {

    private final StringBuilder sb = new StringBuilder();

    public StringChain add(String key, Object value) {
        // No separator before the first pair. add("a", 1).add("b", null) gives "a: 1, b: null".
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(key).append(": ").append(value);
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
