// Stand-in for Minecraft's BlockState (class_2680): a block with property values.
package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() { return block; }

    public boolean method_27852(class_2248 block) { return this.block == block; }

    public void method_26192(class_3218 world, class_2338 pos, class_5819 random) {
        block.scheduledTick(this, world, pos, random);
    }

    /**
     * A property the state lacks gives null here; Minecraft throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) { return (T) values.get(property); }

    public Collection<class_2769<?>> method_28501() { return values.keySet(); }

    public <T extends Comparable<T>> class_2680 with(class_2769<T> property, T value) {
        Map<class_2769<?>, Comparable<?>> copy = new HashMap<>(values);
        copy.put(property, value);
        return new class_2680(block, copy);
    }
}
