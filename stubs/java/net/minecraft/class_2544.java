// Stand-in for the game's wall block, by its intermediary name; not part of the mod.
package net.minecraft;

public class class_2544 extends class_2248 {
}
