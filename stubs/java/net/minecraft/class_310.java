// Stand-in for the game's client, by its intermediary name; not part of the mod.
package net.minecraft;

public class class_310 {
}
