package com.tordefen.mobile.specialmodesmodule;

public final class BuildConfig {
}
