package com.dalrilin.getrelaxedfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
