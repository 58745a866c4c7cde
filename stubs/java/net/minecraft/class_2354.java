// Stand-in for the game's fence block, by its intermediary name; not part of the mod.
package net.minecraft;

public class class_2354 extends class_2248 {
}
