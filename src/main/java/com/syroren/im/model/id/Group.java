/*
 * Group id compared by value. A Group never equals a User or AppSession with the same number,
 * because equals first requires the object to be a Group.
 */
package com.syroren.im.model.id;

public final class Group implements Identifiable {

    private final long id;

    public Group(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && ((Group) o).id == id;
    }

    @Override
    public int hashCode() {
        return 31 + (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Group{" + id + "}";
    }
}
