package com.sollatec.vts.roadmaster_new;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
