// Stand-in for Minecraft's ServerLoginNetworkHandler (class_3248): a connection that is logging in.
package net.minecraft;

public class class_3248 {
    private final Runnable accept;
    private class_2561 disconnectReason;

    /** accept: the login's last step, which places the player in the world. */
    public class_3248(Runnable accept) { this.accept = accept; }

    /**
     * This only records the reason; Minecraft also closes the connection.
     */
    public void method_14380(class_2561 reason) { disconnectReason = reason; }

    /** tick: the login is ready, so the player is accepted; a mixin may act here. */
    public void method_18784() { accept.run(); }

    public class_2561 getDisconnectReason() { return disconnectReason; }
}
