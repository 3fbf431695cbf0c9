// Stand-in for Minecraft's SpawnSettings (class_5483) and SpawnEntry (class_1964): a pool per spawn group.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_5483 {
    private final Map<class_1311, class_6012<class_1964>> pools = new EnumMap<>(class_1311.class);

    public class_6012<class_1964> method_31004(class_1311 group) {
        return pools.computeIfAbsent(group, g -> new class_6012<>());
    }

    public static class class_1964 {
        public final class_1299<?> field_9389;

        public class_1964(class_1299<?> type) { this.field_9389 = type; }
    }
}
