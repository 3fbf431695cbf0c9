// Stand-in for Minecraft's MinecraftServer: a world folder, the overworld, the nether and the end,
// the game rules and the watchdog's time reference.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public class MinecraftServer {
    /** timeReference, which the watchdog compares with the clock. */
    private long field_4571;

    private final Path worldDir;
    private final class_1928 gameRules = new class_1928();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        for (String name : List.of("overworld", "the_nether", "the_end")) {
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", name));
            worlds.put(key, new class_3218(this, key));
        }
    }

    public class_1928 method_3767() { return gameRules; }

    public Path method_27050(class_5218 savePath) { return worldDir.resolve(savePath.relativePath()).normalize(); }

    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }

    /** Runs the task on the calling thread, which is the server's here. */
    public void execute(Runnable task) { task.run(); }
}
