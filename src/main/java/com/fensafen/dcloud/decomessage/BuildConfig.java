package com.fensafen.dcloud.decomessage;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
