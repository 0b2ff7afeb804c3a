package com.obdavik.tech.mathschool;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
