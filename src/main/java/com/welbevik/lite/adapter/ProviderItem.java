/*
 * Holds a provider's id, name and url, fixed at construction; the name and url have getters, the
 * id has none.
 */
package com.welbevik.lite.adapter;

/**
 * One ad technology provider of the consent form.
 */
public class ProviderItem {
    private final String id;
    private final String name;
    private final String url;

    public ProviderItem(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
