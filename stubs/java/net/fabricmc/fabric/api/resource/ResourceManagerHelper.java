// Stand-in for Fabric API's ResourceManagerHelper: keeps the builtin resource packs that mods
// register, for the stand-in launcher to list; not part of the mod.
package net.fabricmc.fabric.api.resource;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2960;

public final class ResourceManagerHelper {
    public record BuiltinPack(class_2960 id, String name, ResourcePackActivationType activationType) {}

    private static final List<BuiltinPack> BUILTIN_PACKS = new ArrayList<>();

    private ResourceManagerHelper() {}

    /** Registers the pack when the mod holds the folder resourcepacks/<path of the id>/. */
    public static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, String name,
                                                      ResourcePackActivationType activationType) {
        if (container.findPath("resourcepacks/" + id.method_12832()).filter(Files::isDirectory).isEmpty()) {
            return false;
        }
        BUILTIN_PACKS.add(new BuiltinPack(id, name, activationType));
        return true;
    }

    public static List<BuiltinPack> builtinPacks() {
        return Collections.unmodifiableList(BUILTIN_PACKS);
    }
}
