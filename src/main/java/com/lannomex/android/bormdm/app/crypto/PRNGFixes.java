package com.lannomex.android.bormdm.app.crypto;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Checks at start-up that SecureRandom works before any key is made.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    /**
     * Seeds a SecureRandom with device and time data (which only adds to its own seed) and checks
     * that two outputs differ; throws SecurityException otherwise.
     */
    public static void apply() {
        SecureRandom random = new SecureRandom();
        random.setSeed(ByteBuffer.allocate(24)
                .putLong(System.currentTimeMillis())
                .putLong(SystemClock.elapsedRealtimeNanos())
                .putInt(Process.myPid())
                .putInt(String.valueOf(Build.FINGERPRINT).hashCode())
                .array());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        if (Arrays.equals(first, second)) {
            throw new SecurityException("SecureRandom returns repeated output");
        }
    }
}
