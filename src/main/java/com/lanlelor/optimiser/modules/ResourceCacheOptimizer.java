/*
 * Records at startup whether a cached fast path can be used. isCacheHit is true only when the
 * config enables EveryCompOptimizer and its cache check passes. Afterwards,
 * onResourceGenerationComplete has EveryCompOptimizer refresh the cache for the next launch.
 */
package com.lanlelor.optimiser.modules;

import com.lanlelor.optimiser.LanlelorOptimiser;
import com.lanlelor.optimiser.config.LanlelorConfig;

public final class ResourceCacheOptimizer {

    private ResourceCacheOptimizer() {}

    private static boolean active = false;

    public static void init(LanlelorConfig config) {
        if (config.enableEveryCompOptimizer && EveryCompOptimizer.isCacheValid()) {
            active = true;
            LanlelorOptimiser.LOGGER.info("    ResourceCache: VALID — fast path available");
        } else {
            // Setting false explicitly lets a repeated init clear an earlier hit.
            active = false;
            LanlelorOptimiser.LOGGER.info("    ResourceCache: MISS — full resource generation will run");
        }
    }

    public static boolean isCacheHit() { return active; }

    public static void onResourceGenerationComplete() {
        EveryCompOptimizer.updateCache();
        LanlelorOptimiser.LOGGER.info("    ResourceCache: hash updated for next launch");
    }
}
