package com.talvotia.edfviewer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
