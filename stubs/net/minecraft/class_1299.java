// Stand-in for Minecraft's EntityType (class_1299): makes new entities.
package net.minecraft;

import java.util.function.Supplier;

public class class_1299<T extends class_1297> {
    private final Supplier<T> factory;

    public class_1299(Supplier<T> factory) { this.factory = factory; }

    /**
     * The world is ignored here; Minecraft's factory receives it.
     */
    public T method_5883(class_1937 world) { return factory.get(); }
}
