package com.tordefen.mobile.navigationmodule;

public final class BuildConfig {
}
