package com.rennevan.pvefc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
