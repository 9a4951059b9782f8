package com.tordefen.mobile.speedalertmodule;

public final class BuildConfig {
}
