package com.tordefen.mobile.obdwizardmodule;

public final class BuildConfig {
}
