// Stand-in for Minecraft's GameRules (class_1928) with Key (class_4313), Type (class_4314),
// IntRule (class_4312) and Category (class_5198): a rule per registered key, at its default.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class class_1928 {
    private static final Map<class_4313<?>, class_4314<?>> TYPES = new HashMap<>();
    public static final class_4313<class_4312> field_19399 =
        register("randomTickSpeed", class_5198.field_24100, class_4312.create(3));

    private final Map<class_4313<?>, Object> rules = new HashMap<>();

    public static <T> class_4313<T> register(String name, class_5198 category, class_4314<T> type) {
        class_4313<T> key = new class_4313<>(name);
        // A name registered twice just replaces the earlier type, since keys are records equal by
        // name; the game throws on a duplicate registration.
        TYPES.put(key, type);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_20746(class_4313<T> key) {
        return (T) rules.computeIfAbsent(key, k -> TYPES.get(k).factory().get());
    }

    public record class_4313<T>(String name) { }

    public record class_4314<T>(Supplier<T> factory) { }

    public enum class_5198 { field_24100 }

    public static class class_4312 {
        private int value;

        public class_4312(int value) { this.value = value; }

        public static class_4314<class_4312> create(int value) { return new class_4314<>(() -> new class_4312(value)); }

        public int method_20763() { return value; }

        public void set(int value) { this.value = value; }
    }
}
