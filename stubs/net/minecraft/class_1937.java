// Stand-in for Minecraft's World (class_1937): the type the mod names; the state is in class_3218.
package net.minecraft;

public abstract class class_1937 { }
