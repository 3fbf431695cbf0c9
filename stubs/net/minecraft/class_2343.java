// Stand-in for Minecraft's BlockEntityProvider (class_2343): a block that may tick its block entity.
package net.minecraft;

public interface class_2343 {
    default <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        return null;
    }
}
