// Stand-in for Minecraft's Biome (class_1959): its spawn settings only.
package net.minecraft;

public class class_1959 {
    private final class_5483 spawnSettings = new class_5483();

    public class_5483 method_30966() { return spawnSettings; }
}
