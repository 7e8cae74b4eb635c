package com.talvetix.kjzz;

public final class BuildConfig {
}
