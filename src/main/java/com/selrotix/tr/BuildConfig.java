package com.selrotix.tr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
