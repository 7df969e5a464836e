/*
 * Stand-in for Google Play services' Scope (sign-in services, not rebuilt).
 */
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
