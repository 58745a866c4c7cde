// Stand-in for the game's registry key, by its intermediary name (method_29177: its id); not part
// of the mod.
package net.minecraft;

public record class_5321<T>(class_2960 method_29177) {
}
