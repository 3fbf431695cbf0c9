// Stand-in for Minecraft's ServerLoginNetworkHandler (class_3248): a connection that is logging in.
package net.minecraft;

public class class_3248 {
    private class_2561 disconnectReason;

    public void method_14380(class_2561 reason) { disconnectReason = reason; }

    /** tick: the stand-in's login has no steps of its own; a mixin may act here. */
    public void method_18784() { }

    public class_2561 getDisconnectReason() { return disconnectReason; }
}
