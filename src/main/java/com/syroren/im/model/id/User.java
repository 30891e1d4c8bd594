/*
 * User id compared by value.
 */
package com.syroren.im.model.id;

public final class User implements Identifiable {

    private final long id;

    public User(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Uid 0 is the anonymous user, who is never bound to the channel.
     */
    public boolean isAnonymous() {
        return id == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && ((User) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high half into the low half. For example, User(4294967297) hashes to 0, the
        // same as User(0), and equals still tells the two apart.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "User{" + id + "}";
    }
}
