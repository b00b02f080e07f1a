package com.quavaren.ktuz;

public final class BuildConfig {
}
