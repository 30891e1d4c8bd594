/*
 * Collects a method name, a message and key-value infos, and toString joins the non-empty parts
 * with " | ". Flow gives traces that start with a shared logId.
 */
package com.syroren.im._internals.log.trace;

import com.syroren.im._internals.shared.StringChain;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One log line built in parts: "method | message | key: value, ...".
 */
public final class Trace {

    /**
     * The traces of one flow (e.g. one RPC) share its logId.
     */
    public static final class Flow {
        /**
         * Seeded from the clock when the class loads and incremented atomically. Each Flow
         * therefore gets a distinct id, larger than the one before.
         */
        private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

        public final long logId = lastId.incrementAndGet();

        public Trace trace() {
            // Each call starts a new Trace already holding logId, so the flow id comes first among
            // the infos.
            return new Trace().info("logId", logId);
        }
    }

    private String method;
    private String msg;
    private final StringChain infos = new StringChain();

    public static Trace once() {
        return new Trace();
    }

    public static Trace once(String fmt, Object... args) {
        return new Trace().msg(fmt, args);
    }

    public Trace method(String method) {
        this.method = method;
        return this;
    }

    public Trace msg(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            this.msg = fmt;
        } else {
            try {
                // Locale.US keeps number formatting the same on every device. A pattern that does
                // not match its arguments falls back to the raw pattern.
                this.msg = String.format(Locale.US, fmt, args);
            } catch (RuntimeException e) {
                this.msg = fmt;
            }
        }
        return this;
    }

    public Trace info(String key, Object value) {
        infos.add(key, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (method != null) {
            sb.append(method);
        }
        if (msg != null) {
            // The separator goes only between parts that are present: a method and infos without a
            // message give "method | infos".
            sb.append(sb.length() > 0 ? " | " : "").append(msg);
        }
        String info = infos.toString();
        if (!info.isEmpty()) {
            sb.append(sb.length() > 0 ? " | " : "").append(info);
        }
        return sb.toString();
    }
}
