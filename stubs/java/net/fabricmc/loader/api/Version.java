// Stand-in for Fabric Loader's Version: the version a mod's fabric.mod.json gives; not part of the mod.
package net.fabricmc.loader.api;

public final class Version {
    private final String friendlyString;

    public Version(String friendlyString) {
        this.friendlyString = friendlyString;
    }

    public String getFriendlyString() {
        return friendlyString;
    }
}
