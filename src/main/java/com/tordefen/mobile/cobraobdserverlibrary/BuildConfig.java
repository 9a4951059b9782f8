package com.tordefen.mobile.cobraobdserverlibrary;

public final class BuildConfig {
}
