/*
 * Runs the common mod setup: it loads the JSON config once into a static field, then starts each
 * enabled module in a fixed order and logs an [OK] line per module and the total elapsed
 * milliseconds. Other code, such as the client initializer, reads that same config through
 * getConfig, so it has to run after onInitialize.
 */
package com.lanlelor.optimiser;

import com.lanlelor.optimiser.config.LanlelorConfig;
import com.lanlelor.optimiser.modules.ConfigAutoRepair;
import com.lanlelor.optimiser.modules.DataFixerStubRegistrar;
import com.lanlelor.optimiser.modules.DiagonalAutoFixer;
import com.lanlelor.optimiser.modules.EveryCompOptimizer;
import com.lanlelor.optimiser.modules.LogSuppressor;
import com.lanlelor.optimiser.util.ModPresenceChecker;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanlelorOptimiser implements ModInitializer {

    public static final String MOD_ID = "nytheriaoptimiser";
    public static final Logger LOGGER = LoggerFactory.getLogger("LanlelorOptimiser");

    /**
     * Null until onInitialize assigns it; getConfig hands this one instance to every caller, so a
     * change made through it is seen everywhere.
     */
    private static LanlelorConfig config;

    @Override
    public void onInitialize() {
        long startTime = System.currentTimeMillis();
        LOGGER.info("=== LanlelorOptimiser initializing ===");

        // Loaded first because every module check below reads a toggle from it; load never returns
        // null and falls back to defaults instead.
        config = LanlelorConfig.load();

        // EveryComp optimizer (only when EveryComp is loaded); runs before the config
        // repair, which reads its cache flag
        if (config.enableEveryCompOptimizer && ModPresenceChecker.isLoaded("everycomp")) {
            EveryCompOptimizer.init(config);
            LOGGER.info("  [OK] EveryCompOptimizer: active (stats deferred)");
        }

        // Config auto-repair
        if (config.enableConfigAutoRepair) {
            int repairCount = ConfigAutoRepair.run();
            LOGGER.info("  [OK] ConfigAutoRepair: {} configs repaired", repairCount);
        }

        // Log suppressor
        if (config.enableLogSuppressor) {
            LogSuppressor.init(config);
            LOGGER.info("  [OK] LogSuppressor: {} patterns loaded", LogSuppressor.getPatternCount());
        }

        // DataFixer stub registration
        if (config.enableDataFixerStubs) {
            DataFixerStubRegistrar.init();
            LOGGER.info("  [OK] DataFixerStubRegistrar: mixin-based suppression active");
        }

        // Diagonal auto-fixer (scan deferred to model-load time)
        if (config.enableDiagonalAutoFixer) {
            DiagonalAutoFixer.scheduleTagInjection();
            LOGGER.info("  [OK] DiagonalAutoFixer: deferred (will scan at model-load time)");
        }

        // Wall-clock time covering the config load and all module setup, e.g. a start at 1,000 and
        // an end at 1,042 logs 42ms.
        long elapsed = System.currentTimeMillis() - startTime;
        LOGGER.info("=== LanlelorOptimiser initialized in {}ms ===", elapsed);
    }

    public static LanlelorConfig getConfig() {
        return config;
    }
}
