// Stand-in for Minecraft's BlockEntityType (class_2591): compared by identity.
package net.minecraft;

public class class_2591<T extends class_2586> { }
