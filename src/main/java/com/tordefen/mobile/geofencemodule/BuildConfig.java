package com.tordefen.mobile.geofencemodule;

public final class BuildConfig {
}
