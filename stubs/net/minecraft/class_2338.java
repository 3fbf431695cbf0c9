// Stand-in for Minecraft's BlockPos (class_2338) and BlockPos.Mutable (class_2339).
package net.minecraft;

public class class_2338 {
    protected int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }

    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2338 method_10062() { return new class_2338(x, y, z); }
    }
}
