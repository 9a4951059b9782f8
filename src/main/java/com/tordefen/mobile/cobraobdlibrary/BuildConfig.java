package com.tordefen.mobile.cobraobdlibrary;

public final class BuildConfig {
}
