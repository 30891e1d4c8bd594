/*
 * Identifies an app session by type and id together. Two sessions are equal only when both fields
 * match, and two null types count as equal. hashCode mixes the same two fields, so equal sessions
 * hash alike.
 */
package com.syroren.im.model.id;

/**
 * A session of the app itself (official accounts, notices), told apart by its type.
 */
public final class AppSession implements Identifiable {

    private final String type;
    private final long id;

    public AppSession(String type, long id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppSession)) {
            return false;
        }
        AppSession other = (AppSession) o;
        return other.id == id && (type == null ? other.type == null : type.equals(other.type));
    }

    @Override
    public int hashCode() {
        // The long id is folded into an int by XORing its high and low halves, then scaled by 31
        // before the type's hash is added.
        return 31 * (int) (id ^ (id >>> 32)) + (type == null ? 0 : type.hashCode());
    }

    @Override
    public String toString() {
        return "AppSession{" + type + ", " + id + "}";
    }
}
