package com.tordefen.mobile.cobraserverlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
