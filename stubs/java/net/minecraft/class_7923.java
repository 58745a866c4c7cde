// Stand-in for the game's registries, by its intermediary name (field_41175: the block registry);
// not part of the mod.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>();

    private class_7923() {}
}
