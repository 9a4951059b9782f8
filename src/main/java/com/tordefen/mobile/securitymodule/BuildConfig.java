package com.tordefen.mobile.securitymodule;

public final class BuildConfig {}
