// Stand-in for Minecraft's Entity (class_1297): a point in the world that ticks.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;
    protected double x, y, z;

    public class_1297() { this(UUID.randomUUID()); }

    protected class_1297(UUID uuid) { this.uuid = uuid; }

    /** Nothing removes entities from the stand-in's worlds. */
    public boolean method_31481() { return false; }

    public class_2338 getBlockPos() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public class_1923 method_31476() {
        class_2338 pos = getBlockPos();
        return new class_1923(pos.x >> 4, pos.z >> 4);
    }

    /**
     * Yaw and pitch are dropped here; Minecraft stores both.
     */
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID method_5667() { return uuid; }

    public String method_5845() { return uuid.toString(); }

    public void tick() { }
}
