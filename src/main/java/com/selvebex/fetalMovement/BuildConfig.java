package com.selvebex.fetalMovement;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
