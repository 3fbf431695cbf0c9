// Stand-in for Minecraft's Fluid (class_3611): subclasses give scheduled ticks.
package net.minecraft;

public class class_3611 {
    public static final class_3611 EMPTY = new class_3611();

    public void onScheduledTick(class_3218 world, class_2338 pos, class_3610 state) { }
}
