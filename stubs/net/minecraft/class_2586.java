// Stand-in for Minecraft's BlockEntity (class_2586).
package net.minecraft;

public class class_2586 {
    private final class_2591<?> type;
    private final class_2338 pos;

    public class_2586(class_2591<?> type, class_2338 pos) {
        this.type = type;
        this.pos = pos;
    }

    /** Nothing removes block entities from the stand-in's worlds. */
    public boolean method_11015() { return false; }

    public class_2591<?> method_11017() { return type; }

    public class_2338 getPos() { return pos; }
}
