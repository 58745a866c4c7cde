// Stand-in for the game's identifier (namespace:path), by its intermediary name; not part of the mod.
package net.minecraft;

public record class_2960(String method_12836, String method_12832) {

    /** Refuses what the game refuses: a namespace outside [a-z0-9_.-], a path outside [a-z0-9_.-/]. */
    public class_2960 {
        if (!method_12836.matches("[a-z0-9_.-]*") || !method_12832.matches("[a-z0-9_./-]*")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + method_12836 + ":" + method_12832);
        }
    }

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /** Parses "namespace:path"; with no namespace given, it is minecraft. */
    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        return new class_2960(colon < 1 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    /** Parses as method_60654 does, but gives null for an id the game refuses. */
    public static class_2960 method_12829(String id) {
        try {
            return method_60654(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return method_12836 + ":" + method_12832;
    }
}
