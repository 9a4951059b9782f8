package com.tordefen.mobile.realtimemodule;

public final class BuildConfig {
}
