/*
 * Holds the optional bounds of a message fetch. They are set through chained setters and read
 * through getters, and a field left unset reads as null.
 */
package com.syroren.im.model.chat.store;

import com.syroren.im.model.chat.Message;

/**
 * Which page of a chat's messages to fetch: the newest ones before a bound, at most limit of
 * them. Without a bound the newest messages are fetched.
 */
public final class FetchingClauses {

    private Long beforeTimestamp;
    private String uuid;
    private Message beforeMessage;
    /**
     * Boxed so that an unset limit, which is null, stays distinct from a limit of 0.
     */
    private Integer limit;

    public FetchingClauses setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public FetchingClauses setBeforeMessage(Message message) {
        this.beforeMessage = message;
        return this;
    }

    public Long getBeforeTimestamp() {
        return beforeTimestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public Message getBeforeMessage() {
        return beforeMessage;
    }

    public Integer getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        // The bound message is printed by its uuid only, not in full.
        return "FetchingClauses{before=" + (beforeMessage == null ? null : beforeMessage.getUuid())
                + ", limit=" + limit + "}";
    }
}
