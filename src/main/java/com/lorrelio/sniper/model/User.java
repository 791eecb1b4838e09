/*
 * Immutable profile snapshot. All seven strings are final and set once by the constructor, and
 * only getters follow, so an instance cannot change after it is built. GetUserCallback fills it
 * from a Graph response, where email may be null and permissions is a ready-made multi-line text
 * rather than a list.
 */
package com.lorrelio.sniper.model;

public class User {

    private final String picture;
    private final String name;
    private final String first_name;
    private final String last_name;
    private final String id;
    private final String email;
    private final String permissions;

    /**
     * Values are stored as given, with no null checks. Five strings sit next to each other here,
     * so a swapped argument compiles without error.
     */
    public User(final String picture,
                final String name,
                final String first_name,
                final String last_name,
                final String id, final String email,
                final String permissions) {
        this.picture = picture;
        this.name = name;
        this.first_name = first_name;
        this.last_name = last_name;
        this.id = id;
        this.email = email;
        this.permissions = permissions;
    }

    public String getPicture() {
        return picture;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getPermissions() {
        return permissions;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }
}
