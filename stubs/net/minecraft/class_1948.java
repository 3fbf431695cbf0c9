// Stand-in for Minecraft's SpawnHelper (class_1948).
package net.minecraft;

public class class_1948 {
    /** isClearForSpawn: an air block holding no fluid. */
    public static boolean method_8662(class_3218 world, class_2338 pos, class_2680 state, class_3610 fluidState, class_1299<?> type) {
        // Every non-air block fails here, whereas Minecraft also admits blocks that are not full
        // cubes.
        return state.method_27852(class_2248.AIR) && fluidState.isEmpty();
    }
}
