/*
 * Decides whether a model id should be skipped. Before init it always answers false. After init,
 * only ids starting with one of three fixed prefixes are passed to
 * DiagonalAutoFixer.shouldSkipModel, and each true answer it gives is counted and returned.
 */
package com.lanlelor.optimiser.modules;

import com.lanlelor.optimiser.LanlelorOptimiser;

import java.util.HashSet;
import java.util.Set;

public final class ModelBakeOptimizer {

    private ModelBakeOptimizer() {}

    private static final Set<String> skippedPrefixes = new HashSet<>();
    private static long skippedCount = 0;
    private static boolean initialized = false;

    /**
     * A HashSet means a repeated init does not add duplicate prefixes.
     */
    public static void init() {
        initialized = true;
        skippedPrefixes.add("diagonalwalls:");
        skippedPrefixes.add("diagonalfences:");
        skippedPrefixes.add("diagonalwindows:");
        LanlelorOptimiser.LOGGER.debug("ModelBakeOptimizer: {} prefix filters active", skippedPrefixes.size());
    }

    public static boolean shouldSkipModel(String modelId) {
        if (!initialized || modelId == null) return false;

        boolean hasDiagonalPrefix = false;
        for (String prefix : skippedPrefixes) {
            if (modelId.startsWith(prefix)) {
                hasDiagonalPrefix = true;
                break;
            }
        }
        // The cheap prefix test comes first, so an id such as "minecraft:stone" returns false
        // without consulting DiagonalAutoFixer.
        if (!hasDiagonalPrefix) return false;

        if (DiagonalAutoFixer.shouldSkipModel(modelId)) {
            skippedCount++;
            return true;
        }

        return false;
    }

    public static long getSkippedCount() { return skippedCount; }
}
