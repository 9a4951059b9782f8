package com.tordefen.mobile.settingsmodule;

public final class BuildConfig {}
