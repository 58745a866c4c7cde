// Stand-in for the game's block, by its intermediary name; not part of the mod.
package net.minecraft;

public class class_2248 {
}
