package com.ellavan.softphone.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
