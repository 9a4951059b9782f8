package com.tordefen.mobile.passcodemodule;

public final class BuildConfig {
}
