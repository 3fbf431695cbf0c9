// Stand-in for Minecraft's ServerCommandSource (class_2168): a player's or the console's.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_3222 player;

    public class_2168(MinecraftServer server, class_3218 world, class_3222 player) {
        this.server = server;
        this.world = world;
        this.player = player;
    }

    public boolean method_43737() { return player != null; }

    public class_3222 method_44023() { return player; }

    public class_3218 method_9225() { return world; }

    public MinecraftServer method_9211() { return server; }

    /** Feedback goes to the player, or to the console. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; Minecraft also shows the line to other operators.
        if (player != null) player.method_43496(feedback.get());
        else System.out.println(feedback.get().getString());
    }
}
