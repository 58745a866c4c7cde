/*
 * Runs client-only setup using the config already loaded by the common initializer: it may
 * register a built-in resource pack, then starts the model-bake and resource-cache modules when
 * their toggles are on. The resource-cache module gets a second call through a lifecycle callback
 * once the client has fully started.
 */
package com.lanlelor.optimiser;

import com.lanlelor.optimiser.config.LanlelorConfig;
import com.lanlelor.optimiser.modules.ModelBakeOptimizer;
import com.lanlelor.optimiser.modules.ResourceCacheOptimizer;
import com.lanlelor.optimiser.util.ModPresenceChecker;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

public class LanlelorOptimiserClient implements ClientModInitializer {

    /**
     * Pack identifier in the mod's own namespace, also printed in the log line when the pack is
     * registered.
     */
    private static final class_2960 EMI_FD_BUILTIN_PACK =
            class_2960.method_60655(LanlelorOptimiser.MOD_ID, "lanlelor_emi_fd_defaults_fix");

    @Override
    public void onInitializeClient() {
        LanlelorOptimiser.LOGGER.info("LanlelorOptimiser client initializing...");

        // Read from the static holder; if onInitialize has not run yet this is null and the toggle
        // checks below throw.
        LanlelorConfig config = LanlelorOptimiser.getConfig();

        registerEmiFarmersDelightBuiltinPack();

        if (config.enableModelBakeOptimizer) {
            ModelBakeOptimizer.init();
            LanlelorOptimiser.LOGGER.info("  [OK] ModelBakeOptimizer: active");
        }

        if (config.enableResourceCacheOptimizer) {
            ResourceCacheOptimizer.init(config);
            // Deferred to client start, so onResourceGenerationComplete runs later and not inside
            // this method.
            ClientLifecycleEvents.CLIENT_STARTED.register(client -> ResourceCacheOptimizer.onResourceGenerationComplete());
            LanlelorOptimiser.LOGGER.info("  [OK] ResourceCacheOptimizer: active");
        }

        LanlelorOptimiser.LOGGER.info("LanlelorOptimiser client initialized");
    }

    private static void registerEmiFarmersDelightBuiltinPack() {
        LanlelorConfig config = LanlelorOptimiser.getConfig();
        // Reuses the config-repair toggle: the pack is registered only when that toggle is on and
        // both emi and farmersdelight are loaded.
        if (!config.enableConfigAutoRepair
                || !ModPresenceChecker.isLoaded("emi")
                || !ModPresenceChecker.isLoaded("farmersdelight")) {
            return;
        }

        // If no mod container matches MOD_ID, nothing is registered and nothing is logged.
        FabricLoader.getInstance().getModContainer(LanlelorOptimiser.MOD_ID).ifPresent(container -> {
            ResourceManagerHelper.registerBuiltinResourcePack(
                    EMI_FD_BUILTIN_PACK,
                    container,
                    "Lanlelor EMI FarmersDelight defaults fix",
                    ResourcePackActivationType.ALWAYS_ENABLED
            );
            LanlelorOptimiser.LOGGER.info("  [OK] Builtin resource pack {} (EMI FarmersDelight defaults override)", EMI_FD_BUILTIN_PACK);
        });
    }
}
