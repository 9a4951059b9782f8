package com.tordefen.mobile.dashboardmodule;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
