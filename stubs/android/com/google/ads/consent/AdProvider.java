/*
 * Stand-in for the ads consent library's AdProvider: one ad technology provider.
 */
package com.google.ads.consent;

public class AdProvider {
    private final String id;
    private final String name;
    private final String privacyPolicyUrl;

    public AdProvider(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    /** The provider's id. */
    public String a() {
        return id;
    }

    /** The provider's name. */
    public String b() {
        return name;
    }

    /** The provider's privacy policy URL. */
    public String c() {
        return privacyPolicyUrl;
    }
}
