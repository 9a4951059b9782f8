package com.tordefen.mobile.messagesmodule;

public final class BuildConfig {
}
