// Stand-in for Minecraft's LocalDifficulty (class_1266): carries nothing here.
package net.minecraft;

public class class_1266 { }
