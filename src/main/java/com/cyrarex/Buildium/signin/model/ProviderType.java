package com.cyrarex.Buildium.signin.model;

/**
 * Represents the possible providers that can be used to validate credentials
 */
public enum ProviderType {
    GOOGLE("google"),
    FACEBOOK("facebook"),
    BUILDIUM("buildium"),
    O_AUTH("OAuth");

    private final String value;

    private ProviderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean matches(String value) {
        return getValue().equals(value);
    }

    /**
     * Gets the provider for the given string, null if it is not recognised.
     */
    public static ProviderType fromValue(final String value) {
        for (final ProviderType providerType : ProviderType.values()) {
            if (providerType.matches(value)) {
                return providerType;
            }
        }

        return null;
    }

    public boolean isBuildiumBased() {
        return this == BUILDIUM || this == O_AUTH;
    }
}
