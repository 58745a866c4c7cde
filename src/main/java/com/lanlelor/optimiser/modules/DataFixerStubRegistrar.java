package com.lanlelor.optimiser.modules;

import com.lanlelor.optimiser.LanlelorOptimiser;

/**
 * Stub for "No data fixer registered" warnings. It registers nothing; the
 * LogSuppressor module suppresses that log pattern. Keeps a count of
 * suppressed messages.
 */
public final class DataFixerStubRegistrar {

    private DataFixerStubRegistrar() {}

    /**
     * Plain int with no synchronization; increments from several threads can be lost.
     */
    private static int suppressedCount = 0;

    /**
     * Only logs; registers nothing.
     */
    public static void init() {
        // The LogSuppressor module handles these log messages.
        LanlelorOptimiser.LOGGER.debug(
            "DataFixerStubRegistrar: relying on LogSuppressor for {} pattern",
            "No data fixer registered for"
        );
    }

    public static void incrementSuppressed() {
        suppressedCount++;
    }

    public static int getSuppressedCount() {
        return suppressedCount;
    }
}
