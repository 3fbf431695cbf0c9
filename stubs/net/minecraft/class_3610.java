// Stand-in for Minecraft's FluidState (class_3610).
package net.minecraft;

public class class_3610 {
    public static final class_3610 EMPTY = new class_3610(class_3611.EMPTY);

    private final class_3611 fluid;

    public class_3610(class_3611 fluid) { this.fluid = fluid; }

    public boolean method_39360(class_3611 fluid) { return this.fluid == fluid; }

    public void method_15770(class_3218 world, class_2338 pos) { fluid.onScheduledTick(world, pos, this); }

    public boolean isEmpty() { return fluid == class_3611.EMPTY; }
}
