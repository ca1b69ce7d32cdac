package com.calsatra.service;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
