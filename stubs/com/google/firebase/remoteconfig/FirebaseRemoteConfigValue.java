// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfigValue (Firebase Remote
// Config, not served by any registry): a value with its source (FirebaseRemoteConfig.VALUE_SOURCE_*).
// A static value (the key is nowhere) reads as "" and 0.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value;
    }

    /** Throws IllegalArgumentException (NumberFormatException) when the value is not a long. */
    public long asLong() {
        return source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? 0L : Long.parseLong(value.trim());
    }
}
