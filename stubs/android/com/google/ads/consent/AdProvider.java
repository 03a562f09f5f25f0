/*
 * Stand-in for the ads consent library's AdProvider: one ad technology provider.
 */
package com.google.ads.consent;

/**
 * Keeps an ad provider's id, name and privacy policy URL as given.
 */
public class AdProvider {
    private final String id;
    private final String name;
    private final String privacyPolicyUrl;

    public AdProvider(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrlString() {
        return privacyPolicyUrl;
    }
}
