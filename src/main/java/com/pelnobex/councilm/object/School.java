package com.pelnobex.councilm.object;

/**
 * A school the user follows for school alerts; two schools are the same when their ids match.
 */
public class School {

    private final String id;
    private final String name;

    public School(String id, String name) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof School && ((School) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
