/*
 * Describes one message source: either a private queue with a name and a polling interval in
 * milliseconds, or a shared queue with a numeric id. Exactly one of the two parts is set, chosen
 * by which constructor was used.
 */
package com.syroren.im._internals.mq;

/**
 * Where incoming messages are fetched from: the user's own queue (Private) or a queue shared by
 * many users (Shared).
 */
public final class Source {

    public static final class Private {
        public final String name;
        public final long pollingInterval;

        public Private(String name, String group, long pollingInterval) {
            this.name = name;
            this.pollingInterval = pollingInterval;
        }
    }

    public static final class Shared {
        public final long id;

        public Shared(long id, String name) {
            this.id = id;
        }
    }

    /**
     * Each constructor sets one of these two fields and leaves the other null.
     */
    public final Private privateSource;
    public final Shared sharedSource;

    public Source(Private privateSource) {
        this.privateSource = privateSource;
        this.sharedSource = null;
    }

    public Source(Shared sharedSource) {
        this.privateSource = null;
        this.sharedSource = sharedSource;
    }

    @Override
    public String toString() {
        // Private wins when set. For example, Private("inbox", group, 3000) prints
        // "Source{private, inbox, 3000ms}", and Shared(7, name) prints "Source{shared, 7}".
        return privateSource != null
                ? "Source{private, " + privateSource.name + ", " + privateSource.pollingInterval + "ms}"
                : "Source{shared, " + sharedSource.id + "}";
    }
}
