// Stand-in for Minecraft's ServerChunkManager (class_3215).
package net.minecraft;

public class class_3215 {
    /** save: the stand-in world lives in memory only, so nothing is written. */
    public void method_17298(boolean flush) { }
}
