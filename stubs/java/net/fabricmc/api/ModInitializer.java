// Stand-in for Fabric Loader's ModInitializer (the common entrypoint); not part of the mod.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
