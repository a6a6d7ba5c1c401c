package com.vallenor.library;

/**
 * The build's constants, as an Android build would generate them; this build is a release one.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
