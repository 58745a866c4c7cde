/*
 * Asks Fabric Loader whether mods with given ids are loaded; anyLoaded stops at the first loaded
 * id and gives false for an empty list.
 */
package com.lanlelor.optimiser.util;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Whether other mods are loaded, by their mod id.
 */
public final class ModPresenceChecker {

    private ModPresenceChecker() {}

    public static boolean isLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    public static boolean anyLoaded(String... modIds) {
        for (String modId : modIds) {
            if (isLoaded(modId)) return true;
        }
        return false;
    }
}
