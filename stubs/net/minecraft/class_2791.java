// Stand-in for Minecraft's Chunk (class_2791): the blocks and block entities of a 16 x 16 column.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public abstract class class_2791 {
    static final int BOTTOM_Y = -64, TOP_Y = 320;

    private final class_1923 pos;
    final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    protected class_2791(class_1923 pos) { this.pos = pos; }

    public class_1923 method_12004() { return pos; }

    public Map<class_2338, class_2586> method_12214() { return blockEntities; }

    /** The Y of the highest block of the column; one below the bottom for an empty column. */
    public int method_12005(class_2902.class_2903 type, int x, int z) {
        for (int y = TOP_Y - 1; y >= BOTTOM_Y; y--) {
            if (!method_8320(new class_2338(pos.method_8326() + (x & 15), y, pos.method_8328() + (z & 15))).method_27852(class_2248.AIR)) {
                return y;
            }
        }
        return BOTTOM_Y - 1;
    }

    public int method_31607() { return BOTTOM_Y; }

    public int method_31600() { return TOP_Y; }

    public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos, class_2248.AIR.getDefaultState()); }
}
