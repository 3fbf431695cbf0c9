// Stand-in for Minecraft's ItemStack (class_1799): a count.
package net.minecraft;

public class class_1799 {
    private int count;

    public class_1799(int count) { this.count = count; }

    public int method_7947() { return count; }

    public void increment(int amount) { count += amount; }
}
