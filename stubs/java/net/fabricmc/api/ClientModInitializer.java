// Stand-in for Fabric Loader's ClientModInitializer (the client entrypoint); not part of the mod.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
