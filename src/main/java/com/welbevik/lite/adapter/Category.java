/*
 * Holds one category's number, name, logo and description, fixed at construction; only the number
 * and the name are readable through getters.
 */
package com.welbevik.lite.adapter;

/**
 * One category of the playlist. Number "0" stands for all categories.
 */
public class Category {
    private final String id;
    private final String name;
    private final String logo;
    private final String description;

    public Category(String id, String name, String logo, String description) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
