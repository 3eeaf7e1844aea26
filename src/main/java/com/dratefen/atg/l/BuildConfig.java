package com.dratefen.atg.l;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
