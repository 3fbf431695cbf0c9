// The example: it plays the dedicated server's part (the stand-in of Minecraft's server main). It loads
// the mods as Fabric Loader would, starts the stand-in server on a world folder, and reads console lines:
//   join NAME X Z [DIMENSION]   NAME joins standing at block X Z (overworld by default)
//   NAME COMMAND...             NAME runs a command, e.g. "alice chunkload add"
//   anything else               a command typed at the server console
//   stop, or end of input       the server stops
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3248;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class Main {
    static {
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
    }

    public final MinecraftServer server;
    public final Map<String, class_3222> players = new HashMap<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public Main(Path worldDir) { server = new MinecraftServer(worldDir); }

    /** Commands registered, then SERVER_STARTED. */
    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    public static void main(String[] args) throws IOException {
        Main host = new Main(Path.of(args.length > 0 ? args[0] : "world"));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                host.console(line);
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
        }
        host.stop();
    }

    /** One console line; a line that fails throws, with the reason as its message. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join") && words.length >= 4) {
            join(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]), words.length > 4 ? words[4] : "minecraft:overworld");
        } else if (players.containsKey(words[0])) {
            class_3222 player = players.get(words[0]);
            dispatcher.execute(line.trim().substring(words[0].length()), new class_2168(server, player.world, player));
        } else {
            dispatcher.execute(line, new class_2168(server, world("minecraft:overworld"), null));
        }
    }

    private void join(String name, int x, int z, String dimension) {
        class_3218 world = world(dimension);
        if (world == null) throw new IllegalArgumentException("Unknown dimension: " + dimension);
        class_3248 login = new class_3248(() -> {
            class_3222 player = new class_3222(world, name);
            player.method_5808(x + 0.5, 64, z + 0.5, 0, 0);
            players.put(name, player);
            System.out.println(name + " joined the game");
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), null, server);
        });
        login.method_18784();
        if (login.getDisconnectReason() != null) throw new IllegalStateException(login.getDisconnectReason().getString());
    }

    public class_3218 world(String dimension) {
        class_2960 id = class_2960.method_12829(dimension);
        return id == null ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223, id));
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
