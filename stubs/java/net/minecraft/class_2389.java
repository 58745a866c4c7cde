// Stand-in for the game's pane block, by its intermediary name; not part of the mod.
package net.minecraft;

public class class_2389 extends class_2248 {
}
