package com.tordefen.mobile.shared;

public final class BuildConfig {
}
