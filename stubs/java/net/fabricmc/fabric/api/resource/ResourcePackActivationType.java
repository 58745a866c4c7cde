// Stand-in for Fabric API's ResourcePackActivationType; not part of the mod.
package net.fabricmc.fabric.api.resource;

public enum ResourcePackActivationType {
    /**
     * Fabric API also has NORMAL and DEFAULT_ENABLED.
     */
    ALWAYS_ENABLED
}
