// Stand-in for Minecraft's Block (class_2248): subclasses give random and scheduled ticks.
package net.minecraft;

import java.util.Map;

public class class_2248 {
    public static final class_2248 AIR = new class_2248();

    private final class_2680 defaultState = new class_2680(this, Map.of());

    public class_2680 getDefaultState() { return defaultState; }

    public void randomTick(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) { }

    public void scheduledTick(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) { }

    public class_3610 getFluidState() { return class_3610.EMPTY; }
}
