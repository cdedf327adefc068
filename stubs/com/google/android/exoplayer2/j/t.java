package com.google.android.exoplayer2.j;

import android.os.Build;

/**
 * Stand-in for ExoPlayer's util class, of which the crypto-info class reads only the platform's
 * API level.
 */
public final class t {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private t() {
    }
}
